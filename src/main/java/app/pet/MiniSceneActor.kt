/*
 * Plays one short mini-scene for a villager. doStart picks a random route, walks it out, plays the
 * scene chosen by sceneOffset, and walks back. enterState and doTick handle scene states 2000–2005
 * and pass lower states to ActorScript. State 2005 skips the route: it appears 45 units left of
 * node 2 to shake a fist. mapAnimation renames scene clips to rotation/rotation, and doTick waits
 * for each scene clip to finish before entering state 4.
 */
package app.pet

import creature.SkeletonObject
import geom.Vector2
import rng.RngHolder
import time.Clock

class MiniSceneActor(obj: SkeletonObject, sceneOffset: Int) : ActorScript(obj) {
	
	/**
	 * Added to 2000 to form the scene state and its sceneAnims index; only 0..5 reach an
	 * enterState branch.
	 */
	private val sceneOffset: Int
	
	private var startDelay: Int = 0
	
	private val sceneAnims: Array<String> = arrayOf(
		"mini_scene/forgot_something",
		"mini_scene/it_seemed",
		"mini_scene/look_in_the_sky",
		"mini_scene/pluck the mushroom",
		"mini_scene/pluck_a_flower",
		"mini_scene/shake_ones_fist"
	)
	
	companion object {}
	
	init {
		this.sceneOffset = sceneOffset
	}
	
	fun setStartDelay(value: Int) {
		startDelay = value
	}
	
	override fun doStart() {
		// 초기 위치로 초기화
		val targetNode = checkNotNull(getPath().getNode(2)).getPosition()
		actor.worldX = targetNode.getX()
		actor.worldZ = targetNode.getY() + 2f
		getSpine().alpha = 0f
		
		val routeIds = arrayOf(12, 5, 21)
		
		// 랜덤하게 선택 (1/3 확률)
		val random = RngHolder.create(Clock.now())
		// nextInt(3) returns 0, 1 or 2, which selects route 12, 5 or 21.
		val routeId = routeIds[random.nextInt(3)]
		val route = findRoute(routeId)
		val sceneState: Int = sceneOffset + 2000
		
		getCommands().add(Triple(5, startDelay, 0))
		getCommands().add(Triple(4, 12, 0))
		
		// Offset 5 queues the scene directly and walks no route, although a route is still looked
		// up above.
		if (sceneState == 2005) {
			getCommands().add(Triple(4, sceneState, 0))
		} else {
			getCommands().add(Triple(4, 8, 0))
			
			// 경로를 따라 이동
			for (i in 1..<route.size) {
				getCommands().add(Triple(0, route[i], 0))
			}
			
			getCommands().add(Triple(4, sceneState, 0))
			
			// 같은 경로로 되돌아옴
			for (i in route.size - 2 downTo 0) {
				getCommands().add(Triple(0, route[i], 0))
			}
			getCommands().add(Triple(4, 7, 0))
		}
		
		getCommands().add(Triple(4, 13, 0))
		
		super.doStart()
	}
	
	override fun doTick(deltaTime: Long) {
		if (getState() < 2000) {
			super.doTick(deltaTime)
			return
		}
		
		val dt = deltaTime * 0.001f
		
		when (getState()) {
			2000, 2001, 2002, 2003, 2004 -> {
				moveTo(Vector2(0f), 4f, dt, true)
				// enterState(4) is below 2000, so it is handled by ActorScript.
				if (getTrack().isComplete()) {
					enterState(4)
				}
			}
			
			2005 -> {
				if (getTrack().isComplete()) {
					// Puts the actor back on node 2 at ground height and hidden, undoing the
					// offsets applied in enterState(2005).
					val targetNode = checkNotNull(getPath().getNode(2)).getPosition()
					actor.worldX = targetNode.getX()
					actor.worldY = 0f
					actor.worldZ = targetNode.getY()
					getSpine().alpha = 0f
					
					enterState(4)
				}
			}
			
			else -> {}
		}
	}
	
	override fun mapAnimation(walkAnim: String, isStart: Boolean): String {
		// 미니 씬 애니메이션은 회전 애니메이션으로 대체
		for (s in sceneAnims) {
			if (walkAnim == s) return "rotation/rotation"
		}
		return super.mapAnimation(walkAnim, isStart)
	}
	
	override fun transitionTime(cur: String, next: String): Float {
		// The transition time is zero only when switching into the fist-shaking clip.
		return if (next == sceneAnims[5]) 0f else super.transitionTime(cur, next)
	}
	
	override fun enterState(state: Int) {
		if (state < 2000) {
			super.enterState(state)
			return
		}
		
		when (state) {
			2000, 2001, 2002, 2003, 2004 -> {
				// Example: state 2003 uses index 3, "mini_scene/pluck the mushroom".
				playAnimation(sceneAnims[state - 2000], false)
				setState(state)
			}
			
			2005 -> {
				val targetNode = checkNotNull(getPath().getNode(2)).getPosition()
				actor.worldX = targetNode.getX() - 45f
				actor.worldY = -7f
				actor.worldZ = targetNode.getY() + 2f
				direction = 2

				// direction was just set to 2, so this always sets X scale to -1.
				getSpine().getSkeleton().setScaleX(if (direction == 1) 1f else -1f)
				getSpine().alpha = 1f
				
				clearTrack()
				playAnimation(sceneAnims[state - 2000], false)
				
				// Skipped when there is no prop skeleton.
				getPropSpine()?.setAnimation(0, "shake one's fist", false, false)?.setTimeScale(getWalkSpeed())
				
				setState(state)
				setDestination(Vector2(0f))
			}
			
			else -> {}
		}
	}
	
	override fun addIdleCommands() {}

}
