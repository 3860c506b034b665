// Stand-in for the landscape engine's creature objects (creature.SkeletonObject): the body that
// shows a creature, the container that holds it beside its neighbours, and the path that the
// landscape gives it.
package creature

import geom.Vector2

class SkeletonBody(content: Any) {
    var worldX = 0f
    var worldY = 0f
    var worldZ = 0f
    var active = false

    @JvmField
    var content: Any = content

    fun getContent(): Any = content
}

/**
 * Holds named children; its own world position is the origin of its frame.
 */
class SkeletonContainer(val worldX: Float = 0f, val worldZ: Float = 0f) {
    private val children = mutableMapOf<String, Any>()

    fun addChild(name: String, child: Any) {
        children[name] = child
    }

    fun getChildByNameOrNull(name: String): Any? = children[name]
}

class PathPoint(private val x: Float, private val z: Float) {
    /**
     * x, and the world Z as y.
     */
    fun getPosition(): Vector2 = Vector2(x, z)

    fun position(): Vector2 = getPosition()
}

/**
 * Points by id, and routes: the node ids from home (node 2) out to a scene spot.
 */
class LandscapePath(private val points: Map<Int, PathPoint>, private val routes: Map<Int, List<Int>> = emptyMap()) {
    fun getPoint(id: Int): PathPoint? = points[id]

    fun getNode(id: Int): PathPoint? = getPoint(id)

    fun findMarker(id: Int): PathPoint? = getPoint(id)

    fun findRoute(id: Int): List<Int>? = routes[id]
}

class SkeletonObject(private val body: SkeletonBody, val container: SkeletonContainer, val path: LandscapePath) {
    fun getBody(): SkeletonBody = body
}
