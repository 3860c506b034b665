/*
 * Runs Dog scripts one after another on the same skeleton, each with a new random start delay. The
 * callback passed to runSubScript starts the next Dog whenever it fires.
 */
package app.pet

import creature.SkeletonObject
import kotlin.random.Random
import rs.lib.mp.gl.actor.ActorScript
import rs.lib.mp.script.Script
import time.Clock

class DogWanderer : ActorScript {
    private lateinit var listener: Script.Callback
    private val skeleton: SkeletonObject

    constructor(skelCreature: SkeletonObject) : super(skelCreature) {
        skeleton = skelCreature
        listener = object : Script.Callback {
            override fun onEvent(s: Script) {
                startWandering()
            }
        }
    }

    fun startWandering() {
        // nextInt's upper bound is exclusive, so each wait is 25000 to 34999, seeded from the
        // clock.
        val startDelay = Random(Clock.now()).nextInt(25_000, 35_000)

        val script = Dog(skeleton)
        script.setStartDelay(startDelay)
        runSubScript(script, listener)
    }

    override fun doStart() {
        startWandering()
        super.doStart()
    }
}
