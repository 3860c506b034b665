/*
 * Drives a chicken actor that alternates base state 2 with a locally handled peck state 1000 and
 * ends on state 5. doStart hides the skeleton, fills the step list with random-length phases and
 * then calls the base start. In both applyState and doTick, states below 1000 go to ActorBase.
 * State 1000 shows the skeleton and loops the peck animation, and doTick counts down its time
 * while easing velocity to zero before returning to base state 3.
 */
package app.pet

import creature.SkeletonObject
import geom.Vector2
import kotlin.math.min
import kotlin.random.Random

class Chicken(skelCreature: SkeletonObject) : ActorBase(skelCreature) {
    private val idleSpeed = 1f
    private val runSpeed = 1f
    private val walkSpeed = 1f
    private val unusedSpeedA = 1f*100
    private val unusedSpeedB = 1f*220
    private var startDelay: Int = 0
    private val scale = 2f

    override fun setupBehaviours() {
    }

    override fun getBlendTime(cur: String, next: String): Float {
        // Peck and idle blend over 1 second in both directions, and every other pair uses the base
        // blend time.
        if (cur == "peck" && next == "idle") return 1f
        if (cur == "idle" && next == "peck") return 1f
        return super.getBlendTime(cur, next)
    }

    override fun applyState(state: Int, time: Int) {
        if (state < 1000) {
            super.applyState(state, time)
            return
        }
        setState(state)
        setStateTime(time)
        when (getState()) {
            1000 -> {
                getSpine().alpha = 1f
                setTimeLeft(time.toLong())
                setAnimation("peck", true)
            }
        }
    }

    override fun doTick(elapsedMs: Long) {
        if (getState() < 1000) {
            super.doTick(elapsedMs)
            return
        }
        val dt = elapsedMs * 0.001f
        when (getState()) {
            1000 -> {
                approachVelocity(Vector2(0f), getScale(), dt)
                // The countdown drops by at most 50 per tick, so a 200 ms frame takes only 50 off
                // timeLeft and a long stall cannot skip the peck.
                val remaining = getTimeLeft() - min(50L, elapsedMs)
                setTimeLeft(remaining)
                if (getTimeLeft() <= 0L) {
                    applyState(3)
                }
            }
        }
    }

    override fun doStart() {
        setActive(true)
        getSpine().getAnimationState().clearTracks()
        getSpine().getSkeleton().setSkin("")
        getSpine().alpha = 0f
        getSteps().clear()
        // The queue opens with a startDelay step, then 30 pairs of state 2 and peck state 1000,
        // then state 5; Random.nextInt's upper bound is exclusive, so the ranges are 3000 to 5999
        // and 5000 to 8999.
        getSteps().add(Triple(2, startDelay, 0))
        for (i in 0 until 30) {
            getSteps().add(Triple(1, 2, Random.nextInt(3_000, 6_000)))
            getSteps().add(Triple(1, 1000, Random.nextInt(5_000, 9_000)))
        }
        getSteps().add(Triple(1, 5, 0))
        super.doStart()
    }

    override fun getScale(): Float {
        return scale
    }

    override fun getWalkSpeedScale(): Float = walkSpeed

    override fun getRunSpeedScale(): Float = runSpeed

    override fun getIdleSpeedScale(): Float = idleSpeed

    companion object {
    }
}
