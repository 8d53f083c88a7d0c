/*
 * Shows a settings panel for the special pens: a list of eight entries on the left, each with a
 * small drawn preview, and a detail column on the right for the chosen entry. The chosen index is
 * local UI state. Only index 0 shows controls, and those read and write vm.specialSettings75.
 * Every other entry shows a preview-only notice. SpecialPenPreview draws a sketch for each index
 * and is used at two heights, 16dp in the list and 54dp in the detail column.
 */
package app.zenveto.studio.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.zenveto.core.doc.Liquify75

import kotlin.math.max
import kotlin.math.sin

@Composable
fun SpecialPenSettingsPanel(vm: EditorViewModel, lang: String) {
    val studio = LocalStudio.current
    // The index survives recomposition through remember but is not kept in the view model, so it
    // starts again at 0 (Liquify Pen) whenever the panel re-enters composition.
    var selected by remember { mutableIntStateOf(0) }
    // The position in this list is the key that the selection, the preview's when branches and the
    // selected == 0 check all rely on, so reordering it moves the liquify controls and the
    // previews to other entries.
    val names = listOf(
        tr(lang, "Liquify Pen", "Stylo Fluidité", "Pluma Licuar"),
        tr(lang, "Lasso Fill", "Remplissage au lasso", "Relleno con lazo"),
        tr(lang, "Lasso Eraser", "Gomme au lasso", "Borrador de lazo"),
        tr(lang, "Copy Pen (Relative)", "Stylo de copie (relatif)", "Pluma de copia (relativa)"),
        tr(lang, "Copy Pen (Fixed)", "Stylo de copie (fixe)", "Pluma de copia (fija)"),
        tr(lang, "Copy Pen (Move)", "Stylo de copie (déplacement)", "Pluma de copia (mover)"),
        tr(lang, "Parallel Gradation Pen", "Dégradé parallèle", "Pluma de degradado paralelo"),
        tr(lang, "Concentric Gradation Pen", "Dégradé concentrique", "Pluma de degradado concéntrico"),
    )
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 6.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // selectableGroup together with Role.RadioButton on each row tells accessibility services
        // this is a single-choice group.
        Column(
            modifier = Modifier.weight(1f)
                .background(studio.raised, RoundedCornerShape(10.dp))
                .selectableGroup(),
        ) {
            names.forEachIndexed { i, name ->
                Column(
                    modifier = Modifier.fillMaxWidth()
                        .background(if (i == selected) studio.fg.copy(alpha = 0.15f) else Color.Transparent)
                        .selectable(
                            selected = i == selected,
                            onClick = { selected = i },
                            role = Role.RadioButton,
                        )
                        .padding(horizontal = 5.dp, vertical = 3.dp),
                ) {
                    SpecialPenPreview(i, Modifier.fillMaxWidth().height(16.dp))
                    Text(name, color = studio.fg, fontSize = 11.sp, lineHeight = 13.sp)
                }
            }
        }
        // With weights 1 and 1.15 the detail column gets 1.15/2.15, about 53% of the width left
        // after the 6dp gap.
        Column(
            modifier = Modifier.weight(1.15f)
                .background(studio.raised, RoundedCornerShape(10.dp))
                .padding(6.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            SpecialPenPreview(selected, Modifier.fillMaxWidth().height(54.dp))
            Text(names[selected], color = studio.fg, fontSize = 14.sp)
            // Only the first entry has working settings; the branch is chosen by index, not by
            // name.
            if (selected == 0) {
                Text(tr(lang, "Strength", "Intensité", "Intensidad"), color = studio.fg, fontSize = 12.sp)
                Box(Modifier.fillMaxWidth().height(32.dp), contentAlignment = Alignment.TopStart) {
                    // Strength is stored as a fraction but shown as a percent: 0.35 displays as
                    // 35, and moving the slider to 60 writes 0.6 back. copy keeps the other
                    // settings fields unchanged.
                    BottomSlider93(
                        label = tr(lang, "Strength", "Intensité", "Intensidad"),
                        value = (vm.specialSettings75.strength * 100).toFloat(),
                        range = 0f..100f,
                        step = 1f,
                        unit = "%",
                        enabled = true,
                        modifier = Modifier.fillMaxSize(),
                        controlTint = if (LocalWhiteDrawingSettings.current) Color.White else null,
                        onChange = { vm.specialSettings75 = vm.specialSettings75.copy(strength = it / 100.0) },
                    )
                }
                // Reset swaps in a freshly constructed Liquify75.Settings, so every field of
                // specialSettings75 goes back to its default, not only strength.
                OutlinedButton(
                    onClick = { vm.specialSettings75 = Liquify75.Settings() },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Icon(CyIcons.Undo, null, Modifier.size(16.dp))
                    Spacer(Modifier.width(5.dp))
                    Text(tr(lang, "Reset", "Réinitialiser", "Restablecer"))
                }
                Text(tr(lang, "Liquify Type", "Type de fluidité", "Tipo de licuado"), color = studio.fg, fontSize = 12.sp)
                LiquifyPenControls(vm, lang)
            } else {
                Text(
                    tr(
                        lang,
                        "Preview only. This pen is not available yet.",
                        "Aperçu uniquement. Ce stylo n’est pas encore disponible.",
                        "Solo vista previa. Esta pluma aún no está disponible.",
                    ),
                    color = studio.fg,
                    fontSize = 12.sp,
                )
            }
        }
    }
}

/**
 * Forwards the arguments to starText in the order lang, English, French, Spanish.
 */
private fun tr(lang: String, en: String, fr: String, es: String) = starText(lang, en, fr, es)

@Composable
private fun SpecialPenPreview(index: Int, modifier: Modifier) {
    val studio = LocalStudio.current
    val ink = studio.fg
    Canvas(modifier) {
        when (index) {
            0 -> {
                // row/4 over rows 0..4 gives y = 0, 0.25h, 0.5h, 0.75h and h, so lines are drawn
                // on both the top and bottom edges.
                for (row in 0 until 5) {
                    val y = size.height * row / 4f
                    drawLine(ink.copy(alpha = 0.38f), Offset(0f, y), Offset(size.width, y), strokeWidth = 1f)
                }
                // x = width*col/14 puts col 14 on the right edge. Each curve bows right, to about
                // x+0.04w at mid-height, and returns to x at the bottom, so the curves nearest the
                // right edge extend past the width.
                for (col in 0 until 15) {
                    val x = size.width * col / 14f
                    val path = Path().apply {
                        moveTo(x, 0f)
                        cubicTo(x, size.height * .25f, x + size.width * .08f, size.height * .25f, x + size.width * .04f, size.height * .5f)
                        cubicTo(x - size.width * .03f, size.height * .75f, x, size.height * .85f, x, size.height)
                    }
                    drawPath(path, ink.copy(alpha = 0.52f), style = Stroke(width = 1f))
                }
            }
            6 -> drawRect(
                Brush.horizontalGradient(
                    listOf(Color.Transparent, ink.copy(alpha = 0.7f)),
                ),
            )
            // The gradient centre defaults to the middle of the canvas. The radius is at least 1f
            // so a zero-width canvas never gives a zero radius. The four stops draw an ink centre,
            // a fade, a fainter ink ring, then a fade to transparent.
            7 -> drawRect(
                Brush.radialGradient(
                    listOf(ink, Color.Transparent, ink.copy(alpha = 0.55f), Color.Transparent),
                    radius = max(size.width * 0.5f, 1f),
                ),
            )
            else -> {
                val wave = Path().apply {
                    moveTo(0f, size.height * 0.5f)
                    // Points i = 1..30 sit at x = w*i/30, and i*0.21 runs from 0.21 to 6.3, about
                    // one sine period. For example, i = 7 gives sin(1.47) ≈ 0.995, so y ≈ 0.749h.
                    for (i in 1 until 31) {
                        lineTo(size.width * i / 30f, size.height * (0.5f + sin(i * 0.21f) * 0.25f))
                    }
                }
                // Only indices 1 and 2 reach this branch, since 0, 6 and 7 are handled above.
                // Their wave is closed back to mid-height and filled, at alpha 0.65 for index 1
                // and 0.3 for index 2. Indices 3 to 5 are stroked at 20% of the height with a 1px
                // minimum, which is about 3.2dp in the 16dp list preview.
                if (index <= 2) {
                    wave.lineTo(size.width, size.height * 0.5f)
                    wave.close()
                    drawPath(wave, ink.copy(alpha = if (index == 1) 0.65f else 0.3f))
                } else {
                    drawPath(wave, ink.copy(alpha = 0.65f), style = Stroke(max(size.height * 0.2f, 1f)))
                }
            }
        }
    }
}
