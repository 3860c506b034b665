// Stand-in for the engine's seeded random source (rng.RngHolder).
package rng

import kotlin.random.Random

object RngHolder {
    fun create(seed: Long): Random = Random(seed)
}
