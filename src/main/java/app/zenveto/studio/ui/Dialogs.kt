/*
 * Shows the editor's modal dialogs based on view-model state. ProjectDialogs switches on vm.dialog
 * to show either the new-project dialog or the rename dialog, and ExportSheet switches on
 * vm.export to show export options, progress or a failure. The dialogs change app state only
 * through the view model: closing sets vm.dialog to null or calls closeExport or cancelExport, and
 * confirming calls newProject, renameProject or startExport. Draft text lives in remember blocks,
 * while export options, document data and mode are read from vm on every recomposition.
 * DialogHeading supplies the title row with a close control that every dialog here uses.
 */
@file:OptIn(ExperimentalLayoutApi::class)

package app.zenveto.studio.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.zenveto.core.doc.CanvasPreset
import app.zenveto.core.export.Frames
import app.zenveto.studio.R

import kotlin.text.isDigit
import kotlin.text.toDoubleOrNull

// ═══════════════════════════════════════════════
// Modals
// ═══════════════════════════════════════════════

/** 渲染当前弹窗（由 {@link EditorViewModel#dialog} 驱动）。 */
@Composable
fun ProjectDialogs(vm: EditorViewModel) {
    // The dialog shown follows vm.dialog alone, and a null value shows nothing, so setting
    // vm.dialog to null is how these dialogs close.
    when (val d = vm.dialog) {
        Dialog.NewProject -> NewProjectDialog(vm)
        is Dialog.Rename -> RenameDialog(vm, d)
        null -> {}
    }
}


/**
 * Collects a name and a canvas preset, plus a width and height when the Custom preset is chosen.
 * Create stays disabled until the input passes the size check.
 */
@Composable
private fun NewProjectDialog(vm: EditorViewModel) {
    val s = LocalStudio.current
    // Resolved here during composition because stringResource is composable and the onClick lambda
    // is not. The same text serves as the placeholder and as the name sent when the field is
    // blank.
    val fallback = stringResource(R.string.untitled)
    // These states are remembered without keys, so they last only while this dialog is in
    // composition. Once vm.dialog moves away from NewProject they are discarded, and the next
    // opening starts empty again.
    var name by remember { mutableStateOf("") }
    var preset by remember { mutableStateOf(CanvasPreset.Square) }
    // The custom fields start at "1080" by "1080", so switching to Custom is valid before the user
    // types anything.
    var w by remember { mutableStateOf("1080") }
    var h by remember { mutableStateOf("1080") }
    // The fields accept at most four digits, so a parsed value is null (empty field) or lies in
    // 0..9999. For example "50" fails the lower bound of 64 and "5000" fails the upper bound of
    // 4096.
    val cw = w.toDoubleOrNull()
    val ch = h.toDoubleOrNull()
    // 自定义尺寸须在 64..4096 之内；预设直接放行。
    val customOk = cw != null && ch != null &&
        cw in 64.0..4096.0 &&
        ch in 64.0..4096.0
    // Presets are always accepted, and Custom only when both sides are in range. Because Create is
    // enabled only when ok is true, cw and ch are non-null whenever the Custom branch of onClick
    // runs, which is why the !! there holds.
    val ok = preset != CanvasPreset.Custom || customOk

    AlertDialog(
        onDismissRequest = { vm.dialog = null },
        confirmButton = {
            ArtButton(
                icon = CyIcons.Plus, onClick = {
                    if (preset == CanvasPreset.Custom) vm.newProject(name.ifBlank { fallback }, preset, cw!!, ch!!)
                    else vm.newProject(name.ifBlank { fallback }, preset)
                },
                enabled = ok, compact = true, label = stringResource(R.string.create), tag = "create"
            ) {}
        },
        dismissButton = {
            ArtButton(
                icon = CyIcons.Close, onClick = { vm.dialog = null },
                compact = true, label = stringResource(R.string.cancel), tag = "cancel"
            ) {}
        },
        title = { DialogHeading(stringResource(R.string.new_project_title)) { vm.dialog = null } },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // take(60) caps the name, so a longer paste is cut to its first 60 characters.
                OutlinedTextField(
                    value = name, onValueChange = { name = it.take(60) },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = LocalTextStyle.current.copy(fontSize = 14.sp),
                    label = { Text(stringResource(R.string.project_name)) },
                    shape = RoundedCornerShape(12.dp),
                    placeholder = { Text(fallback) },
                    singleLine = true
                )
                Label(stringResource(R.string.canvas_size))
                Flow {
                    // The order of this list sets the order of the chips. Each test tag comes from
                    // the enum name in lower case, for example Square gives "preset_square".
                    listOf(
                        CanvasPreset.Square to R.string.preset_square, CanvasPreset.Portrait to R.string.preset_portrait,
                        CanvasPreset.Landscape to R.string.preset_landscape, CanvasPreset.Custom to R.string.preset_custom
                    ).forEach { (p, res) ->
                        val label = stringResource(res)
                        // The arguments are the label, whether this chip is selected, the create
                        // accent colour and an icon. The else branch catches Custom, which gets
                        // the More icon.
                        Choice(
                            label, preset == p, s.create,
                            when (p) {
                                CanvasPreset.Square -> CyIcons.Square
                                CanvasPreset.Portrait -> CyIcons.Portrait
                                CanvasPreset.Landscape -> CyIcons.Landscape
                                else -> CyIcons.More
                            },
                            tag = "preset_${p.name.lowercase()}"
                        ) { preset = p }
                    }
                }
                // Custom shows editable width and height fields. Any other preset shows only its
                // fixed size, taken from preset.width and preset.height and truncated to Int.
                if (preset == CanvasPreset.Custom) {
                    Row(
                        Modifier.padding(top = 12.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Non-digits are dropped before the four-character cut, so typing "12a345"
                        // leaves "1234". isError repeats the range test from customOk for this
                        // field only.
                        OutlinedTextField(
                            value = w, onValueChange = { w = it.filter(Char::isDigit).take(4) },
                            modifier = Modifier.weight(1f),
                            textStyle = LocalTextStyle.current.copy(fontSize = 14.sp),
                            label = { Text(stringResource(R.string.width)) },
                            shape = RoundedCornerShape(12.dp),
                            isError = cw == null || cw !in 64.0..4096.0,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            singleLine = true
                        )
                        // Mirrors the width field, with the same filtering and range test applied
                        // to h and ch.
                        OutlinedTextField(
                            value = h, onValueChange = { h = it.filter(Char::isDigit).take(4) },
                            modifier = Modifier.weight(1f),
                            textStyle = LocalTextStyle.current.copy(fontSize = 14.sp),
                            label = { Text(stringResource(R.string.height)) },
                            shape = RoundedCornerShape(12.dp),
                            isError = ch == null || ch !in 64.0..4096.0,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            singleLine = true
                        )
                    }
                } else
                    Text(
                        stringResource(R.string.size_px, preset.width.toInt(), preset.height.toInt()),
                        Modifier.padding(top = 10.dp), color = s.fg2, fontSize = 13.sp
                    )
            }
        },
        containerColor = s.panel
    )
}


/**
 * Edits the name of the project given by d.id, starting from d.current.
 */
@Composable
private fun RenameDialog(vm: EditorViewModel, d: Dialog.Rename) {
    val s = LocalStudio.current
    // The key is d, so a Dialog.Rename that is not equal to the previous one resets the draft to
    // its current name instead of keeping text from the earlier rename.
    var name by remember(d) { mutableStateOf(d.current) }
    // Rename is enabled only for a name that is not blank, and there is no fallback name. The text
    // is sent to renameProject exactly as typed, with no trimming.
    AlertDialog(
        onDismissRequest = { vm.dialog = null },
        confirmButton = {
            ArtButton(
                icon = CyIcons.Rename, onClick = { vm.renameProject(d.id, name) },
                enabled = name.isNotBlank(), compact = true, label = stringResource(R.string.rename), tag = "rename"
            ) {}
        },
        dismissButton = {
            ArtButton(
                icon = CyIcons.Close, onClick = { vm.dialog = null },
                compact = true, label = stringResource(R.string.cancel), tag = "cancel"
            ) {}
        },
        title = { DialogHeading(stringResource(R.string.rename)) { vm.dialog = null } },
        text = {
            OutlinedTextField(
                value = name, onValueChange = { name = it.take(60) },
                modifier = Modifier.fillMaxWidth(),
                textStyle = LocalTextStyle.current.copy(fontSize = 14.sp),
                label = { Text(stringResource(R.string.project_name)) },
                shape = RoundedCornerShape(12.dp),
                singleLine = true
            )
        },
        containerColor = s.panel
    )
}


/** 导出弹窗：尺寸、透明开关与说明；导出中显示进度，失败可重试。 */
@Composable
fun ExportSheet(vm: EditorViewModel) {
    // With no export state, nothing is drawn at all.
    val e = vm.export ?: return
    val s = LocalStudio.current
    // The confirm button depends on the state. Choosing starts the export, Running offers cancel,
    // and Failed calls startExport again under a retry label. The separate Close button is hidden
    // while Running, so cancel is the only button action during an export.
    AlertDialog(
        onDismissRequest = { vm.closeExport() },
        confirmButton = {
            when (e) {
                is ExportState.Choosing -> ArtButton(
                    icon = CyIcons.Export, onClick = { vm.startExport() }, compact = true,
                    label = stringResource(R.string.export), tag = "export"
                ) {}

                is ExportState.Running -> ArtButton(
                    icon = CyIcons.Close, onClick = { vm.cancelExport() }, compact = true,
                    label = stringResource(R.string.cancel), tag = "cancel"
                ) {}

                is ExportState.Failed -> ArtButton(
                    icon = CyIcons.Export, onClick = { vm.startExport() }, compact = true,
                    label = stringResource(R.string.retry), tag = "retry"
                ) {}
            }
        },
        dismissButton = { if (e !is ExportState.Running) ArtButton(
            icon = CyIcons.Close, onClick = { vm.closeExport() }, compact = true,
            label = stringResource(R.string.close), tag = "close"
        ) {} },
        title = { DialogHeading(stringResource(e.kind.label)) { if (e is ExportState.Running) vm.cancelExport() else vm.closeExport() } },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // The body has one branch per ExportState, matching the button choice above.
                when (e) {
                    is ExportState.Choosing -> {
                        // o is the current options. Each control copies o with one field changed
                        // and passes it to setExportOptions, so the view model holds the only copy
                        // of the choices.
                        val o = e.options
                        // 尺寸（仅 hasSizes 的格式）：预设 + 算得的像素
                        if (e.kind.hasSizes) {
                            Label(stringResource(R.string.export_size))
                            Flow {
                                ExportSize.entries.forEach { sz ->
                                    Choice(
                                        stringResource(sz.label), o.size == sz, s.animate,
                                        tag = "size_${sz.name.lowercase()}"
                                    ) { vm.setExportOptions(o.copy(size = sz)) }
                                }
                            }
                            // The pixel size is worked out from the document, the format and the
                            // chosen size on every recomposition, so the px line updates as soon
                            // as a size chip is picked.
                            val (pw, ph) = ExportFlow.pixelSize(vm.doc, e.kind, o.size)
                            Text(
                                stringResource(R.string.size_px, pw, ph),
                                Modifier.padding(top = 8.dp),
                                color = s.fg2, fontSize = 13.sp
                            )
                        }
                        // The transparency switch appears only for formats whose kind allows it.
                        if (e.kind.canBeSeeThrough)
                            Toggle(stringResource(R.string.see_through), o.transparent, tag = "see_through") {
                                vm.setExportOptions(o.copy(transparent = it))
                            }
                        // 帧数摘要（动效）
                        val anim = vm.doc.animation
                        // For animated formats, the summary passes the frame count
                        // Frames.count(durationUs, fps), the fps and the duration formatted by
                        // secs.
                        if (e.kind.animated)
                            Text(
                                stringResource(
                                    R.string.export_frames,
                                    Frames.count(anim.durationUs, anim.fps),
                                    anim.fps,
                                    secs(anim.durationUs)
                                ),
                                Modifier.padding(top = 8.dp), color = s.fg2, fontSize = 13.sp
                            )
                        // 说明文案随格式与是否真有可听音轨而定
                        val hasSound = vm.doc.audio.any { !it.muted && it.volume > 0.0 && vm.soundReady(it) }
                        (when (e.kind) {
                            // Gif always shows its no-sound note. Video shows the with-sound text
                            // only if at least one audio track is unmuted, has a volume above 0
                            // and passes vm.soundReady. The other kinds show still_note only in
                            // Animate mode, and a null result shows no note.
                            ExportKind.Gif -> R.string.gif_no_sound_note
                            ExportKind.Video -> if (hasSound) R.string.video_with_sound else R.string.video_silent
                            ExportKind.PngSequence -> R.string.sequence_note
                            ExportKind.Project -> R.string.archive_note
                            else -> if (vm.mode == Mode.Animate) R.string.still_note else null
                        })?.let {
                            // Every note is formatted with the current playhead time from
                            // secs(vm.timeUs).
                            Text(
                                stringResource(it, secs(vm.timeUs)),
                                Modifier.padding(top = 8.dp), color = s.muted, fontSize = 12.5.sp
                            )
                        }
                    }

                    is ExportState.Running -> {
                        // progress is read through a lambda, so the bar updates as e.progress
                        // changes.
                        LinearProgressIndicator(
                            progress = { e.progress },
                            color = s.animate,
                            trackColor = s.line,
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = 8.dp)
                        )
                        // The percentage is truncated, not rounded, so a progress of 0.999 shows
                        // 99.
                        Text(
                            stringResource(R.string.export_progress, (e.progress * 100).toInt()),
                            Modifier.padding(top = 8.dp), color = s.fg2, fontSize = 13.sp
                        )
                    }

                    is ExportState.Failed -> {
                        // A fixed failure message is always shown, and the reason line appears
                        // only when e.reason is non-null.
                        Text(
                            stringResource(R.string.export_failed),
                            color = s.fg, fontSize = 14.sp
                        )
                        e.reason?.let { Text(it, Modifier.padding(top = 8.dp), color = s.fg2, fontSize = 13.sp) }
                    }
                }
            }
        },
        containerColor = s.panel
    )
}

// ═══════════════════════════════════════════════
// 组件
// ═══════════════════════════════════════════════


/** 弹窗标题行：标题 + 关闭按钮。 */
@Composable
private fun DialogHeading(title: String, onClose: () -> Unit) {
    // weight(1f) gives the title all width left over after the close control, and long titles wrap
    // to two lines and then end in an ellipsis, so the close control always keeps its place.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(
            title, Modifier.weight(1f), color = LocalStudio.current.fg,
            fontSize = 18.sp, fontWeight = FontWeight.Bold, maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
        // The icon has no content description. The close string is passed to ArtControl as its
        // first argument.
        ArtControl(stringResource(R.string.close), selected = false, onClick = onClose) {
            Icon(CyIcons.Close, contentDescription = null)
        }
    }
}
