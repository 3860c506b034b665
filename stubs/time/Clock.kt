// Stand-in for the engine's clock (time.Clock): wall time in milliseconds.
package time

object Clock {
    fun now(): Long = System.currentTimeMillis()
}
