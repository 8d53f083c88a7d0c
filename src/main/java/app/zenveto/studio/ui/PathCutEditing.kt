/*
 * Trim and Extend editing for a selected path node. beginPathCut checks for blockers with
 * pathCutBlockReason and opens a PathCutSession that records the document, the target id and the
 * scene time. Each tap runs previewPathCut, which builds a candidate document without committing
 * it, and applyPathCut commits that candidate. Preview and apply both cancel the session if the
 * document, the selection or the time has changed since it began.
 */
package app.zenveto.studio.ui

import app.zenveto.core.doc.Edits
import app.zenveto.core.doc.PathNode
import app.zenveto.core.doc.Tree
import app.zenveto.core.doc.find
import app.zenveto.core.doc.update
import app.zenveto.core.geom.Vec2
import app.zenveto.core.path.EditResult
import app.zenveto.core.path.PathGeometry
import app.zenveto.core.path.Refusal
import app.zenveto.core.path.TrimExtend
import app.zenveto.studio.R

internal fun EditorViewModel.beginPathCut(mode: PathCutMode) {
    cancelGesture()
    // When a blocking reason exists, it is shown and no session starts.
    pathCutBlockReason(mode)?.let { message -> showMessage(message); return }
    val path = pointsTarget() as? PathNode ?: return
    // Only Extend records an endpoint; Trim leaves it null.
    val endpoint = if (mode == PathCutMode.Extend) activeEnd() else null
    // Playback is stopped so the scene time stays equal to the session's timeUs, which preview and
    // apply compare against.
    if (playing) togglePlay()
    pathCut = PathCutSession(mode, path.id, doc, scene().timeUs, endpoint)
    panel = Panel.Tool
    inspectorCollapsed = false
}

internal fun EditorViewModel.pathCutBlockReason(mode: PathCutMode): Int? {
    val path = pointsTarget() as? PathNode ?: return R.string.cut_pick_path
    if (Tree.isLocked(doc.nodes, path.id)) return R.string.locked_msg
    // Any animation shape, track or attachment that names this path, or active recording, blocks
    // the cut.
    if (doc.animation.shapes.any { it.targetId == path.id } ||
        recording ||
        doc.animation.tracks.any { it.targetId == path.id } ||
        doc.animation.attachments.any { it.guideId == path.id || it.targetId == path.id }
    ) return R.string.cut_animated
    // Trimming a filled path with more than one contour is refused.
    if (mode == PathCutMode.Trim && path.style.fill != null && path.geometry.contours.size > 1)
        return R.string.cut_compound
    if (mode == PathCutMode.Extend && activeEnd() == null) return R.string.extend_pick_end
    return null
}

internal fun EditorViewModel.previewPathCut(at: Vec2) {
    val state = pathCut ?: return
    if (doc != state.base || selection != listOf(state.targetId) || scene().timeUs != state.timeUs) {
        cancelPathCut(); showMessage(R.string.cut_stale); return
    }
    // The previous preview is cleared first, so every early return below leaves no stale
    // candidate.
    pathCut = state.copy(candidate = null, preview = null, removed = null)
    val path = doc.find(state.targetId) as? PathNode ?: return
    val s = scene()
    val transform = s.world[path.id] ?: return
    if (!transform.isInvertible) { showMessage(R.string.cut_unsupported); return }
    val local = transform.inverse()
    // The geometry is moved into world space to match the tap and the scene items, and results are
    // mapped back through the inverse `local`.
    val localGeometry = path.geometry.transformed(transform)
    var removed: PathGeometry? = null
    // 22 screen units become document units, so at a scale of 2 the tolerance is 11.
    val tolerance = 22.0 / viewport.scale
    // Other visible items that have geometry act as boundaries or cutters.
    val targets = s.items.filter { it.nodeId != path.id && it.geometry != null && !Tree.isHidden(doc.nodes, it.nodeId) }
    val result = if (state.mode == PathCutMode.Extend) {
        val contour = localGeometry.contours.firstOrNull { c -> c.anchors.any { it.id == state.endpoint } }
            ?: run { showMessage(R.string.extend_pick_end); return }
        // The list is searched from its end, so the last-listed item within tolerance wins.
        val hit = targets.asReversed().firstOrNull { pathDistance(at, it.geometry!!) <= tolerance }
            ?: run { showMessage(R.string.extend_tap_boundary); return }
        if (Tree.isLocked(doc.nodes, hit.nodeId)) { showMessage(R.string.locked_msg); return }
        // The world-space contour is extended, then mapped back into the node's local space.
        Edits.editContour(doc, path.id, contour.id) { _, ids ->
            when (val extended = TrimExtend.extend(contour, state.endpoint!!, hit.geometry!!.contours, ids)) {
                is EditResult.Refused -> extended
                is EditResult.Ok -> EditResult.Ok(listOf(extended.value.transformed(local)))
            }
        }
    } else {
        // The nearest contour with at least one segment is chosen, and a tap farther than the
        // tolerance from it is rejected.
        val contour = localGeometry.contours.filter { it.segmentCount > 0 }
            .minByOrNull { pathDistance(at, PathGeometry.of(it)) } ?: run { showMessage(R.string.trim_tap_piece); return }
        if (pathDistance(at, PathGeometry.of(contour)) > tolerance) { showMessage(R.string.trim_tap_piece); return }
        // Locked items are skipped as cutters, while Extend refuses a locked hit outright.
        val cutters = targets.filterNot { Tree.isLocked(doc.nodes, it.nodeId) }
            .flatMap { it.geometry!!.contours }
        Edits.editContour(doc, path.id, contour.id) { _, ids ->
            when (val cut = TrimExtend.trim(contour, cutters, at, ids)) {
                is EditResult.Refused -> cut
                is EditResult.Ok -> {
                    // The removed piece stays in world space for display.
                    removed = PathGeometry(listOf(cut.value.removed))
                    EditResult.Ok(cut.value.kept.map { it.transformed(local) })
                }
            }
        }
    }
    // Any refusal reason not listed here falls back to cut_ambiguous.
    when (result) {
        is EditResult.Refused -> showMessage(
            when (result.reason) {
                Refusal.NotFound -> R.string.cut_no_hit
                Refusal.NotAnEndpoint, Refusal.AlreadyClosed -> R.string.extend_pick_end
                Refusal.Locked -> R.string.locked_msg
                Refusal.UsedAsMotionRoute -> R.string.route_used
                else -> R.string.cut_ambiguous
            }
        )
        is EditResult.Ok -> {
            // Trim drops the fill, and both modes clear the origin.
            val preview = result.value.update(path.id) { node ->
                (node as PathNode).copy(
                    style = if (state.mode == PathCutMode.Trim) node.style.copy(fill = null) else node.style,
                    origin = null,
                )
            }
            val updated = preview.find(path.id) as? PathNode ?: run { showMessage(R.string.cut_ambiguous); return }
            // The candidate document stays uncommitted, and its path geometry is carried to world
            // space for drawing.
            pathCut = state.copy(candidate = preview, preview = updated.geometry.transformed(transform), removed = removed)
        }
    }
}

/**
 * This is the smallest distance from the tap to any segment, so empty geometry gives infinity and
 * never passes a tolerance check.
 */
private fun pathDistance(at: Vec2, geometry: PathGeometry): Double =
    geometry.contours.flatMap { it.segments() }.minOfOrNull { it.nearest(at).second } ?: Double.POSITIVE_INFINITY

internal fun EditorViewModel.applyPathCut(): Boolean {
    val state = pathCut ?: return false
    val candidate = state.candidate ?: return false
    if (doc != state.base || selection != listOf(state.targetId) || scene().timeUs != state.timeUs) {
        cancelPathCut(); showMessage(R.string.cut_stale); return false
    }
    // The document is replaced only if it still equals the base; otherwise the current one is
    // kept.
    commit(if (state.mode == PathCutMode.Trim) "Trim path" else "Extend path") { current ->
        if (current == state.base) candidate else current
    }
    clearPointSelection(); cancelPathCut(); return true
}

internal fun EditorViewModel.cancelPathCut() { pathCut = null }
