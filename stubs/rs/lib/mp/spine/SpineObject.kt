// Stand-in for the engine's Spine runtime (rs.lib.mp.spine): there is no art and no renderer, so
// each clip is a placeholder with a length in seconds (1 s where the landscape names none). Clips
// play, complete and queue for real as update(ms) advances them.
package rs.lib.mp.spine

import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

interface SpineAnimationStateListener {
    fun onComplete(track: SpineTrack) {}
}

class SpineTrack(private val name: String, private val length: Float, private val loop: Boolean) {
    private var time = 0f
    private var timeScale = 1f
    private var reverse = false
    private var complete = false
    private val listeners = mutableListOf<SpineAnimationStateListener>()

    fun getName(): String = name

    fun getTrackTime(): Float = time

    fun elapsed(): Float = time

    fun getRemainingTime(): Float = max(0f, length - time)

    fun remaining(): Float = getRemainingTime()

    /**
     * The time within the clip, counted back when reversed.
     */
    fun getAnimationTime(): Float {
        val t = if (loop && length > 0f) time % length else min(time, length)
        return if (reverse) length - t else t
    }

    /**
     * False for a queued clip that has not started yet.
     */
    fun isComplete(): Boolean = complete

    /**
     * Nothing is drawn here, so the blend between clips changes nothing.
     */
    fun setMixDuration(duration: Float) {}

    fun setTimeScale(scale: Float) {
        timeScale = scale
    }

    fun setReverse(value: Boolean) {
        reverse = value
    }

    fun addListener(listener: SpineAnimationStateListener) {
        listeners.add(listener)
    }

    /**
     * A clip that is not looped completes at its length; a looped one only at the end of a loop
     * while another clip waits behind it.
     */
    internal fun advance(ms: Long, queued: Boolean) {
        if (complete) return
        val before = time
        time += ms * 0.001f * timeScale
        val ended = if (loop) queued && (length <= 0f || floor(time / length) > floor(before / length)) else time >= length
        if (ended) {
            complete = true
            listeners.toList().forEach { it.onComplete(this) }
        }
    }
}

class Skeleton {
    @JvmField
    var skin = ""

    @JvmField
    var scaleX = 1f

    fun setSkin(name: String) {
        skin = name
    }

    fun setScaleX(value: Float) {
        scaleX = value
    }
}

/**
 * Each track index holds the clip that plays now, then the clips queued behind it.
 */
class AnimationState(private val clipLengths: Map<String, Float>) {
    private val tracks = mutableMapOf<Int, MutableList<SpineTrack>>()

    fun setAnimation(track: Int, name: String, loop: Boolean): SpineTrack = setAnimation(track, name, loop, false)

    internal fun setAnimation(track: Int, name: String, loop: Boolean, add: Boolean): SpineTrack {
        val entry = SpineTrack(name, clipLengths[name] ?: 1f, loop)
        val entries = tracks.getOrPut(track) { mutableListOf() }
        if (!add) entries.clear()
        entries.add(entry)
        return entry
    }

    fun getCurrent(track: Int): SpineTrack? = tracks[track]?.firstOrNull()

    fun clearTracks() {
        tracks.clear()
    }

    internal fun update(ms: Long) {
        for (entries in tracks.values.toList()) {
            val current = entries.firstOrNull() ?: continue
            current.advance(ms, entries.size > 1)
            if (current.isComplete() && entries.size > 1 && entries[0] === current) entries.removeAt(0)
        }
    }
}

class SpineObject(clipLengths: Map<String, Float> = emptyMap()) {
    @JvmField
    var alpha = 1f
    var scaleX = 1f
        private set
    var scaleY = 1f
        private set
    private val skeleton = Skeleton()
    private val animationState = AnimationState(clipLengths)

    fun setAlpha(value: Float) {
        alpha = value
    }

    fun setScale(x: Float, y: Float = x) {
        scaleX = x
        scaleY = y
    }

    fun setSkin(name: String) {
        skeleton.setSkin(name)
    }

    fun getSkeleton(): Skeleton = skeleton

    fun getAnimationState(): AnimationState = animationState

    /**
     * add = true queues the clip behind the last one on that track; false replaces what plays now.
     */
    fun setAnimation(track: Int, name: String, loop: Boolean, add: Boolean): SpineTrack =
        animationState.setAnimation(track, name, loop, add)

    fun update(ms: Long) {
        animationState.update(ms)
    }
}
