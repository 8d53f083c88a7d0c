package app.zenveto.studio.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.zenveto.core.anim.Easing
import app.zenveto.core.bool.BooleanOp
import app.zenveto.core.doc.BooleanNode
import app.zenveto.core.doc.ConstructionNode
import app.zenveto.core.doc.Edits
import app.zenveto.core.doc.GroupNode
import app.zenveto.core.doc.PathNode
import app.zenveto.core.doc.PathOrigin
import app.zenveto.core.doc.PathRole
import app.zenveto.core.doc.find
import app.zenveto.core.fit.Assistance
import app.zenveto.core.path.NodeKind
import app.zenveto.studio.R

// Tool-specific controls shown in the editor strip.
@Composable
private fun RowScope.StripContent(vm: EditorViewModel, compact: Boolean) {
    val s = LocalStudio.current
    // sel is set only when exactly one item is selected. It is null for an empty or multiple
    // selection.
    val one = vm.selection.singleOrNull()
    val sel = one?.let { find(vm.doc, it) }
    when (vm.tool) {
        Tool.Select -> if (vm.selection.isEmpty()) {
            // Labels and tags must follow the declaration order of SelectShape.entries, because
            // the index maps straight to an entry.
            Seg(
                labels = listOf(stringResource(R.string.select_box), stringResource(R.string.select_lasso)),
                index = SelectShape.entries.indexOf(vm.selectShape),
                accent = s.edit,
                tags = listOf("select_box", "select_lasso"),
                onSelect = { vm.selectShape = SelectShape.entries[it] },
            )
            StripHint(stringResource(R.string.hint_select))
        } else {
            // A motion guide that some attachment still uses gets only the keep and detach
            // choices. The return leaves the whole strip there, so no other select buttons appear
            // with it. The extra null test restores the smart cast, which is lost once the check
            // sits in a separate Boolean.
            val locked = sel is PathNode && sel.role == PathRole.MotionGuide && vm.doc.animation.attachments.any { it.guideId == sel.id }
            if (locked && sel != null) {
                StripButton(null, stringResource(R.string.route_keep), tag = "route_keep", onClick = { vm.await(vm.releaseAttachmentsFor(sel.id)) })
                StripButton(null, stringResource(R.string.route_detach), tag = "route_detach", onClick = { vm.await(vm.detachLinkedLayer(sel.id)) })
                return
            }
            if (vm.mode == Mode.Animate && sel != null && vm.keyTimes(sel.id).isNotEmpty()) {
                StripHint(stringResource(R.string.hint_has_keys))
                StripButton(CyIcons.keys, stringResource(R.string.tool_keys), tag = "tool_keys", onClick = { vm.chooseTool(Tool.Keys) })
            }
            StripButton(CyIcons.duplicate, stringResource(R.string.duplicate), tag = "duplicate", onClick = { vm.duplicateSelected() })
            StripButton(CyIcons.trash, stringResource(R.string.delete), destructive = true, tag = "delete", onClick = { vm.deleteSelected() })
            // Grouping needs at least two selected items.
            if (!compact && vm.selection.size >= 2) {
                StripButton(CyIcons.group, stringResource(R.string.group), tag = "group", onClick = { vm.groupSelected() })
            }
            if (!compact && sel is GroupNode) {
                // A group tied to a path is disbanded instead of entered. Every other group opens
                // for editing in place.
                StripButton(null, stringResource(R.string.enter_group), tag = "enter_group", onClick = { if (sel.linkedPathId != null) vm.await(vm.disbandLinkedGroup(sel.id)) else vm.beginGroupEdit(sel.id) })
            }
            if (!compact && sel is BooleanNode) {
                StripButton(CyIcons.combine, stringResource(R.string.edit_sources), tag = "edit_sources", onClick = { vm.chooseTool(Tool.Combine) })
            }
            if (sel is PathNode && sel.origin is PathOrigin.Converted) {
                StripButton(null, stringResource(R.string.restore_sources), tag = "restore_sources", onClick = { vm.restoreSelected() })
            }
            if (!compact) {
                StripButton(CyIcons.pivot, stringResource(R.string.pivot), selected = vm.pivotMode, tag = "pivot", onClick = { vm.togglePivot() })
            }
            if (!compact && sel != null) {
                StripButton(CyIcons.lock, stringResource(R.string.lock), tag = "lock", onClick = { vm.await(vm.lockAttached(sel.id)) })
            }
            // Exit is offered whenever a group is entered, even in compact mode.
            if (vm.entered != null) StripButton(null, stringResource(R.string.exit_group), tag = "exit_group", onClick = { vm.exitGroup() })
        }
        Tool.Points -> {
            if (vm.editingKeyShape) {
                StripHint(stringResource(R.string.key_shape_at, secs(vm.timeUs)))
                StripButton(CyIcons.keys, stringResource(R.string.key_back), tag = "key_back", onClick = { vm.chooseTool(Tool.Keys); vm.panel = Panel.Tool })
            }
            if (vm.pointsTarget() == null) StripHint(stringResource(R.string.hint_points))
            else if (vm.joinFrom != null) StripHint(stringResource(R.string.hint_join))
            else {
                val any = vm.selectedPointCount() > 0
                StripButton(CyIcons.fit, stringResource(R.string.points_zoom), tag = "points_zoom", onClick = { vm.zoomToPoints() })
                // In compact mode only the zoom button is shown for points. The return ends the
                // whole strip, which is safe only because nothing follows this branch.
                if (compact) return
                // indexOf gives -1 when the selected kind is none of the three, such as a mixed or
                // empty point selection. The list order must match the labels and tags.
                Seg(
                    listOf(stringResource(R.string.point_corner), stringResource(R.string.point_smooth), stringResource(R.string.point_symmetric)),
                    listOf(NodeKind.Corner, NodeKind.Smooth, NodeKind.Symmetric).indexOf(vm.selectedPointKind()),
                    accent = s.edit,
                    tags = listOf("point_corner", "point_smooth", "point_symmetric"),
                    enabled = any,
                    onSelect = { vm.pointKind = listOf(NodeKind.Corner, NodeKind.Smooth, NodeKind.Symmetric)[it] },
                )
                StripButton(CyIcons.trash, stringResource(R.string.point_delete), enabled = any, destructive = true, tag = "point_delete", onClick = { vm.deleteActivePoints() })
                if (vm.pointsTarget() is PathNode) {
                    // Splitting needs exactly one active anchor, and both path edits are disabled
                    // while recording.
                    StripButton(null, stringResource(R.string.split), enabled = !vm.recording && vm.activeAnchors.size == 1, tag = "split", onClick = { vm.splitAtActivePoint() })
                    StripButton(null, stringResource(R.string.join_ends), enabled = !vm.recording && vm.activeEnd() != null, tag = "join_ends", onClick = { vm.startJoin() })
                }
            }
        }
        Tool.Pen -> if (vm.penDraft == null) {
            StripHint(stringResource(R.string.hint_pen))
            ColourChip(vm)
        } else {
            StripButton(CyIcons.check, stringResource(R.string.done), primary = true, tag = "done", onClick = { vm.finishPen(false) })
            StripButton(null, stringResource(R.string.close_shape), enabled = vm.penCanClose(), tag = "close_shape", onClick = { vm.finishPen(true) })
            ColourChip(vm)
        }
        Tool.Outline -> {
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
            val c = sel as? ConstructionNode
            if (c == null) StripSlider(stringResource(R.string.width), vm.constructWidth, 4f..120f, vm.constructWidth.toInt().toString(), { vm.constructWidth = it })
            else StripSlider(stringResource(R.string.width), c.spec.width, 1f..240f, c.spec.width.toInt().toString(), { w -> vm.updateConstruction({ it.copy(width = w) }, live = true) }, vm::endLive)
            if (vm.activeStationIndex() != null) StripButton(CyIcons.trash, stringResource(R.string.remove_width_point), destructive = true, tag = "remove_width_point", onClick = { vm.removeActiveStation() })
            ColourChip(vm)
        }
        Tool.Shapes -> {
            // Labels and tags must follow the declaration order of ShapeKind.entries.
            Seg(
                listOf(stringResource(R.string.shape_rect), stringResource(R.string.shape_ellipse), stringResource(R.string.shape_star), stringResource(R.string.shape_polygon)),
                ShapeKind.entries.indexOf(vm.shapeKind),
                accent = s.create,
                tags = listOf("shape_rect", "shape_ellipse", "shape_star", "shape_polygon"),
                onSelect = { vm.shapeKind = ShapeKind.entries[it] },
            )
            ColourChip(vm)
        }
        Tool.Combine -> when {
            sel is BooleanNode -> {
                StripButton(null, stringResource(R.string.restore_sources), tag = "restore_sources", onClick = { vm.releaseSelected() })
                StripButton(null, stringResource(R.string.convert_to_path), tag = "convert_to_path", onClick = { vm.convertSelected() })
            }
            // A non-null availability means combining is blocked, so only the hint is shown.
            vm.combineAvailability() != null -> StripHint(stringResource(R.string.combine_needs_two))
            else -> {
                val ops = listOf(BooleanOp.Union, BooleanOp.Subtract, BooleanOp.Intersect)
                Seg(
                    listOf(stringResource(R.string.op_union), stringResource(R.string.op_subtract), stringResource(R.string.op_intersect)),
                    ops.indexOf(vm.combineOp),
                    accent = s.edit,
                    tags = listOf("op_union", "op_subtract", "op_intersect"),
                    onSelect = { vm.combineOp = ops[it] },
                )
                // Operand order matters only for Subtract, since union and intersection give the
                // same result either way round.
                if (vm.combineOp == BooleanOp.Subtract) StripButton(CyIcons.swap, stringResource(R.string.swap_order), tag = "swap_order", onClick = { vm.swapOperands() })
                StripButton(CyIcons.check, stringResource(R.string.apply), primary = true, tag = "apply", onClick = { vm.applyCombine() })
            }
        }
        Tool.Arrange -> {
            val any = vm.selection.isNotEmpty()
            if (!any) StripHint(stringResource(R.string.hint_arrange))
            else {
                StripButton(CyIcons.up, stringResource(R.string.bring_forward), tag = "bring_forward", onClick = { vm.reorder(Edits.Order.Forward) })
                StripButton(CyIcons.down, stringResource(R.string.send_backward), tag = "send_backward", onClick = { vm.reorder(Edits.Order.Backward) })
                StripButton(CyIcons.flipH, stringResource(R.string.flip_h), tag = "flip_h", onClick = { vm.flip(true) })
                StripButton(CyIcons.flipV, stringResource(R.string.flip_v), tag = "flip_v", onClick = { vm.flip(false) })
                if (!compact) StripButton(CyIcons.pivot, stringResource(R.string.pivot), selected = vm.pivotMode, tag = "pivot", onClick = { vm.togglePivot() })
            }
        }
        Tool.Motion -> {
            val a = vm.attachmentForSelection()
            if (a == null) StripHint(stringResource(R.string.hint_motion))
            else {
                // Duration is stored in microseconds and edited in seconds. For example, 1_500_000
                // shows as 1.5, and 1.5 writes back as 1_500_000L. The slider limits it to 0.2 to
                // 20 seconds.
                StripSlider(stringResource(R.string.duration), a.durationUs / 1_000_000f, 0.2f..20f, stringResource(R.string.seconds, secs(a.durationUs)),
                    { vm.updateAttachment(schedule = true) { att -> att.copy(durationUs = (it * 1_000_000).toLong()) } }, vm::endLive)
                // The new easing is built from the kind alone, so any other setting of the old
                // easing is not carried over.
                EasingSeg(a.easing.kind, { k -> vm.updateAttachment { it.copy(easing = Easing(k)) } })
            }
        }
        Tool.Keys -> {
            if (vm.keyTarget() == null) StripHint(stringResource(R.string.hint_keys))
            else {
                // Only keys strictly before or after the playhead count, so a key exactly at the
                // playhead enables neither jump.
                StripButton(CyIcons.keyPrevious, stringResource(R.string.key_previous), enabled = vm.keyTimes().any { it < vm.timeUs }, tag = "key_previous", onClick = { vm.jumpToKey(false) })
                StripButton(CyIcons.keyNext, stringResource(R.string.key_next), enabled = vm.keyTimes().any { it > vm.timeUs }, tag = "key_next", onClick = { vm.jumpToKey(true) })
                // Both labels call addKey. The label only shows whether a key already exists at
                // the playhead.
                StripButton(CyIcons.keys, stringResource(if (vm.keyAtPlayhead() == null) R.string.key_add else R.string.key_update), primary = true, tag = if (vm.keyAtPlayhead() == null) "key_add" else "key_update", onClick = { vm.addKey() })
                if (vm.keyAtPlayhead() == null) {
                    StripHint(stringResource(R.string.hint_keys_record, secs(vm.timeUs)))
                } else {
                    EasingSeg(vm.keyEasing(), { vm.setKeyEasing(it) })
                    StripButton(CyIcons.trash, stringResource(R.string.key_delete), destructive = true, tag = "key_delete", onClick = { vm.deleteKeyAtPlayhead() })
                }
            }
        }
        Tool.Sound -> {
            val clip = vm.clip()
            when {
                // The busy state is checked first, so a clip that is still being read shows no
                // controls.
                vm.soundBusy -> StripHint(stringResource(R.string.sound_reading))
                clip == null -> {
                    StripButton(CyIcons.plus, stringResource(R.string.sound_add), primary = true, tag = "sound_add", onClick = { vm.pickSound(replace = false) })
                    StripHint(stringResource(R.string.hint_sound))
                }
                else -> {
                    // The clip name is kept to one line and at most 120dp so the strip does not
                    // grow.
                    Text(clip.name, color = s.fg, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold, maxLines = 1,
                        modifier = Modifier.widthIn(max = 120.dp))
                    StripButton(CyIcons.sound, stringResource(if (clip.muted) R.string.sound_unmute else R.string.sound_mute), selected = clip.muted,
                        tag = if (clip.muted) "sound_unmute" else "sound_mute",
                        onClick = { vm.await(vm.muteClip(!clip.muted)) })
                    // Volume runs from 0 to 1 and shows as a truncated percentage, so 0.456 reads
                    // "45%".
                    if (!compact) StripSlider(stringResource(R.string.volume), clip.volume, 0f..1f, "${(clip.volume * 100).toInt()}%",
                        { vm.updateClip("Volume", schedule = true) { v -> v.copy(volume = it) } }, vm::endLive)
                    StripButton(null, stringResource(R.string.sound_replace), tag = "sound_replace", onClick = { vm.pickSound(replace = true) })
                }
            }
        }
        Tool.Frames -> {
            val seq = vm.selectedFrames()
            if (seq == null) {
                StripButton(CyIcons.plus, stringResource(R.string.frames_new), primary = true, tag = "frames_new", onClick = { vm.addFrameSequence() })
            } else {
                val idx = vm.currentFrameIndex(seq)
                // idx is zero-based and shown one-based. It must also be a valid index into
                // seq.frames, because the hold below reads it directly.
                Text(stringResource(R.string.frame_n, idx + 1, seq.frames.size), color = s.fg, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                StripButton(CyIcons.plus, stringResource(R.string.frame_add), tag = "frame_add", onClick = { vm.frameAction(add = true, duplicate = false) })
                StripButton(CyIcons.duplicate, stringResource(R.string.frame_duplicate), tag = "frame_duplicate", onClick = { vm.frameAction(add = true, duplicate = true) })
                Text("${seq.frames[idx].hold}", color = s.fg, fontSize = 13.sp)
                StripButton(CyIcons.frameHold, stringResource(R.string.hold_n, seq.frames[idx].hold), tag = "hold_n", onClick = { vm.changeHold(+1) })
                ColourChip(vm)
            }
        }
    }
}
