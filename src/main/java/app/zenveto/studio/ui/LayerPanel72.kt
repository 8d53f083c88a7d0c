/*
 * Builds a floating layers window and the layer panel it hosts, using Compose and Material 3.
 * LayerWindow98 applies the theme, and LayerWindowContent98 draws a bottom-end anchored window
 * that can be dragged by its header and, once moved, resized from a corner handle. LayerPanel72
 * reads the document's nodes in reverse order and picks one active node. It then shows either the
 * blend-mode list or the panel body together with its rename and background-colour dialogs. Open
 * and closed flags, the edited name and the picked colour live in MutableState objects that are
 * created once and passed down, so menus deep in the body can open dialogs owned by the panel.
 * Every edit is a call on EditorViewModel, and the UI only reads the document back.
 */
package app.zenveto.studio.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Create
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MenuDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zenveto.core.doc.GroupNode
import app.zenveto.core.doc.LayerBlend
import app.zenveto.core.doc.LayerCommands94
import app.zenveto.core.doc.LayerEdits72
import app.zenveto.core.doc.SceneNode
import app.zenveto.core.doc.Tree
import kotlin.math.roundToInt

/**
 * Top-level language picker used by the private helpers below: "fr" and "es" choose their own
 * argument, and any other code falls back to English.
 */
private fun t(lang: String, en: String, fr: String, es: String): String = when (lang) {
    "fr" -> fr; "es" -> es; else -> en
}

/**
 * Entry point for the window: it wraps the content in ZenvetoTheme and otherwise passes every
 * argument through unchanged.
 */
@Composable
fun LayerWindow98(
    vm: EditorViewModel,
    lang: String,
    title: String,
    modifier: Modifier,
    onClose: () -> Unit
) {
    // The theme's dark flag is the inverse of vm.darkHome69, so the window is dark exactly when
    // that flag is false.
    ZenvetoTheme(dark = !vm.darkHome69) {
        LayerWindowContent98(vm, lang, title, modifier, onClose)
    }
}

// Floating layers window: draggable by its header, resizable from the corner handle once moved,
// with the layers panel as its body.
@Composable
private fun LayerWindowContent98(
    vm: EditorViewModel,
    lang: String,
    title: String,
    modifier: Modifier,
    onClose: () -> Unit
) {
    // LocalStudio supplies the palette (panel, raised, line, fg, fg2) that every colour in this
    // window is taken from.
    val s = LocalStudio.current
    // Created here rather than inside LayerPanel72 so that this window can choose its width from
    // whether the blend list is showing, while the panel flips the same state.
    val blendMenu = remember { mutableStateOf(false) }
    val windowShape = RoundedCornerShape(14.dp)
    // Window position, measured size and sizes of the resizable sections
    val position = remember { mutableStateOf(Offset.Zero) }
    // Filled by onSizeChanged after each layout. Before the first measure it is zero, so the left
    // limit becomes minus the whole available width.
    val panelSize = remember { mutableStateOf(IntSize.Zero) }
    // While this stays false, the window uses the fixed widths and hides the resize handle;
    // layerDragGesture receives it together with the position.
    val hasMoved = remember { mutableStateOf(false) }
    // The starting sizes of the resizable sections. The two widths take effect only after the
    // window has moved, but the two heights are always passed to the panel.
    val layersWidth = remember { mutableStateOf(264.dp) }
    val blendWidth = remember { mutableStateOf(208.dp) }
    val layersBodyHeight = remember { mutableStateOf(220.dp) }
    val blendListHeight = remember { mutableStateOf(108.dp) }

    BoxWithConstraints(
        modifier = modifier
    ) {
        val w = maxWidth
        val h = maxHeight
        val panelPx = panelSize.value
        // The window sits at the bottom-end, so moving left means a negative x offset. The limit
        // is panel width minus available width, capped at zero: a 310 px panel in 1000 px gives
        // -690, so x stays in [-690, 0]. A panel wider than the space gives 0, which pins it.
        val maxLeftPx = (panelPx.width - constraints.maxWidth).coerceAtMost(0).toFloat()
        // The same rule applies vertically: a 400 px tall panel in 900 px allows y from -500 up to
        // 0, so the window can rise but never drop below the bottom edge.
        val maxUpPx = (panelPx.height - constraints.maxHeight).coerceAtMost(0).toFloat()

        // Keeps the window offset inside the available area.
        fun bounded(o: Offset) = clampOffset(maxLeftPx, maxUpPx, o)

        // The widths used until the window is first dragged. After that, the user-sized
        // layersWidth and blendWidth replace them.
        val layersFixedWidth = 310.dp
        val blendFixedWidth = 232.dp
        // The blend list and the layer panel keep separate widths, so switching between them
        // resizes the window to whichever section is showing.
        val panelWidth = if (blendMenu.value) {
            if (hasMoved.value) blendWidth.value else blendFixedWidth
        } else {
            if (hasMoved.value) layersWidth.value else layersFixedWidth
        }
        // The offset lambda clamps the stored position each time it places the window, so a
        // position stored before the window shrank is still drawn inside the area. widthIn and
        // fillMaxWidth together make the window take the full width up to panelWidth.
        Column(
            Modifier
                .align(Alignment.BottomEnd)
                .offset { val p = bounded(position.value); IntOffset(p.x.toInt(), p.y.toInt()) }
                .widthIn(max = panelWidth)
                .fillMaxWidth()
                .onSizeChanged { panelSize.value = it }
                .clip(windowShape)
                .background(s.panel.copy(alpha = .84f))
                .border(1.dp, s.line, windowShape),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
        ) {
            // The header strip is 28 dp tall and holds, in order, the resize handle (once moved),
            // the drag area and the close button.
            Row(
                Modifier
                    .fillMaxWidth()
                    .height(28.dp)
                    .background(s.raised.copy(alpha = .82f))
                    .padding(start = 6.dp, end = 0.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The resize handle appears only after a move; before that the window keeps its
                // fixed widths.
                if (hasMoved.value) {
                    val resizeLabel = starText(lang, "Resize Layers window", "Redimensionner les calques", "Cambiar tamaño de capas")
                    LayerTooltip98(resizeLabel) {
                        // The pointerInput keys restart the drag detector whenever the mode or the
                        // container size changes, so the bounds captured in onDrag stay current.
                        Box(
                            Modifier
                                .size(36.dp, 28.dp)
                                .semantics(mergeDescendants = false) { contentDescription = resizeLabel }
                                .pointerInput(blendMenu.value, w, h) {
                                    // Drag deltas are subtracted because the window grows towards
                                    // the top-left from its bottom-end anchor. Dragging 10 px left
                                    // (d.x = -10) adds 10 px, converted to dp, to the width.
                                    detectDragGestures(
                                        onDrag = { _, d ->
                                            if (blendMenu.value) {
                                                // The blend list width is kept between 180 dp and
                                                // 96% of the available width, and its height between
                                                // 72 dp and 58% of the available height.
                                                blendWidth.value = (blendWidth.value - d.x.toDp()).coerceIn(180.dp, w * .96f)
                                                blendListHeight.value = (blendListHeight.value - d.y.toDp()).coerceIn(72.dp, h * .58f)
                                            } else {
                                                // The layer panel allows a narrower floor of 220 dp
                                                // and a taller body of up to 72% of the available
                                                // height. The body height also sets the layer list's
                                                // row area.
                                                layersWidth.value = (layersWidth.value - d.x.toDp()).coerceIn(220.dp, w * .96f)
                                                layersBodyHeight.value = (layersBodyHeight.value - d.y.toDp()).coerceIn(70.dp, h * .72f)
                                            }
                                        }
                                    )
                                },
                            contentAlignment = Alignment.Center
                        ) { Text("⤢", color = s.fg, fontSize = 18.sp) }
                    }
                }
                // weight(1f) gives the drag area all header width left over by the handle and the
                // close button. It is keyed on both limits so the gesture restarts with new bounds
                // after a resize.
                Box(
                    Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .pointerInput(maxLeftPx, maxUpPx) {
                            // clampOffset is passed by reference along with the limits and the two
                            // states, so the stored position can be clamped by the same rule the
                            // offset lambda uses.
                            layerDragGesture(hasMoved, position, maxLeftPx, maxUpPx, ::clampOffset)
                        },
                    contentAlignment = Alignment.CenterStart
                ) {
                    // The title followed by a short bar drawn in fg2, which marks the header as
                    // the place to grab.
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(title, color = s.fg, fontSize = 12.sp)
                        Box(Modifier.size(24.dp, 3.dp).background(s.fg2, RoundedCornerShape(2.dp)))
                    }
                }
                val closeLabel = starText(lang, "Close", "Fermer", "Cerrar")
                LayerTooltip98(closeLabel) { IconButton(onClose, Modifier.semantics(mergeDescendants = false) { contentDescription = closeLabel }) { Text("×", color = s.fg, fontSize = 18.sp) } }
            }
            // The panel shares blendMenu with this window and receives the current user-set
            // heights, which makes the resize handle's height changes visible immediately.
            Box(Modifier.padding(4.dp), contentAlignment = Alignment.TopStart) { LayerPanel72(vm, lang, blendMenu, layersBodyHeight.value, blendListHeight.value) }
        }
    }
}

// Keeps a panned offset between the given (negative) lower limits and zero on each axis.
private fun clampOffset(
    minX: Float,
    minY: Float,
    offset: Offset,
): Offset = Offset(
    offset.x.coerceIn(minX, 0f),
    offset.y.coerceIn(minY, 0f),
)

/**
 * A 28 dp icon button showing CyIcons.Fullscreen93 tinted fg, with closeLabel as its description,
 * that calls onClose when tapped.
 */
@Composable
private fun LayerWindowCloseButton(
    onClose: () -> Unit,
    closeLabel: String,
    s: Studio,
) {
    IconButton(
        onClick = onClose,
        modifier = Modifier.size(28.dp),
    ) {
        Icon(
            CyIcons.Fullscreen93,
            contentDescription = closeLabel,
            Modifier.size(16.dp),
            tint = s.fg,
        )
    }
}

/**
 * Layer panel. While the blend menu is open for a group it shows the blend-mode
 * list in place of the panel; otherwise it shows the panel body plus the rename
 * and background-colour dialogs.
 */
@Composable
fun LayerPanel72(
    vm: EditorViewModel,
    lang: String,
    blendMenuState: MutableState<Boolean> = remember { mutableStateOf(false) },
    bodyHeight: Dp = 220.dp,
    blendHeight: Dp = 108.dp,
) {
    // Picks the English, French or Spanish label for the current language.
    fun t(en: String, fr: String, es: String): String = when (lang) {
        "fr" -> fr
        "es" -> es
        else -> en
    }

    // The palette for the panel, the dialogs and the blend menu drawn by this function.
    val s = LocalStudio.current
    // asReversed gives a reversed view of the document's nodes, so the last node comes first in
    // the list and in the active-node search below.
    val nodes = vm.doc.nodes.asReversed()
    // The entered group wins, then the topmost selected node, then the topmost node.
    val active: SceneNode? = nodes.firstOrNull { it.id == vm.entered }
        ?: nodes.firstOrNull { it.id in vm.selection }
        ?: nodes.firstOrNull()
    // Queried once per composition; it gates almost every action in the body and is combined into
    // editable.
    val ready = vm.layerCommandsReady94()
    // Editable only if nothing in the active subtree is locked.
    val editable = ready && active != null && Tree.walk(listOf(active)).none { it.locked }

    // Holds the message shown under the footer; LayerRow's drag detection receives it and may
    // write to it.
    val hintState = remember { mutableStateOf<String?>(null) }
    // The opened state of the layer commands dropdown on the action rail.
    val menuState = remember { mutableStateOf(false) }
    // The opened state of the add-layer options dropdown under the preview.
    val addOptionsState = remember { mutableStateOf(false) }
    // Delegated so that writing blendMenu here writes the caller's state, which also switches the
    // window's width.
    var blendMenu by blendMenuState
    // Only groups carry a blend mode; any other active node, or none, shows Normal.
    val blend = (active as? GroupNode)?.layerBlend ?: LayerBlend.Normal
    // Each dialog state is kept both as a MutableState, which is passed to the body and menus that
    // open the dialogs, and as a delegated var for reads here.
    val renameState = remember { mutableStateOf(false) }
    var rename by renameState
    val nameState = remember { mutableStateOf("") }
    var name by nameState
    val paperWheelState = remember { mutableStateOf(false) }
    var paperWheel by paperWheelState
    // The starting value is opaque white, but the background swatch overwrites it with the current
    // paper just before opening the wheel.
    val paperColourState = remember { mutableStateOf(0xFFFFFFFFL) }
    var paperColour by paperColourState

    // Keyed on Unit, so this runs only when the panel leaves composition. It clears the blend
    // hover and the entered group, so the next panel starts from the selection.
    DisposableEffect(Unit) {
        onDispose {
            vm.blendHover = null
            vm.entered = null
        }
    }

    // The blend list replaces the panel only for a group. If blendMenu is set while a non-group is
    // active, the normal body shows instead.
    if (blendMenu && active is GroupNode) {
        // Choosing a mode applies it at once but leaves the list open; only the back button sets
        // blendMenu to false. The return also skips both dialogs.
        LayerBlendMenu(blend, lang, blendHeight, { blendMenu = false }) { vm.setLayerBlend(active.id, it) }
        return
    }

    // BoxWithConstraints lets the body size its preview and switch to compact swatches from the
    // real available width.
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        LayerPanelBody(
            bodyHeight, s, active, vm, ready, lang, addOptionsState, editable, nodes, hintState,
            paperColourState, paperWheelState, menuState, nameState, renameState, blend, blendMenuState,
        )
    }

    // Not shown when there is no active node, even if rename is set. The confirm button is
    // disabled for blank input and the name is trimmed, so a whitespace-only name is never passed
    // to renameLayer94.
    if (rename && active != null) {
        // Confirming hands the edited text to commitRename, which trims it and closes the dialog.
        // Dismissing or cancelling only closes it, so the layer name stays unchanged.
        AlertDialog(
            onDismissRequest = { rename = false },
            confirmButton = {
                TextButton(
                    onClick = { commitRename(vm, active, nameState, renameState) },
                    enabled = name.isNotBlank(),
                ) {
                    Icon(CyIcons.Check, null, Modifier.size(18.dp))
                }
            },
            dismissButton = {
                TextButton(onClick = { rename = false }) {
                    Icon(CyIcons.Close, null, Modifier.size(18.dp))
                    Text(t("Cancel", "Annuler", "Cancelar"))
                }
            },
            title = { Text(t("Rename layer", "Renommer le calque", "Renombrar capa")) },
            text = {
                LayerNameField(s, nameState)
            },
            containerColor = s.panel,
            titleContentColor = s.fg,
        )
    }

    // Changes made on the wheel only update paperColour; the document's paper changes only when
    // the confirm button calls applyPaperColour.
    if (paperWheel) {
        AlertDialog(
            onDismissRequest = { paperWheel = false },
            confirmButton = {
                TextButton(onClick = { applyPaperColour(vm, paperColourState, paperWheelState) }) {
                    Icon(CyIcons.Check, null, Modifier.size(18.dp))
                }
            },
            dismissButton = {
                TextButton(onClick = { paperWheel = false }) {
                    Icon(CyIcons.Close, null, Modifier.size(18.dp))
                    Text(t("Cancel", "Annuler", "Cancelar"))
                }
            },
            title = { Text(t("Background colour", "Couleur du fond", "Color de fondo")) },
            text = { ColourWheel94(paperColour, lang, { paperColour = it }, {}, { paperColour = it }) },
            containerColor = s.panel,
            titleContentColor = s.fg,
        )
    }
}

/*
 * Body of the layer panel: the preview strip with the canvas actions, the layer
 * list with its selection row and background swatches, the layer action rail,
 * and the footer with clipping, alpha lock, blend mode, opacity and hint.
 */
@Composable
private fun BoxWithConstraintsScope.LayerPanelBody(
    bodyHeight: Dp,
    s: Studio,
    active: SceneNode?,
    vm: EditorViewModel,
    ready: Boolean,
    lang: String,
    addOptions: MutableState<Boolean>,
    editable: Boolean,
    nodes: List<SceneNode>,
    hint: MutableState<String?>,
    paperColour: MutableState<Long>,
    paperWheel: MutableState<Boolean>,
    menu: MutableState<Boolean>,
    name: MutableState<String>,
    rename: MutableState<Boolean>,
    blend: LayerBlend,
    blendMenu: MutableState<Boolean>,
) {
    // The preview is 40% of the width, capped at 140 dp: 300 dp gives 120 dp, while 400 dp gives
    // the 140 dp cap.
    val previewWidth = minOf(maxWidth * 0.40f, 140.dp)
    // Five buttons share the preview width equally, so 120 dp gives 24 dp per button.
    val previewButton = previewWidth / 5
    // Below 300 dp the swatches shrink: rows drop from 50 dp to 40 dp, and the background tiles
    // drop from 18 dp to 14 dp.
    val compact = maxWidth < 300.dp
    val swatch = if (compact) 40.dp else 50.dp
    val transparency = if (compact) 14.dp else 18.dp
    Column(Modifier.fillMaxWidth()) {
        // The top row has a fixed height (bodyHeight) and three parts: the preview strip, the list
        // column and the action rail.
        Row(
            Modifier
                .fillMaxWidth()
                .height(bodyHeight),
            horizontalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            Column(
                Modifier
                    .width(previewWidth)
                    .fillMaxHeight()
                    .background(s.work),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(
                    Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .background(s.raised),
                ) {
                    // This thumbnail renders the whole document; each row below renders only its
                    // own node.
                    Thumbnail(vm.doc, Modifier.fillMaxSize())
                }
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                ) {
                    // The active node's id, or null when there is none, is the only argument
                    // besides the view model.
                    LayerGlyph98(t(lang, "New layer", "Nouveau calque", "Nueva capa"), CyIcons.Plus, ready, previewButton) { addDrawingLayerDefault(vm, active) }
                    LayerGlyph98(t(lang, "Flip canvas horizontally", "Retourner la toile horizontalement", "Voltear lienzo horizontalmente"), CyIcons.FlipH, ready, previewButton) { vm.changeCanvas73("horizontal") }
                    // The Box anchors the dropdown to this button, so the menu opens next to it.
                    Box {
                        LayerGlyph98(t(lang, "Add layer options", "Options d’ajout de calque", "Opciones para añadir capas"), CyIcons.FrameMore, ready, previewButton) { addOptions.value = true }
                        DropdownMenu(
                            expanded = addOptions.value,
                            onDismissRequest = { addOptions.value = false },
                            shape = RoundedCornerShape(14.dp),
                            containerColor = s.panel.copy(alpha = .88f),
                            tonalElevation = 0.dp,
                            border = BorderStroke(1.dp, s.line),
                        ) {
                            AddLayerOptionsMenu(s, vm, active, lang, ready, editable, addOptions)
                        }
                    }
                    LayerGlyph98(t(lang, "Flip canvas vertically", "Retourner la toile verticalement", "Voltear lienzo verticalmente"), CyIcons.FlipV, ready, previewButton) { vm.changeCanvas73("vertical") }
                    // The panel is cleared first and then the picker is requested. platform is
                    // nullable, so with no platform the tap only closes the panel.
                    LayerGlyph98(t(lang, "Import photo", "Importer une photo", "Importar foto"), CyIcons.Camera98, ready, previewButton) {
                        vm.panel = Panel.None
                        vm.platform?.pickDrawingImage69(true)
                    }
                }
            }
            Column(
                Modifier
                    .weight(1f)
                    .fillMaxHeight(),
            ) {
                val selectionLayer = t(lang, "Selection Layer", "Calque de sélection", "Capa de selección")
                val selectionHint = t(lang, "Tap to use Lasso", "Toucher pour ouvrir le lasso", "Toca para usar el lazo")
                // Built apart from the click so the row is tinted and reports selected while
                // paintLasso73 is set.
                val selectionSource = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 56.dp)
                    .background(if (vm.paintLasso73) s.create.copy(alpha = .24f) else s.raised)
                    .semantics {
                        contentDescription = selectionLayer
                        selected = vm.paintLasso73
                    }
                // A tap starts the lasso through beginPaintLasso85, and only while layer commands
                // are ready.
                Row(
                    selectionSource
                        .clickable(enabled = ready, onClickLabel = selectionHint, role = Role.Button) { vm.beginPaintLasso85() },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The selection flag gives this checker its tinted light squares instead of
                    // light grey.
                    Checker98(Modifier.width(swatch).height(56.dp), true)
                    Column(
                        Modifier
                            .weight(1f)
                            .padding(4.dp),
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                    ) {
                        Text(selectionLayer, color = s.fg, fontSize = 10.sp, lineHeight = 12.sp)
                        // The second line reads "Selection active" once paintBoundary73 is
                        // non-null, and the tap hint otherwise.
                        Text(if (vm.paintBoundary73 == null) selectionHint else t(lang, "Selection active", "Sélection active", "Selección activa"), color = s.fg2, fontSize = 9.sp, lineHeight = 11.sp)
                    }
                }
                // weight(1f) gives the list whatever height the selection row and background row
                // leave. The node-id keys keep each row's remembered drag state with its node when
                // the order changes.
                LazyColumn(
                    Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    itemsIndexed(nodes, key = { _, n -> n.id }) { index, node ->
                        LayerRow(index, node, nodes, active, s, ready, vm, lang, hint, swatch)
                    }
                }
                // The background row holds four 14 dp or 18 dp tiles: paper colour, transparent
                // light, transparent dark, and an unavailable paper-texture marker.
                Row(Modifier.fillMaxWidth().height(28.dp), horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(t(lang, "Background", "Fond", "Fondo"), Modifier.weight(1f), color = s.fg, fontSize = 8.sp, lineHeight = 9.sp, maxLines = 1)
                    LayerTooltip98(t(lang, "Background colour", "Couleur du fond", "Color de fondo")) {
                        BackgroundColourSwatch(transparency, vm, s, lang, ready, paperColour, paperWheel)
                    }
                    LayerTooltip98(t(lang, "Transparent background", "Fond transparent", "Fondo transparente")) {
                        TransparentBackgroundSwatch(transparency, s, lang, ready, vm, dark = false)
                    }
                    LayerTooltip98(t(lang, "Transparent background dark", "Fond transparent sombre", "Fondo transparente oscuro")) {
                        TransparentBackgroundSwatch(transparency, s, lang, ready, vm, dark = true)
                    }
                    LayerTooltip98(t(lang, "Paper texture unavailable", "Texture de papier indisponible", "Textura de papel no disponible")) {
                        // The texture tile is not clickable; it only draws a muted diagonal line
                        // and carries a description.
                        Box(Modifier.size(transparency).border(1.dp, s.fg).semantics {
                            contentDescription = t(lang, "Paper texture unavailable", "Texture de papier indisponible", "Textura de papel no disponible")
                        }) {
                            Canvas(Modifier.fillMaxSize()) { drawLine(s.muted, Offset(0f, size.height), Offset(size.width, 0f), strokeWidth = 1f) }
                        }
                    }
                }
            }
            // The rail is 26 dp wide and scrolls vertically, so all of its buttons stay reachable
            // when bodyHeight is small.
            Column(
                Modifier
                    .width(26.dp)
                    .fillMaxHeight()
                    .background(s.work)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.SpaceEvenly,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Clear and delete need editable, meaning ready, an active node and no locked node
                // in its subtree. Invert additionally needs LayerCommands94.canInvert for that
                // node.
                LayerGlyph98(t(lang, "Clear layer contents", "Vider le contenu du calque", "Vaciar contenido de capa"), CyIcons.ClearLayer98, editable, 26.dp) { active?.let { vm.clearLayer94(it.id) } }
                LayerGlyph98(t(lang, "Invert layer colours", "Inverser les couleurs du calque", "Invertir colores de capa"), CyIcons.Invert94, editable && active != null && LayerCommands94.canInvert(vm.doc, active.id), 26.dp) { active?.let { vm.invertLayer94(it.id) } }
                // Moving and flipping also need the active node to be visible, so a hidden layer
                // cannot be moved or flipped.
                LayerGlyph98(t(lang, "Move layer", "Déplacer le calque", "Mover capa"), CyIcons.MoveLayer98, editable && active != null && active.visible, 26.dp) { active?.let { vm.moveLayer94(it.id) } }
                LayerGlyph98(t(lang, "Flip layer horizontally", "Retourner le calque horizontalement", "Voltear capa horizontalmente"), CyIcons.FlipH, editable && active != null && active.visible, 26.dp) { active?.let { vm.flipLayer94(it.id, true) } }
                LayerGlyph98(t(lang, "Flip layer vertically", "Retourner le calque verticalement", "Voltear capa verticalmente"), CyIcons.FlipV, editable && active != null && active.visible, 26.dp) { active?.let { vm.flipLayer94(it.id, false) } }
                // Merge down checks only ready and LayerEdits72.canMergeDown, not editable, so a
                // lock in the active subtree does not disable it here.
                LayerGlyph98(t(lang, "Merge down", "Fusionner vers le bas", "Combinar hacia abajo"), CyIcons.MergeDown94, ready && active?.let { LayerEdits72.canMergeDown(vm.doc, it.id) } == true, 26.dp) { active?.let { vm.mergeLayer72(it.id) } }
                LayerGlyph98(t(lang, "Delete layer", "Supprimer le calque", "Eliminar capa"), CyIcons.Trash, editable, 26.dp) { active?.let { vm.deleteLayer94(it.id) } }
                // FX is plain text with a tooltip and a description; nothing happens when it is
                // tapped.
                LayerTooltip98(t(lang, "Adjustment layers unavailable", "Calques de réglage indisponibles", "Capas de ajuste no disponibles")) {
                    Text("FX", Modifier.semantics { contentDescription = t(lang, "Adjustment layers unavailable", "Calques de réglage indisponibles", "Capas de ajuste no disponibles") }, color = s.muted, fontSize = 11.sp)
                }
                Box {
                    // The commands menu needs only ready and an active node, not editable, so a
                    // locked layer can still be unlocked from it.
                    LayerGlyph98(t(lang, "Layer commands", "Commandes du calque", "Comandos de capa"), CyIcons.LayerMenu98, ready && active != null, 26.dp) { menu.value = true }
                    DropdownMenu(expanded = menu.value, onDismissRequest = { menu.value = false }) {
                        LayerCommandsMenu(active, vm, editable, lang, menu, name, rename)
                    }
                }
            }
        }
        Row(
            Modifier
                .fillMaxWidth()
                .height(32.dp)
                .background(s.work),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Clipping and alpha lock exist only on groups, so for any other node both read false
            // and both buttons stay disabled.
            val group = active as? GroupNode
            val clipped = group?.clipToLayerBelow == true
            val alphaLocked = group?.alphaLocked == true
            // An already clipped group can always be unclipped; turning clipping on also needs
            // vm.canClipLayer.
            LayerGlyph98(t(lang, "Clipping", "Écrêtage", "Recorte"), CyIcons.ClipLayer98, editable && group != null && (clipped || vm.canClipLayer(group.id)), 32.dp, clipped) { group?.let { vm.toggleLayerClipping(it.id) } }
            LayerGlyph98(t(lang, "Alpha Lock", "Verrou alpha", "Bloqueo alfa"), CyIcons.Lock, editable && group != null, 32.dp, alphaLocked) { group?.let { vm.toggleLayerAlphaLock(it.id) } }
            // This only opens the blend list; the list replaces the panel on the next composition
            // because blendMenu is shared state.
            TextButton(
                onClick = { blendMenu.value = true },
                modifier = Modifier
                    .weight(1f)
                    .semantics { layerBlendDescription(blend, lang) },
                enabled = editable && active is GroupNode,
            ) {
                Text(blend.title, color = s.fg, fontSize = 11.sp)
            }
        }
        // The opacity slider appears only when there is an active node.
        if (active != null) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(32.dp)
                    .background(s.work),
            ) {
                // The slider works in percent: opacity 0.35 shows as 35 on a 0–100 scale in steps
                // of 1. It is disabled while the layer is locked or during playback, recording,
                // frame editing or text editing.
                BottomSlider93(
                    t(lang, "Layer opacity", "Opacité du calque", "Opacidad de capa"),
                    (100 * active.opacity).toFloat(),
                    0f..100f,
                    1f,
                    "%",
                    !active.locked && !vm.playing && !vm.recording && !vm.frameEditing73 && !vm.textEditing73,
                    Modifier.fillMaxSize(),
                    { vm.finishLayerGesture94() },
                    Color.White.takeIf { LocalWhiteDrawingSettings.current },
                ) { previewOpacity(vm, active, it) }
            }
        }
        // The hint appears only while hint holds a message.
        hint.value?.let { Text(it, Modifier.padding(4.dp), color = s.fg, fontSize = 9.sp) }
    }
}
// One row of the layer list: thumbnail, name, opacity and mode, and visibility. A tap makes the
// layer active; a long press and drag moves it up or down the list.
@Composable
private fun LayerRow(
    index: Int,
    node: SceneNode,
    nodes: List<SceneNode>,
    active: SceneNode?,
    s: Studio,
    ready: Boolean,
    vm: EditorViewModel,
    lang: String,
    hint: MutableState<String?>,
    swatch: Dp,
) {
    // These three states survive recomposition for each row and are handed to detectLayerDrag,
    // which works through them.
    val distance = remember { mutableStateOf(0f) }
    val started = remember { mutableStateOf(false) }
    val allowed = remember { mutableStateOf(false) }
    // The row's height in pixels, equal to the swatch size, which is handed to the drag detector.
    val rowPx = with(LocalDensity.current) { swatch.toPx() }
    val reorderLabel = t(lang, "Drag to reorder layers", "Glisser pour réordonner les calques", "Arrastra para reordenar capas")
    // If the row leaves composition while a drag has started, the layer gesture is finished so the
    // view model is not left in the middle of a gesture.
    DisposableEffect(node.id) { onDispose { if (started.value) vm.finishLayerGesture94() } }
    Row(
        Modifier
            .fillMaxWidth()
            .height(swatch)
            .background(if (node.id == active?.id) s.create.copy(alpha = .24f) else s.raised)
            .semantics { contentDescription = node.name; selected = node.id == active?.id }
            .clickable(enabled = ready) { vm.selectOnly(node.id) }
            .pointerInput(node.id, ready) { detectLayerDrag(reorderLabel, vm, node, hint, distance, started, allowed, rowPx) },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(swatch)) {
            Checker98(Modifier.fillMaxSize())
            // Copying the document with only this node renders a per-layer thumbnail over the
            // checker.
            Thumbnail(vm.doc.copy(nodes = listOf(node)), Modifier.fillMaxSize())
        }
        Column(Modifier.weight(1f).padding(4.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(node.name, color = s.fg, fontSize = 10.sp, lineHeight = 12.sp, maxLines = 1)
            // Opacity 0.754 reads "75%", followed by the blend title; non-groups always show
            // Normal.
            Text("${(node.opacity * 100).roundToInt()}% · ${((node as? GroupNode)?.layerBlend ?: LayerBlend.Normal).title}", color = s.fg2, fontSize = 9.sp, lineHeight = 11.sp, maxLines = 1)
        }
        // Visibility can be toggled only when ready and when the node itself is not locked.
        LayerGlyph98(
            if (node.visible) t(lang, "Hide layer", "Masquer le calque", "Ocultar capa") else t(lang, "Show layer", "Afficher le calque", "Mostrar capa"),
            if (node.visible) CyIcons.Eye else CyIcons.EyeOff, ready && !node.locked, 26.dp,
        ) { vm.setVisible(node.id, !node.visible) }
    }
}

// Items of the add-layer dropdown menu; each action first closes the menu, then runs.
@Composable
private fun ColumnScope.AddLayerOptionsMenu(
    s: Studio, vm: EditorViewModel, active: SceneNode?, lang: String, ready: Boolean,
    editable: Boolean, addOptions: MutableState<Boolean>
) {
    // Disabled items use the foreground colour at 48% alpha, so the two disabled items stay
    // readable but dimmed.
    val itemColors = MenuDefaults.itemColors(
        textColor = s.fg,
        leadingIconColor = s.fg,
        disabledTextColor = s.fg.copy(alpha = 0.48f),
        disabledLeadingIconColor = s.fg.copy(alpha = 0.48f),
    )
    // remember is keyed on vm, active and lang, so the callback is rebuilt whenever the active
    // node or the language changes. Here the folder name and true are passed to addDrawingLayer68.
    val onFolder = remember(vm, active, lang) {
        {
            addOptions.closeAndRun {
                vm.addDrawingLayer68(active?.id, t(lang, "Folder", "Dossier", "Carpeta"), true)
            }
        }
    }
    val onVector = remember(vm, active, lang) {
        {
            addOptions.closeAndRun {
                vm.addDrawingLayer68(active?.id, t(lang, "Vector layer", "Calque vectoriel", "Capa vectorial"))
            }
        }
    }
    // With no active node the item only closes the menu, although it is already disabled whenever
    // editable is false.
    val onDuplicateLayer = remember(active, vm) {
        { addOptions.closeAndRun { active?.let { vm.duplicateLayer72(it.id) } } }
    }
    val onAddFromCanvas = remember(vm, active) {
        { addOptions.closeAndRun { vm.addLayerFromCanvas(active?.id) } }
    }
    DropdownMenuItem(
        text = { Text(t(lang, "Add folder", "Ajouter un dossier", "Añadir carpeta")) },
        onClick = onFolder,
        leadingIcon = { Icon(Icons.Default.Add, contentDescription = null) },
        enabled = ready,
        colors = itemColors,
    )
    DropdownMenuItem(
        text = { Text(t(lang, "Add vector layer", "Ajouter un calque vectoriel", "Añadir capa vectorial")) },
        onClick = onVector,
        leadingIcon = { Icon(Icons.Default.Create, contentDescription = null) },
        enabled = ready,
        colors = itemColors,
    )
    // The 3D and adjustment layer entries are always disabled and have empty click handlers.
    DropdownMenuItem(
        text = { Text(t(lang, "Add 3D layer", "Ajouter un calque 3D", "Añadir capa 3D")) },
        onClick = {},
        leadingIcon = { Icon(Icons.Default.Build, contentDescription = null) },
        enabled = false,
        colors = itemColors,
    )
    DropdownMenuItem(
        text = { Text(t(lang, "Add adjustment layer", "Ajouter un calque de réglage", "Añadir capa de ajuste")) },
        onClick = {},
        leadingIcon = { Icon(Icons.Default.Settings, contentDescription = null) },
        enabled = false,
        colors = itemColors,
    )
    DropdownMenuItem(
        text = { Text(t(lang, "Duplicate layer", "Dupliquer le calque", "Duplicar capa")) },
        onClick = onDuplicateLayer,
        leadingIcon = { Icon(Icons.Default.AddCircle, contentDescription = null) },
        enabled = editable,
        colors = itemColors,
    )
    DropdownMenuItem(
        text = { Text(t(lang, "Add layer from canvas", "Ajouter un calque depuis la toile", "Añadir capa desde el lienzo")) },
        onClick = onAddFromCanvas,
        leadingIcon = { Icon(Icons.Default.Edit, contentDescription = null) },
        enabled = ready,
        colors = itemColors,
    )
}

/**
 * The menu state is set to false before the action runs, so the dropdown is already dismissed even
 * if the action fails.
 */
private fun androidx.compose.runtime.MutableState<Boolean>.closeAndRun(action: () -> Unit) {
    value = false
    action()
}

/**
 * The same call as the folder and vector options, but with only the target id and no name.
 */
private fun addDrawingLayerDefault(vm: EditorViewModel, active: SceneNode?) {
    vm.addDrawingLayer68(active?.id)
}

// Background swatches of the layer panel: paper colour, transparent, transparent dark.
@Composable
private fun BackgroundColourSwatch(
    tile: Dp,
    vm: EditorViewModel,
    studio: Studio,
    lang: String,
    ready: Boolean,
    paperColour: MutableState<Long>,
    paperWheel: MutableState<Boolean>,
) {
    // When there is no paper, the swatch shows white.
    val paper = vm.doc.artboard.paper
    Box(
        Modifier.size(tile)
          .background(if (paper != null) Color(paper.argb) else Color.White)
          .border(1.dp, studio.fg)
          .semantics { contentDescription = t(lang, "Background colour",
              "Couleur du fond", "Color de fondo") }
          .clickable(enabled = ready) {
              // Opens the colour wheel preset to the current paper, white when there is none
              val current = vm.doc.artboard.paper
              paperColour.value = current?.argb ?: 0xFFFFFFFFL
              // The paper is read from the document at tap time rather than from the value
              // captured during composition, so the wheel opens on the paper currently in use.
              paperWheel.value = true
          }
    )
}

// Clears the paper and sets the dark checker on or off. The dark button differs only in that flag.
@Composable
private fun TransparentBackgroundSwatch(tile: Dp, studio: Studio, lang: String, ready: Boolean, vm: EditorViewModel, dark: Boolean) {
    // setTransparencyDark98 runs before the paper is cleared; both light and dark tiles set the
    // paper to null.
    Box(
        Modifier.size(tile).border(1.dp, studio.fg)
          .semantics { contentDescription = if (dark) t(lang, "Transparent background dark",
              "Fond transparent sombre", "Fondo transparente oscuro") else t(lang, "Transparent background",
              "Fond transparent", "Fondo transparente") }
          .clickable(enabled = ready) { vm.setTransparencyDark98(dark); vm.canvasPaper94(null) }
    ) { Checker98(Modifier.fillMaxSize(), dark = dark) }
}

/**
 * Each item closes the menu first. Rename and lock are always enabled, so a locked layer can be
 * unlocked and renamed. Duplicate needs editable, and the two move items follow vm.canReorder.
 */
@Composable
private fun ColumnScope.LayerCommandsMenu(
  active: SceneNode?,
  vm: EditorViewModel,
  editable: Boolean,
  lang: String,
  menu: MutableState<Boolean>,
  name: MutableState<String>,
  rename: MutableState<Boolean>,
) {
  DropdownMenuItem(
    text = { Text(t(lang, "Rename layer", "Renommer le calque", "Renombrar capa")) },
    onClick = remember(active) { {
      menu.value = false
      // The current name seeds the field. With no active node the field starts empty, which keeps
      // the confirm button disabled.
      name.value = active?.name ?: ""
      rename.value = true
    } },
  )
  DropdownMenuItem(
    text = {
      Text(
        t(
          lang,
          if (active?.locked == true) "Unlock layer" else "Lock layer",
          if (active?.locked == true) "Déverrouiller le calque" else "Verrouiller le calque",
          if (active?.locked == true) "Desbloquear capa" else "Bloquear capa",
        ),
      )
    },
    onClick = remember(active, vm) { {
      menu.value = false
      // Toggles the lock based on the node as it was captured when remember last ran, keyed on
      // active.
      active?.let { vm.setLocked(it.id, !it.locked) }
    } },
  )
  DropdownMenuItem(
    text = { Text(t(lang, "Duplicate layer", "Dupliquer le calque", "Duplicar capa")) },
    onClick = remember(active, vm) { {
      menu.value = false
      active?.let { vm.duplicateLayer72(it.id) }
    } },
    enabled = editable,
  )
  // Worked out on every composition, so the move items are disabled when the node cannot go
  // further in that direction.
  val canMoveUp = active?.let { vm.canReorder(it.id, true) } == true
  DropdownMenuItem(
    text = { Text(t(lang, "Move layer up", "Monter le calque", "Subir capa")) },
    onClick = remember(active, vm) { {
      menu.value = false
      active?.let { vm.reorderLayer(it.id, true) }
    } },
    enabled = canMoveUp,
  )
  val canMoveDown = active?.let { vm.canReorder(it.id, false) } == true
  DropdownMenuItem(
    text = { Text(t(lang, "Move layer down", "Descendre le calque", "Bajar capa")) },
    onClick = remember(active, vm) { {
      menu.value = false
      active?.let { vm.reorderLayer(it.id, false) }
    } },
    enabled = canMoveDown,
  )
}

/**
 * The spoken text is the localized label, a middle dot, and the mode's title, for example the
 * label followed by "· Normal" when no mode is set.
 */
private fun SemanticsPropertyReceiver.layerBlendDescription(
  blend: LayerBlend,
  lang: String,
) {
  contentDescription = "${t(lang, "Layer blend mode", "Mode de fusion", "Modo de fusión")} · ${blend.title}"
}

/** Previews the active layer's opacity from a percentage value. */
private fun previewOpacity(
  vm: EditorViewModel,
  active: SceneNode,
  value: Float,
) {
  // Converts the slider's percent back to a fraction: 35 becomes 0.35.
  vm.previewLayerOpacity94(active.id, (value / 100f))
}

/** Renames the active layer to the edited text, trimmed, and ends renaming. */
private fun commitRename(
  vm: EditorViewModel,
  active: SceneNode,
  name: MutableState<String>,
  rename: MutableState<Boolean>,
) {
  // Trimming removes outer spaces, so "  Ink  " is stored as "Ink".
  vm.renameLayer94(active.id, name.value.trim())
  rename.value = false
}

@Composable
private fun LayerNameField(s: Studio, name: MutableState<String>) {
  val text = name.value
  // take(80) caps the name, so pasting 100 characters keeps the first 80.
  val update = remember {
    { value: String -> name.value = value.take(80) }
  }
  OutlinedTextField(
    value = text,
    onValueChange = update,
    singleLine = true,
    colors = OutlinedTextFieldDefaults.colors(
      focusedTextColor = s.fg,
      unfocusedTextColor = s.fg,
    ),
  )
}

/**
 * Writes the picked colour as the document's paper, then closes the colour dialog.
 */
private fun applyPaperColour(
  vm: EditorViewModel,
  paperColour: MutableState<Long>,
  paperWheel: MutableState<Boolean>,
) {
  vm.canvasPaper94(paperColour.value)
  paperWheel.value = false
}

// ---------------------------------------------------------------------------
// Checker background 98: transparency checkerboard / selection tint.
// ---------------------------------------------------------------------------

@Composable
private fun Checker98(modifier: Modifier, selection: Boolean = false, dark: Boolean = false) {
    // Always an 8 × 8 grid whatever the size, so a 40 dp swatch gets 5 dp squares. The dark flag
    // takes priority over the selection tint.
    Canvas(modifier) {
        val cell = 8
        for (cy in 0 until cell) for (cx in 0 until cell) {
            // A square is light when cx + cy is even, so (0,0) is white or dark grey and (1,0) is
            // the other colour.
            val alt = (cx + cy) % 2 == 0
            val c = if (dark) (if (alt) Color.DarkGray else Color.Gray)
                    else (if (alt) Color.White else (if (selection) Color(0xFFFFCECE) else Color.LightGray))
            // Each square's position and size are computed from the canvas size in floats, so the
            // grid fills the canvas exactly even when the size is not a multiple of 8.
            drawRect(c, Offset(cx * size.width / cell, cy * size.height / cell), Size(size.width / cell, size.height / cell))
        }
    }
}

@Composable
private fun LayerGlyph98(
    label: String,
    icon: ImageVector,
    enabled: Boolean,
    width: Dp = 28.dp,
    selected: Boolean? = null,
    onClick: () -> Unit,
) {
    // A 26 dp tall button with a tooltip. When it is disabled, the icon is drawn at 30% alpha and
    // clicks are ignored.
    val studio = LocalStudio.current
    LayerTooltip98(label) {
        // A selected value of true tints the background. A null value leaves the selected
        // semantics unset, so only toggle buttons announce a state.
        Box(Modifier
            .width(width)
            .height(26.dp)
            .background(if (selected == true) studio.create.copy(alpha = .24f) else Color.Transparent)
            .semantics { contentDescription = label; role = Role.Button; selected?.let { this.selected = it } }
            .clickable(enabled, onClick = onClick), Alignment.Center) {
            Icon(icon, null, Modifier.size(17.dp), studio.fg.copy(alpha = if (enabled) 1f else .3f))
        }
    }
}

// Wraps the content in a plain tooltip showing the given label, styled from the studio theme.
@Composable
@OptIn(ExperimentalMaterial3Api::class)
private fun LayerTooltip98(label: String, content: @Composable () -> Unit) {
    // The tooltip uses the raised and fg colours, and each call remembers its own tooltip state.
    val studio = LocalStudio.current
    TooltipBox(
        positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
        tooltip = {
            PlainTooltip(containerColor = studio.raised, contentColor = studio.fg) {
                Text(label)
            }
        },
        state = rememberTooltipState(),
        content = content,
    )
}

/** Blend-mode menu in the panel (header with back + Blend/Tone tabs + groups) — layout only. */
@Composable
private fun LayerBlendMenu(
    current: LayerBlend,
    lang: String,
    listHeight: Dp,
    onClose: () -> Unit,
    onSelect: (LayerBlend) -> Unit,
) {
    val s = LocalStudio.current
    // The list starts on the tone tab when the current mode is a screen tone. remember has no key,
    // so a tab picked by the user is kept while the list stays open.
    var showTone by remember { mutableStateOf(current.isScreenTone) }
    val scroll = rememberScrollState()
    LaunchedEffect(showTone) { scroll.scrollTo(0) }   // jump to the top when the tab changes
    Column(Modifier.fillMaxWidth().padding(horizontal = 6.dp)) {
        // Header: title + close
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = t(lang, "Layer mode", "Mode du calque", "Modo de capa"),
                modifier = Modifier.weight(1f), color = s.fg, fontSize = 12.sp,
            )
            TextButton(onClick = onClose) {
                Icon(CyIcons.Back, contentDescription = null, modifier = Modifier.size(16.dp), tint = s.fg)
                Spacer(Modifier.width(4.dp))
                Text(t(lang, "Back to layers", "Retour aux calques", "Volver a capas"), color = s.fg, fontSize = 11.sp)
            }
        }
        // "Blend / Tone" tabs
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            FilterChip(
                selected = !showTone, onClick = { showTone = false },
                label = { Text(t(lang, "Blending Mode", "Mode de fusion", "Modo de fusión")) },
                modifier = Modifier.weight(1f),
            )
            FilterChip(
                selected = showTone, onClick = { showTone = true },
                label = { Text(t(lang, "Screen Tone", "Trame", "Trama")) },
                modifier = Modifier.weight(1f),
            )
        }
        // Scrollable list grouped by heading (directly under the tabs)
        Column(Modifier.fillMaxWidth().heightIn(max = listHeight).verticalScroll(scroll)) {
            // Each group is a range between two LayerBlend entries, compared by declaration order,
            // so every mode declared between the two ends appears under that heading.
            val groups: List<Pair<String, ClosedRange<LayerBlend>>> = if (showTone) {
                listOf(
                    t(lang, "Dot Patterns", "Motifs à points", "Tramas de puntos") to (LayerBlend.DotL4..LayerBlend.DotL16),
                    t(lang, "Horizontal Line Patterns", "Lignes horizontales", "Líneas horizontales") to (LayerBlend.LineH4..LayerBlend.LineH16),
                    t(lang, "Vertical Line Patterns", "Lignes verticales", "Líneas verticales") to (LayerBlend.LineV4..LayerBlend.LineV16),
                    t(lang, "Cross-Hatch / Mesh Patterns", "Hachures croisées", "Tramas cruzadas") to (LayerBlend.CrossL4..LayerBlend.CrossL16),
                )
            } else {
                // Normal..Normal selects just Normal, and its empty heading suppresses a title
                // above it.
                listOf(
                    "" to (LayerBlend.Normal..LayerBlend.Normal),
                    t(lang, "Darken Group", "Groupe Obscurcir", "Grupo Oscurecer") to (LayerBlend.Darken..LayerBlend.DarkerColor),
                    t(lang, "Lighten Group", "Groupe Éclaircir", "Grupo Aclarar") to (LayerBlend.Lighten..LayerBlend.LighterColor),
                    t(lang, "Contrast Group", "Groupe Contraste", "Grupo Contraste") to (LayerBlend.Overlay..LayerBlend.HardMix),
                    t(lang, "Comparative Group", "Groupe Comparatif", "Grupo Comparativo") to (LayerBlend.Invert..LayerBlend.Divide),
                    t(lang, "Component Group (HSL)", "Groupe Composantes (HSL)", "Grupo Componentes (HSL)") to (LayerBlend.Hue..LayerBlend.Luminosity),
                )
            }
            groups.forEach { (heading, range) ->
                if (heading.isNotEmpty()) {
                    Text(heading, color = s.fg2, fontSize = 12.sp,
                        modifier = Modifier.padding(top = 12.dp, bottom = 4.dp))
                }
                // Filtering entries keeps declaration order inside each group; a mode outside
                // every range is never listed.
                LayerBlend.entries.filter { it in range }.forEach { mode ->
                    TextButton(
                        onClick = { onSelect(mode) },
                        modifier = Modifier.fillMaxWidth().semantics { selected = mode == current },
                    ) {
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            // The current mode gets a check mark followed by an 8 dp gap, and it
                            // is also marked selected in semantics.
                            if (mode == current) {
                                Icon(CyIcons.Check, contentDescription = null, modifier = Modifier.size(16.dp), tint = s.create)
                                Spacer(Modifier.width(8.dp))
                            }
                            Text(mode.title, color = s.fg)
                        }
                    }
                }
            }
        }
    }
}
