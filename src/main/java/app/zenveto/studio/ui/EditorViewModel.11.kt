package app.zenveto.studio.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import app.zenveto.core.construct.Construction
import app.zenveto.core.construct.ConstructionSpec
import app.zenveto.core.doc.ConstructionNode
import app.zenveto.core.doc.Edits
import app.zenveto.core.doc.PathNode
import app.zenveto.core.doc.PathOrigin
import app.zenveto.core.doc.find
import app.zenveto.core.fit.Assistance
import app.zenveto.core.fit.CleanupOptions
import app.zenveto.core.fit.RawStroke
import app.zenveto.core.fit.StrokeCleaner
import app.zenveto.core.geom.Affine
import app.zenveto.core.geom.Vec2
import app.zenveto.core.path.Contour
import app.zenveto.core.path.EditResult
import app.zenveto.core.path.IdGen
import app.zenveto.core.path.PathGeometry
import app.zenveto.core.path.PathOps
import app.zenveto.core.path.Pen

/**
 * The editor's state and its undoable edits.
 */
@Suppress("TooManyFunctions")
class EditorViewModel(application: Application) : AndroidViewModel(application) {

    /** Ids for the anchors of the pen draft. */
    private val penIds = IdGen(0)

    /** The single active anchor's id when it is an end of an open contour, else null. */
    fun activeEnd(): String? {
        val set = pointsTarget() as? PathNode ?: return null
        val anchor = activeAnchors.singleOrNull() ?: return null
        val contour = set.geometry.contours.firstOrNull { c -> c.anchors.any { it.id == anchor } }
            ?: return null
        // A closed contour has no ends, so only an open contour's first or last anchor counts.
        return if (!contour.closed &&
            (contour.anchors.first().id == anchor || contour.anchors.last().id == anchor)
        ) anchor else null
    }

    /** Start joining from the active open end, if there is one. */
    fun startJoin() {
        // Ignored while recording.
        if (recording) return
        joinFrom = activeEnd()
    }

    /** Split the contour holding the single active anchor at that anchor. */
    fun splitAtActivePoint() {
        if (recording) return
        val set = pointsTarget() as? PathNode ?: return
        val anchor = activeAnchors.singleOrNull() ?: return
        val contour = set.geometry.contours.firstOrNull { c -> c.anchors.any { it.id == anchor } }
            ?: return
        // The active anchors are cleared only when the split committed.
        if (commitResult("Split") { d ->
                Edits.editContour(d, set.id, contour.id) { c, ids ->
                    PathOps.splitAt(c, anchor, ids)
                }
            }) activeAnchors = emptySet()
    }

    /**
     * Reverse the contour holding an active anchor, or the first contour when none is active.
     */
    fun reverseLine() {
        val target = pointsTarget() ?: return
        val geometry = pointsGeometry(target) ?: return
        // Falls back to the first contour when no anchor is active.
        val contour = geometry.contours.firstOrNull { c -> c.anchors.any { it.id in activeAnchors } }
            ?: geometry.contours.firstOrNull() ?: return
        commitResult("Reverse") { d ->
            editContourResult(d, target.id, contour.id) { c -> EditResult.Ok(c.reversed()) }
        }
    }

    /** Straighten or curve the selected segment(s). */
    fun straightenOrCurve(curve: Boolean) {
        val target = pointsTarget() ?: return
        val geometry = pointsGeometry(target) ?: return
        for (c in geometry.contours) {
            // Only the first selected anchor in this contour picks the segment.
            val selIdx = c.anchors.indexOfFirst { it.id in activeAnchors }
            if (selIdx < 0 || c.segmentCount == 0) continue
            // Anchor i starts segment i. The last anchor of an open contour starts no segment, so
            // it uses the one ending at it: with 3 anchors and 2 segments, anchor 2 maps to
            // segment 1.
            val seg = if (selIdx < c.segmentCount) selIdx else selIdx - 1
            // Each contour holding a selected anchor gets its own commit, and so its own undo
            // step. Only the first selected anchor in that contour counts.
            commit(if (curve) "Make curve" else "Straighten") { d ->
                editContourOf(d, target.id, c.id) { cc ->
                    if (curve) PathOps.curveSegment(cc, seg)
                    else PathOps.straightenSegment(cc, seg)
                }
            }
        }
    }

    // ---- gestures ----

    private fun finishStroke(g: Gesture.Draw) {
        // A tap or a stroke that never moves has fewer than two distinct points and makes no
        // shape, so it is dropped before any tool sees it.
        if (g.samples.map { it.p }.distinct().size < 2) return
        val stroke = RawStroke(g.samples.toList())
        when (g.tool) {
            Tool.Outline -> addCleaned(stroke, g, forceOpen = false)
            Tool.Motion -> addRoute(stroke, g)
            Tool.Frames -> addFrameStroke(stroke, g)
            Tool.Construct -> addConstruction(stroke, g)
            else -> {}
        }
    }

    /** Map from the parent's coordinate space into its local frame: identity at the top
     *  level; otherwise the inverse of that parent's world transform, when invertible. */
    private fun parentSpaceToLocal(parent: String?): Affine =
        parent?.let { scene().world[it] }?.takeIf { it.isInvertible }?.inverse() ?: Affine.IDENTITY

    /** A raw stroke re-expressed in [toLocal]'s frame. Carrying the *raw* points keeps the
     *  restore-raw faithful and recleanable. */
    private fun localRaw(raw: RawStroke, toLocal: Affine): RawStroke =
        RawStroke(raw.samples.map { s -> toLocal.apply(s.p).let { v -> s.copy(v.x, v.y) } })

    /** The style a pen/cleaned path should carry: fill only if the user opted in. */
    private fun newStyle(closed: Boolean) =
        app.zenveto.core.doc.Style(
            fill = if (closed && fillShapes) app.zenveto.core.doc.Paint(color) else null,
            stroke = app.zenveto.core.doc.Paint(outlineColor),
            width = outlineWidth,
        )

    // ---- the pen ----

    /** Place a pen anchor at [p], or close the draft when [p] closes it. */
    private fun penDown(p: Vec2): Gesture {
        // The close test runs before adding, so a tap near the start closes the draft instead of
        // placing a duplicate anchor there.
        if (Pen.closesAt(penDraft, p, tolerance)) return Gesture.PenClose
        penDraft = Pen.add(penDraft, p, penIds)
        return Gesture.PenPull(true)
    }

    /** Finish the draft into one editable PathNode (a vector you can re-point and split).
     *  The whole draft is one undo step. Lands in the current frame. */
    fun finishPen(close: Boolean) {
        val draft = penDraft ?: return
        // The draft is cleared first, so it is dropped even when Pen.finish returns no contour.
        penDraft = null
        val contour = Pen.finish(draft, close) ?: return
        val toLocal = parentSpaceToLocal(entered)
        var id = ""
        commit("Draw with pen") { d ->
            val (out, nid) = Edits.addNew(d, entered) { ids ->
                val c = Contour(
                    ids.contour(),
                    contour.anchors.map { it.copy(id = ids.anchor()).transformed(toLocal) },
                    contour.closed,
                )
                PathNode(
                    id = ids.node(), name = if (contour.closed) "Shape" else "Line",
                    geometry = PathGeometry.of(c),
                    style = newStyle(contour.closed),
                )
            }
            id = nid
            out
        }
        selection = listOf(id)
    }

    /** True when the draft can close into a shape. */
    fun penCanClose(): Boolean = penDraft?.let { Pen.canClose(it) } == true

    private fun addCleaned(raw: RawStroke, g: Gesture.Draw, forceOpen: Boolean) {
        val local = localRaw(raw, parentSpaceToLocal(g.parent))
        var newId = ""
        commit("Draw outline") { d ->
            val ids = IdGen(d.nextId)
            val r = StrokeCleaner.clean(local, ids, CleanupOptions(g.assistance, g.zoom, forceOpen))
                ?: return@commit d
            // The cleaner drew ids from this generator, so nextId moves past them and later ids
            // cannot collide.
            val committed = d.copy(nextId = ids.next)
            val (out, id) = Edits.addNew(committed, g.parent) { addIds ->
                val closed = r.contour.closed
                PathNode(
                    id = addIds.node(), name = if (closed) "Shape" else "Line",
                    geometry = PathGeometry.of(r.contour),
                    style = newStyle(closed),
                    origin = PathOrigin.Drawn(local, g.assistance, r.recognized),
                )
            }
            newId = id
            out
        }
        if (newId.isNotEmpty()) selection = listOf(newId)
    }

    /** Replace a drawn item's shape with the stroke that was drawn, as one undoable step. */
    fun restoreRawFor(id: String) {
        commitResult("Use what I drew") { d -> Edits.restoreRaw(d, id) }
    }

    /** Draw a construction ribbon: the cleaned stroke becomes the spine of a
     *  *ConstructionNode*, not a stamped outline, and its width is a constant, zoom-corrected
     *  baseline. Lands in the current frame. */
    private fun addConstruction(raw: RawStroke, g: Gesture.Draw) {
        val local = localRaw(raw, parentSpaceToLocal(g.parent))
        var newId = ""
        commit("Construct") { d ->
            val ids = IdGen(d.nextId)
            // Ribbons always use gentle cleanup and stay open, whatever the gesture's own
            // assistance is.
            val r = StrokeCleaner.clean(local, ids, CleanupOptions(Assistance.GentleCleanup, g.zoom, true))
                ?: return@commit d
            val committed = d.copy(nextId = ids.next)
            val (out, id) = Edits.addNew(committed, g.parent) { addIds ->
                ConstructionNode(
                    id = addIds.node(), name = "Ribbon",
                    spec = ConstructionSpec(
                        spine = r.contour,
                        baseWidth = constructWidth / g.zoom.coerceAtLeast(0.2),   // constant, zoom-corrected
                        endTaper = 0.3,                                            // tapered ends
                    ),
                    style = app.zenveto.core.doc.Style(app.zenveto.core.doc.Paint(color), null),
                )
            }
            newId = id
            out
        }
        if (newId.isNotEmpty()) selection = listOf(newId)
    }

    /** The selected construction ribbon (single selection), or null. */
    fun constructionTarget(): ConstructionNode? =
        (selection.singleOrNull()?.let { find(doc, it) }) as? ConstructionNode

    /** World positions of the width-station handles of the selected ribbon. */
    fun stationHandles(): List<Vec2> {
        val node = constructionTarget() ?: return emptyList()
        val world = scene().world[node.id] ?: return emptyList()
        // Stations with no frame are skipped, so this list can be shorter than the station list.
        return node.spec.stations.mapNotNull { st ->
            stationHandle(node.spec, st.at)?.let { world.apply(it) }
        }
    }

    /** The active station's index when it belongs to the selected ribbon and is in range. */
    fun activeStationIndex(): Int? {
        val node = constructionTarget() ?: return null
        // activeStation is a (node id, index) pair. It is ignored when it names another node or an
        // index no longer in range.
        return activeStation
            ?.takeIf { it.first == node.id && it.second in 0 until node.spec.stations.size }
            ?.second
    }

    private fun stationHandle(spec: ConstructionSpec, at: Double): Vec2? {
        val (c, n) = Construction.frameAt(spec, at) ?: return null
        // The handle sits on the normal at the spine's offset plus the first half-width, so for a
        // centre (0,0), normal (0,1), offset 1 and half-width 2 it lands at (0,3).
        return c + n * (spec.offset + Construction.halfWidths(spec, at).first.toDouble())
    }

}
