/*
 * Keeps a creature busy by running one randomly chosen sub-script after another. startNextActivity
 * picks a workout, the fisherman or a mini-scene, gives it a random start delay and runs it with a
 * callback that calls startNextActivity again, so the chain goes on without outside calls.
 * startStretch can run a mini-scene with no delay, but only while the delay set by the last pick
 * is still running.
 */
package app.pet

import creature.SkeletonObject
import kotlin.random.Random
import random.RandomPicker
import rs.lib.mp.gl.actor.CreatureScript
import rs.lib.mp.script.Script
import time.Clock

class ActivityScheduler(skelCreature: SkeletonObject) : CreatureScript(skelCreature) {
    private val creature = skelCreature

    private val typeRandom = RandomPicker(1)
    private val variantRandom = RandomPicker(1)
    private val stretchRandom = RandomPicker(2)

    private val random = Random(Clock.now())

    private var nextDelay: Int = 0
    private var lastTime: Long = 0L

    /**
     * Each firing starts a fresh pick, and both places that run a sub-script pass this callback,
     * so every run leads into the next one.
     */
    private val listener = object : Script.Callback {
        override fun onEvent(script: Script) {
            startNextActivity()
        }
    }


    override fun doStart() {
        startNextActivity()
        super.doStart()
    }

    fun startStretch() {
        if (!isWithinDelay()) return
        lastTime = Clock.now()
        // Zeroing the delay closes the window, so a second call returns at once until
        // startNextActivity sets a new delay.
        nextDelay = 0
        val variant = stretchRandom.pick(6)
        val script = MiniSceneActor(creature, variant)
        script.setStartDelay(nextDelay)
        runSubScript(script, listener)
    }


    fun startNextActivity() {
        lastTime = Clock.now()
        // This value goes on as the start delay of the workout, the fisherman or the mini-scene.
        nextDelay = random.nextInt(20000, 40000)
        // A value of 0, one chance in three, leads to a workout or the fisherman; 1 and 2 lead to
        // a mini-scene.
        val randomValue = random.nextInt(3)
        val script = if (randomValue == 0) {
            val type = typeRandom.pick(2)
            when (type) {
                0 -> {
                    val variant = variantRandom.pick(3)
                    val workoutScript = WorkoutScript(creature, variant)
                    workoutScript.startDelay = nextDelay
                    workoutScript
                }
                else -> {
                    val fishingScript = FishermanActor(creature)
                    fishingScript.setStartDelay(nextDelay)
                    fishingScript
                }
            }
        } else {
            val variant = stretchRandom.pick(6)
            val script = MiniSceneActor(creature, variant)
            script.setStartDelay(nextDelay)
            script
        }
        runSubScript(script, listener)
    }

    private fun isWithinDelay(): Boolean {
        return Clock.now() - lastTime < nextDelay
    }
}
