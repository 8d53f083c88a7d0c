/*
 * Builds the Compose settings UI for smart shapes: a toggle bound to vm.smartShapeEnabled and a
 * panel of sliders that edit vm.smartShapeSettings. Each slider change creates a new
 * SmartShapeSettings with copy and assigns it back to the view model, so the settings value is
 * replaced as a whole rather than changed in place. All sliders share the SmartShapeSlider row
 * layout, and labels come from starText through localizedText.
 */
package app.zenveto.studio.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.zenveto.core.fit.SmartShapeKind
import app.zenveto.core.fit.SmartShapeSettings

import kotlin.math.roundToInt

/**
 * Used on its own or as the panel's first row with compact set to true; the switch state reads and
 * writes vm.smartShapeEnabled directly.
 */
@Composable
fun SmartShapeSwitch(vm: EditorViewModel, lang: String, compact: Boolean = false) {
    SettingSwitch(
        label = starText(lang, "Smart Shape", "Formes intelligentes", "Formas inteligentes"),
        checked = vm.smartShapeEnabled,
        compact = compact,
        onChange = { vm.smartShapeEnabled = it },
    )
}

@Composable
fun SmartShapeSettingsPanel(vm: EditorViewModel, lang: String) {
    val c = LocalStudio.current
    // This snapshot only supplies the displayed slider values. Every onChange re-reads
    // vm.smartShapeSettings, so each edit starts from the latest settings rather than this
    // captured value.
    val settings = vm.smartShapeSettings

    SmartShapeSwitch(vm = vm, lang = lang, compact = true)
    Text(
        localizedText(
            lang,
            "Hold briefly at the end of a brush stroke, then lift to correct the shape.",
            "Maintiens brièvement à la fin du trait, puis relâche pour corriger la forme.",
            "Mantén al final del trazo y levanta para corregir la forma.",
        ),
        color = c.fg2,
        fontSize = 11.sp,
        lineHeight = 14.sp,
    )

    SettingsGroup(localizedText(lang, "Basic", "Réglages de base", "Básico")) {
        // The delay is stored as the raw Float in seconds, with no rounding, unlike the strength
        // sliders below.
        SmartShapeSlider(
            label = localizedText(lang, "Time for Activation", "Délai d’activation", "Tiempo de activación"),
            value = settings.delay,
            range = 0.20f..2.0f,
            step = 0.05f,
            unit = "s",
            onChange = { vm.smartShapeSettings = vm.smartShapeSettings.copy(delay = it) },
        )
        // Uses the slider defaults of 0 to 100, step 1 and a "%" unit. The Float is rounded to the
        // Int field, so 42.6 is stored as 43.
        SmartShapeSlider(
            label = localizedText(lang, "Bézier Curve Correction Strength", "Correction des courbes de Bézier", "Corrección de curvas Bézier"),
            value = settings.curveStrength.toFloat(),
            onChange = { vm.smartShapeSettings = vm.smartShapeSettings.copy(curveStrength = it.roundToInt()) },
        )
        SmartShapeSlider(
            label = localizedText(lang, "Polyline Correction Strength", "Correction des polylignes", "Corrección de polilíneas"),
            value = settings.polylineStrength.toFloat(),
            onChange = { vm.smartShapeSettings = vm.smartShapeSettings.copy(polylineStrength = it.roundToInt()) },
        )
        // Reset builds SmartShapeSettings from its constructor defaults but carries over the
        // current priorities. The Shape Priority group therefore keeps its values when the Basic
        // group is reset.
        OutlinedButton(
            onClick = { vm.smartShapeSettings = SmartShapeSettings(priorities = vm.smartShapeSettings.priorities) },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Icon(CyIcons.Undo, null, Modifier.size(16.dp))
            Spacer(Modifier.width(8.dp))
            Text(localizedText(lang, "Reset", "Réinitialiser", "Restablecer"))
        }
    }

    SettingsGroup(localizedText(lang, "Shape Priority", "Priorité des formes", "Prioridad de formas")) {
        // List order sets the on-screen order of the priority rows. Each slider writes priorities
        // + (kind to value), which makes a new map where only that kind's entry is added or
        // replaced. For example, dragging Circle to 150.4 stores 150 and leaves the other kinds
        // unchanged.
        listOf(
            SmartShapeKind.Line to localizedText(lang, "Line", "Ligne", "Línea"),
            SmartShapeKind.Circle to localizedText(lang, "Circle", "Cercle", "Círculo"),
            SmartShapeKind.Ellipse to localizedText(lang, "Ellipse", "Ellipse", "Elipse"),
            SmartShapeKind.Rectangle to localizedText(lang, "Rectangle", "Rectangle", "Rectángulo"),
            SmartShapeKind.Polygon to localizedText(lang, "Regular Polygon", "Polygone régulier", "Polígono regular"),
            SmartShapeKind.Bezier to localizedText(lang, "Bézier Curve", "Courbe de Bézier", "Curva Bézier"),
            SmartShapeKind.Polyline to localizedText(lang, "Polyline", "Polyligne", "Polilínea"),
        ).forEach { (kind, text) ->
            SmartShapeSlider(
                label = text,
                value = settings.priority(kind).toFloat(),
                range = 0f..200f,
                onChange = {
                    vm.smartShapeSettings = vm.smartShapeSettings.copy(
                        priorities = vm.smartShapeSettings.priorities + (kind to it.roundToInt()),
                    )
                },
            )
        }
    }
}

/**
 * Passes its arguments straight to starText in the same order: language code, then the English,
 * French and Spanish text.
 */
private fun localizedText(lang: String, en: String, fr: String, es: String): String =
    starText(lang, en, fr, es)

/**
 * Lays out one row with the label on the left and a BottomSlider93 on the right. The defaults of 0
 * to 100, step 1 and "%" suit the percentage strengths.
 */
@Composable
private fun SmartShapeSlider(
    label: String,
    value: Float,
    range: ClosedFloatingPointRange<Float> = 0f..100f,
    step: Float = 1f,
    unit: String = "%",
    onChange: (Float) -> Unit,
) {
    val c = LocalStudio.current
    Row(
        Modifier.fillMaxWidth().heightIn(min = 32.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            label,
            modifier = Modifier.weight(1f),
            color = c.fg,
            fontSize = 11.sp,
            lineHeight = 13.sp,
        )
        // With weights of 1 and 1.45, the slider takes about 59% of the row's width after spacing
        // (1.45 / 2.45).
        Box(
            modifier = Modifier.weight(1.45f).height(30.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The slider gets the same label as the text beside it. When LocalWhiteDrawingSettings
            // is true, its icon palette is forced to white; otherwise it is null.
            BottomSlider93(
                label = label,
                value = value,
                range = range,
                step = step,
                unit = unit,
                enabled = true,
                modifier = Modifier.fillMaxSize(),
                controlTint = if (LocalWhiteDrawingSettings.current) {
                    Color.White
                } else {
                    null
                },
                onChange = onChange,
            )
        }
    }
}
