// Stand-in for the engine's tuple types (t2.u_2, a step; t2.p_2, a pair).
package t2

typealias u_2 = Triple<Int, Int, Int>

class p_2<A, B>(private val first: A, private val second: B) {
    fun e(): A = first

    fun f(): B = second
}
