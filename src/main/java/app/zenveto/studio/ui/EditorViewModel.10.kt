package app.zenveto.studio.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import app.zenveto.core.anim.Keys
import app.zenveto.core.doc.ConstructionNode
import app.zenveto.core.doc.Document
import app.zenveto.core.doc.Edits
import app.zenveto.core.doc.PathNode
import app.zenveto.core.doc.Tree
import app.zenveto.core.doc.find
import app.zenveto.core.geom.Affine
import app.zenveto.core.geom.Vec2
import app.zenveto.core.history.History
import app.zenveto.core.path.Anchor
import app.zenveto.core.path.Contour
import app.zenveto.core.path.EditResult
import app.zenveto.core.path.NodeKind
import app.zenveto.core.path.PathOps
import app.zenveto.core.path.Refusal

class EditorViewModel(application: Application) : AndroidViewModel(application) {

    private var gesture: Gesture? = null
    private var moved = false
    private var history = History()

    /**
     * Applies [f] to one contour of a node. While recording, path edits go to the
     * shape key at the current time; construction nodes refuse.
     */
    private fun editContourResult(
        d: Document,
        nodeId: String,
        contourId: String,
        f: (Contour) -> EditResult<Contour>,
    ): EditResult<Document> = when (val n = d.find(nodeId)) {
        is PathNode -> if (recording) {
            // While recording, a locked or hidden node refuses with NotFound rather than taking a
            // shape key.
            if (Tree.isLocked(d.nodes, nodeId) || Tree.isHidden(d.nodes, nodeId)) {
                EditResult.Refused(Refusal.NotFound)
            } else {
                // The edit works on the geometry as animated at timeUs and is stored as a shape
                // key at that time. Contours other than contourId are kept unchanged.
                val geometry = Keys.geometryAt(d, n, timeUs)
                val contour = geometry.contours.firstOrNull { it.id == contourId }
                if (contour == null) {
                    EditResult.Refused(Refusal.NotFound)
                } else {
                    f(contour).map { changed ->
                        Keys.setShape(
                            d,
                            nodeId,
                            timeUs,
                            geometry.copy(
                                contours = geometry.contours.map { if (it.id == contourId) changed else it },
                            ),
                        )
                    }
                }
            }
        } else {
            // Outside recording the single edited contour is wrapped in a list, the form
            // Edits.editContour expects.
            Edits.editContour(d, nodeId, contourId) { c, _ -> f(c).map { listOf(it) } }
        }
        is ConstructionNode -> if (recording) {
            // Construction nodes take no shape keys, so they refuse while recording.
            EditResult.Refused(Refusal.NotFound)
        } else {
            // A construction node's only contour is its centreline, so contourId is not consulted
            // here.
            when (val result = f(n.spec.centreline)) {
                is EditResult.Ok -> EditResult.Ok(
                    d.copy(
                        nodes = Tree.map(d.nodes, nodeId) {
                            n.copy(spec = n.spec.copy(centreline = result.value))
                        },
                    ),
                )
                is EditResult.Refused -> result
            }
        }
        else -> EditResult.Refused(Refusal.NotFound)
    }

    /**
     * A refusal passes through unchanged, so f runs only on success.
     */
    private fun <T, R> EditResult<T>.map(f: (T) -> R): EditResult<R> = when (this) {
        is EditResult.Ok -> EditResult.Ok(f(value))
        is EditResult.Refused -> this
    }

    fun selectedPointCount(): Int = selectedPointKinds().size

    /**
     * Null when no point is active or the active points have mixed kinds.
     */
    fun selectedPointKind(): NodeKind? = selectedPointKinds().distinct().singleOrNull()

    /** Position of the single selected anchor, or null unless exactly one finite anchor is selected. */
    fun selectedAnchorPosition(): Vec2? {
        if (mode == Mode.Animate && !editingKeyShape) return null
        val target = pointsTarget() ?: return null
        if (Tree.isLocked(doc.nodes, target.id) || Tree.isHidden(doc.nodes, target.id)) return null
        // The world transform must be invertible because a move maps its world delta back to local
        // space.
        scene().world[target.id]?.takeIf(Affine::isInvertible) ?: return null
        val anchorId = activeAnchors.singleOrNull() ?: return null
        val geometry = pointsGeometry(target) ?: return null
        return geometry.contours
            .flatMap(Contour::anchors)
            .singleOrNull { it.id == anchorId }
            ?.p
            ?.takeIf(Vec2::isFinite)
    }

    /** Moves the single selected anchor to [position] in world space as one committed edit. */
    fun moveSelectedAnchorTo(position: Vec2): Boolean {
        // A move is refused during playback, a path cut, a live gesture or an open history
        // transaction.
        if (!position.isFinite() || playing || pathCut != null || gesture != null || history.inTransaction) {
            return false
        }
        val current = selectedAnchorPosition() ?: return false
        // An unchanged position commits nothing, so no empty history entry is made.
        if (position == current) return false
        val target = pointsTarget() ?: return false
        val world = scene().world[target.id]?.takeIf(Affine::isInvertible) ?: return false
        val anchorId = activeAnchors.singleOrNull() ?: return false
        val geometry = pointsGeometry(target) ?: return false
        // The anchor must sit in exactly one contour.
        val contour = geometry.contours.singleOrNull { it.anchors.any { anchor -> anchor.id == anchorId } }
            ?: return false
        // Only the linear part of the inverse applies to the delta. With a world scale of 2, a
        // world delta of (10, 0) becomes (5, 0) locally.
        val localDelta = world.inverse().applyVector(position - current)
        if (!localDelta.isFinite()) return false
        return commitResult("Point position") {
            editContourResult(it, target.id, contour.id) { source ->
                val moved = PathOps.moveAnchors(source, setOf(anchorId), localDelta)
                // A move that leaves any anchor non-finite is refused, not committed.
                if (moved.anchors.any { anchor -> !anchor.p.isFinite() }) {
                    EditResult.Refused(Refusal.NotFound)
                } else {
                    EditResult.Ok(moved)
                }
            }
        }
    }

    /**
     * Kinds are not deduplicated, so the list size is the active point count.
     */
    private fun selectedPointKinds(): List<NodeKind> {
        val target = pointsTarget() ?: return emptyList()
        if (Tree.isLocked(doc.nodes, target.id) || Tree.isHidden(doc.nodes, target.id)) return emptyList()
        val geometry = pointsGeometry(target) ?: return emptyList()
        return geometry.contours.flatMap(Contour::anchors)
            .filter { it.id in activeAnchors }
            .map(Anchor::kind)
    }

    /** Sets the kind of every active point in one committed edit. */
    fun setPointKind(kind: NodeKind) {
        val target = pointsTarget() ?: return
        if (Tree.isLocked(doc.nodes, target.id)) return
        val geometry = pointsGeometry(target) ?: return
        val anchors = geometry.contours.flatMap { contour ->
            contour.anchors
                .filter { it.id in activeAnchors }
                .map { anchor -> contour.id to anchor.id }
        }
        // With no active points, nothing is committed.
        if (anchors.isEmpty()) return
        commit("Point kind") { document ->
            var cursor = document
            anchors.forEach { (contourId, anchorId) ->
                cursor = editContourOf(cursor, target.id, contourId) {
                    PathOps.setKind(it, anchorId, kind)
                }
            }
            cursor
        }
    }

    /**
     * Deletes the active points from the first contour that holds one of them,
     * as one committed edit.
     */
    fun deleteActivePoints() {
        val target = pointsTarget() ?: return
        val selected = activeAnchors
        val geometry = pointsGeometry(target) ?: return
        // Only the first contour that holds an active point is edited.
        val contour = geometry.contours
            .firstOrNull { current -> current.anchors.any { it.id in selected } }
            ?: return
        commitResult("Delete point") {
            // After the first refusal, the remaining removals are skipped and the refusal is
            // carried through.
            selected.fold(EditResult.Ok(it) as EditResult<Document>) { result, anchorId ->
                if (result is EditResult.Ok) {
                    editContourResult(result.value, target.id, contour.id) { source ->
                        PathOps.removePoint(source, anchorId)
                    }
                } else result
            }
        }
        setActiveAnchors(emptySet())
    }

    /**
     * Opens or closes the contour holding an active point, or the first contour
     * when none is active.
     */
    fun toggleClosed() {
        if (recording) return
        val path = pointsTarget() as? PathNode ?: return
        val contour = path.geometry.contours.firstOrNull { current ->
            current.anchors.any { it.id in activeAnchors }
        } ?: path.geometry.contours.firstOrNull() ?: return
        val label = if (contour.closed) "Open shape" else "Close shape"
        commitResult(label) { source ->
            Edits.editContour(source, path.id, contour.id) { current, ids ->
                if (current.closed) {
                    // The contour opens at its first active anchor, or at null when none is
                    // active.
                    val active = activeAnchors.firstOrNull { anchorId ->
                        current.anchors.any { it.id == anchorId }
                    }
                    EditResult.Ok(listOf(PathOps.open(current, active, ids)))
                } else {
                    // The closing tolerance is 2 screen units in document space. At a viewport
                    // scale of 4 it is 0.5.
                    PathOps.close(current, 2.0 / viewport.scale)
                        .map { listOf(it) }
                }
            }
        }
    }
}
