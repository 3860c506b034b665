// Stand-in for the engine's weighted choice (util.WeightedPicker).
package util

import kotlin.random.Random

/**
 * Picks one item, each as likely as its weight.
 */
class WeightedPicker<T>(private val items: Array<Pair<Float, T>>) {
    fun pick(): T {
        var r = Random.Default.nextFloat() * items.sumOf { it.first.toDouble() }.toFloat()
        for ((weight, item) in items) {
            r -= weight
            if (r < 0f) return item
        }
        return items.last().second
    }
}
