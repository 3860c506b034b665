// Stand-in for the engine's interpolation helpers (math.Interpolator).
package math

object Interpolator {
    fun lerp(a: Float, b: Float, t: Float): Float = a + (b - a) * t

    fun mix(a: Float, b: Float, t: Float): Float = lerp(a, b, t)

    fun clamp01(t: Float): Float = t.coerceIn(0f, 1f)

    /**
     * Smoothstep of t in 0..1.
     */
    fun ease(t: Float): Float {
        val c = clamp01(t)
        return c * c * (3f - 2f * c)
    }
}
