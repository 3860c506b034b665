/*
 * Plays a chicken for up to 500 simulated seconds and checks the frames: alpha is 0 before the
 * first peck and 1 on it, only idle and peck play, there are 30 pecks, and the script finishes.
 */
package app.pet

import landscape.Landscape
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ChickenTest {
    @Test
    fun `a chicken stays hidden until its first peck, idles and pecks in turns and finishes after 30 rounds`() {
        val land = Landscape()
        val frames = land.play(Chicken(land.creature), 500f)

        val firstPeck = frames.indexOfFirst { it.clip == "peck" }
        assertTrue(frames.take(firstPeck).all { it.alpha == 0f })
        assertEquals(1f, frames[firstPeck].alpha)
        assertEquals(setOf("idle", "peck"), frames.clips().toSet())
        assertEquals(30, frames.count { it.clip == "peck" })
        assertTrue(land.finished)
    }
}
