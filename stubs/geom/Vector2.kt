// Stand-in for the engine's 2D vector (geom.Vector2): immutable, every operation returns a new vector.
package geom

import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

data class Vector2(@JvmField val x: Float, @JvmField val y: Float) {
    constructor(v: Float) : this(v, v)

    fun getX(): Float = x

    fun getY(): Float = y

    fun add(v: Vector2): Vector2 = Vector2(x + v.x, y + v.y)

    fun plus(v: Vector2): Vector2 = add(v)

    fun sub(v: Vector2): Vector2 = Vector2(x - v.x, y - v.y)

    fun subtract(v: Vector2): Vector2 = sub(v)

    fun mul(s: Float): Vector2 = Vector2(x * s, y * s)

    fun scale(s: Float): Vector2 = mul(s)

    fun multiply(v: Vector2): Vector2 = Vector2(x * v.x, y * v.y)

    fun divide(s: Float): Vector2 = Vector2(x / s, y / s)

    fun dot(v: Vector2): Float = x * v.x + y * v.y

    fun length(): Float = sqrt(dot(this))

    fun normalize(): Vector2 {
        val len = length()
        return if (len == 0f) this else divide(len)
    }

    /**
     * Turns the vector by the given angle in degrees.
     */
    fun rotate(degrees: Float): Vector2 {
        val r = Math.toRadians(degrees.toDouble())
        val c = cos(r).toFloat()
        val s = sin(r).toFloat()
        return Vector2(x * c - y * s, x * s + y * c)
    }

    /**
     * The unsigned angle to the x axis, in radians, 0..PI.
     */
    fun angle(): Float {
        val len = length()
        return if (len == 0f) 0f else acos((x / len).coerceIn(-1f, 1f))
    }
}
