/*
 * Renders a scrolling panel of selection and clipboard commands for the editor. Three rows of
 * tiles either call EditorViewModel directly or set pending, which opens one dialog for colour
 * range, expand/contract or clearing a layer. Whether each tile is enabled is worked out again on
 * every recomposition from view-model state. The dialog's settings live in remembered state and
 * are only passed to the view model when Apply is pressed. A failed call shows a short message
 * under the tiles, and a successful one clears it.
 */
package app.zenveto.studio.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

/**
 * Keeps pending, message and the dialog settings as remembered state, so they survive
 * recomposition but reset when the panel leaves composition.
 */
@Composable
fun SelectionActionsPanel(vm: EditorViewModel, lang: String) {
    val studio = LocalStudio.current
    // A boundary with no contours counts as no selection. That disables Expand/Contract, while
    // Remove and Invert check only that the boundary is non-null and so stay enabled.
    val hasSelection = vm.paintBoundary73?.contours?.isNotEmpty() == true
    val hasLayer = vm.selectionLayerId != null
    // Layer commands are blocked while a frame or text is being edited, even if a selection layer
    // exists.
    val enabled = vm.layerCommandsReady94() && !vm.frameEditing73 && !vm.textEditing73
    var pending by remember { mutableStateOf<SelectionOptions?>(null) }
    var message by remember { mutableStateOf<String?>(null) }
    // Seeded once from the view model when the panel enters composition. Later changes to
    // vm.targetColour() are not picked up because remember has no key.
    var targetColour by remember { mutableStateOf(vm.targetColour()) }
    // Default tolerance on the 0 to 255 slider. It is rounded to an int only when applied.
    var tolerance by remember { mutableStateOf(24f) }
    // The signed pixel distance for Expand/Contract. Negative values come from the lower half of
    // the -50..50 slider.
    var resizeAmount by remember { mutableStateOf(0f) }
    val unavailable = localized(
        lang,
        "No paint found, or the layer is unavailable.",
        "Aucune peinture trouvée ou calque indisponible.",
        "No se encontró pintura o la capa no está disponible."
    )
    val colourLabel = localized(lang, "Color Range", "Plage de couleurs", "Gama de colores")
    val resizeLabel = localized(lang, "Expand / Contract", "Agrandir / Réduire", "Expandir / Contraer")
    val clearLabel = localized(lang, "Clear Layer", "Vider le calque", "Vaciar capa")

    Column(
        Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(8.dp)
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            CanvasActionTile(
                localized(lang, "Remove Selection Area", "Retirer la sélection", "Quitar selección"),
                CyIcons.DeselectArea,
                vm.paintBoundary73 != null
            ) {
                vm.clearPaintBoundary73()
            }
            CanvasActionTile(
                localized(lang, "Invert Selection Area", "Inverser la sélection", "Invertir selección"),
                CyIcons.InvertArea,
                vm.paintBoundary73 != null
            ) {
                vm.invertPaintBoundary73()
            }
            CanvasActionTile(
                clearLabel,
                CyIcons.ClearLayer98,
                vm.canClearSelectionLayer
            ) {
                pending = SelectionOptions.Clear
            }
        }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            CanvasActionTile(
                localized(lang, "Select Opacity", "Sélectionner l’opacité", "Seleccionar opacidad"),
                CyIcons.SelectOpacity,
                hasLayer && enabled
            ) {
                // A false result from selectLayerPixels shows the shared unavailable text, and
                // true clears any earlier message.
                message = if (vm.selectLayerPixels()) null else unavailable
            }
            CanvasActionTile(
                colourLabel,
                CyIcons.Image,
                hasLayer && enabled
            ) {
                pending = SelectionOptions.Colour
            }
            CanvasActionTile(
                resizeLabel,
                CyIcons.ResizeSelection,
                hasSelection && enabled
            ) {
                // Reset to zero on every opening, so an old distance is never applied again by
                // accident. Colour and tolerance are kept between openings.
                resizeAmount = 0f
                pending = SelectionOptions.Resize
            }
        }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            CanvasActionTile(
                localized(lang, "Cut", "Couper", "Cortar"),
                CyIcons.CutSelection,
                vm.canCutPaintSelection
            ) {
                // The true flag makes this a cut. It is the only difference from the Copy tile
                // below.
                message = if (vm.copyPaintSelection(true)) null else unavailable
            }
            CanvasActionTile(
                localized(lang, "Copy", "Copier", "Copiar"),
                CyIcons.Duplicate,
                hasLayer && enabled
            ) {
                message = if (vm.copyPaintSelection(false)) null else unavailable
            }
            CanvasActionTile(
                localized(lang, "Paste", "Coller", "Pegar"),
                CyIcons.PasteSelection,
                vm.hasPaintClipboard && enabled
            ) {
                message = if (vm.pastePaintSelection()) null else unavailable
            }
        }
        // The message stays visible until a later action replaces it or sets it back to null.
        message?.let {
            Text(
                it,
                color = studio.fg,
                fontSize = 11.sp
            )
        }
    }

    // Returning here after the panel is drawn means the dialog is composed only while pending
    // holds an option.
    val active = pending ?: return
    val title = when (active) {
        // Exhaustive over the three options, so adding an option forces a title for it here.
        SelectionOptions.Colour -> colourLabel; SelectionOptions.Resize -> resizeLabel; SelectionOptions.Clear -> clearLabel
    }
    AlertDialog(
        onDismissRequest = { pending = null },
        confirmButton = { TextButton(onClick = {
            when (active) {
                // Tolerance is rounded before use, so for example 24.6 becomes 25. Only this
                // branch reports failure through message.
                SelectionOptions.Colour -> message = if (vm.selectLayerPixels(targetColour, tolerance.roundToInt())) null else unavailable
                // The result of the resize is not checked, so no message is shown for this branch.
                SelectionOptions.Resize -> vm.resizePaintSelection(resizeAmount.roundToInt())
                // Clears only if a selection layer still exists when the button is clicked, and
                // otherwise does nothing. pending is cleared afterwards in every branch, which
                // closes the dialog.
                SelectionOptions.Clear -> vm.selectionLayerId?.let(vm::clearLayer94)
            }; pending = null
        }) { Text(if (active == SelectionOptions.Clear) clearLabel else localized(lang, "Apply", "Appliquer", "Aplicar")) } },
        dismissButton = { TextButton(onClick = { pending = null }) { Text(localized(lang, "Cancel", "Annuler", "Cancelar")) } },
        title = { Text(title) },
        text = { Column {
            when (active) {
                SelectionOptions.Colour -> {
                    ColourWheelButton94(
                        localized(lang, "Color", "Couleur", "Color"),
                        targetColour,
                        lang
                    ) {
                        targetColour = it
                    }
                    SelectionAdjust(
                        localized(lang, "Tolerance", "Tolérance", "Tolerancia"),
                        tolerance,
                        0f..255f,
                        ""
                    ) { tolerance = it }
                }
                SelectionOptions.Resize -> SelectionAdjust(
                    localized(lang, "Amount", "Distance", "Distancia"),
                    resizeAmount,
                    -50f..50f,
                    "px"
                ) { resizeAmount = it }
                SelectionOptions.Clear -> Text(
                    localized(
                        lang,
                        "Remove all artwork from the active layer?",
                        "Vider le calque actif ?",
                        "¿Vaciar la capa activa?"
                    ),
                    color = studio.fg
                )
            }
        } },
        containerColor = studio.panel,
        titleContentColor = studio.fg
    )
}

/**
 * Each tile takes an equal share of its row through weight(1f). A disabled tile is drawn in the
 * muted colour and ignores clicks.
 */
@Composable
fun RowScope.CanvasActionTile(
    label: String,
    icon: ImageVector,
    enabled: Boolean,
    onClick: () -> Unit
) {
    val studio = LocalStudio.current
    val color = if (enabled) studio.fg else studio.muted
    Column(
        Modifier
            .weight(1f)
            .heightIn(min = 66.dp)
            .clickable(
                enabled = enabled,
                role = Role.Button,
                onClick = onClick
            )
            .padding(horizontal = 3.dp, vertical = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // No content description is given because the label text below carries the meaning.
        Icon(
            icon,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = color
        )
        Text(
            label,
            color = color,
            fontSize = 11.sp,
            textAlign = TextAlign.Center,
            lineHeight = 13.sp
        )
    }
}

/**
 * Shows a label above a slider held in a 36 dp box. The slider moves in steps of 1 and tints its
 * controls white when LocalWhiteDrawingSettings is true.
 */
@Composable
private fun SelectionAdjust(
    label: String,
    value: Float,
    range: ClosedFloatingPointRange<Float>,
    unit: String,
    change: (Float) -> Unit
) {
    Text(label, color = LocalStudio.current.fg)
    Box(Modifier.fillMaxWidth().height(36.dp), contentAlignment = Alignment.TopStart) {
        BottomSlider93(
            label,
            value,
            range,
            1f,
            unit,
            true,
            Modifier.fillMaxSize(),
            controlTint = if (LocalWhiteDrawingSettings.current) Color.White else null,
            onChange = change
        )
    }
}

/**
 * Picks the English, French or Spanish string for lang by passing all three to starText.
 */
private fun localized(lang: String, en: String, fr: String, es: String): String =
    starText(lang, en, fr, es)
