/*
 * Base for villagers that walk between path nodes and use a house door. It adds the walk state 1
 * and states 1000–1003 on top of ActorBase, and passes every other state below 1000 to ActorBase.
 * On entering the walk, it stores a start point. Each tick it measures progress along the
 * start-to-node vector and picks a directional walk or rotation clip until the node is reached.
 * The door states play home_in and home_out on the actor and on a sibling "door" skeleton, while
 * moving, scaling and fading the actor from track time.
 */
package app.pet

import creature.SkeletonObject
import kotlin.math.min
import geom.Vector2
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrack
import math.Interpolator

abstract class WalkingVillager(skelCreature: SkeletonObject) : ActorBase(skelCreature) {
    
    /**
     * Cast once at construction; this throws if the content is not a SpineObject.
     */
    private val spineActor: SpineObject = actor.content as SpineObject
    
    private val walkSpeed: Float = 1.3f
    /**
     * At 1, doTick picks a clip each tick; 2 and 3 drive a reversed replay of the current clip;
     * entering state 1 resets it to 1.
     */
    private var walkState = 1
    
    private val turnSpeed = 1.5f
    /**
     * Set to 4 while the path heads forward or lies within 11° of the axis, and 3 otherwise.
     * doTick compares the old and new values so the turn clip starts only once.
     */
    private var turnState = 4
    
    companion object {}
    
    override fun enterState(state: Int, arg: Int) {
        // States below 1000 go to ActorBase, but for the walk (1). The walk and the door and skin
        // states 1000..1003 are handled below.
        if (state < 1000 && state != 1) {
            super.enterState(state, arg)
            return
        }
        
        // Captured before setState so that the skin states can resume from it via continueFrom.
        val prevState = getState()
        setState(state)
        setStateArg(arg)
        
        when (getState()) {
            1 -> {
                // Only a kind-0 command carries a node index in its second field. For other
                // commands the state is recorded but no start point is set.
                if (getCommand().first != 0) return
                
                setStartPoint(Vector2(actor.worldX, actor.worldZ))
                val nextPath = getPath().getNode(getCommand().second)!!
                val target = nextPath.getPosition()
                updateDirection(getStartPoint(), target)
                walkState = 1
            }
            
            1000 -> {
                setAnimationName("")
                getSpine().setSkin("fisherman")
                playAnimation("walk/walk")
                continueFrom(prevState)
            }
            
            1001 -> {
                direction = 1
                setTrack(getSpine().setAnimation(0, "home_in", false, false))
                getTrack().setMixDuration(0.3f)
                getTrack().setTimeScale(getWalkSpeed())
                
                findDoor()?.let {
                    val doorTrack = it.setAnimation(0, "open_home_in", false, false)
                    doorTrack.setTimeScale(getWalkSpeed())
                }
            }
            
            1002 -> {
                direction = 2
                setScale(getBaseScale())
                // A zero mix starts home_out immediately instead of blending from the previous
                // clip.
                setTrack(getSpine().getAnimationState().setAnimation(0, "home_out", false))
                getTrack().setMixDuration(0f)
                getTrack().setTimeScale(getWalkSpeed())
                
                findDoor()?.let {
                    val doorTrack = it.setAnimation(0, "open_home_out", false, false)
                    doorTrack.setTimeScale(getWalkSpeed())
                }
            }
            
            1003 -> {
                setAnimationName("")
                getSpine().setSkin("village2/man.skel")
                playAnimation("walk/walk")
                continueFrom(prevState)
            }
        }
    }
    
    override fun doTick(deltaTime: Long) {
        if (getState() < 1000 && getState() != 1) {
            super.doTick(deltaTime)
            return
        }
        
        val dt = deltaTime * 0.001f
        
        when (getState()) {
            1 -> {
                if (getCommand().first != 0) return
                
                val currentActorPos = Vector2(actor.worldX, actor.worldZ)
                val currentNodeInfo = getPath().getNode(getCommand().second)!!
                val currentNodePos = currentNodeInfo.getPosition()
                
                val totalDirection = currentNodePos.sub(getStartPoint())
                val currentDirection = currentActorPos.sub(getStartPoint())

                //초기 진행률 : 0, 목표에 도달할 때 진행률 : 1
                val playRatio = totalDirection.dot(currentDirection) / totalDirection.dot(totalDirection)
                val nextDirection = updateDirection(getStartPoint(), currentNodePos).normalize()
                // 57.295776 is 180/π, which converts radians to degrees.
                val angleDegree = nextDirection.angle() * 57.295776f
                
                // 3: 뒤쪽으로 비스듬히 걷는 방향, 4: 그 외
                val prevTurnState = turnState
                turnState = if ((nextDirection.getY() > -0.1f) || (angleDegree < 11.0f)) 4 else 3
                
                // The near-zero length check covers a node that equals the start point, where the
                // ratio would divide by zero.
                if ((playRatio >= 1.0f) || totalDirection.length() < 1e-06f) {
                    changeState(3)
                } else {
                    // Passes moveTo the unit direction toward the node, scaled to 100.
                    moveTo(currentNodePos.sub(currentActorPos).normalize().mul(100f), 2f, dt)
                    
                    when (walkState) {
                        1 -> {
                            // On forward paths (Y above -0.1), angles under 11° keep walk_normal
                            // or walk_flip by direction, 11–33° use diagonal 22, 33–67° use
                            // diagonal 45, and 67° and up use walk_face. For example, 40° gives
                            // diagonal_walk_45.
                            var targetAnimation = if (direction == 1) "walk_normal" else "walk_flip"
                            
                            if (getState() == 1) {
                                if (nextDirection.getY() > -0.1f) {
                                    if (angleDegree >= 11.0f) {
                                        targetAnimation = when {
                                            angleDegree < 33.0f -> "walk/diagonal_walk_22"
                                            angleDegree < 67.0f -> "walk/diagonal_walk_45"
                                            else -> "walk/walk_face"
                                        }
                                    }
                                    playAnimation(targetAnimation)
                                } else if ((turnState == 3) && (prevTurnState == 4)) {
                                    playAnimation("rotation/rotation_22_to_from_22", false)
                                } else if ((getAnimationName() != "rotation/rotation_22_to_from_22") || getTrack().isComplete()) {
                                    if (angleDegree >= 11.0f) {
                                        targetAnimation = when {
                                            angleDegree < 33.0f -> "walk/diagonal_walk_from_22"
                                            angleDegree < 67.0f -> "walk/diagonal_walk_from_45"
                                            else -> "walk/walk_back"
                                        }
                                    }
                                    playAnimation(targetAnimation)
                                }
                            }
                        }
                        
                        2 -> {
                            if (getTrack().isComplete()) {
                                // Replays the same clip reversed, with no mix, at 1.3 × 1.5 = 1.95
                                // speed, and mirrors the skeleton when direction is 2.
                                walkState = 3
                                setTrack(getSpine().setAnimation(0, getAnimationName(), false, false))
                                getTrack().setMixDuration(0f)
                                getTrack().setReverse(true)
                                getTrack().setTimeScale(getWalkSpeed() * turnSpeed)
                                getSpine().getSkeleton().setScaleX(if (direction == 1) 1f else -1f)
                            }
                        }
                        
                        3 -> {
                            // Returns to per-tick clip choice once the reversed clip is within 0.3
                            // s of its start.
                            if (getTrack().getAnimationTime() <= 0.3f) {
                                walkState = 1
                            }
                        }
                        
                        else -> { }
                    }
                }
            }
            
            // State 1000 lasts one tick, because enterState has already swapped the skin and
            // resumed the previous state's animation.
            1000 -> changeState(3)
            
            1001 -> {
                // During the first second, the track time itself is the lerp factor: at 0.5 s the
                // actor moves halfway from its current spot toward node 2 and is at half its base
                // scale. Because each tick lerps from the current position, the actor closes in
                // faster than linearly.
                if (getTrack().getTrackTime() <= 1.0f) {
                    // 처음 1초 동안 문 앞 위치로 다가감
                    val targetNode = checkNotNull(getPath().getNode(2)).getPosition()
                    val progress = getTrack().getTrackTime()
                    actor.worldX = Interpolator.lerp(actor.worldX, targetNode.getX(), progress)
                    actor.worldZ = Interpolator.lerp(actor.worldZ, targetNode.getY(), progress)
                    setScale(getBaseScale().mul(1f - progress))
                } else {
                    // After the first second, Z is pinned and alpha falls linearly to 0 over the
                    // second before track time 6.4333. For example, at 5.9333 s alpha is 0.5.
                    actor.worldZ = 457f
                    getSpine().alpha = 1f - min((getTrack().getTrackTime() - 6.4333334f + 1.0f) / 1.0f, 1f)
                }
                
                if (getTrack().isComplete()) {
                    changeState(3)
                }
            }
            
            1002 -> {
                // Fades in between 0.2 s and 0.7 s; for example, at 0.45 s alpha is 0.5.
                getSpine().alpha = min((getTrack().getTrackTime() - 0.2f) / 0.5f, 1f)
                if (getTrack().getTrackTime() > 1.0f) {
                    actor.worldZ = 455f
                }
                
                if (getTrack().isComplete()) {
                    changeState(3)
                }
            }
            
            else -> super.doTick(deltaTime)
        }
    }
    
    override fun handleCommand(cmd: Triple<Int, Int, Int>, state: Int) {
        if (cmd.first < 1000) {
            super.handleCommand(cmd, state)
            return
        }
        
        when (cmd.first) {
            // Command kind 1001 leads to state 1000, which sets the fisherman skin.
            1001 -> {
                setState(state)
                changeState(1000)
            }
            
            1003 -> {
                // A second field of 1 gives direction 2; any other value gives 1.
                direction = if (cmd.second == 1) 2 else 1
                setState(state)
                changeState(3)
            }
            
            else -> { }
        }
    }
    
    override fun playAnimation(name: String, loop: Boolean, interrupt: Boolean): SpineTrack {
        // Asking for the same clip without interrupt keeps the running track, so callers that need
        // a restart must clear the name first.
        if ((name == getAnimationName()) && !interrupt) return getTrack()
        
        setTrack(getSpine().setAnimation(0, name, loop, interrupt))
        // The mix time depends on the clip being left. It is 0.3 s after any rotation clip;
        // otherwise it is 0.9 s, or 0 s when the new clip is walk_back or walk_face. For example,
        // walk_normal to walk/walk_face mixes in 0 s.
        val changeTime = if (getAnimationName().contains("rotation/rotation")) 0.3f
                        else if (!name.contains("walk_back") && !name.contains("walk_face")) .9f
                        else 0f
        getTrack().setMixDuration(changeTime)
        getTrack().setTimeScale(getWalkSpeed())
        
        setAnimationName(name)
        
        return getTrack()
    }
    
    private fun findDoor(): SpineObject? {
        // Returns null when the lookup finds no door child, and the door states then skip the door
        // clip. A non-null object of another type makes a cast throw.
        return getDoor()?.getBody()?.getContent() as SpineObject?
    }
    
    private fun getDoor(): SkeletonObject? {
        return getContainer().getChildByNameOrNull("door") as SkeletonObject?
    }
    
    protected fun getSpineActor(): SpineObject = spineActor
    override fun getWalkSpeed(): Float = walkSpeed
}
