/*
 * Drives a dog actor whose states from 1000 up are handled locally: turns, a scripted entrance
 * (1002 to 1004), gait changes, and idle actions such as sitting, digging or howling. doStart
 * clears the step list, places the dog at one of three path points with a matching opening
 * sequence, and calls the base start. setupBehaviours and pickNextAction queue a random walk over
 * the five runProfiles entries, with action and turn steps between moves. applyState picks the
 * animation and resets queuedTime and turnTime, and doTick uses them as a progress ratio to move
 * the actor and switch back to base state 3 when the animation ends.
 */
package app.pet

import creature.SkeletonObject
import geom.Vector2
import math.Interpolator
import rs.lib.mp.spine.SpineTrack
import time.Clock
import kotlin.math.exp
import kotlin.math.pow
import kotlin.random.Random

class Dog constructor(skelCreature: SkeletonObject) : ActorBase(skelCreature) {
    private val idleSpeedScale = 1f
    private val runSpeedScale = 1f
    private val walkSpeedScale = 1f

    private val scale = 2f
    private val walkSpeed = 100f
    private var startDelay: Int = 0
    private val runSpeed = 220f
    private var queuedTime = 0f // total remaining time of the animations queued for the current state
    private var turnStartPos = Vector2(0f)
    private val entrancePos = Vector2(-261f, 390f)
    private var turnTime = 0f

    private fun animationSpeed(): Float {
        // If track 0 is walk/default or run/default, its gait speed is returned; any other name
        // gives 0, and a missing track becomes the string "null" and also gives 0.
        val speedList = mapOf("walk/default" to walkSpeed, "run/default" to runSpeed)
        val track = getSpine().getAnimationState().getCurrent(0)
        return speedList.getOrElse(track?.getName().toString(), { 0f })
    }

    override fun getBlendTime(cur: String, next: String): Float {
        if (cur == "walk/default" && next == "walk/turn") return 0f
        if (cur == "run/default" && next == "run/turn") return 0f
        // Every pair of animations therefore blends with zero time.
        return 0f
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
                // The turn animation follows the current gait, for example "run/turn" while
                // running, and its remaining time becomes the length that doTick divides by.
                setAnimation(getGait() + "/turn", false)
                queuedTime = getCurrentTrack().getRemainingTime()
                turnTime = 0f
            }
            1002 -> {
                getSpine().alpha = 1f
                queuedTime = 0f
                turnTime = 0f
                // Each playAnimation adds its track time to queuedTime, so after this
                // sequence it holds the length of the whole entrance.
                playAnimation("entrance_script/start_run", 0)
                playAnimation("entrance_script/run", 0)
                playAnimation("entrance_script/run", 0)
                playAnimation("entrance_script/run", 0)
                playAnimation("entrance_script/run", 0)
                playAnimation("entrance_script/run", 0)
                playAnimation("entrance_script/end_run", 0)
                playAnimation("entrance_script/walking", 0)
                playAnimation("entrance_script/walking", 0)
                playAnimation("entrance_script/walking", 0)
                playAnimation("entrance_script/walking", 0)
                playAnimation("entrance_script/walking", 0)
                playAnimation("entrance_script/walking", 0)
                playAnimation("entrance_script/walking", 0)
                playAnimation("entrance_script/walking", 0)
                playAnimation("entrance_script/turn_walking_start", 0)
                // The entrance begins at path point 10, the same point doStart places the dog on
                // in its first start case.
                turnStartPos = toLocal(checkNotNull(getPath().getPoint(10)).getPosition())
                // queuedTime is track time, so dividing by the time scale gives wall time; for
                // example, 4 track seconds at scale 2 spreads the displacement over 2 seconds.
                setVelocity(
                    toLocal(entrancePos).subtract(turnStartPos).divide(queuedTime / getTimeScale())
                )
            }
            1003 -> {
                // Resetting queuedTime before playAnimation leaves it equal to this one track's
                // length, which doTick waits out.
                queuedTime = 0f
                turnTime = 0f
                playAnimation("entrance_script/turn_walking_passive_movement", 1)
            }
            1004 -> {
                queuedTime = 0f
                turnTime = 0f
                // The turn starts from the actor's current world X and Z, seen as local x and y,
                // and doTick moves it from there towards path point 0.
                turnStartPos = toLocal(Vector2(actor.worldX, actor.worldZ))
                playAnimation("entrance_script/turn_walking_end", 2)
                playAnimation("entrance_script/turn_start_run_profile", 2)
            }
            1005 -> {
                setAnimation("run/end", false, true)
                // Ending a run switches the gait to walk, so the next "/turn" animation in state
                // 1000 is the walking one.
                setGait("walk") // walk
                setSpeed(walkSpeed)
            }
            1006 -> {
                getSpine().alpha = 1f
                setGait("run") // run
                setSpeed(runSpeed)
                setAnimation("run/start", false, true)
            }
            1007 -> {
                // jump
                setAnimation("jump/default", false, true)
            }
            1008 -> {
                // peeing
                setAnimation("idle/peeing", false, true)
            }
            1009 -> {
                // sit
                setAnimation("idle/seat", false, true)
            }
            1010 -> {
                // scratching sit
                setAnimation("idle/scratching_behind_the_ear", false, true)
            }
            1011 -> {
                setVelocity(Vector2(0f))
                setAnimation("idle/getting_up", false, true)
            }
            1014 -> {
                setVelocity(Vector2(0f))
                setAnimation("idle/be_friends", false, true)
            }
            1015 -> {
                setAnimation("idle/digs", false, true)
            }
            1016 -> {
                setAnimation("idle/digs_active", false, true)
            }
            1017 -> {
                setVelocity(Vector2(0f))
                setAnimation("idle/howls", false, true)
            }
            1018 -> {
                // lie down
                setVelocity(Vector2(0f))
                setAnimation("idle/lie_down", false, true)
            }
            1019 -> {
                // walk on hind legs
                setAnimation("idle/walking_on_hind_legs", false, true)
            }
        }
    }

    override fun setupBehaviours() {
        // Seeded from the clock, so each run builds a different plan.
        val rng = Random(Clock.now())
        // nextStateIndex is an index into runProfiles in pickNextAction. A heading of 2
        // means increasing index and 1 means decreasing.
        var nextStateIndex = 3
        var heading = 2
        // Each opening puts the dog at a different runProfiles index before the random walk
        // starts: 3 after a jump, 1 after peeing, 2 after the sit-and-scratch sequence.
        when (rng.nextInt(3)) {
            0 -> {
                getSteps().add(Triple(1, 1007, 0))
                getSteps().add(Triple(1, 1005, 0))
            }
            1 -> {
                getSteps().add(Triple(1, 1005, 0))
                getSteps().add(Triple(1, 1008, 0))
                nextStateIndex = 1
            }
            2 -> {
                getSteps().add(Triple(1, 1005, 0))
                getSteps().add(Triple(0, 23, 0))
                getSteps().add(Triple(1, 1009, 0))
                getSteps().add(Triple(1, 1010, 0))
                getSteps().add(Triple(1, 1011, 0))
                nextStateIndex = 2
            }
            else -> nextStateIndex = 1
        }
        // nextInt(5, 10) gives 5 to 9 random moves, and each call returns the new index and
        // heading, which are fed into the next call.
        for (i in 0 until rng.nextInt(5, 10)) {
            val result = pickNextAction(nextStateIndex, heading, rng)
            nextStateIndex = result.first
            heading = result.second
        }
        getSteps().add(Triple(1, 1006, 0))
        // At the end of runProfiles the dog leaves either past entry 21 then 22 going up, or past
        // entry 5 then 24 going down; 22 and 24 are also the path points doStart uses for its
        // other two start cases.
        if (heading == 2) {
            if (nextStateIndex < 4) {
                getSteps().add(Triple(0, 21, 0))
            }
            getSteps().add(Triple(0, 22, 0))
        } else {
            if (nextStateIndex > 0) {
                getSteps().add(Triple(0, 5, 0))
            }
            getSteps().add(Triple(0, 24, 0))
        }
        getSteps().add(Triple(1, 5, 0))
    }

    fun playAnimation (name: String, direction: Int): SpineTrack {
        val track = setAnimation(name, false, true)
        // queuedTime adds up every queued track, so the 1002 and 1004 sequences get their total
        // length. The direction argument is not used here.
        queuedTime += track.getRemainingTime()
        return track;
    }

    fun pickNextAction(nextStateIndex: Int, direction: Int, rnd: Random): Pair<Int, Int> {
        val runProfiles = listOf<Int>( 5, 0, 23, 1, 21 )
        var profile = nextStateIndex
        // profile starts equal to nextStateIndex, so each while loop draws at least once. Going up
        // from index 3, only 4 is accepted; at an end such as index 4, any other index is allowed,
        // which makes the dog turn.
        if (direction == 2 && nextStateIndex < 4) {
            while (profile <= nextStateIndex) {
                profile = rnd.nextInt(runProfiles.size)
            }
        } else if (direction == 1 && nextStateIndex > 0) {
            while (profile >= nextStateIndex) {
                profile = rnd.nextInt(runProfiles.size)
            }
        } else {
            while (profile == nextStateIndex) {
                profile = rnd.nextInt(runProfiles.size)
            }
        }
        var newDirection = if (profile > nextStateIndex) 2 else 1
        // A change of heading queues the turn state before the action and the move, so the dog
        // turns first.
        if (newDirection != direction) {
            getSteps().add(Triple(1, 1000, 0)) // setup turn animation
        }
        when (rnd.nextInt(8)) {
            0 -> {
                // A jump is only queued at an end index, and it forces the next index to the
                // neighbouring inner entry: from 0 to 3, from 4 to 1. The heading stays the one
                // already chosen in both cases.
                if (nextStateIndex == 0 || nextStateIndex == 4) {
                    getSteps().add(Triple(1, 1007, 0))
                    getSteps().add(Triple(1, 1005, 0))
                    profile = if (nextStateIndex == 0) 3 else 1
                    newDirection = if (profile > nextStateIndex) 2 else 1
                }
            }
            1 -> {
                getSteps().add(Triple(1, 1008, 0))
            }
            2 -> {
                getSteps().add(Triple(1, 1009, 0)) // sit
                // Kind-2 steps carry random waits; nextInt is exclusive at the top, so this one is
                // 100 to 1199.
                getSteps().add(Triple(2, rnd.nextInt(100, 1_200), 0)) //waiting
                getSteps().add(Triple(1, 1010, 0)) // scratching behind the ear
                getSteps().add(Triple(2, rnd.nextInt(100, 1_200), 0)) // waiting
                getSteps().add(Triple(1, 1011, 0)) // getting up
            }
            3 -> {
                getSteps().add(Triple(1, 1009, 0)) // sit
                getSteps().add(Triple(2, rnd.nextInt(100, 2_000), 0)) //waiting
                getSteps().add(Triple(1, 1018, 0)) // lie down
                getSteps().add(Triple(2, rnd.nextInt(100, 2_000), 0)) // waiting
                getSteps().add(Triple(1, 1011, 0)) // getting up
            }
            4 -> {
                getSteps().add(Triple(1, 1009, 0)) // sit
                getSteps().add(Triple(2, rnd.nextInt(100, 2_000), 0)) //waiting
                getSteps().add(Triple(1, 1014, 0)) // being friends
                getSteps().add(Triple(2, rnd.nextInt(100, 2_000), 0)) // waiting
                getSteps().add(Triple(1, 1011, 0)) // getting up
            }
            5 -> {
                // dig 0 and 1 queue one of the two digging states, and dig 2 queues both in order.
                val dig = rnd.nextInt(3)
                if (dig == 0) {
                    getSteps().add(Triple(1, 1015, 0)) // digs
                }
                else if (dig == 1) {
                    getSteps().add(Triple(1, 1016, 0)) // digs only active frames
                }
                else if (dig == 2) {
                    getSteps().add(Triple(1, 1015, 0)) // digs
                    getSteps().add(Triple(1, 1016, 0)) // digs only active frames
                }
            }
            6 -> {
                getSteps().add(Triple(1, 1009, 0)) // sit
                getSteps().add(Triple(2, rnd.nextInt(100, 2_000), 0)) //waiting
                getSteps().add(Triple(1, 1017, 0)) // howling
                getSteps().add(Triple(2, rnd.nextInt(100, 2_000), 0)) // waiting
                getSteps().add(Triple(1, 1011, 0)) // getting up
            }
            7 -> {
                getSteps().add(Triple(1, 1019, 0)) // walk on hind legs
            }
        }
        // The move step is added after any action, so the action plays where the dog stands before
        // it moves on.
        getSteps().add(Triple(0, runProfiles[profile], 0))
        return Pair(profile, newDirection)
    }

    override fun doStart() {
        setActive(true)
        getSpine().getAnimationState().clearTracks()
        getSpine().getSkeleton().setSkin("")
        getSpine().alpha = 0f
        getSteps().clear()
        getSteps().add(Triple(2, startDelay, 0))
        // One of three starts: the scripted entrance from path point 10, a run in from point 22
        // facing direction 1 that ends with a turn, or a run in from point 24 facing direction 2.
        when (Random(Clock.now()).nextInt(3)) {
            0 -> {
                val start = checkNotNull(getPath().getPoint(10)).getPosition()
                // Path points are 2D, and their y maps to the actor's world Z.
                actor.worldX = start.x
                actor.worldZ = start.y
                direction = 2
                getSpine().getSkeleton().setScaleX(1f)
                getSteps().add(Triple(1, 1002, 0)) // entrance
                getSteps().add(Triple(1, 1003, 0)) // turn
                getSteps().add(Triple(1, 1004, 0))
                setGait("run") // run
                setSpeed(runSpeed)
            }
            1 -> {
                val start = checkNotNull(getPath().getPoint(22)).getPosition()
                actor.worldX = start.x
                actor.worldZ = start.y
                direction = 1
                // A negative X scale mirrors the skeleton when the dog faces direction 1.
                getSpine().getSkeleton().setScaleX(if (direction == 1) -1f else 1f)
                setGait("run") // run
                setSpeed(runSpeed)
                getSteps().add(Triple(0, 21, 0))
                getSteps().add(Triple(0, 1, 0))
                getSteps().add(Triple(0, 0, 0))
                getSteps().add(Triple(1, 1000, 0))
            }
            2 -> {
                val start = checkNotNull(getPath().getPoint(24)).getPosition()
                actor.worldX = start.x
                actor.worldZ = start.y
                direction = 2
                getSpine().getSkeleton().setScaleX(if (direction == 1) -1f else 1f)
                setGait("run") // run
                setSpeed(runSpeed)
                getSteps().add(Triple(0, 5, 0))
            }
        }
        super.doStart()
    }

    override fun doTick(elapsedMs: Long) {
        if (getState() < 1000) {
            super.doTick(elapsedMs)
            return
        }
        val dt = elapsedMs * 0.001f
        when (getState()) {
            1000 -> { // turn
                // Progress is measured in track time as queued length minus remaining time, so
                // turnQ goes from 0 to 1 over the turn animation.
                turnTime = queuedTime - getCurrentTrack().getRemainingTime()
                val magnitude = if (direction == 2) 1f else -1f
                val turnQ = Interpolator.clamp01(turnTime / queuedTime)
                val hop = if (turnQ >= 0.5f && turnQ < 0.85f) 1f else 0f
                // The target velocity rotates through up to 180 as the turn plays. X is scaled by
                // 0.16, or by 2.56 during the hop window from 0.5 to 0.85, and Y by 0.36; for
                // example, run speed 220 at turnQ 0.6 gives an x factor of 2.56.
                approachVelocity(
                    Vector2(getSpeed() * magnitude, 0f).rotate(turnQ * 180f * magnitude)
                        .multiply(Vector2((hop * 15f + 1f) * 0.16f, 0.36f)),
                    4f,
                    dt
                )
                if (getCurrentTrack().isComplete()) {
                    // At the end the heading flips and the skeleton is mirrored to match before
                    // control returns to base state 3.
                    direction = if (direction == 2) 1 else 2
                    getSpine().getSkeleton().setScaleX(if (direction != 1) 1f else -1f)
                    applyState(3)
                }
            }
            1002 -> {
                // turnTime adds up wall seconds here, unlike state 1000, where it is read from the
                // track.
                turnTime += dt
                // turnTime is wall time and queuedTime is track time, so the time scale
                // converts between them.
                val turnQ = Interpolator.clamp01(turnTime * getTimeScale() / queuedTime)
                val p1 = toLocal(entrancePos)
                // For the last tenth the velocity set in applyState decays by exp(-2dt), about
                // 0.968 per 16 ms tick, and is added to the position in local space.
                if (turnQ > 0.9f) {
                    setVelocity(getVelocity().scale(exp(-dt * 2f)))
                    var newPos = toLocal(Vector2(actor.worldX, actor.worldZ)).add(getVelocity().scale(dt))
                    newPos = toWorld(newPos)
                    actor.worldX = newPos.x
                    actor.worldZ = newPos.y
                } else {
                    // X eases with turnQ^1.9 and Y with turnQ^2, so the two axes arrive at
                    // different rates and the path curves towards entrancePos.
                    val newPos = toWorld(
                        Vector2(
                            Interpolator.lerp(turnStartPos.x, p1.x, turnQ.pow(1.9f)),
                            Interpolator.lerp(turnStartPos.y, p1.y, turnQ * turnQ)
                        )
                    )
                    actor.worldX = newPos.x
                    actor.worldZ = newPos.y
                }
                if (turnQ >= 1) {
                    applyState(3)
                }
            }
            1003 -> {
                turnTime += dt
                // State 1003 only waits until its single animation's length has passed in scaled
                // wall time.
                if (Interpolator.clamp01(turnTime * getTimeScale() / queuedTime) >= 1f) {
                    applyState(3)
                }
            }
            1004 -> {
                turnTime += dt
                val turnQ = Interpolator.clamp01(turnTime * getTimeScale() / queuedTime)
                val p1 = toLocal(checkNotNull(getPath().getPoint(0)).getPosition())
                val newPos = toWorld(
                    Vector2(
                        Interpolator.lerp(turnStartPos.x, p1.x, turnQ.pow(1.9f)),
                        Interpolator.lerp(turnStartPos.y, p1.y, turnQ * turnQ)
                    )
                )
                actor.worldX = newPos.x
                actor.worldZ = newPos.y
                // Heading and a rightward velocity of 140 are set right after the switch to base
                // state 3.
                if (turnQ >= 1) {
                    applyState(3)
                    direction = 2
                    setVelocity(Vector2(140f, 0f))
                }
            }
            1005, 1019 -> { // end run, walk on hind legs
                val magnitude = if (direction == 2) 1f else -1f
                // Velocity eases towards the gait speed along the heading at rate 4 until the
                // animation completes.
                approachVelocity(Vector2(getSpeed() * magnitude, 0f), 4f, dt)
                if (getCurrentTrack().isComplete()) {
                    applyState(3)
                }
            }
            1006 -> { // run start
                val magnitude = if (direction == 2) 1f else -1f
                // Run start eases in more slowly, at rate 2.
                approachVelocity(Vector2(getSpeed() * magnitude, 0f), 2f, dt)
                if (getCurrentTrack().isComplete()) {
                    applyState(3)
                }
            }
            1007 -> { // Jump
                val magnitude = if (direction == 2) 1f else -1f
                // A jump moves at a fixed 200 along the heading, whatever the gait speed.
                approachVelocity(Vector2(200f*magnitude, 0f), 2f, dt)
                if (getCurrentTrack().isComplete()) {
                    applyState(3)
                }
            }
            1008, 1009, 1010, 1011, 1014, 1015, 1016, 1017, 1018 -> {
                val magnitude = if (direction == 2) 1f else -1f
                val speed = animationSpeed();
                // Idle actions move only while track 0 is a walk or run loop, easing at getScale()
                // (2). Otherwise the target is zero and the dog stops at the faster rate 4.
                val rate = if (speed > 0f) getScale() else 4f
                approachVelocity(Vector2(speed * magnitude, 0f), rate, dt);
                if (getCurrentTrack().isComplete()) {
                    applyState(3)
                }
            }
        }
    }

    override fun getWalkSpeedScale(): Float = walkSpeedScale

    override fun getRunSpeedScale(): Float = runSpeedScale

    fun setStartDelay(delay: Int) {
        startDelay = delay
    }

    override fun getScale(): Float = scale

    override fun getIdleSpeedScale(): Float = idleSpeedScale

    companion object {
    }
}
