// Stand-in for the landscape engine that hosts a creature script: it builds a container with a door
// and a prop, the creature with a placeholder SpineObject and one path with the points that the
// scripts name, starts a script on the creature and ticks it and every SpineObject in fixed steps.
package landscape

import app.pet.ActivityScheduler
import app.pet.Chicken
import app.pet.Dog
import app.pet.DogWanderer
import app.pet.FishermanActor
import app.pet.IdleSequenceActor
import app.pet.MiniSceneActor
import app.pet.WorkoutScript
import creature.LandscapePath
import creature.PathPoint
import creature.SkeletonBody
import creature.SkeletonContainer
import creature.SkeletonObject
import rs.lib.mp.script.Script
import rs.lib.mp.spine.SpineObject
import kotlin.system.exitProcess

const val STEP_MS = 16L

/**
 * Clip lengths in seconds; any other clip lasts 1 s.
 */
val CLIP_LENGTHS = mapOf(
    "home_out" to 2f,
    "home_in" to 6.5f,
    "walk/turn" to 0.8f,
    "run/turn" to 0.8f,
    "entrance_script/run" to 0.4f,
    "entrance_script/walking" to 0.5f,
    "fitnes/moon_walk" to 3f,
    "fishing_start" to 3f,
    "fishing_finish" to 3f,
    "fishing_idle" to 4f,
    "fishing_idle_sleep" to 5f,
    "mini_scene/look_in_the_sky" to 3f,
)

/**
 * The dog runs along z 400 through points 24, 5, 0, 23, 1, 21 and 22, and comes in from point 10.
 * The man's house door is node 2; 3 and 18 lead to the river, 9 is the workout spot.
 */
val POINTS = mapOf(
    24 to PathPoint(-900f, 400f), 5 to PathPoint(-450f, 400f), 0 to PathPoint(-250f, 405f),
    23 to PathPoint(0f, 400f), 1 to PathPoint(250f, 395f), 21 to PathPoint(450f, 400f),
    22 to PathPoint(900f, 400f), 10 to PathPoint(-560f, 330f),
    2 to PathPoint(-100f, 455f), 3 to PathPoint(-40f, 510f), 18 to PathPoint(250f, 540f),
    9 to PathPoint(-20f, 480f), 7 to PathPoint(-60f, 500f), 8 to PathPoint(40f, 510f),
    11 to PathPoint(150f, 480f), 12 to PathPoint(-200f, 470f), 13 to PathPoint(100f, 490f),
    14 to PathPoint(-300f, 480f), 15 to PathPoint(-250f, 500f), 20 to PathPoint(120f, 460f),
)

val ROUTES = mapOf(12 to listOf(2, 3, 18), 5 to listOf(2, 12, 14), 21 to listOf(2, 9, 7))

data class Frame(val ms: Long, val clip: String, val x: Float, val z: Float, val alpha: Float, val active: Boolean) {
    override fun toString() =
        "%8.2fs  %-40s x=%7.1f z=%6.1f alpha=%.1f%s".format(ms / 1000f, clip, x, z, alpha, if (active) "" else "  inactive")
}

class Landscape(val path: LandscapePath = LandscapePath(POINTS, ROUTES)) {
    val container = SkeletonContainer()
    private val spines = mutableListOf<SpineObject>()
    val creature = skeleton("creature")
    private val host = Script()
    var ms = 0L
        private set
    var finished = false
        private set

    init {
        skeleton("door")
        skeleton("prop")
    }

    private fun skeleton(name: String): SkeletonObject {
        val spine = SpineObject(CLIP_LENGTHS)
        spines.add(spine)
        val body = SkeletonBody(spine)
        body.active = true
        val obj = SkeletonObject(body, container, path)
        container.addChild(name, obj)
        return obj
    }

    fun start(script: Script) {
        host.start()
        host.runSubScript(script, object : Script.Callback {
            override fun onEvent(script: Script) {
                finished = true
            }
        })
    }

    fun frame(): Frame {
        val body = creature.getBody()
        val spine = body.content as SpineObject
        val clip = spine.getAnimationState().getCurrent(0)?.getName() ?: "-"
        return Frame(ms, clip, body.worldX, body.worldZ, Math.round(spine.alpha.coerceIn(0f, 1f) * 10) / 10f, body.active)
    }

    /**
     * Ticks for the simulated seconds, or until the script finishes, and hands on each frame in
     * which the clip, alpha or active flag changed.
     */
    fun run(seconds: Float, onChange: (Frame) -> Unit) {
        var last = frame()
        while (ms < seconds * 1000 && !finished) {
            host.tick(STEP_MS)
            spines.forEach { it.update(STEP_MS) }
            ms += STEP_MS
            val now = frame()
            if (now.clip != last.clip || now.alpha != last.alpha || now.active != last.active) onChange(now)
            last = now
        }
    }

    /**
     * The script that the command line names, on the creature, or null for an unknown name.
     */
    fun create(name: String, number: Int): Script? = when (name) {
        "dogs" -> DogWanderer(creature)
        "dog" -> Dog(creature)
        "chicken" -> Chicken(creature)
        "activities", "stretch" -> ActivityScheduler(creature)
        "workout" -> WorkoutScript(creature, number)
        "fisherman" -> FishermanActor(creature)
        "scene" -> MiniSceneActor(creature, number)
        "idle" -> IdleSequenceActor(creature)
        else -> null
    }
}

fun main(args: Array<String>) {
    val name = args.getOrElse(0) { "" }
    val numbered = name == "workout" || name == "scene"
    val number = if (numbered) args.getOrNull(1)?.toIntOrNull() ?: 0 else 0
    val seconds = args.getOrNull(if (numbered) 2 else 1)?.toFloatOrNull() ?: 120f
    val landscape = Landscape()
    val script = landscape.create(name, number)
    if (script == null) {
        System.err.println("Unknown script '$name'; use dogs, dog, chicken, activities, stretch, workout N, fisherman, scene N or idle, then seconds")
        exitProcess(2)
    }
    landscape.start(script)
    if (name == "stretch") (script as ActivityScheduler).startStretch()
    println(landscape.frame())
    landscape.run(seconds) { println(it) }
    if (landscape.finished) println("%8.2fs  script finished".format(landscape.ms / 1000f))
}
