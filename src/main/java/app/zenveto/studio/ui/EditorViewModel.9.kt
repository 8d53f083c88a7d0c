package app.zenveto.studio.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import app.zenveto.core.anim.EvaluatedScene
import app.zenveto.core.doc.ConstructionNode
import app.zenveto.core.doc.Document
import app.zenveto.core.doc.Edits
import app.zenveto.core.doc.PathNode
import app.zenveto.core.doc.SceneNode
import app.zenveto.core.doc.Tree
import app.zenveto.core.doc.find
import app.zenveto.core.geom.Affine
import app.zenveto.core.geom.Vec2
import app.zenveto.core.history.History
import app.zenveto.core.path.Contour
import app.zenveto.core.path.EditResult
import app.zenveto.core.path.IdGen
import app.zenveto.core.path.PathOps
import app.zenveto.core.select.Selection

// Point editing: finding the selectable path points, stepping and navigating between them,
// arming point insertion, and turning a pointer press into a gesture or a committed edit.
class EditorViewModel(application: Application) : AndroidViewModel(application) {
    private var gesture: Gesture? = null
    private var history: History

    /** Ids of all anchors the points tool may select right now, or null when point editing is unavailable. */
    private fun pointSelectionIds(allowPreview: Boolean = false): Set<String>? {
        // Point selection is off during playback, a path cut, an active gesture or an open history
        // transaction.
        if (tool != Tool.Points || playing || pathCut != null || gesture != null || history.inTransaction) {
            return null
        }
        // Animate mode allows selection only while editing a key shape, unless allowPreview is
        // set, as navigation does.
        if (mode == Mode.Animate && !editingKeyShape && !allowPreview) return null
        val n = pointsTarget() ?: return null
        if (Tree.isLocked(doc.nodes, n.id) || Tree.isHidden(doc.nodes, n.id)) return null
        // A node with no world transform, or one that cannot be inverted, cannot have its points
        // edited.
        if (scene().world[n.id]?.isInvertible != true) return null
        return pointsGeometry(n)?.contours?.flatMap { it.anchors }?.map { it.id }?.toSet()
    }

    fun canNavigatePoints(): Boolean = !pointSelectionIds(true).isNullOrEmpty()

    fun canSelectAllPoints(): Boolean {
        val ids = pointSelectionIds()
        // Select-all is offered only when it would change the current selection.
        return ids != null && ids.isNotEmpty() && ids != activeAnchors
    }

    /**
     * Clearing is offered only when a currently selectable anchor is selected.
     */
    fun canClearPoints(): Boolean = pointSelectionIds()?.any { it in activeAnchors } ?: false

    fun selectAllPoints() {
        val ids = pointSelectionIds()?.takeIf { it.isNotEmpty() } ?: return
        activeAnchors = ids
        joinFrom = null
        cancelPointInsertion()
    }

    fun clearSelectedPoints() {
        if (pointSelectionIds() == null) return
        activeAnchors = emptySet()
        joinFrom = null
        cancelPointInsertion()
    }

    /** 1-based position of the single selected anchor and the anchor count, or null. */
    fun pointNavigationPosition(): Pair<Int, Int>? {
        val n = pointsTarget() ?: return null
        if (Tree.isLocked(doc.nodes, n.id) || Tree.isHidden(doc.nodes, n.id)) return null
        val id = activeAnchors.singleOrNull() ?: return null
        val ids = pointsGeometry(n)?.contours?.flatMap { it.anchors }?.map { it.id } ?: emptyList()
        val index = ids.indexOf(id)
        return if (index >= 0) (index + 1) to ids.size else null
    }

    fun stepPoint(forward: Boolean) {
        if (!canNavigatePoints()) return
        val n = pointsTarget() ?: return
        val ids = pointsGeometry(n)?.contours?.flatMap { it.anchors }?.map { it.id } ?: emptyList()
        if (ids.isEmpty()) return
        // Gives -1 when zero or several anchors are selected, so stepping starts at the first or
        // last anchor.
        val current = ids.indexOf(activeAnchors.singleOrNull())
        val index = if (current < 0) {
            if (forward) 0 else ids.lastIndex
        } else {
            // Wraps around at both ends.
            Math.floorMod((if (forward) 1 else -1) + current, ids.size)
        }
        activeAnchors = setOf(ids[index])
        joinFrom = null
    }

    fun canInsertPoint(): Boolean {
        if (tool != Tool.Points || playing || pathCut != null || gesture != null || history.inTransaction) {
            return false
        }
        if (mode == Mode.Animate && !recording) return false
        val n = pointsTarget() ?: return false
        // Points cannot be added to a construction node while recording.
        if (n is ConstructionNode && recording) return false
        if (Tree.isLocked(doc.nodes, n.id) || Tree.isHidden(doc.nodes, n.id)) return false
        return scene().world[n.id]?.isInvertible == true
    }

    fun armPointInsertion() {
        // Arming fails, and clears any earlier arming, when insertion is not possible right now.
        pointInsertionArmed = canInsertPoint()
        joinFrom = null
    }

    fun cancelPointInsertion() {
        pointInsertionArmed = false
    }

    private fun pointsDown(p: Vec2, scene: EvaluatedScene): Gesture? {
        var target = pointsTarget()
        // With no usable target, the press retargets to the topmost path under the pointer and
        // clears the anchor selection.
        if (target == null || Tree.isLocked(doc.nodes, target.id)) {
            val deep = deepestPathAt(p, scene) ?: return null
            selectOnly(deep)
            target = doc.find(deep) ?: return null
            activeAnchors = emptySet()
        }
        val world = pointsGeometry(target) ?: return null
        val toLocal = scene.world[target.id]?.takeIf { it.isInvertible }?.inverse() ?: Affine.IDENTITY
        val filled = target is PathNode && target.style.fill != null
        val hit = Selection.pointHit(world, p, tolerance, activeAnchors, filled)

        // A pending join whose start anchor no longer exists is dropped.
        if (joinFrom != null && world.contours.none { c -> c.anchors.any { it.id == joinFrom } }) {
            joinFrom = null
        }
        val from = joinFrom
        if (from != null) {
            // Any press consumes a pending join. It commits only on a different anchor, and never
            // starts a gesture.
            joinFrom = null
            if (hit is Selection.PointHit.AnchorHit && hit.anchorId != from &&
                commitResult("Join ends") {
                    // The join distance shrinks as zoom grows: at scale 4 it is 0.5.
                    Edits.joinEnds(it, target.id, from, hit.anchorId, 2.0 / viewport.scale)
                }
            ) {
                activeAnchors = emptySet()
            }
            return null
        }

        val h = hit
        return when (h) {
            is Selection.PointHit.Handle -> {
                history.begin("Edit handle")
                Gesture.Handle(target.id, h.contourId, h.anchorId, h.side, toLocal)
            }
            is Selection.PointHit.AnchorHit -> {
                // Pressing an already selected anchor keeps the whole multi-selection.
                if (h.anchorId !in activeAnchors) activeAnchors = setOf(h.anchorId)
                history.begin("Move point")
                Gesture.Anchor(target.id, h.contourId, h.anchorId, p, toLocal)
            }
            is Selection.PointHit.Segment -> {
                if (!pointInsertionArmed) {
                    // Without armed insertion, a segment tap selects the nearer of its two ends.
                    val c = world.contours.firstOrNull { it.id == h.contourId }
                    if (c != null && c.anchors.isNotEmpty()) {
                        // Segment i runs from anchor i to anchor i+1, so with 4 anchors segment 3
                        // ends at anchor 0.
                        val ends = listOf(c.anchors[h.segment], c.anchors[(h.segment + 1) % c.anchors.size])
                        activeAnchors = setOf(ends.minBy { it.p.distanceTo(p) }.id)
                    }
                    return null
                }
                // Checked again because the state may have changed since insertion was armed.
                if (!canInsertPoint()) {
                    cancelPointInsertion()
                    return null
                }
                val gen = IdGen(doc.nextId)
                val newId = gen.anchor()
                if (commitResult("Add point") { d ->
                        editContourResult(d, target.id, h.contourId) { c ->
                            EditResult.Ok(PathOps.insertPoint(c, h.segment, h.t, newId))
                        }.map { it.copy(nextId = maxOf(it.nextId, gen.next)) }
                    }
                ) {
                    activeAnchors = setOf(newId)
                    cancelPointInsertion()
                }
                null
            }
            is Selection.PointHit.Object -> {
                activeAnchors = emptySet()
                null
            }
            is Selection.PointHit.Empty -> {
                activeAnchors = emptySet()
                // Pressing empty space over another path switches the target to that path.
                deepestPathAt(p, scene)?.let { if (it != target.id) selectOnly(it) }
                null
            }
        }
    }

    /** Topmost unlocked, visible path or construction node under [p], or null. */
    private fun deepestPathAt(p: Vec2, scene: EvaluatedScene): String? {
        // Later items are on top, so the first match in reverse order is the topmost.
        for (item in scene.items.asReversed()) {
            val n = doc.find(item.nodeId) ?: continue
            if (n !is PathNode && n !is ConstructionNode) continue
            if (Tree.isLocked(doc.nodes, n.id) || Tree.isHidden(doc.nodes, n.id)) continue
            val g = item.geometry ?: continue
            // Filled shapes hit anywhere inside; any shape also hits within half the tolerance of
            // its outline.
            if ((item.style.fill != null && g.contains(p)) || g.distanceToOutline(p) < tolerance / 2) {
                return n.id
            }
        }
        return null
    }

    /** Applies [f] to one contour; a refused edit leaves [d] unchanged. */
    private fun editContourOf(d: Document, nodeId: String, contourId: String, f: (Contour) -> Contour): Document {
        val r = editContourResult(d, nodeId, contourId) { EditResult.Ok(f(it)) }
        return when (r) {
            is EditResult.Ok -> r.value
            is EditResult.Refused -> d
        }
    }
}
