/*
 * Drives a scripted villager that starts hidden on path node 2 and follows a fixed list of queued
 * commands. doStart fills the whole queue, including the addIdleCommands entries, before it calls
 * ActorScript.doStart.
 */
package app.pet

import creature.SkeletonObject

class IdleSequenceActor(obj: SkeletonObject) : ActorScript(obj) {

    override fun doStart() {
        // 초기 위치로 초기화
        val targetNode = checkNotNull(getPath().getNode(2)).getPosition()
        actor.worldX = targetNode.getX()
        actor.worldZ = targetNode.getY() + 2f
        getSpine().alpha = 0f
        getSpine().setScale(0f)

        getCommands().add(Triple(4, 12, 0))
        getCommands().add(Triple(5, 1000, 0))
        getCommands().add(Triple(4, 8, 0))

        addIdleCommands()

        super.doStart()
    }

    override fun addIdleCommands() {
        // Kind-0 entries carry node ids, running from 9 through 20 and ending on node 2, where
        // doStart placed the actor.
        getCommands().add(Triple(0, 9, 0))
        getCommands().add(Triple(0, 12, 0))
        getCommands().add(Triple(0, 14, 0))
        getCommands().add(Triple(0, 15, 0))
        getCommands().add(Triple(0, 10, 0))
        getCommands().add(Triple(0, 11, 0))
        getCommands().add(Triple(0, 13, 0))
        getCommands().add(Triple(0, 20, 0))


        getCommands().add(Triple(0, 3, 0))
        getCommands().add(Triple(0, 2, 0))
        getCommands().add(Triple(4, 7, 0))
        getCommands().add(Triple(5, 2000, 0))
        getCommands().add(Triple(4, 8, 0))


    }
}
