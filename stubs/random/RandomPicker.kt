// Stand-in for the engine's repeat-avoiding picker (random.RandomPicker).
package random

import kotlin.random.Random

/**
 * Picks a number in 0 until n that is none of its own last [memory] picks.
 */
class RandomPicker(private val memory: Int) {
    private val last = ArrayDeque<Int>()

    fun pick(n: Int): Int {
        val value = (0 until n).filter { it !in last }.random(Random.Default)
        last.addLast(value)
        if (last.size > memory) last.removeFirst()
        return value
    }
}
