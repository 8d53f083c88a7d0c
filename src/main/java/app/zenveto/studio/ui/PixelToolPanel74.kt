/*
 * Draws the settings panel for the active pixel layer by reading brush state from EditorViewModel
 * and writing every change back through it, with no state of its own. PixelToolPanel74 shows the
 * prepare banner and any pixel message first, then branches on vm.drawingAction73: SpecialPen
 * hands off to LiquifyPenControls and returns, while every other action gets a Reset button and a
 * single slider. LiquifyPenControls picks the mode through selectSpecialMode75 but assigns size
 * straight to vm.specialSettings75. Both label helpers pass the three translations to starText,
 * which chooses one by lang.
 */
package app.zenveto.studio.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.zenveto.core.doc.Liquify75
import app.zenveto.core.doc.PixelBrush74

/**
 * Contextual brush panel for the active pixel (raster) layer. Brush:
 * a Reset button and a hardness slider. Blur: a Reset button and a
 * blur-radius slider. SpecialPen: the liquify mode picker and size.
 * Until the pixel copy exists, a banner explains it and "Prepare pixel
 * copy" creates it.
 */
@Composable
fun PixelToolPanel74(
    vm: EditorViewModel,
    lang: String,
    onLiquifySettings: (() -> Unit)? = null,
) {
    // Both flags compare the same value, so at most one is true; any other action falls through to
    // the hardness slider.
    val blurMode = vm.drawingAction73 == DrawingAction73.Blur
    val special = vm.drawingAction73 == DrawingAction73.SpecialPen
    // This snapshot is read once per composition, and each slider callback copies from it, so a
    // change keeps every other field as it was when the panel was composed.
    val s = vm.activePixelSettings74()

    // Nothing returns here, so the controls below still appear while the pixel copy is missing.
    if (!vm.pixelReady74()) {
        // Onboarding banner and the prepare action.
        Text(
            pixelLabel(
                lang,
                english = "Edit a pixel copy; keep a hidden original.",
                french = "Retouche une copie pixel ; garde l’original masqué.",
                spanish = "Edita una copia de píxeles; conserva el original oculto.",
            ),
            fontSize = 12.sp,
        )
        // The banner and this button show again on each composition for as long as pixelReady74
        // reports false.
        Button(
            onClick = { vm.preparePixelLayer74() },
            modifier = Modifier.fillMaxWidth(),
            colors = drawingSettingsButtonColors(),
        ) { Text(pixelLabel(lang, "Prepare pixel copy", "Préparer une copie pixel", "Preparar copia de píxeles")) }
    }
    // The message is placed before the SpecialPen early return, so it shows in every mode.
    if (vm.pixelMessage74.isNotBlank()) {
        Text(vm.pixelMessage74, fontSize = 12.sp, color = MaterialTheme.colorScheme.error)
    }

    // SpecialPen shows the liquify controls instead of the brush sliders.
    if (special) { LiquifyPenControls(vm, lang, onLiquifySettings); return }

    // Reset, then either the blur-radius or the hardness slider.
    TextButton(onClick = { vm.updatePixelSettings74(when (blurMode) {
        // Blur resets to the default Settings(); the brush reset sets strength 0.55 and hardness
        // 0.4 and leaves every other field at its default.
        true -> PixelBrush74.Settings()
        false -> PixelBrush74.Settings(strength = 0.55, hardness = 0.4)
    }) }) { Text(pixelLabel(lang, "Reset", "Réinitialiser", "Restablecer")) }
    if (blurMode) {
        // The value shown and the slider position both come from this whole number.
        val radius = s.blurRadius.toInt()
        Text("${pixelLabel(lang, "Blur radius", "Rayon du flou", "Radio de desenfoque")} · $radius px", fontSize = 12.sp)
        // The slider has no steps, so its value is continuous; toInt in the callback truncates it,
        // so a drag to 12.7 stores 12 and the thumb snaps back to whole pixels.
        Slider(
            modifier = Modifier.semantics { contentDescription = pixelLabel(lang, "Blur radius", "Rayon du flou", "Radio de desenfoque") },
            value = radius.toFloat(),
            onValueChange = { vm.updatePixelSettings74(s.copy(blurRadius = it.toInt())) },
            valueRange = 1f..32f,
        )
    } else {
        // Hardness is a fraction from 0 to 1, shown as a truncated percent: 0.457 gives 0.457 *
        // 100 = 45.7, which displays as 45%.
        val hardness = s.hardness
        Text(
            "${pixelLabel(lang, "Hardness", "Dureté", "Dureza")} · ${(hardness * 100).toInt()}%",
            fontSize = 12.sp,
        )
        // The slider works in Float, and the callback widens each value back to Double before
        // storing it.
        Slider(
            modifier = Modifier.semantics { contentDescription = pixelLabel(lang, "Hardness", "Dureté", "Dureza") },
            value = hardness.toFloat(),
            onValueChange = { vm.updatePixelSettings74(s.copy(hardness = it.toDouble())) },
            valueRange = 0f..1f,
        )
    }
}

/**
 * The arguments are forwarded in the order lang, english, french, spanish.
 */
private fun pixelLabel(lang: String, english: String, french: String, spanish: String): String = starText(
    lang,
    english,
    french,
    spanish,
)

/**
 * SpecialPen (liquify) panel: a segmented picker with an icon per
 * liquify mode, a "Thickness" label and the brush size slider. An
 * optional settings button sits beside the picker.
 */
@Composable
fun LiquifyPenControls(vm: EditorViewModel, lang: String, onSettings: (() -> Unit)? = null) {
    // The studio colours raised, line and fg are read from the composition local.
    val studio = LocalStudio.current
    val thickness = liquifyLabel(lang, "Thickness", "Épaisseur", "Grosor")
    // Each Triple is a mode, its icon and its spoken label, and the list order sets the segments
    // from left to right.
    val modes = listOf(
        Triple(Liquify75.Mode.Drag, CyIcons.LiquifyDrag, liquifyLabel(lang, "Drag", "Déplacer", "Arrastrar")),
        Triple(Liquify75.Mode.Shrink, CyIcons.LiquifyShrink, liquifyLabel(lang, "Shrink", "Réduire", "Contraer")),
        Triple(Liquify75.Mode.Expand, CyIcons.LiquifyExpand, liquifyLabel(lang, "Expand", "Dilater", "Expandir")),
        Triple(Liquify75.Mode.Smoothen, CyIcons.LiquifySmooth, liquifyLabel(lang, "Smoothen", "Lisser", "Suavizar")),
        Triple(Liquify75.Mode.Revert, CyIcons.Eraser, liquifyLabel(lang, "Revert", "Rétablir", "Restaurar")),
    )
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(studio.raised, RoundedCornerShape(12.dp))
            .padding(6.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // With weight 1 the picker takes all the width the optional settings button leaves
            // free, and selectableGroup groups the segments as one radio set for accessibility.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(8.dp))
                    .border(1.dp, studio.line, RoundedCornerShape(8.dp))
                    .selectableGroup(),
            ) {
                // A segment is highlighted only when its mode equals the stored mode, so at most
                // one is highlighted at a time.
                modes.forEach { (mode, icon, label) ->
                    val selected = vm.specialSettings75.mode == mode
                    // Equal weights split the picker evenly, so each of the five segments gets one
                    // fifth of its width.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(38.dp)
                            .background(if (selected) studio.fg.copy(alpha = 0.2f) else Color.Transparent)
                            .selectable(selected = selected, onClick = { vm.selectSpecialMode75(mode) }, role = Role.RadioButton)
                            .semantics { contentDescription = label },
                        contentAlignment = Alignment.Center,
                    ) {
                        // The icon has no description of its own because the Box already carries
                        // the label, which keeps screen readers from announcing the segment twice.
                        Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = studio.fg)
                    }
                }
            }
            // Optional liquify settings button.
            if (onSettings != null) {
                // The settings button is the same 38dp size as the segment height, so the row
                // stays level.
                StarIcon68(
                    liquifyLabel(lang, "Liquify settings", "Réglages de Fluidité", "Ajustes de Licuar"),
                    CyIcons.More,
                    modifier = Modifier.size(38.dp),
                    onClick = onSettings,
                )
            }
        }
        Text(
            thickness,
            color = studio.fg,
            fontSize = 12.sp,
            modifier = Modifier.padding(top = 4.dp),
        )
        // The fixed 32dp height gives the slider its bounds, since the slider fills this box.
        Box(Modifier.fillMaxWidth().height(32.dp)) {
            // Size runs from 4 to 256 px in steps of 1, and each change stores a copy of
            // specialSettings75 with size widened to Double.
            BottomSlider93(
                label = thickness,
                value = vm.specialSettings75.size.toFloat(),
                range = 4f..256f,
                step = 1f,
                unit = "px",
                enabled = true,
                modifier = Modifier.fillMaxSize(),
                controlTint = Color.White.takeIf { LocalWhiteDrawingSettings.current },
                onChange = { v -> vm.specialSettings75 = vm.specialSettings75.copy(size = v.toDouble()) },
            )
        }
    }
}

/**
 * This helper repeats pixelLabel and forwards its arguments to starText in the same order.
 */
private fun liquifyLabel(lang: String, english: String, french: String, spanish: String): String = starText(
    lang,
    english,
    french,
    spanish,
)
