/*
 * Plays each of the man's scripts on a fresh Landscape and checks the clip order, the positions
 * and whether the script finished. Positions are compared with exact Vector2 equality, so point(2)
 * plus (0, 2) matches only where the body has snapped to a point and then been shifted by state 7.
 * The last test checks failures: a path with no points throws IllegalStateException on start, and
 * a "door" child that is not a SkeletonObject throws ClassCastException once ticking begins.
 */
package app.pet

import creature.LandscapePath
import creature.SkeletonObject
import landscape.Landscape
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import rs.lib.mp.spine.SpineObject

class ManTest {
    /**
     * The only clips allowed between fishing_start and fishing_finish.
     */
    private val fishingIdles = setOf("fishing_idle", "fishing_idle_sleep", "fishing_success", "fishing_fail")

    @Test
    fun `the scheduler runs an activity and starts the next when it finishes`() {
        val land = Landscape()
        val clips = land.play(ActivityScheduler(land.creature), 400f).clips()

        val firstIn = clips.indexOf("home_in")
        assertTrue(firstIn > clips.indexOf("home_out"))
        // A home_out after the first home_in shows the scheduler started another activity.
        assertTrue("home_out" in clips.drop(firstIn))
        assertFalse(land.finished)
    }

    @Test
    fun `a stretch inside the delay window starts a mini-scene at once, and a second call does nothing`() {
        val land = Landscape()
        val scheduler = ActivityScheduler(land.creature)
        land.start(scheduler)
        // Called right after start, before any tick.
        scheduler.startStretch()
        val frames = mutableListOf(land.frame())
        land.run(3f) { frames.add(it) }

        // frame() captures the starting state; frames after it carry ms 16, 32, ..., so ms < 100
        // means home_out started within six ticks.
        assertTrue(frames.first { it.clip == "home_out" }.ms < 100)
        val before = land.frame()
        scheduler.startStretch()
        // Neither frame is taken after a tick, so equality shows the second call changed no clip,
        // position, alpha or active flag.
        assertEquals(before, land.frame())
    }

    @Test
    fun `a workout comes out, walks to its spot, plays its block, walks home, goes in and ends`() {
        // The exercise clips each variant may play; breath_after_workout is filtered out below and
        // checked separately.
        val blocks = mapOf(
            0 to setOf("fitnes/workout_1", "fitnes/workout_2", "fitnes/workout_3", "fitnes/workout_4"),
            1 to setOf(
                "fitnes/press_start", "fitnes/press_anmation", "fitnes/press_finish", "fitnes/workout_plank_start",
                "fitnes/workout_plank_idle", "fitnes/workout_plank_finish", "fitnes/slopes", "fitnes/wheel",
                "fitnes/sit_up1", "fitnes/moon_walk"
            ),
            2 to setOf(
                "fitnes/workout_plank_start", "fitnes/workout_plank_idle", "fitnes/workout_plank_finish",
                "fitnes/lotos_position_start", "fitnes/lotos_position_idle", "fitnes/lotos_position_finish",
                "fitnes/lotos_face_start", "fitnes/lotos_face_idle", "fitnes/lotos_face_finish"
            )
        )
        for ((variant, block) in blocks) {
            val land = Landscape()
            val frames = land.play(WorkoutScript(land.creature, variant), 300f)
            val clips = frames.clips()

            assertEquals(listOf("idle", "home_out", "walk/default"), clips.take(3))
            val exercises = clips.filter { it.startsWith("fitnes/") && it != "fitnes/breath_after_workout" }
            assertTrue(exercises.isNotEmpty() && block.containsAll(exercises), "variant $variant: $exercises")
            val spot = frames.first { it.clip == exercises.first() }.at()
            // Variant 2 may also exercise at point 8.
            assertTrue(spot == land.point(9) || (variant == 2 && spot == land.point(8)))
            assertTrue(clips.indexOf("fitnes/breath_after_workout") > clips.indexOf(exercises.last()))
            assertEquals("home_in", clips.last())
            assertTrue(land.finished, "variant $variant ends")
        }
    }

    @Test
    fun `a fisherman comes out at full scale, fishes by the river, walks home and goes in`() {
        val land = Landscape()
        val spine = land.creature.getBody().content as SpineObject
        // Only 10 s are played first, so the scale is read early in the script; 120 s more follow.
        val frames = land.play(FishermanActor(land.creature), 10f).toMutableList()
        assertEquals(1f, spine.scaleX)
        land.run(120f) { frames.add(it) }
        val clips = frames.clips()

        assertEquals("home_out", clips[1])
        assertTrue(frames.any { it.at().sub(land.point(3)).length() < 3f })
        assertTrue(frames.first { it.clip == "fishing_start" }.at().sub(land.point(18)).length() < 3f)
        val start = clips.indexOf("fishing_start")
        val finish = clips.indexOf("fishing_finish")
        // At least one clip lies between start and finish, and all of them are fishing idles.
        assertTrue(finish > start + 1 && fishingIdles.containsAll(clips.subList(start + 1, finish)))
        assertEquals("home_in", clips.last())
        assertEquals(land.point(2).x, land.creature.getBody().worldX)
        assertTrue(land.finished)
    }

    @Test
    fun `a walking villager picks its clip by heading and takes the skin and direction commands`() {
        val land = Landscape()
        val fisherman = FishermanActor(land.creature)
        // These two commands are queued before start, so they are the first steps taken.
        fisherman.getCommands().add(Triple(1003, 0, 0))
        fisherman.getCommands().add(Triple(1001, 0, 0))
        land.start(fisherman)

        assertEquals(1, fisherman.direction)
        assertEquals("fisherman", fisherman.getSpine().getSkeleton().skin)
        assertEquals(2, fisherman.getState())
        val frames = mutableListOf(land.frame())
        land.run(60f) { frames.add(it) }
        // Keeps only walk and rotation clips, in the order they played.
        val walks = frames.clips().filter { it.contains("walk") || it.startsWith("rotation/") }
        assertEquals(
            listOf("walk/diagonal_walk_45", "walk_flip", "rotation/rotation_22_to_from_22", "walk/diagonal_walk_from_22"),
            walks
        )
    }

    @Test
    fun `a mini-scene walks its route to play its clip and back, and the fist plays at its own spot`() {
        // The same routes the Landscape builds under ids 12, 5 and 21; the scene clip must play at
        // a route's last node.
        val routes = listOf(listOf(2, 3, 18), listOf(2, 12, 14), listOf(2, 9, 7))
        val land = Landscape()
        val frames = land.play(MiniSceneActor(land.creature, 3), 120f)
        val scene = frames.first { it.clip == "mini_scene/pluck the mushroom" }
        assertTrue(routes.any { land.point(it.last()) == scene.at() })
        val home = frames.last()
        assertEquals("home_in", home.clip)
        assertEquals(land.point(2).add(geom.Vector2(0f, 2f)), home.at())
        assertTrue(land.finished)

        val fistLand = Landscape()
        val fist = fistLand.play(MiniSceneActor(fistLand.creature, 5), 120f)
        assertEquals(listOf("idle", "home_out", "mini_scene/shake_ones_fist", "home_in"), fist.clips())
        // The fist scene plays at point 2 shifted by -45 in x and +2 in z.
        assertEquals(fistLand.point(2).add(geom.Vector2(-45f, 2f)), fist.first { it.clip == "mini_scene/shake_ones_fist" }.at())
        val prop = fistLand.container.getChildByNameOrNull("prop") as SkeletonObject
        // The prop plays its own clip on track 0.
        assertEquals("shake one's fist", (prop.getBody().content as SpineObject).getAnimationState().getCurrent(0)?.getName())
        assertTrue(fistLand.finished)
    }

    @Test
    fun `the idle rounds walk the route and start it again`() {
        val land = Landscape()
        val frames = land.play(IdleSequenceActor(land.creature), 60f)
        val clips = frames.clips()

        assertEquals(listOf("home_out", "idle", "walk/default", "idle", "walk/default"), clips.take(5))
        // The second idle sits 2 units of z past point 2.
        assertEquals(land.point(2).add(geom.Vector2(0f, 2f)), frames.filter { it.clip == "idle" }[1].at())
        assertFalse(land.finished)
    }

    @Test
    fun `a missing path point or a door of another type stops the script`() {
        // A path with no points and no routes.
        val bare = Landscape(LandscapePath(emptyMap()))
        assertThrows<IllegalStateException> { bare.start(Dog(bare.creature)) }
        assertThrows<IllegalStateException> { bare.start(FishermanActor(bare.creature)) }

        val land = Landscape()
        land.container.addChild("door", "a painted door")
        land.start(FishermanActor(land.creature))
        // The failure comes only once ticking reaches the door, not at start.
        assertThrows<ClassCastException> { land.run(5f) {} }
    }
}
