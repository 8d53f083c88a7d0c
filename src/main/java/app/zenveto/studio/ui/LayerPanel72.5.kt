package app.zenveto.studio.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.zenveto.core.doc.GroupNode
import app.zenveto.core.doc.LayerBlend
import app.zenveto.core.doc.LayerCommands94
import app.zenveto.core.doc.LayerEdits72
import app.zenveto.core.doc.SceneNode

/*
 * Body of the layer panel: the preview strip with the canvas actions, the layer
 * list with its selection row and background swatches, the layer action rail,
 * and the footer with clipping, alpha lock, blend mode, opacity and hint.
 */
@Composable
private fun BoxWithConstraintsScope.LayerPanel72BodyAndFooter(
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
    paperColour: MutableState<Boolean>,
    paperWheel: MutableState<Boolean>,
    menu: MutableState<Boolean>,
    name: MutableState<String>,
    rename: MutableState<Boolean>,
    blend: LayerBlend,
    blendMenu: MutableState<Boolean>,
) {
    // The preview column takes 40% of the panel width, capped at 140dp. At 300dp wide it gets
    // 120dp; at 400dp the cap applies and it stays at 140dp.
    val previewWidth = minOf(maxWidth * 0.40f, 140.dp)
    // Five glyphs share the row under the thumbnail, so each is a fifth of the column width. At
    // 120dp that makes each one 24dp, and all five always fit without wrapping.
    val previewButton = previewWidth / 5
    // Below 300dp the background swatches and layer thumbnails shrink, leaving room for the layer
    // text next to the fixed side rail.
    val compact = maxWidth < 300.dp
    val swatch = if (compact) 40.dp else 50.dp
    val transparency = if (compact) 14.dp else 18.dp
    Column(Modifier.fillMaxWidth()) {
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
                // The thumbnail fills the preview column's height above the button row.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .background(s.raised),
                ) {
                    Thumbnail(vm.doc, Modifier.fillMaxSize())
                }
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                ) {
                    LayerGlyph98(LayerPanel72T(lang, "New layer", "Nouveau calque", "Nueva capa"), CyIcons.plus, ready, previewButton) { vm.newLayer(active) }
                    LayerGlyph98(LayerPanel72T(lang, "Flip canvas horizontally", "Retourner la toile horizontalement", "Voltear lienzo horizontalmente"), CyIcons.flipH, ready, previewButton) { vm.changeCanvas73("horizontal") }
                    Box {
                        LayerGlyph98(LayerPanel72T(lang, "Add layer options", "Options d’ajout de calque", "Opciones para añadir capas"), CyIcons.frameMore, ready, previewButton) { addOptions.value = true }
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
                    LayerGlyph98(LayerPanel72T(lang, "Flip canvas vertically", "Retourner la toile verticalement", "Voltear lienzo verticalmente"), CyIcons.flipV, ready, previewButton) { vm.changeCanvas73("vertical") }
                    LayerGlyph98(LayerPanel72T(lang, "Import photo", "Importer une photo", "Importar foto"), CyIcons.camera98, ready, previewButton) {
                        // The panel is closed before the image picker opens.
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
                val selectionLayer = LayerPanel72T(lang, "Selection Layer", "Calque de sélection", "Capa de selección")
                val selectionHint = LayerPanel72T(lang, "Tap to use Lasso", "Toucher pour ouvrir le lasso", "Toca para usar el lazo")
                val selectionSource = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 56.dp)
                    .background(if (vm.paintLasso73) s.create.copy(alpha = .24f) else s.raised)
                    .semantics {
                        contentDescription = selectionLayer
                        selected = vm.paintLasso73
                    }
                // The selection row only responds once ready. Tapping it starts the lasso, and its
                // semantics report it selected while the lasso is active.
                Row(
                    selectionSource
                        .clickable(enabled = ready, onClickLabel = selectionHint, role = Role.Button) { vm.beginPaintLasso85() },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Checker98(Modifier.width(swatch).height(56.dp), true)
                    Column(
                        Modifier
                            .weight(1f)
                            .padding(4.dp),
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                    ) {
                        Text(selectionLayer, color = s.fg, fontSize = 10.sp, lineHeight = 12.sp)
                        // The tap hint gives way to a status line once a selection boundary
                        // exists.
                        Text(if (vm.paintBoundary73 == null) selectionHint else LayerPanel72T(lang, "Selection active", "Sélection active", "Selección activa"), color = s.fg2, fontSize = 9.sp, lineHeight = 11.sp)
                    }
                }
                // The list takes whatever height is left between the selection row and the 28dp
                // background row.
                LazyColumn(
                    Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    // Rows are keyed by node id, so row state follows a layer when the list is
                    // reordered. Compose rejects duplicate keys, so ids in nodes must be unique.
                    itemsIndexed(nodes, key = { _, n -> n.id }) { index, node ->
                        LayerRow(index, node, nodes, active, s, ready, vm, lang, hint, swatch)
                    }
                }
                Row(Modifier.fillMaxWidth().height(28.dp), horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(LayerPanel72T(lang, "Background", "Fond", "Fondo"), Modifier.weight(1f), color = s.fg, fontSize = 8.sp, lineHeight = 9.sp, maxLines = 1)
                    LayerTooltip98(LayerPanel72T(lang, "Background colour", "Couleur du fond", "Color de fondo")) {
                        BackgroundColourSwatch(transparency, vm, s, lang, ready, paperColour, paperWheel)
                    }
                    LayerTooltip98(LayerPanel72T(lang, "Transparent background", "Fond transparent", "Fondo transparente")) {
                        TransparentBackgroundSwatch(transparency, s, lang, ready, vm, dark = false)
                    }
                    LayerTooltip98(LayerPanel72T(lang, "Transparent background dark", "Fond transparent sombre", "Fondo transparente oscuro")) {
                        TransparentBackgroundSwatch(transparency, s, lang, ready, vm, dark = true)
                    }
                    LayerTooltip98(LayerPanel72T(lang, "Paper texture unavailable", "Texture de papier indisponible", "Textura de papel no disponible")) {
                        Box(Modifier.size(transparency).border(1.dp, s.fg).semantics {
                            contentDescription = LayerPanel72T(lang, "Paper texture unavailable", "Texture de papier indisponible", "Textura de papel no disponible")
                        }) {
                            // A diagonal stroke marks the paper swatch as unavailable. It has no
                            // click handler.
                            Canvas(Modifier.fillMaxSize()) { drawLine(s.muted, Offset(0f, size.height), Offset(size.width, 0f), strokeWidth = 1f) }
                        }
                    }
                }
            }
            // The rail holds nine controls at 26dp each. It scrolls so they stay reachable when
            // bodyHeight is shorter than that.
            Column(
                Modifier
                    .width(26.dp)
                    .fillMaxHeight()
                    .background(s.work)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.SpaceEvenly,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Clear and delete are gated on editable alone. The let makes a tap do nothing
                // when no layer is active.
                LayerGlyph98(LayerPanel72T(lang, "Clear layer contents", "Vider le contenu du calque", "Vaciar contenido de capa"), CyIcons.clearLayer98, editable, 26.dp) { active?.let { vm.clearLayer94(it.id) } }
                // Invert is enabled only when the document command reports it can apply to this
                // layer.
                LayerGlyph98(LayerPanel72T(lang, "Invert layer colours", "Inverser les couleurs du calque", "Invertir colores de capa"), CyIcons.invert94, editable && active != null && LayerCommands94.canInvert(vm.doc, active.id), 26.dp) { active?.let { vm.invertLayer94(it.id) } }
                // Move and both flips need a visible active layer.
                LayerGlyph98(LayerPanel72T(lang, "Move layer", "Déplacer le calque", "Mover capa"), CyIcons.moveLayer98, editable && active != null && active.visible, 26.dp) { active?.let { vm.moveLayer94(it.id) } }
                LayerGlyph98(LayerPanel72T(lang, "Flip layer horizontally", "Retourner le calque horizontalement", "Voltear capa horizontalmente"), CyIcons.flipH, editable && active != null && active.visible, 26.dp) { active?.let { vm.flipLayer94(it.id, true) } }
                LayerGlyph98(LayerPanel72T(lang, "Flip layer vertically", "Retourner le calque verticalement", "Voltear capa verticalmente"), CyIcons.flipV, editable && active != null && active.visible, 26.dp) { active?.let { vm.flipLayer94(it.id, false) } }
                // Merge down is gated on ready rather than editable. The == true comparison turns
                // a missing active node into false.
                LayerGlyph98(LayerPanel72T(lang, "Merge down", "Fusionner vers le bas", "Combinar hacia abajo"), CyIcons.mergeDown94, ready && active?.let { LayerEdits72.canMergeDown(vm.doc, it.id) } == true, 26.dp) { active?.let { vm.mergeLayer72(it.id) } }
                LayerGlyph98(LayerPanel72T(lang, "Delete layer", "Supprimer le calque", "Eliminar capa"), CyIcons.trash, editable, 26.dp) { active?.let { vm.deleteLayer94(it.id) } }
                // FX is a label rather than a button, so it never triggers an action.
                LayerTooltip98(LayerPanel72T(lang, "Adjustment layers unavailable", "Calques de réglage indisponibles", "Capas de ajuste no disponibles")) {
                    Text("FX", Modifier.semantics { contentDescription = LayerPanel72T(lang, "Adjustment layers unavailable", "Calques de réglage indisponibles", "Capas de ajuste no disponibles") }, color = s.muted, fontSize = 11.sp)
                }
                Box {
                    // The commands menu needs an active layer to open.
                    LayerGlyph98(LayerPanel72T(lang, "Layer commands", "Commandes du calque", "Comandos de capa"), CyIcons.layerMenu98, ready && active != null, 26.dp) { menu.value = true }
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
            // Only a GroupNode carries clipping, alpha lock and blend mode. For any other node, or
            // with no active node, these controls are disabled.
            val group = active as? GroupNode
            val clipped = group?.clipToLayerBelow == true
            val alphaLocked = group?.alphaLocked == true
            // While clipped, the button stays enabled even if canClipLayer would now refuse, so
            // clipping can always be turned off.
            LayerGlyph98(LayerPanel72T(lang, "Clipping", "Écrêtage", "Recorte"), CyIcons.clipLayer98, editable && group != null && (clipped || vm.canClipLayer(group.id)), 32.dp, clipped) { group?.let { vm.toggleLayerClipping(it.id) } }
            LayerGlyph98(LayerPanel72T(lang, "Alpha Lock", "Verrou alpha", "Bloqueo alfa"), CyIcons.lock, editable && group != null, 32.dp, alphaLocked) { group?.let { vm.toggleLayerAlphaLock(it.id) } }
            TextButton(
                onClick = { blendMenu.value = true },
                modifier = Modifier
                    .weight(1f)
                    .semantics { contentDescription = blend.title },
                enabled = editable && active is GroupNode,
            ) {
                Text(blend.title, color = s.fg, fontSize = 11.sp)
            }
        }
        // With no active layer the opacity row is left out entirely, so the footer becomes 32dp
        // shorter.
        if (active != null) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(32.dp)
                    .background(s.work),
            ) {
                // Opacity is stored as a fraction but shown as a percentage in whole steps. An
                // opacity of 0.37 shows as 37, and a slider value of 37 writes back 0.37. The
                // finish callback ends the gesture once the drag stops.
                BottomSlider93(
                    LayerPanel72T(lang, "Layer opacity", "Opacité du calque", "Opacidad de capa"),
                    (100 * active.opacity).toFloat(),
                    0f..100f,
                    1f,
                    "%",
                    !active.locked && !vm.playing && !vm.recording && !vm.frameEditing73 && !vm.textEditing73,
                    Modifier.fillMaxSize(),
                    { vm.finishLayerGesture94() },
                    Color.White.takeIf { LocalWhiteDrawingSettings.current },
                ) { vm.setLayerOpacity94(active.id, it / 100f) }
            }
        }
        // The hint line appears under the footer only while a hint is set.
        hint.value?.let { Text(it, Modifier.padding(4.dp), color = s.fg, fontSize = 9.sp) }
    }
}
