/*
 * Scripts a fisherman villager's visit. It starts hidden on path node 2. doStart then queues a
 * fixed command list that leads into the fishing states 2000–2006, a random number of idle poses,
 * and a way back out. enterState and doTick handle only states 2000 and up, and pass every lower
 * state to WalkingVillager, which owns the walk, door and skin states. Each fishing state plays a
 * one-shot Spine clip on track 0, and doTick waits for that track to complete before calling
 * changeState(3).
 */
package app.pet

import creature.SkeletonObject
import geom.Vector2
import rng.RngHolder
import time.Clock
import util.WeightedPicker

class FishermanActor(obj: SkeletonObject) : WalkingVillager(obj) {
    
    /**
     * Read only by doStart, where it is copied into the first queued command, so setStartDelay
     * must be called before start; otherwise it stays 0.
     */
    private var startDelay: Int = 0
    
    companion object
    
    fun setStartDelay(value: Int) {
        startDelay = value
    }
    
    override fun addRoutineCommands() {}
    
    override fun doStart() {
        // The actor starts on node 2 with Z raised by 2, fully transparent and at zero scale. The
        // queued 1002 command matches WalkingVillager's home_out state, which restores the base
        // scale and fades alpha in.
        val targetNode = checkNotNull(getPath().getNode(2)).getPosition()
        actor.worldX = targetNode.getX()
        actor.worldZ = targetNode.getY() + 2f
        getSpineActor().alpha = 0f
        getSpineActor().setScale(0f)
        
        getCommands().add(Triple(2, startDelay, 0))
        getCommands().add(Triple(1, 2000, 0))
        getCommands().add(Triple(1, 1002, 0))
        getCommands().add(Triple(0, 3, 0))
        getCommands().add(Triple(0, 18, 0))
        getCommands().add(Triple(1, 2001, 0))
        
        // 낚시 대기 동작을 몇 번 반복할지 가중치로 선택
        val loopCount = WeightedPicker<Int>(arrayOf(
            Pair(1f, 1),
            Pair(1f, 2),
            Pair(2f, 3),
            Pair(3f, 4),
            Pair(3f, 5)
        )).pick()
        val random = RngHolder.create(Clock.now())
        // The weights sum to 10: one and two loops carry 1 each, three carries 2, and four and
        // five carry 3 each.
        for (i in 0 until loopCount) {
            // nextInt(4) gives 0..3, so each loop queues one of 2003..2006; for example, 1 becomes
            // 2004, which plays fishing_idle_sleep.
            val idleState = random.nextInt(4) + 2003
            getCommands().add(Triple(1, idleState, 0))
        }
        
        getCommands().add(Triple(1, 2002, 0))
        getCommands().add(Triple(0, 2, 0))
        getCommands().add(Triple(1, 1001, 0))
        getCommands().add(Triple(1, 5, 0))
        
        changeState(3)
    }
    
    override fun enterState(state: Int, arg: Int) {
        // Every branch below calls setState itself, because the parent's enterState, which
        // normally records the state, is skipped for these values.
        if (state < 2000) {
            super.enterState(state, arg)
            return
        }
        
        when (state) {
            2000 -> {
                val prevState = getState()
                setState(state)
                // Clearing the stored name keeps playAnimation's equal-name early return from
                // reusing the current track.
                setAnimationName("")
                getSpine().setSkin("fisherman")
                playAnimation("walk_normal")
                continueFrom(prevState)
            }
            2001 -> {
                direction = 1
                // Each fishing branch plays its clip once on track 0 with a 0.9 s mix, time-scaled
                // by the walk speed of 1.3.
                setTrack(getSpine().setAnimation(0, "fishing_start", false, false))
                getTrack().setMixDuration(0.9f)
                getTrack().setTimeScale(getWalkSpeed())
                setState(state)
            }
            2002 -> {
                direction = 2
                setTrack(getSpine().setAnimation(0, "fishing_finish", false, false))
                getTrack().setMixDuration(0.9f)
                getTrack().setTimeScale(getWalkSpeed())
                setState(state)
            }
            2003 -> {
                setTrack(getSpine().setAnimation(0, "fishing_idle", false, false))
                getTrack().setMixDuration(0.9f)
                getTrack().setTimeScale(getWalkSpeed())
                setState(state)
            }
            2004 -> {
                setTrack(getSpine().setAnimation(0, "fishing_idle_sleep", false, false))
                getTrack().setMixDuration(0.9f)
                getTrack().setTimeScale(getWalkSpeed())
                setState(state)
            }
            2005 -> {
                setTrack(getSpine().setAnimation(0, "fishing_success", false, false))
                getTrack().setMixDuration(0.9f)
                getTrack().setTimeScale(getWalkSpeed())
                setState(state)
            }
            2006 -> {
                setTrack(getSpine().setAnimation(0, "fishing_fail", false, false))
                getTrack().setMixDuration(0.9f)
                getTrack().setTimeScale(getWalkSpeed())
                setState(state)
            }
        }
    }
    
    override fun doTick(deltaTime: Long) {
        if (getState() < 2000) {
            super.doTick(deltaTime)
            return
        }
        
        // Converts milliseconds to seconds: a 16 ms tick gives 0.016.
        val dt = deltaTime * 0.001f
        
        when (getState()) {
            2001 -> {
                // While the start clip plays, moveTo is called each tick with the zero vector and
                // 4. Once the clip completes, control goes back through changeState(3).
                moveTo(Vector2(0f), 4f, dt)
                if (getTrack().isComplete()) {
                    changeState(3)
                }
            }
            
            2002 -> {
                if (getTrack().isComplete()) {
                    // Direction returns to 1 only after the finish clip completes, so the
                    // direction 2 set on entering 2002 holds for the whole clip.
                    direction = 1
                    changeState(3)
                }
            }
            2003, 2004, 2005, 2006 -> {
                if (getTrack().isComplete()) {
                    changeState(3)
                }
            }
        }
    }
}
