/*
 * Adds door scenes for the man on top of ActorBase's step machine. Kind 4 steps go to playState
 * and kind 5 steps wait; other kinds fall back to ActorBase. Entering 12 or 13 plays the door clip
 * once, and doTick fades alpha by the clip's progress until it completes, then calls enterState(4)
 * to take the next step. States 7 and 8 shift the body 2 units in z and move straight on. An empty
 * queue asks addIdleCommands for more.
 */
package app.pet

import creature.LandscapePath
import creature.SkeletonObject
import math.Interpolator
import kotlin.math.min
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrack

/**
 * The man's scripts. Steps of kind 4 play state value and kind 5 wait value ms. States: 4 takes the
 * next step, 12 comes out of the house, 8 steps from the doorway onto the path, 7 steps back into
 * the doorway, 13 goes into the house.
 */
open class ActorScript(obj: SkeletonObject) : ActorBase(obj) {

    fun steps(): MutableList<Triple<Int, Int, Int>> = getCommands()

    fun currentState(): Int = getState()

    fun mainTrack(): SpineTrack = getTrack()

    fun view(): SpineObject = getSpine()

    fun markers(): LandscapePath = getPath()

    /**
     * checkNotNull throws IllegalStateException when the path has no route with this id.
     */
    fun findRoute(id: Int): List<Int> = checkNotNull(markers().findRoute(id))

    fun addAnimation(name: String, loop: Boolean, queue: Boolean): SpineTrack = setAnimation(name, loop, queue)

    fun clearTrack() {
        // After this, the next playAnimation blends from the empty name.
        getSpine().getAnimationState().clearTracks()
        setAnimationName("")
    }

    /**
     * Gives null when there is no "prop" child; a child of another type throws ClassCastException
     * at the cast.
     */
    fun getPropSpine(): SpineObject? {
        return (getContainer().getChildByNameOrNull("prop") as SkeletonObject?)?.getBody()?.getContent() as SpineObject?
    }

    override fun handleCommand(cmd: Triple<Int, Int, Int>, state: Int) {
        when (cmd.first) {
            4 -> playState(cmd.second)
            // Kind 5 waits value ms through state 2, the same as the base kind 2.
            5 -> applyState(2, cmd.second)
            else -> super.handleCommand(cmd, state)
        }
    }

    open fun playState(state: Int) {
        // Calls the one-argument overload below, not ActorBase's enterState(state, arg).
        enterState(state)
    }

    /**
     * For state 4, applyState is never called, so getState keeps its old value until the next step
     * sets one. Every other state is recorded through applyState, which also runs ActorBase's
     * handling for 1, 2, 3 and 5.
     */
    open fun enterState(state: Int) {
        when (state) {
            4 -> takeNextStep(4)
            12 -> {
                // The state is recorded first so that doTick sees 12 or 13 and fades.
                applyState(state)
                setScale(getBaseScale())
                playAnimation("home_out", false)
            }
            13 -> {
                applyState(state)
                playAnimation("home_in", false)
            }
            8, 7 -> {
                applyState(state)
                // State 8 moves z by -2 and state 7 by +2, then the next step is taken at once.
                actor.worldZ += if (state == 8) -2f else 2f
                takeNextStep(4)
            }
            else -> applyState(state)
        }
    }

    /**
     * When the steps run out, the idle ones are asked for; without them the script ends.
     */
    override fun addRoutineCommands() {
        addIdleCommands()
    }

    open fun addIdleCommands() {}

    override fun doTick(elapsedMs: Long) {
        when (getState()) {
            // Alpha follows the door clip: up to 1 coming out, down to 0 going in (never up).
            12, 13 -> {
                val track = mainTrack()
                // progress is the time played over the clip's total length; for example, home_in
                // at 3.25 s of 6.5 gives 0.5.
                val progress = Interpolator.clamp01(track.getTrackTime() / (track.getTrackTime() + track.getRemainingTime()))
                // State 12 sets alpha to progress. State 13 keeps the smaller of the current alpha
                // and 1 - progress.
                view().alpha = if (getState() == 12) progress else min(view().alpha, 1f - progress)
                // The next step starts only when the door clip has completed.
                if (track.isComplete()) {
                    enterState(4)
                }
            }
            else -> super.doTick(elapsedMs)
        }
    }
}
