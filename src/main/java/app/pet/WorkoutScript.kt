/*
 * Builds and plays a randomised exercise routine for the creature as a list of steps that the
 * ActorScript base runs in order. doStart places the actor at marker 2, hidden, and fills the
 * steps: a start delay, fixed lead-in steps, an exercise block picked by variant, a closing breath
 * and fixed lead-out steps. playState turns states from 2000 up into fitnes animations. When each
 * one finishes, doTick or the moonwalk listener calls playState(4), which the base handles.
 */
package app.pet

import creature.SkeletonObject
import geom.Vector2
import kotlin.random.Random
import math.Interpolator
import rs.lib.mp.spine.SpineAnimationStateListener
import rs.lib.mp.spine.SpineTrack
import time.Clock

class WorkoutScript(obj: SkeletonObject, private val variant: Int) : ActorScript(obj) {

    companion object {
    }

    override fun onEnd() {}
    
    /**
     * Copied into the first step when doStart runs, so it must be set before the script starts.
     */
    var startDelay = 0
    /**
     * Holds the moonwalk track of the current 2014 or 2015 state; doTick reads its elapsed and
     * remaining time only in those states, after playState has assigned it.
     */
    lateinit var trackMoonwalk: SpineTrack

    /**
     * The closing rotation of a moonwalk hands on to the next step.
     */
    private val moonwalkListener = object : SpineAnimationStateListener {
        override fun onComplete(track: SpineTrack) {
            playState(4)
        }
    }

    /**
     * The press finish and the after-workout breath, which close an exercise, are answered with
     * the rotation animation instead of the base mapping.
     */
    override fun mapWalkAnim(walkAnim: String, loop: Boolean): String {
        return when (walkAnim) {
            "fitnes/press_finish",
            "fitnes/breath_after_workout" ->
                "rotation/rotation"
            else ->
                super.mapWalkAnim(walkAnim, loop)
        }
    }

    override fun doStart() {
        // Marker 2 must exist, otherwise checkNotNull throws before any step is added; its
        // position's y feeds worldZ, shifted by 2.
        val floor = checkNotNull(markers().findMarker(2))
        val localPosition = floor.position()
        actor.worldX = localPosition.x
        actor.worldZ = localPosition.y + 2f
        view().setAlpha(0f)
        val rng = Random(Clock.now())
        // Only variant 2 can walk on through nodes 7 and 8 before the exercise block and back
        // through 7 and 9 after it.
        val walksToNode8 = variant == 2 && rng.nextInt(2) == 0
        // The first field is a step kind: 5 here only with startDelay, 0 only with node numbers,
        // and 4 with every exercise value from 2000 up; the third field is always 0 in this file.
        steps().add(Triple(5, startDelay, 0))
        steps().add(Triple(4, 12, 0))
        steps().add(Triple(4, 8, 0))
        steps().add(Triple(0, 9, 0))
        if (walksToNode8) {
            steps().add(Triple(0, 7, 0))
            steps().add(Triple(0, 8, 0))
        }
        // Any other variant adds no exercise block, so the routine goes straight from the lead-in
        // to the breath step 2003.
        when (variant) {
            0 -> addSchedulePartB()
            1 -> addSchedulePartA()
            2 -> addSchedulePartC()
        }
        // Closing breath; if walksToNode8 held, the two-node detour is walked back, 7 then 9,
        // before the lead-out.
        steps().add(Triple(4, 2000 + 3, 0))
        if (walksToNode8) {
            steps().add(Triple(0, 7, 0))
            steps().add(Triple(0, 9, 0))
        }
        steps().add(Triple(0, 2, 0))
        steps().add(Triple(4, 7, 0))
        steps().add(Triple(4, 13, 0))
        // The first step is built before this call, so resetting startDelay afterwards does not
        // change it.
        super.doStart()
        startDelay = 0
    }

    override fun doTick(delta: Long) {
        // States below 2000 belong to the base script, which ticks them itself.
        if (currentState() < 2000) {
            super.doTick(delta)
            return
        }
        when (currentState()) {
            in 2000..2013,
            in 2016..2021 -> {
                // Each exercise state waits for its main track to finish and then calls
                // playState(4), which falls through to the base class.
                if (mainTrack().isComplete()) {
                    playState(4)
                }
            }
            // Moonwalk out: worldX slides from marker 9's x to 70 units right of it, following the
            // eased share of the track already played; for example 0.5 elapsed and 1.5 remaining
            // gives 0.25 before easing. This state ends through moonwalkListener, not here.
            2014 -> {
                val floor = checkNotNull(markers().findMarker(9))
                val fromPosition = floor.position()
                val toPosition = fromPosition.plus(Vector2(70f, 0f))
                val fromX = fromPosition.x
                val toX = toPosition.x
                val currentTime = trackMoonwalk.elapsed()
                val remainingTime = trackMoonwalk.remaining()
                val t = Interpolator.ease(currentTime / (remainingTime + currentTime))
                actor.worldX = Interpolator.mix(fromX, toX, t)
            }
            // Moonwalk back: the same share, with the end points swapped, brings worldX from the
            // right end back to marker 9's x.
            2015 -> {
                val floor = checkNotNull(markers().findMarker(9))
                val fromPosition = floor.position()
                val toPosition = fromPosition.plus(Vector2(70f, 0f))
                val fromX = fromPosition.x
                val toX = toPosition.x
                val currentTime = trackMoonwalk.elapsed()
                val remainingTime = trackMoonwalk.remaining()
                val t = Interpolator.ease(currentTime / (remainingTime + currentTime))
                actor.worldX = Interpolator.mix(toX, fromX, t)
            }
        }
    }

    /**
     * Adds all six blocks once each, in an order from shuffled(), not from rng; rng only sets the
     * repeat counts.
     */
    private fun addSchedulePartA() {
        val rng = Random(Clock.now())
        for (index in (0..5).shuffled()) {
            when (index) {
                0 -> {
                    // Press-ups
                    steps().add(Triple(4, 2000, 0))
                    // nextInt's upper bound is exclusive, so there are 3 to 6 press repetitions;
                    // the plank below gets 2 to 5 holds.
                    val count = rng.nextInt(3, 7)
                    for (i in 0 until count) {
                        steps().add(Triple(4, 2000 + 2, 0))
                    }
                    steps().add(Triple(4, 2000 + 1, 0))
                }
                1 -> {
                    // Plank
                    steps().add(Triple(4, 2000 + 4, 0))
                    val count = rng.nextInt(2, 6)
                    for (i in 0 until count) {
                        steps().add(Triple(4, 2000 + 5, 0))
                    }
                    steps().add(Triple(4, 2000 + 6, 0))
                }
                2 -> {
                    // Slopes
                    steps().add(Triple(4, 2000 + 11, 0))
                }
                3 -> {
                    // Wheel
                    val count = rng.nextInt(2, 3)
                    for (i in 0 until count) {
                        steps().add(Triple(4, 2000 + 12, 0))
                    }
                }
                4 -> {
                    // Sit-ups
                    steps().add(Triple(4, 2000 + 13, 0))
                }
                5 -> {
                    // Moonwalk
                    steps().add(Triple(4, 2000 + 14, 0))
                    steps().add(Triple(4, 2000 + 15, 0))
                }
            }
        }
    }

    private fun addSchedulePartB() {
        // Two distinct workouts out of the four, each a single animation state.
        for (index in (0..3).shuffled().take(2)) {
            when (index) {
                0 -> {
                    steps().add(Triple(4, 2000 + 7, 0))
                }
                1 -> {
                    steps().add(Triple(4, 2000 + 8, 0))
                }
                2 -> {
                    steps().add(Triple(4, 2000 + 9, 0))
                }
                3 -> {
                    steps().add(Triple(4, 2000 + 10, 0))
                }
            }
        }
    }

    private fun addSchedulePartC() {
        val rng = Random(Clock.now())
        // Two distinct blocks out of three; the plank here matches the one in addSchedulePartA,
        // and the face block gets 1 to 3 holds.
        for (index in (0..2).shuffled().take(2)) {
            when (index) {
                0 -> {
                    // Plank
                    steps().add(Triple(4, 2000 + 4, 0))
                    val count = rng.nextInt(2, 6)
                    for (i in 0 until count) {
                        steps().add(Triple(4, 2000 + 5, 0))
                    }
                    steps().add(Triple(4, 2000 + 6, 0))
                }
                1 -> {
                    // Lotus position
                    steps().add(Triple(4, 2000 + 16, 0))
                    steps().add(Triple(4, 2000 + 17, 0))
                    steps().add(Triple(4, 2000 + 18, 0))
                }
                2 -> {
                    // Lotus face
                    steps().add(Triple(4, 2000 + 19, 0))
                    val count = rng.nextInt(1, 4)
                    for (i in 0 until count) {
                        steps().add(Triple(4, 2000 + 20, 0))
                    }
                    steps().add(Triple(4, 2000 + 21, 0))
                }
            }
        }
    }

    override fun playState(state: Int) {
        // Base states go straight to the base class; this is also where the playState(4) calls
        // from finished exercises end up.
        if (state < 2000) {
            super.playState(state)
            return
        }
        // Opening states of a block replace the current animation with setAnimation and stop
        // movement; states that continue a block queue their animation with addAnimation behind
        // the one playing.
        when (state) {
            2000 -> {
                setAnimation("fitnes/press_start", false)
                setVelocity(Vector2(0f))
                enterState(state)
            }
            2001 -> {
                addAnimation("fitnes/press_finish", false, true)
                enterState(state)
            }
            2002 -> {
                addAnimation("fitnes/press_anmation", false, true)
                enterState(state)
            }
            2003 -> {
                addAnimation("fitnes/breath_after_workout", false, true)
                setVelocity(Vector2(0f))
                enterState(state)
            }
            2004 -> {
                setAnimation("fitnes/workout_plank_start", false)
                setVelocity(Vector2(0f))
                enterState(state)
            }
            2005 -> {
                addAnimation("fitnes/workout_plank_idle", false, true)
                enterState(state)
            }
            2006 -> {
                addAnimation("fitnes/workout_plank_finish", false, true)
                enterState(state)
            }
            2007 -> {
                setAnimation("fitnes/workout_1", false)
                setVelocity(Vector2(0f))
                enterState(state)
            }
            2008 -> {
                setAnimation("fitnes/workout_2", false)
                setVelocity(Vector2(0f))
                enterState(state)
            }
            2009 -> {
                setAnimation("fitnes/workout_3", false)
                setVelocity(Vector2(0f))
                enterState(state)
            }
            2010 -> {
                setAnimation("fitnes/workout_4", false)
                setVelocity(Vector2(0f))
                enterState(state)
            }
            2011 -> {
                setAnimation("fitnes/slopes", false)
                setVelocity(Vector2(0f))
                enterState(state)
            }
            // Wheel
            2012 -> {
                // The last flag depends on whether the current state is already 2012 when this
                // runs.
                addAnimation("fitnes/wheel", false, currentState() == 2012)
                setVelocity(Vector2(0f))
                enterState(state)
            }
            // Sit up
            2013 -> {
                setAnimation("fitnes/sit_up1", false)
                setVelocity(Vector2(0f))
                enterState(state)
            }
            // Moon Walk
            2014 -> {
                // Kept for doTick's position math while 2014 runs; the listener goes on the queued
                // rotation, not on the moonwalk itself.
                this.trackMoonwalk = setAnimation("fitnes/moon_walk", false)
                addAnimation("rotation/rotation", false, true).addListener(moonwalkListener)
                setVelocity(Vector2(0f))
                enterState(state)
            }
            2015 -> {
                // Queued rather than set, so the return moonwalk starts after whatever is playing;
                // trackMoonwalk now points at this new track.
                this.trackMoonwalk = addAnimation("fitnes/moon_walk", false, true)
                addAnimation("rotation/rotation", false, true).addListener(moonwalkListener)
                enterState(state)
            }
            2016 -> {
                setAnimation("fitnes/lotos_position_start", false)
                setVelocity(Vector2(0f))
                enterState(state)
            }
            2017 -> {
                addAnimation("fitnes/lotos_position_idle", false, true)
                enterState(state)
            }
            2018 -> {
                addAnimation("fitnes/lotos_position_finish", false, true)
                enterState(state)
            }
            2019 -> {
                setAnimation("fitnes/lotos_face_start", false)
                setVelocity(Vector2(0f))
                enterState(state)
            }
            2020 -> {
                addAnimation("fitnes/lotos_face_idle", false, true)
                enterState(state)
            }
            2021 -> {
                addAnimation("fitnes/lotos_face_finish", false, true)
                enterState(state)
            }
        }
    }
}
