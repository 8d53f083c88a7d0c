package app.zenveto.core.doc

import app.zenveto.core.construct.ConstructionSpec
import app.zenveto.core.geom.Affine
import app.zenveto.core.path.Anchor
import app.zenveto.core.path.Contour
import app.zenveto.core.path.IdGen
import app.zenveto.core.path.PathGeometry

/**
 * Pure tree operations over the scene graph.
 */
object Tree {

    /** Depth-first pre-order walk. */
    fun walk(nodes: List<SceneNode>): Sequence<SceneNode> = sequence {
        for (n in nodes) {
            // Each node is yielded before its descendants, and the walk is lazy, so stopping early
            // skips the rest of the tree.
            yield(n)
            yieldAll(walk(n.children))
        }
    }

    fun find(nodes: List<SceneNode>, id: String): SceneNode? {
        for (n in nodes) {
            if (n.id == id) return n
            // The first match in pre-order wins, so a node is found before anything nested under
            // it.
            find(n.children, id)?.let { return it }
        }
        return null
    }

    /** Ancestors of [id] from outermost to immediate parent; null if absent. */
    fun ancestors(nodes: List<SceneNode>, id: String): List<SceneNode>? {
        for (n in nodes) {
            if (n.id == id) return emptyList()
            // Prepending the current node as the recursion unwinds keeps the list ordered from
            // outermost to innermost.
            ancestors(n.children, id)?.let { return listOf(n) + it }
        }
        return null
    }

    /**
     * Map the node with [id]: return the replacement, or null to delete it.
     * The root list and any nested child list holding [id] are rebuilt.
     */
    fun map(nodes: List<SceneNode>, id: String, f: (SceneNode) -> SceneNode?): List<SceneNode> {
        val out = ArrayList<SceneNode>(nodes.size)
        for (n in nodes) {
            if (n.id == id) {
                // Every node at this level with a matching id is mapped, but a matched node's own
                // children are never searched.
                f(n)?.let { out.add(it) }
                continue
            }
            // Subtrees that don't hold the id are kept as the same objects, and only the path down
            // to the target is rebuilt.
            if (n.children.isNotEmpty() && containsId(n, id)) {
                out.add(n.mapChildLists { map(it, id, f) })
                continue
            }
            out.add(n)
        }
        return out
    }

    private fun containsId(n: SceneNode, id: String): Boolean =
        n.children.any { it.id == id || containsId(it, id) }

    /** Insert [node] into the list slot of [parentId] (null = scene root) at [index]. */
    fun insert(nodes: List<SceneNode>, parentId: String?, index: Int, node: SceneNode): List<SceneNode> {
        if (parentId == null) {
            val l = nodes.toMutableList()
            // The index is clamped, so a negative value prepends and a too-large value appends.
            l.add(index.coerceIn(0, l.size), node)
            return l
        }
        // An unknown parentId matches nothing, so the list comes back without the node inserted.
        return map(nodes, parentId) { p ->
            check(p is GroupNode || p is BooleanNode) { "${p.id} cannot hold children" }
            p.mapChildLists { children ->
                val l = children.toMutableList()
                l.add(index.coerceIn(0, l.size), node)
                l
            }
        }
    }

    /** The index of [id] within its parent's child list (within its frame's content for frame sequences). */
    fun indexInParent(nodes: List<SceneNode>, id: String): Int {
        // Returns -1 when the id is absent.
        val anc = ancestors(nodes, id) ?: return -1
        val parent = anc.lastOrNull() ?: return nodes.indexOfFirst { it.id == id }
        if (parent is FrameSequenceNode) {
            // This throws if no frame's content holds the id.
            val frame = parent.frames.first { f -> f.content.any { it.id == id } }
            return frame.content.indexOfFirst { it.id == id }
        }
        return parent.children.indexOfFirst { it.id == id }
    }

    /** Affine of all strict ancestors' transforms (to map world <-> local). */
    fun parentMatrix(nodes: List<SceneNode>, id: String): Affine =
        (ancestors(nodes, id) ?: emptyList()).fold(Affine.IDENTITY) { m, a -> m * a.transform.matrix() }

    /** The node's world (document) matrix; identity if the node is absent. */
    fun worldMatrix(nodes: List<SceneNode>, id: String): Affine {
        val n = find(nodes, id) ?: return Affine.IDENTITY
        return parentMatrix(nodes, id) * n.transform.matrix()
    }

    /** True if [id] or any ancestor is locked. */
    fun isLocked(nodes: List<SceneNode>, id: String): Boolean {
        // An absent id counts as locked, so edits aimed at it are refused.
        val n = find(nodes, id) ?: return true
        if (n.locked) return true
        return (ancestors(nodes, id) ?: emptyList()).any { it.locked }
    }

    /** True if [id] or any ancestor is hidden. */
    fun isHidden(nodes: List<SceneNode>, id: String): Boolean {
        // An absent id counts as hidden.
        val n = find(nodes, id) ?: return true
        if (!n.visible) return true
        return (ancestors(nodes, id) ?: emptyList()).any { !it.visible }
    }

    /** Deep-duplicate [node] with fresh ids. */
    fun duplicate(node: SceneNode, ids: app.zenveto.core.path.IdGen): SceneNode {
        // The parent takes its id before its children do, so new ids ascend in pre-order.
        val nid = ids.node()
        val renamed = when (node) {
            is PathNode -> node.copy(id = nid, geometry = freshGeometry(node.geometry, ids))
            is ConstructionNode -> node.copy(
                id = nid,
                spec = node.spec.copy(
                    centreline = node.spec.centreline.copy(
                        id = ids.contour(),
                        anchors = node.spec.centreline.anchors.map { it.copy(id = ids.anchor()) },
                    ),
                ),
            )
            is BooleanNode -> node.copy(id = nid)
            is GroupNode -> node.copy(id = nid)
            is FrameSequenceNode -> node.copy(
                id = nid,
                frames = node.frames.map { it.copy(id = ids.id("f")) },
            )
            is RasterNode -> node.copy(id = nid)
        }
        return renamed.mapChildLists { list -> list.map { duplicate(it, ids) } }
    }

    private fun freshGeometry(g: PathGeometry, ids: app.zenveto.core.path.IdGen): PathGeometry =
        g.copy(contours = g.contours.map { c ->
            c.copy(id = ids.contour(), anchors = c.anchors.map { it.copy(id = ids.anchor()) })
        })
}
