// Stand-in for the engine's random number helpers (h3.e_2, h3.d_2), handing on to kotlin.random.Random.
package h3

import kotlin.random.Random

class d_2(private val random: Random) {
    fun f(n: Int): Int = random.nextInt(n)

    fun g(from: Int, until: Int): Int = random.nextInt(from, until)

    companion object {
        val c = d_2(Random.Default)
    }
}

object e_2 {
    fun a(seed: Long): d_2 = d_2(Random(seed))
}
