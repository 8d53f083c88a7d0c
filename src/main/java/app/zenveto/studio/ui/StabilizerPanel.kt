/*
 * Builds the brush stabilization and fade settings panel from the editor view model and writes
 * each change back as a copied settings value. StabilizerPanel reads vm.stabilization and
 * vm.brushFade and hands copy-based setters to two private helpers: StabilizerChoice, a two-option
 * radio row, and StabilizerSlider, a labelled 0 to 100 slider. Fade controls are disabled unless
 * the current style has no brush preset and force fade is on. Every label is picked by lang from
 * English, French and Spanish strings through starText.
 */
package app.zenveto.studio.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

@Composable
internal fun StabilizerPanel(vm: EditorViewModel, lang: String) {
    val studio = LocalStudio.current
    val perBrush = lang.starText("Set for Current Brush", "Régler pour ce pinceau", "Ajustar para este pincel")
    // Read once per composition; each callback copies this snapshot, so a change replaces the
    // whole value and keeps the other fields as they were read here.
    val stabilization = vm.stabilization
    val fade = vm.brushFade
    // Fade only applies to brushes without a preset
    val fadeSupported = vm.style.brushPresetId == null
    SettingsGroup(null) {
        SettingSwitch(perBrush, vm.stabilizesCurrentBrush, compact = true, onChange = vm::setBrushStabilizationOverride)
        Text(lang.starText("Method", "Méthode", "Método"), color = studio.fg, fontSize = 11.sp, lineHeight = 13.sp)
        StabilizerChoice(
            first = lang.starText("Real Time", "Temps réel", "Tiempo real"),
            second = lang.starText("After", "Après", "Después"),
            secondSelected = stabilization.after,
            onSelect = { vm.stabilization = stabilization.copy(after = it) },
        )
        // Only the controls for the selected method are shown; the hidden method's values stay
        // stored and untouched.
        if (stabilization.after) {
            // The two true arguments are enabled and offAtZero, so a strength of 0 is displayed as
            // "OFF".
            StabilizerSlider(lang.starText("Stabilizer", "Stabilisateur", "Estabilizador"), stabilization.afterStrength, true, true) {
                vm.stabilization = stabilization.copy(afterStrength = it)
            }
        } else {
            StabilizerSlider(lang.starText("Constant", "Constante", "Constante"), stabilization.constant, true, true) {
                vm.stabilization = stabilization.copy(constant = it)
            }
            StabilizerSlider(lang.starText("Fast Strokes", "Traits rapides", "Trazos rápidos"), stabilization.fast, true, true) {
                vm.stabilization = stabilization.copy(fast = it)
            }
            SettingSwitch(
                lang.starText("Use Legacy Stabilization", "Ancienne stabilisation", "Estabilización clásica"),
                stabilization.legacy,
                compact = true,
                onChange = { vm.stabilization = stabilization.copy(legacy = it) },
            )
        }
    }
    SettingsGroup(lang.starText("Fade", "Effilement", "Desvanecimiento")) {
        SettingSwitch(perBrush, vm.fadesCurrentBrush, enabled = fadeSupported, compact = true, onChange = vm::setBrushFadeOverride)
        SettingSwitch(
            label = lang.starText("Force Fade", "Forcer l’effilement", "Forzar desvanecimiento"),
            checked = fade.force && fadeSupported,
            enabled = fadeSupported,
            compact = true,
            onChange = { vm.brushFade = fade.copy(force = it) },
        )
        // With no preset but force off, the length sliders and shape choice are still shown, only
        // greyed out and not interactive.
        val selectable = fadeSupported && fade.force
        // offAtZero keeps its false default here, so 0 is shown as a number, not "OFF".
        StabilizerSlider(
            label = lang.starText("Start Length", "Longueur au début", "Longitud inicial"),
            value = fade.start,
            enabled = selectable,
        ) { vm.brushFade = fade.copy(start = it) }
        StabilizerSlider(
            label = lang.starText("End Length", "Longueur à la fin", "Longitud final"),
            value = fade.end,
            enabled = selectable,
        ) { vm.brushFade = fade.copy(end = it) }
        Text(lang.starText("Fade Shape", "Forme de l’effilement", "Forma del desvanecimiento"), color = studio.fg, fontSize = 11.sp, lineHeight = 13.sp)
        StabilizerChoice(
            first = lang.starText("Rounded", "Arrondi", "Redondeado"),
            second = lang.starText("Pointed", "Pointu", "Puntiagudo"),
            secondSelected = fade.pointed,
            enabled = selectable,
            onSelect = { vm.brushFade = fade.copy(pointed = it) },
        )
        // Explains the disabled fade controls only when a brush preset is active.
        if (!fadeSupported) {
            Text(
                lang.starText(
                    "Fade is available for original brushes.",
                    "L’effilement est disponible pour les pinceaux d’origine.",
                    "El desvanecimiento está disponible para los pinceles originales.",
                ),
                color = studio.fg2,
                fontSize = 10.sp,
                lineHeight = 12.sp,
            )
        }
    }
}

/**
 * Maps two mutually exclusive options onto one Boolean: the first option stands for false and the
 * second for true, and a click reports which one was picked. When enabled is false, clicks are
 * ignored and labels use the muted colour.
 */
@Composable
private fun StabilizerChoice(
    first: String,
    second: String,
    secondSelected: Boolean,
    enabled: Boolean = true,
    onSelect: (Boolean) -> Unit,
) {
    val studio = LocalStudio.current
    val shape = RoundedCornerShape(12.dp)
    Row(
        Modifier.fillMaxWidth().clip(shape).border(1.dp, studio.line, shape).selectableGroup(),
    ) {
        listOf(first, second).forEachIndexed { index, label ->
            val selected = secondSelected == (index == 1)
            Box(
                Modifier
                    .weight(1f)
                    .heightIn(min = 34.dp)
                    .background(if (selected) studio.fg.copy(alpha = 0.15f) else Color.Transparent)
                    .selectable(selected, enabled, Role.RadioButton) { onSelect(index == 1) }
                    .padding(horizontal = 3.dp, vertical = 3.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    label,
                    color = if (enabled) studio.fg else studio.muted,
                    fontSize = 11.sp,
                    lineHeight = 13.sp,
                )
            }
        }
    }
}

/**
 * Emits the label Text and the slider Box as siblings, so the caller's layout (here the
 * SettingsGroup content) stacks them. The slider works in floats from 0 to 100 with step 1, and
 * the value is rounded before it is passed on, e.g. 42.6 becomes 43.
 */
@Composable
private fun StabilizerSlider(label: String, value: Int, enabled: Boolean, offAtZero: Boolean = false, onChange: (Int) -> Unit) {
    val studio = LocalStudio.current
    Text(label, color = if (enabled) studio.fg else studio.muted, fontSize = 11.sp, lineHeight = 13.sp)
    Box(Modifier.fillMaxWidth().height(30.dp), contentAlignment = Alignment.TopStart) {
        BottomSlider93(
            label,
            value.toFloat(),
            0f..100f,
            1f,
            "%",
            enabled,
            Modifier.fillMaxSize(),
            controlTint = Color.White.takeIf { LocalWhiteDrawingSettings.current },
            zeroDisplay = if (offAtZero) "OFF" else null,
            onChange = { onChange(it.roundToInt()) },
        )
    }
}

/**
 * Forwards the receiver language as the first argument of the four-argument starText along with
 * the three translations.
 */
private fun String.starText(en: String, fr: String, es: String): String = starText(this, en, fr, es)
