// Stand-in for the engine's list helpers (u2.o_2).
package u2

object o_2 {
    fun <T> e(items: Iterable<T>): List<T> = items.shuffled()

    fun <T> c0(items: List<T>, n: Int): List<T> = items.take(n)
}
