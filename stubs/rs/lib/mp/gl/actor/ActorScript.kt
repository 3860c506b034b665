// Stand-in for the engine's creature scripts (rs.lib.mp.gl.actor.CreatureScript and ActorScript):
// scripts bound to the creature they drive.
package rs.lib.mp.gl.actor

import creature.SkeletonObject
import rs.lib.mp.script.Script

open class CreatureScript(private val target: SkeletonObject) : Script() {
    fun getCreature(): SkeletonObject = target
}

open class ActorScript(target: SkeletonObject) : CreatureScript(target)
