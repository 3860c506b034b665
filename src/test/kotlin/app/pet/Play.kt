/*
 * Test helpers: play starts a script and collects the frames that follow; clips collapses repeated
 * clips; at reads a frame's x and z; point looks up a path point's position.
 */
package app.pet

import geom.Vector2
import landscape.Frame
import landscape.Landscape
import rs.lib.mp.script.Script

/**
 * Starts the script on this landscape and runs it; the first frame is the one right after start.
 */
fun Landscape.play(script: Script, seconds: Float): List<Frame> {
    start(script)
    val frames = mutableListOf(frame())
    run(seconds) { frames.add(it) }
    return frames
}

/**
 * The clips in the order they played, each change once.
 */
fun List<Frame>.clips(): List<String> = map { it.clip }.fold(mutableListOf()) { acc, clip ->
    if (acc.lastOrNull() != clip) acc.add(clip)
    // Only adjacent repeats collapse: idle, idle, walk, idle gives idle, walk, idle.
    acc
}

fun Frame.at(): Vector2 = Vector2(x, z)

/**
 * !! throws NullPointerException for an id the path lacks.
 */
fun Landscape.point(id: Int): Vector2 = path.getPoint(id)!!.getPosition()
