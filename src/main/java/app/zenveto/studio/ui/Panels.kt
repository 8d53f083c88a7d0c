/*
 * Builds the editor's inspector and menu panels from a few shared building blocks (Label, Flow,
 * Choice, Toggle, NumericPair) that take their colours from LocalStudio. The tool and layer panels
 * read their values from EditorViewModel and write changes back through its methods. Local state
 * holds only transient text, such as rename drafts and number fields. ToolPanel is the entry point
 * for tool options: it lays out the options strip, then adds the current tool's own panel,
 * construction width presets and the colour row. The Motion, Sound and Construct panels simply
 * reuse ToolPanel. Sliders send changes with live = true while dragging and call endLive when the
 * drag finishes.
 */
package app.zenveto.studio.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zenveto.core.audio.Sound
import app.zenveto.core.doc.AudioClip
import app.zenveto.core.doc.Edits
import app.zenveto.core.doc.ConstructionNode
import app.zenveto.core.doc.find
import app.zenveto.core.construct.WidthPreset
import app.zenveto.studio.R
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.staticCompositionLocalOf
import app.zenveto.core.anim.AnimProperty
import app.zenveto.core.anim.MotionPreset
import app.zenveto.core.geom.Vec2
import kotlin.math.roundToInt

// ── Panels of the editor's inspector and menu ──

/** The current tool's options, as in the options strip, laid out in wrapping rows. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ToolPanel(vm: EditorViewModel) {
    // The strip's content is reused in its non-compact form, wrapped onto as many rows as the
    // width needs, 8 dp apart in both directions.
    FlowRow(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) { StripContent(vm, compact = false) }
    // Only Keys, Frames and Motion add a panel of their own; it is placed in the caller's layout
    // below the FlowRow, not inside it. Every other tool adds nothing here.
    when (vm.tool) { Tool.Keys -> KeysPanel(vm); Tool.Frames -> FramesPanel(vm); Tool.Motion -> ForceControls(vm); else -> {} }
    // A selected construction takes one of the width presets.
    if (vm.tool == Tool.Construct && vm.selection.singleOrNull()?.let { vm.doc.find(it) } is ConstructionNode)
        // Each preset is offered by its name, and choosing one hands p.apply to updateConstruction
        // as the change to make.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            WidthPreset.entries.forEach { p -> WidthProfileChoice(p.name, p) { vm.updateConstruction({ p.apply(it) }) } }
        }
    // The large colour row, with its outline width slider, appears only for the tools listed in
    // colourTools.
    if (vm.tool in colourTools) ColourRow(vm, large = true)
}

/**
 * The layer outline of the document ([LayerOutline]): top-most first, containers expandable; a tap
 * selects, and each row can be shown or hidden, locked, and moved up or down among its siblings.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun LayersPanel(vm: EditorViewModel, compact: Boolean = false) {
    val s = LocalStudio.current
    // Expanded containers and the rename state are keyed to the document id, so opening another
    // document starts with nothing expanded and no rename in progress.
    var expanded by remember(vm.doc.id) { mutableStateOf(emptySet<String>()) }
    // The row being renamed and its text so far.
    var renaming by remember(vm.doc.id) { mutableStateOf<String?>(null) }
    // draft needs no key, because it is overwritten with the node's name each time a rename
    // starts.
    var draft by remember { mutableStateOf("") }
    // The rows are rebuilt on each recomposition from the node tree and the expanded ids, so
    // toggling an id in expanded changes which rows the loop below shows.
    val rows = LayerOutline.rows(vm.doc.nodes, expanded)
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        for (row in rows) {
            val n = row.node
            val selected = n.id in vm.selection
            // Each row has its own requester. The effect reruns whenever this row's selected flag
            // changes, and hands that flag and the requester to layersPanelReveal.
            val reveal = remember { BringIntoViewRequester() }
            LaunchedEffect(selected) { layersPanelReveal(selected, reveal) }
            // The indent starts at 8 dp and grows by 14 dp per nesting level; for example, depth 2
            // starts at 36 dp. A tap anywhere on the row makes this node the only selection.
            Row(
                Modifier.fillMaxWidth().bringIntoViewRequester(reveal).clip(RoundedCornerShape(8.dp))
                    .background(if (selected) s.edit.copy(alpha = 0.18f) else s.panel)
                    .testTag("layer_${n.id}")
                    .clickable { vm.selectOnly(n.id) }
                    .padding(start = (8 + 14 * row.depth).dp, end = 4.dp, top = 2.dp, bottom = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The expand toggle appears only on rows with children. It adds or removes this
                // node's id in expanded, and its icon shows Down while the row is open and Up
                // while it is closed.
                if (row.hasChildren) ArtControl(stringResource(if (row.expanded) R.string.panel_collapse else R.string.expand_short),
                    Modifier.size(36.dp), caption = false,
                    onClick = { expanded = if (row.expanded) expanded - n.id else expanded + n.id }) {
                    Icon(if (row.expanded) CyIcons.Down else CyIcons.Up, contentDescription = null)
                }
                if (renaming == n.id) {
                    // The draft is cut to 60 characters as it is typed.
                    OutlinedTextField(draft, { draft = it.take(60) }, Modifier.weight(1f).testTag("rename_field"), singleLine = true)
                    // Done stays disabled for a blank draft. The id and the trimmed name are
                    // captured before renaming is cleared, and the change is then committed as one
                    // edit labelled Rename.
                    ArtControl(stringResource(R.string.rename), Modifier.size(36.dp).testTag("rename_done"), enabled = draft.isNotBlank(), caption = false,
                        onClick = { val id = n.id; val name = draft.trim(); renaming = null; vm.commit("Rename") { Edits.rename(it, id, name) } }) {
                        Icon(CyIcons.Check, contentDescription = null)
                    }
                } else Text(n.name, color = if (n.visible) s.fg else s.fg2, fontSize = 14.sp,
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                    maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                // The rename button appears only on a selected row, and only while that row is not
                // already being renamed. Starting a rename copies the current name into draft, and
                // because renaming holds a single id, only one field is open at a time.
                if (selected && renaming != n.id) ArtControl(stringResource(R.string.rename), Modifier.size(36.dp).testTag("rename_${n.id}"), caption = false,
                    onClick = { draft = n.name; renaming = n.id }) { ArtImage("rename", Modifier.size(24.dp), true, CyIcons.Rename) }
                // The visibility and lock buttons flip the node's current flag. A hidden node's
                // name is also drawn in fg2 instead of fg.
                ArtControl(panelText("Show or hide", "Afficher ou masquer", "Mostrar u ocultar"), Modifier.size(36.dp), selected = n.visible, caption = false,
                    onClick = { vm.setVisible(n.id, !n.visible) }) { ArtImage("visible", Modifier.size(24.dp), n.visible, CyIcons.Focus) }
                ArtControl(stringResource(R.string.lock), Modifier.size(36.dp), selected = n.locked, caption = false,
                    onClick = { vm.setLocked(n.id, !n.locked) }) { ArtImage("lock", Modifier.size(24.dp), true, CyIcons.More) }
                // The reorder buttons are left out in compact mode. Each one is enabled only when
                // canReorder allows that direction for this node.
                if (!compact) {
                    ArtControl(stringResource(R.string.bring_forward), Modifier.size(36.dp), enabled = vm.canReorder(n.id, true), caption = false,
                        onClick = { vm.reorderLayer(n.id, true) }) { Icon(CyIcons.Up, contentDescription = null) }
                    ArtControl(stringResource(R.string.send_backward), Modifier.size(36.dp), enabled = vm.canReorder(n.id, false), caption = false,
                        onClick = { vm.reorderLayer(n.id, false) }) { Icon(CyIcons.Down, contentDescription = null) }
                }
            }
        }
    }
}

/**
 * The menu: the export formats (only where [onExport] is given, i.e. in the editor) and the app
 * language.
 */
@Composable
fun MenuPanel(vm: EditorViewModel, onExport: ((ExportKind) -> Unit)?, onLanguage: (String) -> Unit, currentLanguage: String) {
    val s = LocalStudio.current
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Export rows appear only when onExport is given. A tap closes the panel before the export
        // starts.
        if (onExport != null) for (kind in ExportKind.entries) {
            Text(stringResource(kind.label), color = s.fg, fontSize = 14.sp,
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).testTag("export_${kind.name}")
                    .clickable { vm.panel = Panel.None; onExport(kind) }.padding(horizontal = 8.dp, vertical = 10.dp))
        }
        Row(Modifier.fillMaxWidth().padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The language choices are fixed tag and name pairs. The entry whose tag equals
            // currentLanguage is drawn in the edit colour and bold, and a tap passes its tag to
            // onLanguage.
            for ((tag, name) in listOf("en" to "English", "fr" to "Français", "es" to "Español")) {
                val on = currentLanguage == tag
                Text(name, color = if (on) s.edit else s.fg, fontSize = 13.sp,
                    fontWeight = if (on) FontWeight.SemiBold else FontWeight.Normal,
                    modifier = Modifier.clip(RoundedCornerShape(8.dp)).testTag("lang_$tag")
                        .clickable { onLanguage(tag) }.padding(horizontal = 8.dp, vertical = 8.dp))
            }
        }
        // A project archive to import, and the app-updates page.
        for ((res, action) in listOf(R.string.open_archive to vm::pickArchive, R.string.app_updates to vm::openAppUpdates)) {
            // Both entries close the menu first and then run their view-model action.
            Text(stringResource(res), color = s.fg, fontSize = 14.sp,
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
                    .clickable { vm.panel = Panel.None; action() }.padding(horizontal = 8.dp, vertical = 10.dp))
        }
        Label(stringResource(R.string.about))
        val context = LocalContext.current
        // The version name is read once from the package manager. A null name becomes empty, and
        // trim then drops the trailing space, leaving only the app name.
        val version = remember { context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty() }
        Text("${stringResource(R.string.app_name)} $version".trim(), color = s.fg2, fontSize = 13.sp)
    }
}

/** A text in the app's language (en, fr or es). */
@Composable
private fun panelText(en: String, fr: String, es: String): String =
    when (LocalConfiguration.current.locales[0].language) { "fr" -> fr; "es" -> es; else -> en }

/** Microseconds as seconds with one decimal, e.g. 1_250_000 gives "1.3". */
fun secs(us: Long): String = "%.1f".format(us / 1_000_000.0)

// ── Small building blocks of the panels and sheets ──

/** A section label. */
@Composable
fun Label(text: String) {
    Text(text, color = LocalStudio.current.fg2, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(top = 10.dp, bottom = 6.dp))
}

/** Controls that wrap onto further rows. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun Flow(content: @Composable RowScope.() -> Unit) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) { content() }
}

/** One choice of a set: marked in [accent] while [on]. */
@Composable
fun Choice(label: String, on: Boolean, accent: Color = LocalStudio.current.edit, icon: ImageVector? = null, tag: String? = null, art: String? = null, onClick: () -> Unit) {
    val s = LocalStudio.current
    // When on, the chip gets an 18% tint of accent and a 1.5 dp accent border. Accessibility
    // services see it as a selected or unselected radio button.
    Row(
        Modifier.clip(RoundedCornerShape(10.dp))
            .background(if (on) accent.copy(alpha = 0.18f) else s.raised)
            .border(if (on) 1.5.dp else 1.dp, if (on) accent else s.line, RoundedCornerShape(10.dp))
            .then(if (tag != null) Modifier.testTag(tag) else Modifier)
            .semantics { selected = on }
            .clickable(role = Role.RadioButton, onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // art takes precedence: icon is drawn only when no art name is given, and the icon's tint
        // follows the on state.
        if (art != null) ArtImage(art, Modifier.size(24.dp))
        else if (icon != null) Icon(icon, contentDescription = null, tint = if (on) accent else s.fg2, modifier = Modifier.size(20.dp))
        Text(label, color = s.fg, fontSize = 13.sp, fontWeight = if (on) FontWeight.SemiBold else FontWeight.Normal)
    }
}

/** A labelled on/off switch. */
@Composable
fun Toggle(label: String, on: Boolean, tag: String? = null, onChange: (Boolean) -> Unit) {
    val s = LocalStudio.current
    Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = s.fg, fontSize = 14.sp, modifier = Modifier.weight(1f))
        // A given tag goes on the Switch itself, not on the row around it.
        Switch(on, onChange, modifier = if (tag != null) Modifier.testTag(tag) else Modifier)
    }
}

/**
 * The clip's peaks (0..100 per bucket of the whole source) over its trimmed span, as bars centred on
 * the middle line, or as an outline when not [fill].
 */
@Composable
fun Waveform(clip: AudioClip, color: Color, modifier: Modifier = Modifier, fill: Boolean = false) {
    val peaks = clip.waveform
    androidx.compose.foundation.Canvas(modifier) {
        // Nothing is drawn for an empty waveform or a clip without a positive duration, which also
        // keeps the divisions below away from zero.
        if (peaks.isEmpty() || clip.durationUs <= 0) return@Canvas
        // The peaks cover the whole source, so trim points are mapped to bucket indices by
        // proportion. For example, 200 peaks over a 10 s clip with trim in at 2.5 s gives from =
        // 50.
        val from = (peaks.size * clip.trimInUs / clip.durationUs).toInt().coerceIn(0, peaks.size - 1)
        // to is forced past from, so at least one bar is always drawn. In the same example,
        // Sound.trimOut at 7.5 s gives to = 150, which is 100 bars.
        val to = (peaks.size * Sound.trimOut(clip) / clip.durationUs).toInt().coerceIn(from + 1, peaks.size)
        val shown = peaks.subList(from, to)
        // The width is split evenly among the shown buckets, and each bar is centred in its slot.
        val step = size.width / shown.size
        val mid = size.height / 2
        shown.forEachIndexed { i, p ->
            val h = (p.coerceIn(0, 100) / 100f) * mid
            val x = i * step + step / 2
            // With fill, a bar is 70% of its slot wide and never under 1 px. Without fill, each
            // bar is a 1 px line.
            if (fill) drawLine(color, Offset(x, mid - h), Offset(x, mid + h), strokeWidth = maxOf(1f, step * 0.7f))
            else drawLine(color, Offset(x, mid - h), Offset(x, mid + h), strokeWidth = 1f)
        }
    }
}

/** Tools whose options include the colour row. */
private val colourTools = setOf(Tool.Select, Tool.Outline, Tool.Pen, Tool.Construct, Tool.Shapes, Tool.Frames)

/**
 * Colour and outline: the slot being painted (fill or outline), swatches that paint it
 * ([EditorViewModel.setColour]), no colour ([EditorViewModel.clearPaint]) and, when [large], the
 * outline width ([EditorViewModel.setOutlineWidth]).
 */
@Composable
fun ColourRow(vm: EditorViewModel, large: Boolean) {
    val s = LocalStudio.current
    // outline decides both which Choice is marked and which colour the swatches show as the
    // current one.
    val outline = vm.paintTarget == PaintTarget.Outline
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Label(stringResource(R.string.colour))
        Flow {
            Choice(stringResource(R.string.fill), !outline, s.create, tag = "paint_fill") { vm.paintTarget = PaintTarget.Fill }
            Choice(panelText("Outline", "Contour", "Contorno"), outline, s.create, tag = "paint_outline") { vm.paintTarget = PaintTarget.Outline }
            // No colour is never shown as on; it only calls clearPaint.
            Choice(panelText("No colour", "Sans couleur", "Sin color"), false, s.warn, tag = "paint_none") { vm.clearPaint() }
        }
        ColourSwatches78(if (outline) vm.outlineColor else vm.color, swatches) { vm.setColour(it) }
        if (large) Row(verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.width), color = s.fg2, fontSize = 12.5.sp)
            // Width changes are sent live while dragging, within 0.5 to 60, and endLive is called
            // when the drag ends. The number beside the slider is truncated, so a width of 2.7
            // shows as 2.
            Slider(vm.outlineWidth.toFloat(), { vm.setOutlineWidth(it.toDouble(), live = true) }, Modifier.weight(1f).padding(horizontal = 8.dp).testTag("outline_width"),
                valueRange = 0.5f..60f, onValueChangeFinished = vm::endLive)
            Text(vm.outlineWidth.toInt().toString(), color = s.fg, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/** The swatches of the colour row (their names are read out). */
private val swatches = listOf(
    "#FF63B2" to 0xFFFF63B2, "#2A2238" to 0xFF2A2238, "#000000" to 0xFF000000, "#FFFFFF" to 0xFFFFFFFF,
    "#E5484D" to 0xFFE5484D, "#F5A524" to 0xFFF5A524, "#FFD43B" to 0xFFFFD43B, "#3DBE6B" to 0xFF3DBE6B,
    "#3B82F6" to 0xFF3B82F6, "#8B5CF6" to 0xFF8B5CF6,
)

// ── The tools' own panels, in the tool panel and in the context rail's dialogs ──

/** Compact controls inside a dialog. */
val LocalCompactControls = staticCompositionLocalOf { false }

/** The options of the Motion tool (route duration and easing, presets). */
@Composable
fun MotionPanel(vm: EditorViewModel) = ToolPanel(vm)

/** The options of the Sound tool (the clip, its mute and volume). */
@Composable
fun SoundPanel(vm: EditorViewModel) = ToolPanel(vm)

/** The options of the Construct tool (the ribbon width). */
@Composable
fun ConstructPanel(vm: EditorViewModel) = ToolPanel(vm)

/** The key target's position at the playhead as numbers; applying records a key there. */
@Composable
fun KeysPanel(vm: EditorViewModel) {
    // Without a key pose the panel shows nothing.
    val pose = vm.keyPose() ?: return
    // Applying sends X and Y as two separate setKeyValue calls.
    NumericPair(stringResource(R.string.key_transform), "X", "Y", Vec2(pose.tx, pose.ty), stringResource(R.string.apply), "key_transform") { x, y ->
        vm.setKeyValue(AnimProperty.PositionX, x); vm.setKeyValue(AnimProperty.PositionY, y)
    }
}

/** The selected frame sequence: onion skin, frame order, delete and frame rate. */
@Composable
fun FramesPanel(vm: EditorViewModel) {
    // Without a selected frame sequence the panel shows nothing.
    val seq = vm.selectedFrames() ?: return
    Flow {
        Choice(stringResource(R.string.onion_skin), vm.onionSkin, tag = "onion_skin", art = "onion_skin") { vm.onionSkin = !vm.onionSkin }
        StripButton(null, stringResource(R.string.frame_earlier), tag = "frame_earlier", onClick = { vm.moveFrame(false) })
        StripButton(null, stringResource(R.string.frame_later), tag = "frame_later", onClick = { vm.moveFrame(true) })
        // Delete is disabled while the sequence has a single frame, so this button never removes
        // its last frame. It calls frameAction with add and duplicate both false.
        StripButton(null, stringResource(R.string.frame_delete), enabled = seq.frames.size > 1, destructive = true, tag = "frame_delete", onClick = { vm.frameAction(add = false, duplicate = false) })
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(stringResource(R.string.frame_rate), color = LocalStudio.current.fg2, fontSize = 12.5.sp)
        // The slider rounds the frame rate to a whole number from 1 to 60 before sending it live,
        // and the label beside it shows that rounded value.
        Slider(seq.fps.toFloat(), { vm.setFps(seq, it.roundToInt().toDouble(), live = true) }, Modifier.weight(1f).padding(horizontal = 8.dp).testTag("frame_rate"),
            valueRange = 1f..60f, onValueChangeFinished = vm::endLive)
        Text(seq.fps.roundToInt().toString(), color = LocalStudio.current.fg, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}

/** Motion presets ([MotionPreset]) for the selected object; picking one gives it that motion as keys. */
@Composable
fun ForceControls(vm: EditorViewModel, promote: Boolean = false) {
    // The presets stay hidden unless promote is set or canEditForce allows them. current is the
    // preset of the object's motion effect, and it is null when there is no effect.
    if (!promote && !vm.canEditForce()) return
    val current = vm.motionEffect()?.preset
    Label(stringResource(R.string.force_title))
    Flow {
        MotionPreset.entries.forEach { p ->
            val label = when (p) {
                // This when has one branch per MotionPreset entry and no else, so a new entry
                // needs a label here before the code compiles.
                MotionPreset.Forces -> panelText("Forces", "Forces", "Fuerzas"); MotionPreset.Toss -> panelText("Toss", "Lancer", "Lanzar")
                MotionPreset.Float -> panelText("Float", "Flotter", "Flotar"); MotionPreset.Swing -> panelText("Swing", "Balancer", "Balancear")
                MotionPreset.Wobble -> panelText("Wobble", "Trembler", "Tambalear"); MotionPreset.Overshoot -> panelText("Overshoot", "Dépasser", "Rebasar")
            }
            // Each choice is tagged preset_ plus the lowercased entry name, for example
            // preset_toss.
            Box(Modifier.testTag("preset_" + p.name.lowercase())) { MotionPresetChoice(label, p, current == p) { vm.applyMotionPreset(p) } }
        }
    }
}

/** Two number fields starting at [value], applied together by one button ([min]: none below zero, zero only with [allowZero]). */
@Composable
fun NumericPair(label: String, first: String, second: String, value: Vec2, apply: String, art: String,
                min: Boolean = false, allowZero: Boolean = false, integer: Boolean = false, action: (Double, Double) -> Unit) {
    // Values are formatted with Locale.ROOT so the decimal separator is always a dot, or rounded
    // to a whole number when integer is set.
    fun shown(v: Double) = if (integer) v.roundToInt().toString() else "%.2f".format(java.util.Locale.ROOT, v)
    // The text states are keyed to value, so a new value from the caller replaces whatever was
    // typed.
    var a by remember(value) { mutableStateOf(shown(value.x)) }
    var b by remember(value) { mutableStateOf(shown(value.y)) }
    // parse accepts a comma as the decimal separator and rejects NaN and infinities. With min set,
    // -1 and 0 fail while 0.5 passes; 0 passes only when allowZero is also set.
    fun parse(t: String) = t.replace(',', '.').toDoubleOrNull()?.takeIf { it.isFinite() && (!min || it > 0.0 || (allowZero && it == 0.0)) }
    val x = parse(a); val y = parse(b)
    Label(label)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each field is cut to 16 characters and marked as an error while its text does not parse.
        OutlinedTextField(a, { a = it.take(16) }, Modifier.weight(1f).testTag(art + "_x"), label = { Text(first) }, isError = x == null, singleLine = true)
        OutlinedTextField(b, { b = it.take(16) }, Modifier.weight(1f).testTag(art + "_y"), label = { Text(second) }, isError = y == null, singleLine = true)
    }
    // Apply is enabled only when both numbers parse. The check is repeated inside the lambda so
    // that x and y are smart-cast to Double.
    Action(apply, enabled = x != null && y != null, artName = art, tag = art + "_apply") { if (x != null && y != null) action(x, y) }
}
