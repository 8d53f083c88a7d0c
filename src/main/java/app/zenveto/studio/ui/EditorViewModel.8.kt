package app.zenveto.studio.ui

import android.app.Application
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.AndroidViewModel
import app.zenveto.core.anim.EvaluatedScene
import app.zenveto.core.anim.Keys
import app.zenveto.core.doc.ConstructionNode
import app.zenveto.core.doc.PathNode
import app.zenveto.core.doc.SceneNode
import app.zenveto.core.doc.Tree
import app.zenveto.core.doc.find
import app.zenveto.core.geom.Affine
import app.zenveto.core.geom.Rect
import app.zenveto.core.geom.Vec2
import app.zenveto.core.history.History
import app.zenveto.core.path.PathGeometry
import app.zenveto.core.select.Selection

// This file holds one slice of EditorViewModel: gesture start handling, side handles,
// snapping, pivot and selection tapping, and precise object edits. The other slices
// declare the members listed below, which this slice relies on.
//
//   val doc: Document
//   val mode: Mode
//   val tool: Tool
//   private var selection: List<String>
//   val entered: String?
//   private var activeAnchors: Set<String>
//   var panel: Panel
//   val timeUs: Long
//   val playing: Boolean
//   val viewport: Viewport
//   val selectShape: SelectShape
//   private var overlap: List<String>
//   val snap: Boolean
//   private var pivotMode: Boolean
//   private var pivotAt: Pair<List<String>, Vec2>?
//   val pathCut: PathCutSession?
//   private var joinFrom: String?
//   fun scene(): EvaluatedScene
//   fun commit(label: String, edit: (Document) -> Document)
//   private val tolerance: Double
//   private var editingKeyShape: Boolean
//   val recording: Boolean
//   private fun worldEdit(d: Document, ids: List<String>, m: Affine): Document
//   fun selectionBounds(): Rect
//   private fun pointSelectionIds(allowPreview: Boolean = false): Set<String>
//   fun cancelPointInsertion()
//   private abstract class Gesture
class EditorViewModel(app: Application) : AndroidViewModel(app) {
    private var gesture: Gesture? = null
    private var lastTap: Pair<Vec2, Int>? = null
    private var history = History()
    private val inspectorSections = SnapshotStateMap<String, Boolean>()

    /**
     * Handles are tested before hit-testing objects, so a handle lying over another object wins.
     * Handles use the full tolerance, while object hits use half.
     */
    private fun selectDown(p: Vec2, scene: EvaluatedScene): Gesture {
        // Grab a handle of the current selection first.
        if (selection.isNotEmpty()) {
            val b = selectionBounds()
            if (!b.isEmpty) {
                val h = tolerance
                // A moved pivot is the centre for the next transform gesture.
                val pivot = pivotPoint()
                // The pivot is tested first, so a pivot dropped onto a corner or side handle can
                // still be picked up instead of starting a scale.
                if (pivot != null && p.distanceTo(pivot) < h) return Gesture.Pivot(pivotAt)
                // Rotate handle above the top edge.
                val rhPoint = Vec2(b.center.x, b.minY - (ROTATE_HANDLE_GAP_PX / viewport.scale))
                if (p.distanceTo(rhPoint) < h) {
                    history.begin("Rotate")
                    return Gesture.Rotate(pivot ?: b.center, p, selection)
                }
                // Corners → scale about opposite corner (or the pivot).
                val corners =
                    listOf(
                        Vec2(b.minX, b.minY),
                        Vec2(b.maxX, b.minY),
                        Vec2(b.maxX, b.maxY),
                        Vec2(b.minX, b.maxY),
                    )
                for ((i, c) in corners.withIndex()) {
                    if (p.distanceTo(c) < h) {
                        history.begin("Scale")
                        // Corners run clockwise, so index i+2 (mod 4) is the diagonal opposite.
                        // Grabbing (maxX,minY), index 1, anchors at (minX,maxY), index 3.
                        return Gesture.Scale(pivot ?: corners[(i + 2) % 4], p, selection)
                    }
                }
                // Side handles → stretch along one axis (the pivot sets the anchor edge).
                for (side in sideHandles(b)) if (p.distanceTo(side.at) < h) {
                    history.begin("Stretch")
                    return Gesture.Stretch(
                        pivot ?: side.opposite,
                        p,
                        selection,
                        side.horizontal,
                    )
                }
            }
        }
        val hit = Selection.topAt(doc, scene, p, tolerance / 2, entered)
        if (hit != null) {
            // Pressing on an already selected object keeps the whole multi-selection, so the drag
            // moves all of it.
            if (hit !in selection) selection = listOf(hit)
            history.begin("Move")
            // Snap targets exclude the selection, so they are gathered only after the selection is
            // updated above. Bounds and targets are fixed for the whole drag.
            return Gesture.Move(p, selection, selectionBounds(), if (snap) snapTargets(scene) else emptyList())
        }
        return if (selectShape == SelectShape.Lasso) Gesture.Lasso(mutableListOf(p)) else Gesture.Marquee(p)
    }

    class SideHandle(val at: Vec2, val opposite: Vec2, val horizontal: Boolean)

    /** The four side handles, kept clear of the corners. */
    fun sideHandles(b: Rect): List<SideHandle> {
        val out = mutableListOf<SideHandle>()
        /**
         * 88 screen px in world units. For example, at scale 2 an edge must exceed 44 units before
         * its side handles appear, keeping them off the corner handles.
         */
        val clear = 88 / viewport.scale
        /**
         * The left and right handles sit at mid-height, so they depend on the height, not the
         * width.
         */
        if (b.height > clear) {
            out += SideHandle(Vec2(b.maxX, b.center.y), Vec2(b.minX, b.center.y), true)
            out += SideHandle(Vec2(b.minX, b.center.y), Vec2(b.maxX, b.center.y), true)
        }
        if (b.width > clear) {
            out += SideHandle(Vec2(b.center.x, b.maxY), Vec2(b.center.x, b.minY), false)
            out += SideHandle(Vec2(b.center.x, b.minY), Vec2(b.center.x, b.maxY), false)
        }
        return out
    }

    /** Scale factor for the dragged edge (clamped so it can't collapse or explode). */
    private fun stretchFactor(start: Double, now: Double, pivot: Double): Double {
        val d0 = start - pivot
        // A drag starting on the pivot would divide by about zero, so the edge is left unscaled.
        if (kotlin.math.abs(d0) < NEAR_ZERO) return 1.0
        // For example, pivot 0, start 10, now 25 gives 2.5. Dragging past the pivot gives a
        // negative ratio, which clamps to 0.05, so the shape never flips.
        return ((now - pivot) / d0).coerceIn(0.05, 20.0)
    }

    /** Other objects' bounds plus the artboard — what a dragged selection snaps against. */
    private fun snapTargets(scene: EvaluatedScene): List<Rect> {
        // Inside an entered group, only its children are targets. An entered id that is not found
        // falls back to the top-level nodes.
        val scope = entered?.let { find(doc, it)?.children } ?: doc.nodes
        val others =
            scope
                .filter { it.id !in selection && !Tree.isHidden(doc.nodes, it.id) }
                .take(200)
                .map { Selection.boundsOf(scene, it) }
                .filter { !it.isEmpty }
        return others + Rect(0.0, 0.0, doc.artboard.width, doc.artboard.height)
    }

    // ----- Pivot (rotate/scale about a moved centre) -----

    fun pivotPoint(): Vec2? =
        if (pivotMode && selection.isNotEmpty()) ((pivotAt?.takeIf { it.first == selection }?.second ?: selectionBounds().let { b -> if (!b.isEmpty) b.center else null }) ?: null) else null

    fun togglePivot() {
        pivotMode = !pivotMode
        // Clearing means the next pivot mode starts at the bounds centre.
        pivotAt = null
    }

    /** Snap a dropped pivot to the bbox's key points when close, else take it free. */
    private fun snapPivot(p: Vec2): Vec2 {
        val b = selectionBounds()
        if (b.isEmpty) return p
        val spots =
            listOf(
                b.center,
                Vec2(b.minX, b.minY),
                Vec2(b.maxX, b.minY),
                Vec2(b.maxX, b.maxY),
                Vec2(b.minX, b.maxY),
                Vec2(b.center.x, b.minY),
                Vec2(b.maxX, b.center.y),
                Vec2(b.center.x, b.maxY),
                Vec2(b.minX, b.center.y),
            )
        val near = spots.minByOrNull { it.distanceTo(p) }
        return if (near != null && near.distanceTo(p) < tolerance / 2) near else p
    }

    private fun tapSelect(p: Vec2) {
        val candidates = Selection.candidatesAt(doc, scene(), p, tolerance / 2, entered)
        // Real ambiguity (2+ close overlaps) offers a picker; a lone hit just selects.
        overlap = if (candidates.size >= 2) candidates else emptyList()
        if (candidates.isEmpty()) {
            selection = emptyList()
            lastTap = null
            return
        }
        // Repeat taps at the same spot walk down the stack.
        val prev = lastTap
        // Cycling continues only when the tap is within half the tolerance of the last one and the
        // single selection is still the candidate picked last time. Any other change restarts at
        // the top. For example, with 3 candidates, index 2 wraps to 0.
        val idx =
            if (prev != null && prev.first.distanceTo(p) < tolerance / 2 &&
                    selection.size == 1 && selection[0] == candidates.getOrNull(prev.second)
            ) {
                (prev.second + 1) % candidates.size
            } else {
                0
            }
        selection = listOf(candidates[idx])
        lastTap = p to idx
    }

    private fun toggleSelect(p: Vec2) {
        val hit = Selection.topAt(doc, scene(), p, tolerance / 2, entered) ?: return
        selection = if (hit in selection) selection - hit else selection + hit
    }

    fun selectOnly(id: String) {
        // Anchors and point insertion are kept when the same object is picked again.
        val changed = selection != listOf(id)
        if (changed) {
            activeAnchors = emptySet()
            cancelPointInsertion()
        }
        selection = listOf(id)
    }

    /** True when selected objects exist and no transient editing state would be confused. */
    fun canDeselectObject(): Boolean =
        selection.isNotEmpty() && !playing && pathCut == null && gesture == null && !history.inTransaction

    /** Deselect every object without cancelling the active tool or leaking object overlays. */
    fun deselectObject() {
        if (!canDeselectObject()) return
        selection = emptyList()
        activeAnchors = emptySet()
        overlap = emptyList()
        joinFrom = null
        lastTap = null
        pivotMode = false
        editingKeyShape = false
        cancelPointInsertion()
    }

    fun pickOverlap(id: String) {
        selectOnly(id)
        overlap = emptyList()
    }

    fun dismissOverlap() { overlap = emptyList() }

    /** Selectable objects in the current scope whose bounds intersect the active selection's bounds. */
    fun nearbySelectionCandidates(): List<String> {
        if (selection.size != 1) return emptyList()
        val b = selectionBounds()
        if (b.isEmpty) return emptyList()
        val scope = entered?.let { find(doc, it)?.children } ?: doc.nodes
        val s = scene()
        // Candidates come in reversed document order. The selected object intersects its own
        // bounds, so it is always included.
        return scope.asReversed().filter { node ->
            !Tree.isLocked(doc.nodes, node.id) && !Tree.isHidden(doc.nodes, node.id) && Selection.boundsOf(s, node).intersects(b)
        }.map { it.id }
    }

    fun showNearbyObjects() {
        val ids = nearbySelectionCandidates()
        // A list holding only the selection itself is not worth a picker.
        if (ids.size > 1) { overlap = ids; panel = Panel.None }
    }

    /** Per-document and per-tool disclosure state for the inspector sections. */
    fun inspectorSectionOpen(title: String) = inspectorSections["${doc.id}:$tool:$title"] == true

    fun setInspectorSectionOpen(title: String, open: Boolean) {
        // The key includes the document and tool, so each keeps its own open sections.
        inspectorSections["${doc.id}:$tool:$title"] = open
    }

    /** Bounds exposed by the exact object editor. */
    fun preciseObjectBounds(): Rect? {
        // In Animate mode, exact edits are offered only while recording.
        if (
            selection.size != 1 ||
            playing ||
            pathCut != null ||
            gesture != null ||
            history.inTransaction ||
            (mode == Mode.Animate && !recording)
        ) return null
        val node = find(doc, selection.single()) ?: return null
        if (
            Tree.isLocked(doc.nodes, node.id) ||
            Tree.isHidden(doc.nodes, node.id) ||
            scene().world[node.id]?.isInvertible != true
        ) return null
        val bounds = selectionBounds()
        return bounds.takeIf { !it.isEmpty && it.minX.isFinite() && it.minY.isFinite() && it.maxX.isFinite() && it.maxY.isFinite() && it.width.isFinite() && it.height.isFinite() && it.center.isFinite }
    }

    /** Apply one exact transform as one undo step. */
    private fun applyPreciseObject(label: String, m: Affine): Boolean {
        // The guards are checked again, since state may have changed since the bounds were shown.
        preciseObjectBounds() ?: return false
        val before = doc
        commit(label) { current ->
            worldEdit(current, selection, m)
        }
        // The result is true only if the commit actually changed the document.
        return doc != before
    }

    fun moveObjectCenterTo(point: Vec2): Boolean {
        if (!point.isFinite) return false
        val b = preciseObjectBounds() ?: return false
        val delta = point - b.center
        return delta.isFinite && !delta.isZero && applyPreciseObject("Object position", Affine.translate(delta))
    }

    fun resizeObjectTo(width: Double, height: Double): Boolean {
        if (!width.isFinite() || !height.isFinite() || width <= 0.0 || height <= 0.0) return false
        val b = preciseObjectBounds() ?: return false
        // Near-zero bounds would make the scale ratio blow up.
        if (b.width <= 1e-9 || b.height <= 1e-9) return false
        // For example, bounds 50 wide and a target of 100 gives sx 2, scaled about the centre so
        // the centre stays put.
        val sx = width / b.width
        val sy = height / b.height
        if (!sx.isFinite() || !sy.isFinite() || (sx == 1.0 && sy == 1.0)) return false
        return applyPreciseObject("Object size", Affine.about(b.center, Affine.scale(sx, sy)))
    }

    fun rotateObjectBy(degrees: Double): Boolean {
        if (!degrees.isFinite()) return false
        // The remainder keeps the sign. 370 becomes 10, while 720 and -360 become zero and are
        // rejected.
        val turned = degrees % 360.0
        if (turned == 0.0) return false
        val b = preciseObjectBounds() ?: return false
        return applyPreciseObject("Object rotation", Affine.about(b.center, Affine.rotate(Math.toRadians(turned))))
    }

    fun pointsTarget(): SceneNode? = selection.singleOrNull()?.let { find(doc, it) }?.takeIf { it is PathNode || it is ConstructionNode }

    /** The target's geometry under the current pose, in world coordinates. */
    fun pointsGeometry(n: SceneNode): PathGeometry? {
        val w = scene().world[n.id] ?: return null
        return when (n) {
            is PathNode -> (if (mode == Mode.Animate) Keys.geometryAt(doc, n, timeUs) else n.geometry).transformed(w)
            is ConstructionNode -> PathGeometry.of(n.spec.centreline).transformed(w)
            else -> null
        }
    }

    internal fun clearPointSelection() {
        activeAnchors = emptySet()
    }

}

private const val ROTATE_HANDLE_GAP_PX = 36
private const val NEAR_ZERO = 1e-9
