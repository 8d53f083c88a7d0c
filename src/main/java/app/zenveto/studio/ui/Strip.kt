/*
 * Builds the docked options strip under the canvas and fills it with controls that depend on the
 * active tool, the selection and other state read from the EditorViewModel. OptionsStrip lays out
 * a scrolling row and a pinned "more" button, and hands the row to StripContent. StripContent
 * branches on vm.tool and the selection, and emits buttons, segmented pickers, hints, sliders and
 * a colour chip. Every tap calls back into the view model. The strip keeps no state of its own
 * apart from the scroll position, so it redraws from view-model state on each recomposition.
 * Sliders push live updates while dragging and call vm::endLive once the drag is released.
 */
package app.zenveto.studio.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zenveto.core.anim.Easing
import app.zenveto.core.anim.EasingKind
import app.zenveto.core.bool.BooleanOp
import app.zenveto.core.doc.AudioClip
import app.zenveto.core.doc.BooleanNode
import app.zenveto.core.doc.ConstructionNode
import app.zenveto.core.doc.Edits
import app.zenveto.core.doc.GroupNode
import app.zenveto.core.doc.PathNode
import app.zenveto.core.doc.PathOrigin
import app.zenveto.core.doc.PathRole
import app.zenveto.core.doc.SceneNode
import app.zenveto.core.doc.find
import app.zenveto.core.fit.Assistance
import app.zenveto.core.path.NodeKind
import app.zenveto.studio.R
import kotlin.ranges.ClosedFloatingPointRange

// ─────────────────────────────────────────────────────────────────────────────
// OPTIONS STRIP — a docked panel under the canvas: a horizontally scrolling
// row of context-aware buttons plus a trailing "more" button.
// ─────────────────────────────────────────────────────────────────────────────
@Composable
fun OptionsStrip(vm: EditorViewModel, compact: Boolean = false) {
    // Panel, line and text colours for the whole strip come from s, which is read from
    // LocalStudio.current.
    val s = LocalStudio.current
    // The outer row has a fixed height of 62dp. The scrolling inner row takes weight 1f, so the
    // trailing "more" button stays pinned at the end and never scrolls out of view.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(62.dp)
            .background(s.panel)
            .hairline(s.line, false)
            .padding(start = 8.dp, end = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // rememberScrollState keeps the scroll offset across recompositions. StripContent is a
        // RowScope extension, so its controls sit directly in this row with 8dp gaps.
        Row(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .horizontalScroll(rememberScrollState()),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) { StripContent(vm, compact) }
        Spacer(Modifier.width(6.dp))
        // The button is shown as selected while vm.panel is Panel.Tool. A tap calls openMore, the
        // same action as the colour chip.
        StripButton(
            CyIcons.More, stringResource(R.string.more),
            selected = vm.panel == Panel.Tool,
            tag = "more",
            onClick = { vm.openMore() },
        )
    }
}

// Tool-specific controls shown in the editor strip.
@Composable
internal fun RowScope.StripContent(vm: EditorViewModel, compact: Boolean) {
    val s = LocalStudio.current
    // singleOrNull gives null when the selection is empty or holds two or more ids. sel is
    // therefore only looked up for an exactly single selection. With two nodes selected, sel is
    // null and every single-node button below stays hidden.
    val one = vm.selection.singleOrNull()
    val sel = one?.let { vm.doc.find(it) }
    // Each branch reads view-model properties directly, so the control set changes as soon as the
    // tool or selection changes.
    when (vm.tool) {
        Tool.Select -> if (vm.selection.isEmpty()) {
            // The index is a position in SelectShape.entries, so the label and tag order must
            // follow the enum order. The same entries list maps a tapped index back to a shape.
            Seg(
                labels = listOf(stringResource(R.string.select_box), stringResource(R.string.select_lasso)),
                index = SelectShape.entries.indexOf(vm.selectShape),
                accent = s.edit,
                tags = listOf("select_box", "select_lasso"),
                onSelect = { vm.selectShape = SelectShape.entries[it] },
            )
            StripHint(stringResource(R.string.hint_select))
        } else {
            // The route is treated as locked when the single selected path has the MotionGuide
            // role and at least one animation attachment names its id as guideId.
            val locked = sel is PathNode && sel.role == PathRole.MotionGuide && vm.doc.animation.attachments.any { it.guideId == sel.id }
            // locked already implies a non-null sel. The explicit sel != null check lets the click
            // lambdas receive a non-null SceneNode.
            if (locked && sel != null) {
                StripButton(null, stringResource(R.string.route_keep), tag = "route_keep", onClick = { deleteRouteKeepingMotion(vm, sel) })
                StripButton(null, stringResource(R.string.route_detach), tag = "route_detach", onClick = { deleteRouteFreeingObjects(vm, sel) })
                // Returning from StripContent here means a route in use shows only these two
                // choices. The duplicate, delete and other selection buttons are skipped.
                return
            }
            // Only in Animate mode, and only for a single node that already has key times, does
            // the strip point the user to the Keys tool.
            if (vm.mode == Mode.Animate && sel != null && vm.keyTimes(sel.id).isNotEmpty()) {
                StripHint(stringResource(R.string.hint_has_keys))
                StripButton(CyIcons.Keys, stringResource(R.string.tool_keys), tag = "tool_keys", onClick = { vm.chooseTool(Tool.Keys) })
            }
            StripButton(CyIcons.Duplicate, stringResource(R.string.duplicate), tag = "duplicate", onClick = { vm.duplicateSelected() })
            StripButton(CyIcons.Trash, stringResource(R.string.delete), destructive = true, tag = "delete", onClick = { vm.deleteSelected() })
            // Grouping needs at least two selected ids. In compact mode the button is hidden.
            if (!compact && vm.selection.size >= 2) {
                StripButton(CyIcons.Group, stringResource(R.string.group), tag = "group", onClick = { vm.groupSelected() })
            }
            if (!compact && sel is GroupNode) {
                StripButton(null, stringResource(R.string.enter_group), tag = "enter_group", onClick = { enterSelectedGroup(vm, sel) })
            }
            if (!compact && sel is BooleanNode) {
                StripButton(CyIcons.Combine, stringResource(R.string.edit_sources), tag = "edit_sources", onClick = { vm.chooseTool(Tool.Combine) })
            }
            // Unlike most extras, restore appears even in compact mode, for any single path whose
            // origin is Converted.
            if (sel is PathNode && sel.origin is PathOrigin.Converted) {
                StripButton(null, stringResource(R.string.restore_sources), tag = "restore_sources", onClick = { vm.restoreSelected() })
            }
            if (!compact) {
                StripButton(CyIcons.Pivot, stringResource(R.string.pivot), selected = vm.pivotMode, tag = "pivot", onClick = { vm.togglePivot() })
            }
            if (!compact && sel != null) {
                StripButton(CyIcons.Lock, stringResource(R.string.lock), tag = "lock", onClick = { lockSelected(vm, sel) })
            }
            // Exit is offered whenever a group is entered, whatever is selected, but only inside
            // this non-empty-selection branch.
            if (vm.entered != null) StripButton(null, stringResource(R.string.exit_group), tag = "exit_group", onClick = { vm.exitGroup() })
        }
        Tool.Points -> {
            // While a key shape is being edited, the hint shows the playhead time. Going back also
            // reopens the Tool panel after switching to Keys.
            if (vm.editingKeyShape) {
                StripHint(stringResource(R.string.key_shape_at, secs(vm.timeUs)))
                StripButton(CyIcons.Keys, stringResource(R.string.key_back), tag = "key_back", onClick = { vm.chooseTool(Tool.Keys); vm.panel = Panel.Tool })
            }
            // The checks run in order. Without a target only a hint appears. During a join only
            // the join hint appears. Otherwise the point controls are shown.
            if (vm.pointsTarget() == null) StripHint(stringResource(R.string.hint_points))
            else if (vm.joinFrom != null) StripHint(stringResource(R.string.hint_join))
            else {
                // any gates both the point-kind picker and point deletion, so neither acts on an
                // empty point selection.
                val any = vm.selectedPointCount() > 0
                StripButton(CyIcons.Fit, stringResource(R.string.points_zoom), tag = "points_zoom", onClick = { vm.zoomToPoints() })
                // In compact mode only the zoom button remains. The early return skips every
                // control that follows it.
                if (compact) return
                // If the selected kind is not one of these three, indexOf returns -1 and no
                // segment is marked as selected.
                Seg(
                    listOf(stringResource(R.string.point_corner), stringResource(R.string.point_smooth), stringResource(R.string.point_symmetric)),
                    listOf(NodeKind.Corner, NodeKind.Smooth, NodeKind.Symmetric).indexOf(vm.selectedPointKind()),
                    accent = s.edit,
                    tags = listOf("point_corner", "point_smooth", "point_symmetric"),
                    enabled = any,
                    onSelect = { vm.setPointKind(listOf(NodeKind.Corner, NodeKind.Smooth, NodeKind.Symmetric)[it]) },
                )
                StripButton(CyIcons.Trash, stringResource(R.string.point_delete), enabled = any, destructive = true, tag = "point_delete", onClick = { vm.deleteActivePoints() })
                if (vm.pointsTarget() is PathNode) {
                    // Splitting requires exactly one active anchor and no recording in progress.
                    // Joining requires an active end point. Both stay disabled while recording.
                    StripButton(null, stringResource(R.string.split), enabled = !vm.recording && vm.activeAnchors.size == 1, tag = "split", onClick = { vm.splitAtActivePoint() })
                    StripButton(null, stringResource(R.string.join_ends), enabled = !vm.recording && vm.activeEnd() != null, tag = "join_ends", onClick = { vm.startJoin() })
                }
            }
        }
        // Before a pen draft exists, only a hint and the colour chip appear. During a draft, Done
        // finishes it open (finishPen(false)) and Close shape finishes it closed
        // (finishPen(true)), which is enabled only when penCanClose allows it.
        Tool.Pen -> if (vm.penDraft == null) {
            StripHint(stringResource(R.string.hint_pen))
            ColourChip(vm)
        } else {
            StripButton(CyIcons.Check, stringResource(R.string.done), primary = true, tag = "done", onClick = { vm.finishPen(false) })
            StripButton(null, stringResource(R.string.close_shape), enabled = vm.penCanClose(), tag = "close_shape", onClick = { vm.finishPen(true) })
            ColourChip(vm)
        }
        Tool.Outline -> {
            // The same Assistance list order drives the highlighted index and the value chosen on
            // tap. The labels and tags must follow it: Off, Gentle, Shapes.
            Seg(
                listOf(stringResource(R.string.assist_off), stringResource(R.string.assist_gentle), stringResource(R.string.assist_shapes)),
                listOf(Assistance.Off, Assistance.GentleCleanup, Assistance.ShapeRecognition).indexOf(vm.assistance),
                accent = s.create,
                tags = listOf("assist_off", "assist_gentle", "assist_shapes"),
                onSelect = { vm.assistance = listOf(Assistance.Off, Assistance.GentleCleanup, Assistance.ShapeRecognition)[it] },
            )
            ColourChip(vm)
        }
        Tool.Construct -> {
            // c is non-null only when the single selected node is a ConstructionNode.
            val c = sel as? ConstructionNode
            // With no construction selected, the slider sets the width used for new constructions,
            // from 4 to 120, and applies it directly. With one selected, it edits that node's
            // width, from 1 to 240, through live updates and endLive. The shown value truncates,
            // so a width of 12.7 reads "12".
            if (c == null) StripSlider(stringResource(R.string.width), vm.constructWidth.toFloat(), 4f..120f, vm.constructWidth.toInt().toString(), { vm.constructWidth = it.toDouble() })
            else StripSlider(stringResource(R.string.width), c.spec.width.toFloat(), 1f..240f, c.spec.width.toInt().toString(), { w -> vm.updateConstruction({ it.copy(width = w.toDouble()) }, live = true) }, vm::endLive)
            if (vm.activeStationIndex() != null) StripButton(CyIcons.Trash, stringResource(R.string.remove_width_point), destructive = true, tag = "remove_width_point", onClick = { vm.removeActiveStation() })
            ColourChip(vm)
        }
        Tool.Shapes -> {
            // Indexes map through ShapeKind.entries, so the four labels and tags must follow the
            // enum order.
            Seg(
                listOf(stringResource(R.string.shape_rect), stringResource(R.string.shape_ellipse), stringResource(R.string.shape_star), stringResource(R.string.shape_polygon)),
                ShapeKind.entries.indexOf(vm.shapeKind),
                accent = s.create,
                tags = listOf("shape_rect", "shape_ellipse", "shape_star", "shape_polygon"),
                onSelect = { vm.shapeKind = ShapeKind.entries[it] },
            )
            ColourChip(vm)
        }
        // The cases are tried in order. A selected BooleanNode wins first. Otherwise a non-null
        // combineAvailability result means combining is not possible and only a hint appears.
        Tool.Combine -> when {
            sel is BooleanNode -> {
                StripButton(null, stringResource(R.string.restore_sources), tag = "restore_sources", onClick = { vm.releaseSelected() })
                StripButton(null, stringResource(R.string.convert_to_path), tag = "convert_to_path", onClick = { vm.convertSelected() })
            }
            vm.combineAvailability() != null -> StripHint(stringResource(R.string.combine_needs_two))
            else -> {
                // One ops list serves both the highlighted index and the tap mapping, so the
                // labels must stay in Union, Subtract, Intersect order.
                val ops = listOf(BooleanOp.Union, BooleanOp.Subtract, BooleanOp.Intersect)
                Seg(
                    listOf(stringResource(R.string.op_union), stringResource(R.string.op_subtract), stringResource(R.string.op_intersect)),
                    ops.indexOf(vm.combineOp),
                    accent = s.edit,
                    tags = listOf("op_union", "op_subtract", "op_intersect"),
                    onSelect = { vm.combineOp = ops[it] },
                )
                // Swap is offered only for Subtract, the one operation listed here whose result
                // depends on operand order.
                if (vm.combineOp == BooleanOp.Subtract) StripButton(CyIcons.Swap, stringResource(R.string.swap_order), tag = "swap_order", onClick = { vm.swapOperands() })
                StripButton(CyIcons.Check, stringResource(R.string.apply), primary = true, tag = "apply", onClick = { vm.applyCombine() })
            }
        }
        Tool.Arrange -> {
            val any = vm.selection.isNotEmpty()
            if (!any) StripHint(stringResource(R.string.hint_arrange))
            else {
                StripButton(CyIcons.Up, stringResource(R.string.bring_forward), tag = "bring_forward", onClick = { vm.reorder(Edits.Order.Forward) })
                StripButton(CyIcons.Down, stringResource(R.string.send_backward), tag = "send_backward", onClick = { vm.reorder(Edits.Order.Backward) })
                StripButton(CyIcons.FlipH, stringResource(R.string.flip_h), tag = "flip_h", onClick = { vm.flip(true) })
                StripButton(CyIcons.FlipV, stringResource(R.string.flip_v), tag = "flip_v", onClick = { vm.flip(false) })
                if (!compact) StripButton(CyIcons.Pivot, stringResource(R.string.pivot), selected = vm.pivotMode, tag = "pivot", onClick = { vm.togglePivot() })
            }
        }
        Tool.Motion -> {
            val a = vm.attachmentForSelection()
            if (a == null) StripHint(stringResource(R.string.hint_motion))
            else {
                // The slider works in seconds, while attachments store microseconds. For example,
                // 2_500_000 µs shows as 2.5, and dragging to 2.5 stores (2.5 * 1_000_000).toLong()
                // = 2_500_000. Any fractional microseconds are truncated. The range is 0.2 to 20
                // seconds.
                StripSlider(stringResource(R.string.duration), a.durationUs / 1_000_000f, 0.2f..20f, stringResource(R.string.seconds, secs(a.durationUs)),
                    { vm.updateAttachment(live = true) { att -> att.copy(durationUs = (it * 1_000_000).toLong()) } }, vm::endLive)
                // Easing changes go through updateAttachment without the live flag, unlike the
                // duration drag.
                EasingSeg(a.easing.kind, { k -> vm.updateAttachment { it.copy(easing = Easing(k)) } })
            }
        }
        Tool.Keys -> {
            if (vm.keyTarget() == null) StripHint(stringResource(R.string.hint_keys))
            else {
                // Previous is enabled only if some key time lies strictly before the playhead, and
                // next only if one lies strictly after. A key exactly at the playhead counts for
                // neither.
                StripButton(CyIcons.KeyPrevious, stringResource(R.string.key_previous), enabled = vm.keyTimes().any { it < vm.timeUs }, tag = "key_previous", onClick = { vm.jumpToKey(false) })
                StripButton(CyIcons.KeyNext, stringResource(R.string.key_next), enabled = vm.keyTimes().any { it > vm.timeUs }, tag = "key_next", onClick = { vm.jumpToKey(true) })
                // The label and tag switch between add and update depending on whether a key sits
                // at the playhead. Both variants call addKey.
                StripButton(CyIcons.Keys, stringResource(if (vm.keyAtPlayhead() == null) R.string.key_add else R.string.key_update), primary = true, tag = if (vm.keyAtPlayhead() == null) "key_add" else "key_update", onClick = { vm.addKey() })
                if (vm.keyAtPlayhead() == null) {
                    StripHint(stringResource(R.string.hint_keys_record, secs(vm.timeUs)))
                } else {
                    EasingSeg(vm.keyEasing(), { vm.setKeyEasing(it) })
                    // Easing and delete apply only to a key at the playhead, so they replace the
                    // recording hint in that case.
                    StripButton(CyIcons.Trash, stringResource(R.string.key_delete), destructive = true, tag = "key_delete", onClick = { vm.deleteKeyAtPlayhead() })
                }
            }
        }
        Tool.Sound -> {
            val clip = vm.clip()
            when {
                // A sound still being read takes priority, so no clip controls appear until
                // soundBusy clears.
                vm.soundBusy -> StripHint(stringResource(R.string.sound_reading))
                clip == null -> {
                    StripButton(CyIcons.Plus, stringResource(R.string.sound_add), primary = true, tag = "sound_add", onClick = { vm.pickSound(replace = false) })
                    StripHint(stringResource(R.string.hint_sound))
                }
                else -> {
                    // The clip name is kept to one line and at most 120dp wide.
                    Text(clip.name, color = s.fg, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold, maxLines = 1,
                        modifier = Modifier.widthIn(max = 120.dp))
                    // The button is shown as selected while the clip is muted. Its label and tag
                    // name the action a tap will perform.
                    StripButton(CyIcons.Sound, stringResource(if (clip.muted) R.string.sound_unmute else R.string.sound_mute), selected = clip.muted,
                        tag = if (clip.muted) "sound_unmute" else "sound_mute",
                        onClick = { toggleClipMute(vm, clip) })
                    // Volume is stored from 0 to 1 and shown as a truncated percentage. For
                    // example, 0.456 shows as "45%". The slider is hidden in compact mode.
                    if (!compact) StripSlider(stringResource(R.string.volume), clip.volume.toFloat(), 0f..1f, "${(clip.volume * 100).toInt()}%",
                        { vm.updateClip("Volume", live = true) { v -> v.copy(volume = it.toDouble()) } }, vm::endLive)
                    StripButton(null, stringResource(R.string.sound_replace), tag = "sound_replace", onClick = { vm.pickSound(replace = true) })
                }
            }
        }
        Tool.Frames -> {
            val seq = vm.selectedFrames()
            if (seq == null) {
                StripButton(CyIcons.Plus, stringResource(R.string.frames_new), primary = true, tag = "frames_new", onClick = { vm.addFrameSequence() })
            } else {
                // idx indexes seq.frames directly and is shown one-based. Index 0 of 5 frames
                // reads as frame 1 of 5.
                val idx = vm.currentFrameIndex(seq)
                Text(stringResource(R.string.frame_n, idx + 1, seq.frames.size), color = s.fg, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                StripButton(CyIcons.Plus, stringResource(R.string.frame_add), tag = "frame_add", onClick = { vm.frameAction(add = true, duplicate = false) })
                StripButton(CyIcons.Duplicate, stringResource(R.string.frame_duplicate), tag = "frame_duplicate", onClick = { vm.frameAction(add = true, duplicate = true) })
                Text("${seq.frames[idx].hold}", color = s.fg, fontSize = 13.sp)
                // Each tap adds one to the current frame's hold through changeHold(+1). The value
                // is also shown as plain text just before the button.
                StripButton(CyIcons.FrameHold, stringResource(R.string.hold_n, seq.frames[idx].hold), tag = "hold_n", onClick = { vm.changeHold(+1) })
                ColourChip(vm)
            }
        }
    }
}

/**
 * The cast relies on the caller having checked that the node is a PathNode, as the locked test
 * does. The boolean passed to deleteRoute distinguishes keeping the motion from freeing the
 * attached objects.
 */
private fun deleteRouteKeepingMotion(vm: EditorViewModel, single: SceneNode) {
    vm.deleteRoute((single as PathNode).id, true)
}

private fun deleteRouteFreeingObjects(vm: EditorViewModel, single: SceneNode) {
    vm.deleteRoute((single as PathNode).id, false)
}

/**
 * Called only after StripContent has confirmed that the selection is a GroupNode, so the cast
 * holds there.
 */
private fun enterSelectedGroup(vm: EditorViewModel, single: SceneNode) {
    vm.enterGroup((single as GroupNode).id)
}

/**
 * Locks the single selected node by id, setting the locked flag to true.
 */
private fun lockSelected(vm: EditorViewModel, single: SceneNode) {
    vm.setLocked(single.id, true)
}

private fun pickCombineOp(vm: EditorViewModel, ops: List<BooleanOp>, i: Int) {
    vm.combineOp = ops[i]
}

/**
 * The string passed names the action from the clip as it was shown, while the flip is applied to
 * whatever clip value the update lambda receives.
 */
private fun toggleClipMute(vm: EditorViewModel, c: AudioClip) {
    vm.updateClip(if (c.muted) "Unmute" else "Mute") { it.copy(muted = !it.muted) }
}

/** Ease-in / out / smooth / linear — picks an [EasingKind] for whatever is animating. */
@Composable fun EasingSeg(current: EasingKind?, onPick: (EasingKind) -> Unit) {
    val m = LocalStudio.current
    // The kinds order matches the labels one to one: Linear is "even" and EaseInOut is "smooth". A
    // null or unlisted current kind gives index -1, so nothing is highlighted.
    val kinds = listOf(EasingKind.Linear, EasingKind.EaseIn, EasingKind.EaseOut, EasingKind.EaseInOut)
    val labels = listOf(
        stringResource(R.string.ease_even), stringResource(R.string.ease_in),
        stringResource(R.string.ease_out), stringResource(R.string.ease_smooth),
    )
    // remember(onPick) keeps the same onSelect lambda until the caller passes a different onPick.
    Seg(labels, kinds.indexOf(current), m.animate,
        tags = listOf("ease_even", "ease_in", "ease_out", "ease_smooth"),
        onSelect = remember(onPick) { { i: Int -> onPick(kinds[i]) } })
}

@Composable
fun StripButton(icon: ImageVector?, label: String, enabled: Boolean = true,
                primary: Boolean = false, destructive: Boolean = false, selected: Boolean = false,
                tag: String, onClick: () -> Unit) {
    // The tag serves both as the test tag and as the art id for ArtImage. When no icon is given,
    // the fallback image is CyIcons.More.
    ArtControl(
        label = label,
        modifier = Modifier.testTag(tag),
        enabled = enabled,
        selected = selected,
        onClick = onClick,
        content = { ArtImage(id = tag, modifier = Modifier.size(40.dp), enabled = enabled, fallback = icon ?: CyIcons.More) },
    )
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun Seg(labels: List<String>, index: Int, accent: Color, enabled: Boolean = true,
        tags: List<String>, onSelect: (Int) -> Unit) {
    // Options wrap onto further lines with 4-pixel spacing when they do not fit the available
    // width.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // A segment is selected only when its position equals index, so -1 selects none. A missing
        // tag falls back to "empty".
        labels.forEachIndexed { i, opt ->
            StripButton(null, opt, enabled, tag = tags.getOrElse(i) { "empty" }, selected = index == i, onClick = { onSelect(i) })
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FlowRowScope.segContent(
    options: List<String>, enabled: Boolean, selected: Int, onPick: (Int) -> Unit, artIds: List<String>,
) {
    // One radio-style art button per option; the picked index is reported through onPick.
    options.forEachIndexed { i, label ->
        val onClick = remember(onPick, i) { { onPick(i) } }
        // Role.RadioButton exposes each option to accessibility services as one of a mutually
        // exclusive set.
        ArtControl(
            label = label,
            enabled = enabled,
            selected = i == selected,
            role = Role.RadioButton,
            onClick = onClick,
        ) {
            ArtImage(artIds[i], Modifier.size(40.dp), enabled, CyIcons.More)
        }
    }
}

@Composable
private fun StripHint(text: String) {
    val s = LocalStudio.current
    // Hints are capped at 520dp wide and two lines, and longer text ends in an ellipsis.
    Text(text, modifier = Modifier.widthIn(max = 520.dp).padding(start = 6.dp), color = s.fg2, fontSize = 13.sp, lineHeight = 17.sp, overflow = TextOverflow.Ellipsis, maxLines = 2)
}

@Composable
private fun StripSlider(label: String, value: Float, range: ClosedFloatingPointRange<Float>, display: String, onChange: (Float) -> Unit, onDone: () -> Unit = {}) {
    val s = LocalStudio.current
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = s.fg2, fontSize = 12.5.sp, maxLines = 1)
        Spacer(Modifier.width(8.dp))
        // The active track uses the Create mode colour for every tool, and the slider is fixed at
        // 160dp wide.
        Slider(value, onChange, Modifier.width(160.dp), valueRange = range, onValueChangeFinished = onDone,
            colors = SliderDefaults.colors(thumbColor = s.fg, activeTrackColor = modeColor(s, Mode.Create), inactiveTrackColor = s.line))
        Spacer(Modifier.width(8.dp))
        Text(display, modifier = Modifier.widthIn(min = 36.dp), color = s.fg, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1)
    }
}

// Colour chip shown in the strip; it previews the fill or outline colour and calls openMore when tapped.
@Composable
private fun ColourChip(vm: EditorViewModel) {
    val s = LocalStudio.current
    ArtControl(
        label = stringResource(R.string.colour),
        modifier = Modifier.width(64.dp).heightIn(min = 86.dp),
        onClick = remember(vm) { { vm.openMore() } },
    ) {
        // For a fill target, the preview is a solid circle in vm.color with a thin outline.
        if (vm.paintTarget == PaintTarget.Fill) {
            Box(
                Modifier.size(28.dp).clip(CircleShape).background(Color(vm.color))
                    .border(2.dp, s.fg2, CircleShape)
            )
        } else {
            // For an outline target, a 6dp ring in vm.outlineColor with a hollow centre stands for
            // the stroke, and a 1dp border is drawn over it.
            Box(
                Modifier.size(28.dp).border(6.dp, Color(vm.outlineColor), CircleShape)
                    .border(1.dp, s.fg2, CircleShape)
            )
        }
    }
}
