/*
 * Runs a creature through a queue of steps, one at a time, moving its body and playing Spine clips
 * on track 0. doStart calls setupBehaviours and then enters state 3, which pops the head of the
 * queue and passes it to handleCommand. handleCommand enters a state through applyState and
 * enterState, and doTick then walks or waits until it re-enters state 3 for the next step. When
 * the queue is empty, addRoutineCommands may refill it; if it does not, state 5 calls finish.
 * Every clip change goes through playAnimation, which keeps track and animationName current.
 */
package app.pet

import creature.LandscapePath
import creature.SkeletonContainer
import creature.SkeletonObject
import geom.Vector2
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrack
import kotlin.math.abs
import kotlin.math.min

/**
 * The creature's state machine. Steps are (kind, value, time): kind 0 walks to path point value
 * (state 1), kind 1 enters state value with time, kind 2 waits value ms (state 2). State 3 takes
 * the next step and state 5 finishes the script.
 */
open class ActorBase(skelCreature: SkeletonObject) : rs.lib.mp.gl.actor.ActorScript(skelCreature) {
    /**
     * Only worldX and worldZ of this body are read and written here; a path point's y is used as
     * world z.
     */
    val actor = skelCreature.getBody()
    /**
     * Set by updateDirection to 2 when the heading's x grows and to 1 otherwise; it starts as 2.
     */
    var direction = 2

    /**
     * FIFO queue of (kind, value, time): takeNextStep removes from the front, so append steps in
     * the order they should run. getSteps and getCommands both hand out this same mutable list.
     */
    private val steps = mutableListOf<Triple<Int, Int, Int>>()
    /**
     * Stays (-1, 0, 0) until the first step is taken; state 1 reads its second value as the path
     * point id.
     */
    private var command = Triple(-1, 0, 0)
    private var state = 0
    private var stateTime = 0
    /**
     * Milliseconds left in a state 2 wait; doTick counts it down.
     */
    private var timeLeft = 0L
    private var gait = "walk"
    /**
     * Units per second in state 1: the velocity is the unit heading times this value.
     */
    private var speed = 100f
    private var startPoint = Vector2(0f)
    private var destination = Vector2(0f)
    private var velocity = Vector2(0f)
    /**
     * lateinit, so getTrack throws until playAnimation has run once.
     */
    private lateinit var track: SpineTrack
    /**
     * The clip last requested, passed as cur to getBlendTime so the mix depends on the outgoing
     * clip; it is empty before the first clip.
     */
    private var animationName = ""

    fun getSteps(): MutableList<Triple<Int, Int, Int>> = steps

    fun getCommands(): MutableList<Triple<Int, Int, Int>> = steps

    /**
     * The step taken last.
     */
    fun getCommand(): Triple<Int, Int, Int> = command

    fun getState(): Int = state

    fun setState(value: Int) {
        state = value
    }

    fun setStateTime(time: Int) {
        stateTime = time
    }

    fun setStateArg(arg: Int) = setStateTime(arg)

    fun getTimeLeft(): Long = timeLeft

    fun setTimeLeft(ms: Long) {
        timeLeft = ms
    }

    fun getGait(): String = gait

    fun setGait(value: String) {
        gait = value
    }

    fun getSpeed(): Float = speed

    fun setSpeed(value: Float) {
        speed = value
    }

    fun getStartPoint(): Vector2 = startPoint

    fun setStartPoint(point: Vector2) {
        startPoint = point
    }

    fun setDestination(point: Vector2) {
        destination = point
    }

    fun getVelocity(): Vector2 = velocity

    fun setVelocity(value: Vector2) {
        velocity = value
    }

    fun getSpine(): SpineObject = actor.content as SpineObject

    fun getPath(): LandscapePath = getCreature().path

    fun getContainer(): SkeletonContainer = getCreature().container

    fun setActive(value: Boolean) {
        actor.active = value
    }

    open fun getScale(): Float = 1f

    fun getBaseScale(): Vector2 = Vector2(getScale())

    fun setScale(scale: Vector2) {
        getSpine().setScale(scale.x, scale.y)
    }

    open fun getWalkSpeedScale(): Float = 1f

    open fun getRunSpeedScale(): Float = 1f

    open fun getIdleSpeedScale(): Float = 1f

    open fun getWalkSpeed(): Float = getWalkSpeedScale()

    /**
     * Gait "run" uses the run scale and any other gait, including the default "walk", uses the
     * walk scale.
     */
    fun getTimeScale(): Float = if (gait == "run") getRunSpeedScale() else getWalkSpeedScale()

    open fun setupBehaviours() {}

    open fun addRoutineCommands() {}

    /**
     * setupBehaviours runs first, so subclasses can fill the queue before state 3 takes the first
     * step.
     */
    override fun doStart() {
        setupBehaviours()
        applyState(3)
    }

    /**
     * Every state change in this class goes through here, so an override sees each one before
     * enterState acts.
     */
    open fun applyState(state: Int, time: Int = 0) {
        enterState(state, time)
    }

    fun changeState(state: Int) = applyState(state)

    fun continueFrom(state: Int) = applyState(state)

    /**
     * state and arg are stored before acting: a kind 1 step leaves its time in stateTime, and a
     * kind 2 step leaves its wait in ms. States not listed here only record these values, and
     * doTick does nothing for them.
     */
    open fun enterState(state: Int, arg: Int) {
        setState(state)
        setStateTime(arg)
        when (state) {
            1 -> {
                // checkNotNull throws IllegalStateException when the path has no point with the
                // step's value.
                val target = checkNotNull(getPath().getPoint(command.second)).getPosition()
                // The walk is measured from where the body stands now, not from the previous
                // destination.
                setStartPoint(Vector2(actor.worldX, actor.worldZ))
                setDestination(target)
                updateDirection(startPoint, target)
                // By default this becomes gait + "/default", e.g. "walk/default".
                playAnimation(mapWalkAnim(getAnimationName(), true), true)
            }
            2 -> {
                // The gait time scale that playAnimation set is replaced by the idle scale.
                playAnimation("idle", true).setTimeScale(getIdleSpeedScale())
                setVelocity(Vector2(0f))
                // For example, step (2, 1500, 0) calls applyState(2, 1500), which sets timeLeft to
                // 1500.
                setTimeLeft(stateTime.toLong())
            }
            3 -> takeNextStep(3)
            5 -> finish()
        }
    }

    /**
     * Takes the next step; when none is left, asks for the routine ones, and finishes without.
     */
    protected fun takeNextStep(state: Int) {
        // The queue is checked again after the refill, because addRoutineCommands may add nothing;
        // then the script ends.
        if (steps.isEmpty()) addRoutineCommands()
        if (steps.isEmpty()) {
            applyState(5)
            return
        }
        // The step is stored in command before it is handled, so enterState(1) can read its target
        // point.
        command = steps.removeAt(0)
        handleCommand(command, state)
    }

    /**
     * The base handler ignores state. Kinds other than 0, 1 and 2 match no branch here.
     */
    open fun handleCommand(cmd: Triple<Int, Int, Int>, state: Int) {
        when (cmd.first) {
            0 -> applyState(1)
            // The value is the state to enter and time is its arg; for example (1, 5, 0) finishes
            // the script.
            1 -> applyState(cmd.second, cmd.third)
            2 -> applyState(2, cmd.second)
        }
    }

    override fun doTick(elapsedMs: Long) {
        // dt is in seconds, so a 16 ms tick gives 0.016.
        val dt = elapsedMs * 0.001f
        when (state) {
            1 -> {
                val here = Vector2(actor.worldX, actor.worldZ)
                // The heading is recomputed each tick from the current position and then scaled to
                // speed.
                setVelocity(destination.sub(here).normalize().mul(getSpeed()))
                moveBy(dt, true)
                val leg = destination.sub(startPoint)
                val gone = Vector2(actor.worldX, actor.worldZ).sub(startPoint)
                // The leg counts as walked once the distance covered, projected on the leg,
                // reaches the leg's length. For example, leg (300, 0) and gone (300, 0) give 90000
                // >= 90000. A zero-length leg gives 0 >= 0, so it ends on the first tick.
                if (gone.dot(leg) >= leg.dot(leg)) {
                    applyState(3)
                }
            }
            2 -> {
                // The wait ends on the tick that crosses zero: 1500 ms at 16 ms per tick leaves 12
                // after 93 ticks and ends on the 94th.
                setTimeLeft(getTimeLeft() - elapsedMs)
                if (getTimeLeft() <= 0L) {
                    applyState(3)
                }
            }
        }
    }

    /**
     * Sets the direction (2 when x grows, else 1) and returns the heading mirrored to face right.
     */
    fun updateDirection(start: Vector2, target: Vector2): Vector2 {
        val heading = target.sub(start)
        // A purely vertical heading (x = 0) gives 1.
        direction = if (heading.x > 0f) 2 else 1
        // For example, start (0, 0) and target (-3, 4) set direction to 1 and return (3, 4).
        return Vector2(abs(heading.x), heading.y)
    }

    open fun mapWalkAnim(walkAnim: String, loop: Boolean): String = mapAnimation(walkAnim, loop)

    /**
     * Ignores both arguments: gait "run" gives "run/default".
     */
    open fun mapAnimation(walkAnim: String, isStart: Boolean): String = getGait() + "/default"

    fun approachVelocity(v: Vector2, rate: Float, dt: Float) = moveTo(v, rate, dt)

    /**
     * The velocity moves toward v by min(1, rate dt) of the gap, then the body moves by it; with
     * toDestination the body stops at the destination instead of passing it.
     */
    fun moveTo(v: Vector2, rate: Float, dt: Float, toDestination: Boolean = false) {
        // The velocity closes a fraction of its gap to v each call. With rate 5 and dt 0.016 the
        // fraction is 0.08 of the gap; when rate * dt >= 1 it jumps straight to v.
        setVelocity(velocity.add(v.sub(velocity).mul(min(1f, rate * dt))))
        moveBy(dt, toDestination)
    }

    private fun moveBy(dt: Float, toDestination: Boolean) {
        val here = Vector2(actor.worldX, actor.worldZ)
        // The step is taken in the container's frame: the position is made local, velocity * dt is
        // added, and the result is turned back to world.
        var next = toWorld(toLocal(here).add(velocity.mul(dt)))
        // The step stops at the destination when the vector from next to destination no longer
        // points the same way as the one from here. For example, here x 0, destination 10 and next
        // 12 give (-2)(10) = -20 <= 0, so x becomes 10.
        if (toDestination && destination.sub(next).dot(destination.sub(here)) <= 0f) {
            next = destination
        }
        actor.worldX = next.x
        actor.worldZ = next.y
    }

    /**
     * The container's worldX and worldZ are the origin.
     */
    fun toLocal(v: Vector2): Vector2 = v.sub(Vector2(getContainer().worldX, getContainer().worldZ))

    fun toWorld(v: Vector2): Vector2 = v.add(Vector2(getContainer().worldX, getContainer().worldZ))

    /**
     * The one open way to play a clip; interrupt = true queues it behind the current one.
     */
    open fun playAnimation(name: String, loop: Boolean = true, interrupt: Boolean = false): SpineTrack {
        val next = getSpine().setAnimation(0, name, loop, interrupt)
        // animationName still holds the outgoing clip here, because it is only replaced below.
        next.setMixDuration(getBlendTime(animationName, name))
        next.setTimeScale(getTimeScale())
        setTrack(next)
        setAnimationName(name)
        return next
    }

    fun setAnimation(name: String, loop: Boolean, queue: Boolean = false): SpineTrack = playAnimation(name, loop, queue)

    fun getTrack(): SpineTrack = track

    fun getCurrentTrack(): SpineTrack = track

    fun setTrack(value: SpineTrack) {
        track = value
    }

    fun getAnimationName(): String = animationName

    fun setAnimationName(name: String) {
        animationName = name
    }

    open fun getBlendTime(cur: String, next: String): Float = transitionTime(cur, next)

    /**
     * Every pair of clips blends over 0.2 s unless a subclass overrides this.
     */
    open fun transitionTime(cur: String, next: String): Float = 0.2f
}
