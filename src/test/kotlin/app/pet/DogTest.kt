/*
 * Tests Dog and DogWanderer by playing them and reading frames, and tests Dog.pickNextAction
 * directly. The direct test calls it 100 times for each index 0..4 and heading 1..2 with a seeded
 * Random and checks the steps it appends.
 */
package app.pet

import kotlin.random.Random
import landscape.Landscape
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DogTest {
    @Test
    fun `a dog comes in hidden by one of its starts, runs its actions, leaves past an end and finishes`() {
        val land = Landscape()
        val frames = land.play(Dog(land.creature), 600f)

        assertEquals(0f, frames.first().alpha)
        // The first frame must sit on one of points 10, 22 or 24.
        assertTrue(frames.first().at() in listOf(10, 22, 24).map { land.point(it) })
        val clips = frames.clips()
        assertTrue("walk/default" in clips)
        assertTrue("run/start" in clips)
        assertTrue(frames.any { it.alpha == 1f })
        assertTrue(land.finished)
        assertTrue(land.creature.getBody().worldX in listOf(land.point(22).x, land.point(24).x))
    }

    @Test
    fun `the wanderer starts a new dog when one finishes`() {
        val land = Landscape()
        val frames = land.play(DogWanderer(land.creature), 400f)

        val shown = frames.indexOfFirst { it.alpha == 1f }
        // The first hidden frame after the dog was shown is taken as the next dog's start.
        val next = frames.drop(shown).first { it.alpha == 0f }
        assertTrue(next.at() in listOf(10, 22, 24).map { land.point(it) })
        assertFalse(land.finished)
    }

    @Test
    fun `pickNextAction keeps to its heading, turns only when the heading flips and jumps only at the ends`() {
        val land = Landscape()
        val dog = Dog(land.creature)
        // Maps a picked index to the point a kind 0 step walks to; for example, index 2 gives
        // point 23.
        val runProfiles = listOf(5, 0, 23, 1, 21)
        val rnd = Random(7L)
        var jumps = 0
        for (index in 0..4) for (heading in 1..2) repeat(100) {
            // The queue is cleared so that it holds only this call's additions.
            dog.getSteps().clear()
            val result = dog.pickNextAction(index, heading, rnd)
            val next = result.first
            val steps = dog.getSteps()
            // A (1, 1007, 0) step may appear only at index 0 or 4, and the pick must then be 3 or
            // 1.
            if (Triple(1, 1007, 0) in steps) {
                jumps++
                assertTrue(index == 0 || index == 4)
                assertEquals(if (index == 0) 3 else 1, next)
            } else if (heading == 2 && index < 4) {
                assertTrue(next > index)
            } else if (heading == 1 && index > 0) {
                assertTrue(next < index)
            } else {
                assertTrue(next != index)
            }
            assertEquals(if (next > index) 2 else 1, result.second)
            // A (1, 1000, 0) step is appended exactly when the heading flips.
            assertEquals(result.second != heading, Triple(1, 1000, 0) in steps)
            assertEquals(Triple(0, runProfiles[next], 0), steps.last())
        }
        // The seeded Random makes the jump count the same on every run.
        assertTrue(jumps > 0)
    }
}
