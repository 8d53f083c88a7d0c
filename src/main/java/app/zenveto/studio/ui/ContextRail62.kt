/*
 * Builds a narrow vertical rail of icon buttons whose set, enabled flags and selected flags depend
 * on the editor's current tool, plus a modal dialog for parameters that need numbers or a full
 * panel. ContextRail62 reads EditorViewModel state on every recomposition to decide what to show,
 * and each button calls straight back into the view model. Buttons that open a parameter share one
 * remembered MutableState<Parameter62?>: setting it shows ParameterDialog62, and closing the
 * dialog runs vm.endLive() before clearing it. The action function renders each button, property
 * wraps it to pick a parameter, and ShearArt62 paints one icon on a canvas.
 */
package app.zenveto.studio.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import app.zenveto.core.bool.BooleanOp
import app.zenveto.core.doc.BooleanNode
import app.zenveto.core.doc.ConstructionNode
import app.zenveto.core.doc.Edits
import app.zenveto.core.doc.GroupNode
import app.zenveto.core.doc.PathNode
import app.zenveto.core.doc.PathOrigin
import app.zenveto.core.doc.PathRole
import app.zenveto.core.doc.Tree
import app.zenveto.core.doc.find
import app.zenveto.core.fit.Assistance
import app.zenveto.core.geom.Vec2
import app.zenveto.core.path.HandleSide
import app.zenveto.core.path.NodeKind
import app.zenveto.studio.R
import app.zenveto.studio.workspaceDialogProperties
import kotlin.math.abs

/**
 * Eight drawing tools in a fixed order, from Select through Arrange.
 */
val fixedDrawingTools62 = listOf(
    Tool.Select, Tool.Points, Tool.Outline, Tool.Pen,
    Tool.Construct, Tool.Shapes, Tool.Combine, Tool.Arrange
)

/**
 * Defaults to false; ParameterDialog62 provides true for its contents, so any control that reads
 * this local can tell it is being shown inside the parameter dialog.
 */
val LocalQuietParameters62: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }

/**
 * The rail is 52dp wide and fills the height. The collapse button stays pinned at the top, a
 * weighted column scrolls the tool options, and a small arrow is drawn under it while more options
 * lie further down.
 */
@Composable
fun ContextRail62(vm: EditorViewModel) {
    val s = LocalStudio.current
    val id = vm.doc.id
    // Keyed on the document id and the tool, so switching either one creates a fresh null state,
    // which hides any open parameter dialog.
    val parameterState = remember(id, vm.tool) { mutableStateOf<Parameter62?>(null) }
    var parameter by parameterState
    // Local overload that binds the shared parameterState, so the calls below pass only label,
    // art, parameter and enabled flag; it resolves to the private top-level property through that
    // extra first argument.
    @Composable fun property(label: Int, art: String, value: Parameter62, enabled: Boolean = true) = property(parameterState, label, art, value, enabled)
    // The scroll position starts over whenever the tool or the tools panel changes.
    val rail = key(vm.tool, vm.panel == Panel.Tools) { rememberScrollState() }
    // The selected node only when exactly one id is selected and find locates it; with zero or
    // several selected ids it is null.
    val node = vm.selection.singleOrNull()?.let { find(vm.doc, it) }
    // Requires vm.canDeselectObject() and that no selected id is locked or hidden. With an empty
    // selection the all check is true, so the result then rests on canDeselectObject alone.
    val editable = vm.canDeselectObject() && vm.selection.all { !Tree.isLocked(vm.doc.nodes, it) && !Tree.isHidden(vm.doc.nodes, it) }
    Column(
        Modifier.width(52.dp).fillMaxHeight().background(s.chrome).padding(vertical = 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Placed outside the scrolling column so it stays reachable however far the options are
        // scrolled.
        action(R.string.hide_context66, "panel_collapse") { vm.toggleContextRail66() }
        // weight(1f) gives this column whatever height is left after the collapse button and the
        // optional scroll hint.
        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(rail),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // In the Tools panel the rail lists every Tool entry in place of the current tool's
            // options; picking one activates it and closes the panel. The art key is "tool_" plus
            // the lowercase name, so Tool.Select uses "tool_select".
            if (vm.panel == Panel.Tools) {
                action(R.string.close, "close") { vm.panel = Panel.None }
                Tool.entries.forEach { t ->
                    action(t.label, "tool_" + t.name.lowercase(), selected = vm.tool == t) {
                        vm.activateDrawingTool(t); vm.panel = Panel.None
                    }
                }
            } else {
                when (vm.tool) {
                    // The transform parameters need an editable selection with precise bounds;
                    // Shear is also turned off while vm.recording is true.
                    Tool.Select -> {
                        val objectReady = editable && vm.preciseObjectBounds() != null
                        property(R.string.move_object, "key_transform", Parameter62.Move, objectReady)
                        property(R.string.rotate_object, "orient", Parameter62.Rotate, objectReady)
                        property(R.string.resize_object, "size_large", Parameter62.Size, objectReady)
                        property(R.string.shear_apply, "shear62", Parameter62.Shear, editable && !vm.recording && vm.preciseObjectBounds() != null)
                        // Multi-select is a plain toggle, while Box and Lasso form a pair: exactly
                        // one shows as selected, by comparing against vm.selectShape.
                        action(R.string.multi_select, "select_box", selected = vm.multiSelect) { vm.multiSelect = !vm.multiSelect }
                        action(R.string.select_all_objects, "select_lasso") { vm.selectAllObjects() }
                        action(R.string.select_box, "select_box", selected = vm.selectShape == SelectShape.Box) { vm.selectShape = SelectShape.Box }
                        action(R.string.select_lasso, "select_lasso", selected = vm.selectShape == SelectShape.Lasso) { vm.selectShape = SelectShape.Lasso }
                        action(R.string.deselect_object, "cancel", vm.canDeselectObject()) { vm.deselectObject() }
                        action(R.string.snap, "snap", selected = vm.snap) { vm.snap = !vm.snap }
                        // The centre editor needs exactly one editable node, since node is null
                        // for multiple selections.
                        property(R.string.center_title65, "pivot_edit", Parameter62.Center, editable && node != null)
                        action(R.string.flip_h, "flip_h", editable) { vm.flip(true) }
                        action(R.string.flip_v, "flip_v", editable) { vm.flip(false) }
                        action(R.string.zoom_selection, "points_zoom", vm.selection.isNotEmpty()) { vm.zoomToSelection() }
                        action(R.string.duplicate, "duplicate", editable) { vm.duplicateSelected() }
                        // Grouping needs at least two selected objects, while ungrouping needs the
                        // single selection to be a GroupNode.
                        action(R.string.group, "group", editable && vm.selection.size >= 2) { vm.groupSelected() }
                        action(R.string.ungroup, "ungroup", editable && node is GroupNode) { vm.ungroupSelected() }
                        // Entering is allowed even when the selection is not editable, for either
                        // a group or a boolean node.
                        action(R.string.enter_group, "enter_group", node is GroupNode || node is BooleanNode) { node?.let { vm.enterGroup(it.id) } }
                        action(R.string.exit_group, "exit_group", vm.entered != null) { vm.exitGroup() }
                        property(R.string.colour, "colour", Parameter62.Colour, editable)
                        // True when the single node is a MotionGuide path that at least one
                        // animation attachment references by guideId. In that case the delete
                        // button is replaced by two route buttons that call deleteRoute with true
                        // or false.
                        val routeKept = node is PathNode && node.role == PathRole.MotionGuide && vm.doc.animation.attachments.any { it.guideId == node.id }
                        if (routeKept) {
                            // routeKept is a plain Boolean, so node is not smart-cast here; the
                            // safe cast repeats the type check when the button is clicked.
                            action(R.string.route_keep, "route_keep", editable) { (node as? PathNode)?.let { vm.deleteRoute(it.id, true) } }
                            action(R.string.route_detach, "route_detach", editable) { (node as? PathNode)?.let { vm.deleteRoute(it.id, false) } }
                        } else {
                            action(R.string.delete, "delete", editable) { vm.deleteSelected() }
                        }
                    }
                    // While a path cut is in progress, the Points tool shows only apply and
                    // cancel; apply stays disabled until the cut has a candidate.
                    Tool.Points -> if (vm.pathCut != null) {
                        action(R.string.apply, "apply", vm.pathCut?.candidate != null) { vm.applyPathCut() }
                        action(R.string.cancel, "cancel") { vm.cancelPathCut() }
                    } else {
                        // Point edits need an editable selection with at least one selected point.
                        val pointReady = editable && vm.selectedPointCount() > 0
                        // These two buttons act as one toggle: edit mode shows selected while
                        // insertion is not armed, and add mode shows selected while it is armed.
                        action(R.string.point_edit_mode, "tool_points", selected = !vm.pointInsertionArmed) { vm.cancelPointInsertion() }
                        action(R.string.point_add_mode, "point_add", vm.canInsertPoint(), vm.pointInsertionArmed) { vm.armPointInsertion() }
                        action(R.string.point_previous, "point_previous", vm.canNavigatePoints()) { vm.stepPoint(false) }
                        action(R.string.point_next, "point_next", vm.canNavigatePoints()) { vm.stepPoint(true) }
                        action(R.string.points_zoom, "points_zoom", vm.pointsTarget() != null) { vm.zoomToPoints() }
                        action(R.string.points_select_all, "select_box", vm.canSelectAllPoints()) { vm.selectAllPoints() }
                        action(R.string.points_clear, "cancel", vm.canClearPoints()) { vm.clearSelectedPoints() }
                        // One button per NodeKind, each marked selected when it equals the kind of
                        // the selected points as reported by selectedPointKind.
                        listOf(Triple(NodeKind.Corner, R.string.point_corner, "point_corner"), Triple(NodeKind.Smooth, R.string.point_smooth, "point_smooth"), Triple(NodeKind.Symmetric, R.string.point_symmetric, "point_symmetric")).forEach { (kind, label, art) ->
                            action(label, art, pointReady, vm.selectedPointKind() == kind) { vm.setPointKind(kind) }
                        }
                        action(R.string.straighten, "straighten", pointReady) { vm.straightenOrCurve(false) }
                        action(R.string.make_curve, "make_curve", pointReady) { vm.straightenOrCurve(true) }
                        // Both numeric point editors need a single selected anchor position;
                        // without one the dialog would have nothing to show.
                        property(R.string.point_position, "key_transform", Parameter62.Point, editable && vm.selectedAnchorPosition() != null)
                        property(R.string.handle_precision, "tool_points", Parameter62.Handles, editable && vm.selectedAnchorPosition() != null)
                        // Trim and extend are each enabled only while pathCutBlockReason returns
                        // null for their own mode.
                        action(R.string.path_trim, "path_trim", vm.pathCutBlockReason(PathCutMode.Trim) == null) { vm.beginPathCut(PathCutMode.Trim) }
                        action(R.string.path_extend, "path_extend", vm.pathCutBlockReason(PathCutMode.Extend) == null) { vm.beginPathCut(PathCutMode.Extend) }
                        // Looks only at the first contour. When the node is not a PathNode or has
                        // no contours, the result is false and the button offers to close the
                        // shape.
                        val pathClosed = (node as? PathNode)?.geometry?.contours?.firstOrNull()?.closed == true
                        // Label and art switch together: for a closed path the button offers to
                        // open it, otherwise to close it.
                        action(if (pathClosed) R.string.open_shape else R.string.close_shape, if (pathClosed) "open_shape" else "close_shape", editable && node is PathNode && !vm.recording) { vm.toggleClosed() }
                        // Splitting needs exactly one active anchor and is not offered while
                        // recording.
                        action(R.string.split, "split", pointReady && !vm.recording && vm.activeAnchors.size == 1) { vm.splitAtActivePoint() }
                        action(R.string.join_ends, "join_ends", editable && !vm.recording && vm.activeEnd() != null) { vm.startJoin() }
                        action(R.string.reverse, "reverse", editable && vm.pointsTarget() != null) { vm.reverseLine() }
                        action(R.string.point_delete, "point_delete", pointReady) { vm.deleteActivePoints() }
                        // Only while a key shape is being edited, this returns to the Keys tool.
                        if (vm.editingKeyShape) action(R.string.key_back, "key_back") { vm.chooseTool(Tool.Keys) }
                    }
                    Tool.Outline -> {
                        action(R.string.finger_drawing, "finger_drawing", selected = vm.fingerDrawing) { vm.fingerDrawing = !vm.fingerDrawing }
                        listOf(Triple(Assistance.Off, R.string.assist_off, "assist_off"), Triple(Assistance.GentleCleanup, R.string.assist_gentle, "assist_gentle"), Triple(Assistance.ShapeRecognition, R.string.assist_shapes, "assist_shapes")).forEach { (mode, label, art) ->
                            action(label, art, selected = vm.assistance == mode) { vm.assistance = mode }
                        }
                        action(R.string.fill, "fill", selected = vm.fillShapes) { vm.fillShapes = !vm.fillShapes }
                        property(R.string.colour, "colour", Parameter62.Colour)
                        val drawn = node as? PathNode
                        // The three compare buttons and use-raw need the selected path to have
                        // PathOrigin.Drawn. Cleaned clears compareId, original sets it with
                        // compareRawOnly true, and overlay sets it with compareRawOnly false.
                        action(R.string.compare_cleaned, "make_curve", drawn?.origin is PathOrigin.Drawn) {
                            vm.compareId = null
                            vm.compareRawOnly = false
                        }
                        action(R.string.compare_original, "use_raw", drawn?.origin is PathOrigin.Drawn) {
                            drawn?.let {
                                vm.compareId = it.id
                                vm.compareRawOnly = true
                            }
                        }
                        action(R.string.compare_overlay, "compare_raw", drawn?.origin is PathOrigin.Drawn) {
                            drawn?.let {
                                vm.compareId = it.id
                                vm.compareRawOnly = false
                            }
                        }
                        // Restores the raw stroke and then clears compareId, so no comparison
                        // lingers on the replaced geometry.
                        action(R.string.use_raw, "use_raw", editable && drawn?.origin is PathOrigin.Drawn) {
                            drawn?.let {
                                vm.restoreRawFor(it.id)
                                vm.compareId = null
                            }
                        }
                    }
                    Tool.Pen -> {
                        // Done needs an unfinished pen draft; finishPen(true) is the variant that
                        // closes the shape and is gated by penCanClose.
                        action(R.string.done, "done", vm.penDraft != null) { vm.finishPen(false) }
                        action(R.string.close_shape, "close_shape", vm.penCanClose()) { vm.finishPen(true) }
                        action(R.string.fill, "fill", selected = vm.fillShapes) { vm.fillShapes = !vm.fillShapes }
                        property(R.string.colour, "colour", Parameter62.Colour)
                    }
                    Tool.Construct -> {
                        property(R.string.width, "tool_construct", Parameter62.Construction)
                        // Removing a width point needs an active station index on an editable
                        // selection.
                        action(R.string.remove_width_point, "remove_width_point", editable && vm.activeStationIndex() != null) { vm.removeActiveStation() }
                        action(R.string.convert_to_path, "convert_to_path", editable && node is ConstructionNode) { vm.convertSelected() }
                        property(R.string.colour, "colour", Parameter62.Colour)
                    }
                    Tool.Shapes -> {
                        listOf(Triple(ShapeKind.Rect, R.string.shape_rect, "shape_rect"), Triple(ShapeKind.Ellipse, R.string.shape_ellipse, "shape_ellipse"), Triple(ShapeKind.Star, R.string.shape_star, "shape_star"), Triple(ShapeKind.Polygon, R.string.shape_polygon, "shape_polygon")).forEach { (kind, label, art) ->
                            action(label, art, selected = vm.shapeKind == kind) { vm.shapeKind = kind }
                        }
                        action(R.string.fill, "fill", selected = vm.fillShapes) { vm.fillShapes = !vm.fillShapes }
                        property(R.string.colour, "colour", Parameter62.Colour)
                    }
                    Tool.Combine -> {
                        // Combine has two modes. When liveBoolean is non-null, the buttons edit
                        // the live boolean preview and depend on editable. Otherwise they set
                        // vm.combineOp and depend on combineAvailability returning null. For
                        // example, when drawing, Subtract calls setBooleanPreview and shows
                        // selected when booleanEditingOperation returns Subtract.
                        val drawing = vm.liveBoolean() != null
                        val ready = if (drawing) editable else vm.combineAvailability() == null
                        listOf(Triple(BooleanOp.Union, R.string.op_union, "op_union"), Triple(BooleanOp.Subtract, R.string.op_subtract, "op_subtract"), Triple(BooleanOp.Intersect, R.string.op_intersect, "op_intersect"), Triple(BooleanOp.Exclude, R.string.op_exclude, "op_exclude")).forEach { (op, label, art) ->
                            val selected = if (drawing) vm.booleanEditingOperation() == op else vm.combineOp == op
                            action(label, art, ready, selected) { if (drawing) vm.setBooleanPreview(op) else vm.combineOp = op }
                        }
                        // The same buttons route to the preview or to the pending combine,
                        // depending on the mode.
                        action(R.string.swap_order, "swap_order", ready) { if (drawing) vm.swapBooleanSources() else vm.swapOperands() }
                        action(R.string.apply, "apply", ready) { if (drawing) vm.applyBooleanPreview() else vm.applyCombine() }
                        // Cancel exists only for the live preview; a pending combine has nothing
                        // to cancel.
                        action(R.string.cancel, "cancel", drawing) { vm.cancelBooleanPreview() }
                        // Enters the boolean node as a group and switches to Select, so its
                        // sources can be picked and moved.
                        action(R.string.edit_sources, "edit_sources", drawing && editable) { node?.let { vm.enterGroup(it.id); vm.activateDrawingTool(Tool.Select) } }
                        action(R.string.restore_sources, "restore_sources", drawing && editable) { vm.releaseSelected() }
                        action(R.string.convert_to_path, "convert_to_path", drawing && editable) { vm.convertSelected() }
                    }
                    Tool.Arrange -> {
                        action(R.string.bring_forward, "bring_forward", editable) { vm.reorder(Edits.Order.Forward) }
                        action(R.string.send_backward, "send_backward", editable) { vm.reorder(Edits.Order.Backward) }
                        action(R.string.flip_h, "flip_h", editable) { vm.flip(true) }
                        action(R.string.flip_v, "flip_v", editable) { vm.flip(false) }
                        // Alignment needs at least two objects, and distribution below needs at
                        // least three.
                        listOf(Triple(Edits.Align.Left, R.string.align_left, "align_left"), Triple(Edits.Align.CenterX, R.string.align_hcenter, "align_hcenter"), Triple(Edits.Align.Right, R.string.align_right, "align_right"), Triple(Edits.Align.Top, R.string.align_top, "align_top"), Triple(Edits.Align.CenterY, R.string.align_vcenter, "align_vcenter"), Triple(Edits.Align.Bottom, R.string.align_bottom, "align_bottom")).forEach { (align, label, art) ->
                            action(label, art, editable && vm.selection.size >= 2) { vm.align(align) }
                        }
                        action(R.string.distribute_h, "distribute_h", editable && vm.selection.size >= 3) { vm.distribute(true) }
                        action(R.string.distribute_v, "distribute_v", editable && vm.selection.size >= 3) { vm.distribute(false) }
                        action(R.string.group, "group", editable && vm.selection.size >= 2) { vm.groupSelected() }
                        action(R.string.ungroup, "ungroup", editable && node is GroupNode) { vm.ungroupSelected() }
                        // Needs exactly one editable node, which stays unlocked while the rest are
                        // locked.
                        action(R.string.lock_others, "lock_others", editable && node != null) { vm.lockOthers() }
                    }
                    Tool.Motion -> {
                        property(R.string.route_tools65, "tool_motion", Parameter62.Routes)
                        property(R.string.weather_title65, "weather65", Parameter62.Weather)
                        property(R.string.route_options, "orient", Parameter62.Motion)
                        // Force is gated by canEditForce; the other motion parameters are always
                        // enabled.
                        property(R.string.force_title, "force_wind", Parameter62.Physics, vm.canEditForce())
                        action(R.string.detach, "detach", vm.attachmentForSelection() != null) { vm.detachSelected() }
                    }
                    Tool.Keys -> {
                        // hasKey turns the first button into update rather than add. Deleting a
                        // key or editing its shape also needs a key at the playhead.
                        val hasKey = vm.keyAtPlayhead() != null
                        val points = editable && vm.keyTarget() != null
                        action(if (hasKey) R.string.key_update else R.string.key_add, if (hasKey) "key_update" else "key_add", points) { vm.addKey() }
                        action(R.string.key_delete, "key_delete", points && hasKey) { vm.deleteKeyAtPlayhead() }
                        action(R.string.key_previous, "point_previous", vm.keyTimes().isNotEmpty()) { vm.jumpToKey(false) }
                        action(R.string.key_next, "point_next", vm.keyTimes().isNotEmpty()) { vm.jumpToKey(true) }
                        action(R.string.key_shape, "tool_points", points && hasKey) { vm.editKeyShape() }
                        property(R.string.key_transform, "key_transform", Parameter62.Keys, points)
                        property(R.string.colour, "colour", Parameter62.Colour, points)
                    }
                    Tool.Frames -> {
                        // With no frame sequence selected, only a new sequence can be created. The
                        // other frame actions need the sequence to be neither locked nor hidden.
                        val frames = vm.selectedFrames()
                        val frameReady = frames != null && !Tree.isLocked(vm.doc.nodes, frames.id) && !Tree.isHidden(vm.doc.nodes, frames.id)
                        action(R.string.frames_new, "frames_new", frames == null) { vm.addFrameSequence() }
                        // The boolean pairs match their labels: (true, false) adds, (true, true)
                        // duplicates and (false, false) deletes.
                        action(R.string.frame_add, "frame_add", frameReady) { vm.frameAction(true, false) }
                        action(R.string.frame_duplicate, "frame_duplicate", frameReady) { vm.frameAction(true, true) }
                        // Deleting keeps at least one frame; when frames is null the size falls
                        // back to 0, so the button is disabled.
                        action(R.string.frame_delete, "frame_delete", frameReady && (frames?.frames?.size ?: 0) > 1) { vm.frameAction(false, false) }
                        action(R.string.frame_earlier, "frame_earlier", frameReady) { vm.moveFrame(false) }
                        action(R.string.frame_later, "frame_later", frameReady) { vm.moveFrame(true) }
                        // The hold length changes by one step each way.
                        action(R.string.hold_less, "hold_less", frameReady) { vm.changeHold(-1) }
                        action(R.string.hold_more, "hold_more", frameReady) { vm.changeHold(1) }
                        action(R.string.onion_skin, "onion_skin", selected = vm.onionSkin) { vm.onionSkin = !vm.onionSkin }
                        property(R.string.frame_rate, "key_timing", Parameter62.Frames, frameReady)
                        property(R.string.colour, "colour", Parameter62.Colour)
                    }
                    Tool.Sound -> {
                        action(R.string.sound_add, "sound_add") { vm.pickSound(false) }
                        property(R.string.tool_sound, "tool_sound", Parameter62.Sound)
                        // Deleting is possible only while a clip is present.
                        action(R.string.delete, "delete", vm.clip() != null) { vm.removeClip() }
                    }
                }
            }
        }
        // Shown only while the rail can still scroll further, as a hint that more options lie
        // below.
        if (rail.canScrollForward) ArtImage("frame_later", Modifier.size(14.dp))
    }
    // The dialog is composed whenever a parameter is chosen. Closing it ends the live edit first
    // and then clears the choice, which removes the dialog.
    parameter?.let { active -> ParameterDialog62(vm, active) { vm.endLive(); parameter = null } }
}

/**
 * Each button is a 48dp ArtControl with a 36dp image. The art key chooses the drawing: "shear62"
 * depends on the button style, "weather65" draws WeatherArt65 without the enabled flag, and any
 * other key loads ArtImage with that flag.
 */
@Composable
private fun action(label: Int, art: String, enabled: Boolean = true, selected: Boolean = false, run: () -> Unit) = ArtControl(
    label = stringResource(label),
    modifier = Modifier.size(48.dp),
    enabled = enabled,
    selected = selected,
    onClick = run,
) {
    // Non-classic button styles draw the shear63 artwork in place of shear62.
    val variant63 = art == "shear62" && LocalButtonArtStyle63.current != ButtonArtStyle63.Classic
    if (variant63) ArtImage("shear63", Modifier.size(36.dp), enabled)
    else if (art == "shear62") ShearArt62(enabled)
    else if (art == "weather65") WeatherArt65(false)
    else ArtImage(art, Modifier.size(36.dp), enabled)
}

/**
 * Marks the button selected when the shared state equals value, and clicking stores value there,
 * which opens the dialog.
 */
@Composable
private fun property(selected: MutableState<Parameter62?>, label: Int, art: String, value: Parameter62, enabled: Boolean = true) {
    // Remembered per state and value, so the same click lambda is reused across recompositions.
    val setValue = remember(selected, value) { { selected.value = value } }
    action(label, art, enabled, selected.value == value, setValue)
}

private fun applyCompareRawOnly(viewModel: EditorViewModel, drawn: PathNode?) {
    viewModel.compareId = drawn?.id
    viewModel.compareRawOnly = true
}

private fun applyCompareFull(viewModel: EditorViewModel, drawn: PathNode?) {
    viewModel.compareId = drawn?.id
    viewModel.compareRawOnly = false
}

/**
 * Each constant carries a string resource id, while the dialog's title comes from its own when
 * block.
 */
private enum class Parameter62(val label: Int) { Construction(R.string.creation), Physics(R.string.param_force), Colour(R.string.param_inside), Rotate(R.string.param_angle), Shear(R.string.param_shear), Motion(R.string.param_motion), Routes(R.string.param_routes), Weather(R.string.param_weather), Keys(R.string.param_keys), Move(R.string.param_move), Size(R.string.param_size), Point(R.string.param_point), Center(R.string.param_center), Frames(R.string.param_frames), Sound(R.string.param_sound), Handles(R.string.param_handles) }
@Composable private fun ParameterDialog62(model: EditorViewModel, parameter: Parameter62, onClose: () -> Unit) {
    val s = LocalStudio.current
    Dialog(onDismissRequest = onClose, properties = workspaceDialogProperties()) {
        // Padding for the system bars and the IME is applied before the constraints are measured,
        // so maxHeight shrinks when the keyboard opens and caps the Surface below it.
        BoxWithConstraints(
            Modifier.fillMaxSize().systemBarsPadding().imePadding().padding(16.dp),
            contentAlignment = Alignment.Center,
            propagateMinConstraints = false,
        ) {
            // At most 420dp wide, otherwise full width, and never taller than the space left after
            // the padding.
            Surface(
                Modifier.widthIn(max = 420.dp).fillMaxWidth().heightIn(max = maxHeight),
                shape = RoundedCornerShape(20.dp), color = s.panel,
            ) {
                // Controls inside the dialog use the compact style and quiet parameters.
                CompositionLocalProvider(
                    LocalCompactControls provides true,
                    LocalQuietParameters62 provides true,
                ) {
                    Column(Modifier.padding(12.dp)) {
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.End) {
                            // The title takes the remaining width, up to two lines.
                            (when (parameter) { Parameter62.Colour -> R.string.colour; Parameter62.Physics -> R.string.force_title; Parameter62.Rotate -> R.string.rotate_object; Parameter62.Shear -> R.string.shear_degrees; Parameter62.Handles -> R.string.handle_precision; else -> null })
                                ?.let { Text(stringResource(it), color = s.fg, maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f)) }
                            ArtControl(stringResource(R.string.close), onClick = onClose) { Icon(Icons.Rounded.Close, contentDescription = null) }
                        }
                        // weight(1f, fill = false) lets the body shrink to its content but never
                        // grow past the remaining height; anything beyond that scrolls.
                        Column(Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())) {
                    when (parameter) {
                        Parameter62.Physics -> ForceControls(model, promote = true)
                        Parameter62.Colour -> ColourRow(model, large = false)
                        Parameter62.Rotate, Parameter62.Shear -> {
                            // Starts at "0" and returns to it after each apply.
                            var text by remember { mutableStateOf("0") }
                            // A comma is accepted as the decimal point, and the value must be
                            // finite, which rejects "Infinity" and "NaN". Shear is also limited to
                            // 75 degrees either way: "12,5" gives 12.5 for both, while "80" is
                            // valid for Rotate but an error for Shear.
                            val value = text.replace(',', '.').toDoubleOrNull()?.takeIf { it.isFinite() && (parameter != Parameter62.Shear || abs(it) <= 75.0) }
                            // Input is cut to 16 characters, and the field shows an error whenever
                            // parsing or the range check fails.
                            OutlinedTextField(text, { text = it.take(16) }, isError = value == null,
                                label = { Text(stringResource(if (parameter == Parameter62.Rotate) R.string.rotate_by else R.string.shear_degrees)) }, singleLine = true)
                            // Zero is rejected as well, so apply runs only for a real change. It
                            // rotates or skews by the value, then resets the text.
                            Action(stringResource(R.string.apply), enabled = value != null && value != 0.0, tag = "apply") {
                                value?.let { if (parameter == Parameter62.Rotate) model.rotateObjectBy(it) else model.skewObjectBy(it); text = "0" }
                            }
                        }
                        // One editor per HandleSide for which selectedHandleOffset returns a
                        // value, so a point with only one handle shows a single pair.
                        Parameter62.Handles -> HandleSide.entries.forEach { side -> model.selectedHandleOffset(side)?.let {
                            NumericPair(stringResource(if (side == HandleSide.In) R.string.handle_in_offset else R.string.handle_out_offset), "X", "Y", it, stringResource(R.string.apply), "apply") { x, y -> model.setSelectedHandleOffset(side, Vec2(x, y)) }
                        } }
                        // Move edits the centre of the precise bounds; when there are no bounds,
                        // nothing is shown.
                        Parameter62.Move -> model.preciseObjectBounds()?.let { NumericPair(stringResource(R.string.move_object), "X", "Y", it.center, stringResource(R.string.apply), "apply") { x, y -> model.moveObjectCenterTo(Vec2(x, y)) } }
                        // Size starts from the bounds' width and height, with min and allowZero
                        // passed to NumericPair.
                        Parameter62.Size -> model.preciseObjectBounds()?.let { NumericPair(stringResource(R.string.resize_object), stringResource(R.string.width), stringResource(R.string.height), Vec2(it.width, it.height), stringResource(R.string.apply), "apply", min = true, allowZero = true) { w, h -> model.resizeObjectTo(w, h) } }
                        Parameter62.Point -> model.selectedAnchorPosition()?.let { NumericPair(stringResource(R.string.point_position), "X", "Y", it, stringResource(R.string.apply), "apply") { x, y -> model.moveSelectedAnchorTo(Vec2(x, y)) } }
                        Parameter62.Center -> CenterControls65(model)
                        Parameter62.Construction -> ConstructPanel(model)
                        Parameter62.Motion -> MotionPanel(model)
                        // Both callbacks close the dialog before acting, then activate the Motion
                        // tool or toggle preview playback.
                        Parameter62.Routes -> RouteControls65(model) { onClose(); model.activateDrawingTool(Tool.Motion) }
                        Parameter62.Weather -> WeatherControls65(model) { onClose(); model.togglePreviewPlayback() }
                        Parameter62.Keys -> KeysPanel(model)
                        Parameter62.Frames -> FramesPanel(model)
                        Parameter62.Sound -> SoundPanel(model)
                    }
                        }
                    }
                }
            }
        }
    }
}

// Shear icon drawn on a 36-unit grid; dimmed when disabled.
@Composable
private fun ShearArt62(enabled: Boolean) {
    val s = LocalStudio.current
    Canvas(Modifier.size(36.dp)) {
        // k maps the 36-unit grid onto the canvas: a 36dp canvas at density 3 is 108px, giving k =
        // 3.
        val k = size.minDimension / 36f
        val alpha = if (enabled) 1f else .35f
        // Bottom edge runs from x 4 to 25 at y 30, and the top edge is shifted 7 units right, from
        // 11 to 32 at y 6.
        val parallelogram = Path().apply {
            moveTo(4f * k, 30f * k)
            lineTo(25f * k, 30f * k)
            lineTo(32f * k, 6f * k)
            lineTo(11f * k, 6f * k)
            close()
        }
        // A faint outline of the unsheared 21 by 24 rectangle sits behind the parallelogram at 30%
        // of the current alpha.
        drawRect(s.fg2.copy(alpha * .3f), Offset(4f * k, 6f * k), Size(21f * k, 24f * k), style = Stroke(1f * k))
        drawPath(parallelogram, Brush.linearGradient(listOf(Color(0xFFA78BFA).copy(alpha), Color(0xFF6D28D9).copy(alpha * .6f))))
        drawPath(parallelogram, s.fg.copy(alpha), style = Stroke(1.3f * k))
        // A dot of radius 2 units marks each of the four vertices used by the path.
        listOf(4f to 30f, 25f to 30f, 32f to 6f, 11f to 6f).forEach { (x, y) ->
            drawCircle(s.edit.copy(alpha), 2f * k, Offset(x * k, y * k))
        }
    }
}
