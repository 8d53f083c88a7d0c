/*
 * Builds the Compose settings panel for selection detection and a compact reference picker for the
 * eyedropper, both reading and writing detection state directly on the EditorViewModel.
 * DetectionPanel84 shows boundary, strength, expansion and wand switches only while the drawing
 * action is Wand, then always shows the reference-layer group with a preview row. DetectionChoices
 * is a generic segmented radio row shared by the panel and EyedropperReferenceStrip, so both edit
 * the same detectionReference73 value. DetectionSlider wraps BottomSlider93 with a label and
 * whole-number steps, and every label is picked from English, French and Spanish through starText.
 */
package app.zenveto.studio.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.zenveto.core.doc.GroupNode

@Composable
fun DetectionPanel84(vm: EditorViewModel, lang: String) {
    // Local helper that passes the panel's lang to starText, so each label lists its three
    // translations in the order en, fr, es.
    fun t(en: String, fr: String, es: String) = starText(lang, en, fr, es)

    val s = LocalStudio.current
    // Decides three things: the wand-only settings group, whether Specific is offered as a
    // reference, and the Reset button.
    val isWand = vm.drawingAction73 == DrawingAction73.Wand
    if (isWand) {
        SettingsGroup(t("Boundary", "Limite", "Límite")) {
            DetectionChoices(
                listOf(true to t("Opacity", "Opacité", "Opacidad"), false to t("Color", "Couleur", "Color")),
                vm.opacityBoundary73,
            ) { vm.opacityBoundary73 = it }
            // Strength is stored on a 0..255 scale but shown as a percent, converted both ways in
            // float arithmetic: a stored 128 shows as about 50.2, and dragging to 50 writes back
            // 127.5.
            DetectionSlider(
                t("Strength", "Tolérance", "Tolerancia"),
                vm.detectionStrength73 * 100 / 255,
                0f..100f,
                "%",
            ) { vm.detectionStrength73 = 255 * it / 100 }
            SettingSwitch(t("Unpainted Recognition", "Zones non peintes", "Zonas sin pintar"), vm.wandUnpainted77, compact = true) { vm.wandUnpainted77 = it }
            // Expansion is edited directly in pixels over a symmetric range, with the slider's
            // step of 1.
            DetectionSlider(
                t("Expansion", "Expansion", "Expansión"),
                vm.detectionExpansion73,
                -20f..20f,
                "px",
            ) { vm.detectionExpansion73 = it }
            SettingSwitch(t("Gap Recognition", "Reconnaissance des espaces", "Reconocer huecos"), vm.wandGap77, compact = true) { vm.wandGap77 = it }
            SettingSwitch(t("Continuous Selection", "Sélection continue", "Selección continua"), vm.wandContinuous77, compact = true) { vm.wandContinuous77 = it }
            SettingSwitch(t("Under Line", "Sous le trait", "Bajo la línea"), vm.wandUnderLine87, compact = true) { vm.wandUnderLine87 = it }
        }
    }
    SettingsGroup(t("Reference Layer", "Calque de référence", "Capa de referencia")) {
        val canvas = t("Canvas", "Toile", "Lienzo")
        // The options stay in the order Current, Specific, Canvas, and Specific is left out when
        // the action is not Wand.
        val choices = buildList {
            add(Reference73.Current to t("Current Layer", "Calque actif", "Capa actual"))
            if (isWand) add(Reference73.Specific to t("Specific Layer", "Calque choisi", "Capa específica"))
            add(Reference73.Canvas to canvas)
        }
        DetectionChoices(choices, vm.detectionReference73) { vm.detectionReference73 = it }
        // One chip per GroupNode in the document whose isLayer is true. A chip is selected when
        // its id equals specificReference73, and a click stores that id.
        if (vm.detectionReference73 == Reference73.Specific) {
            vm.doc.nodes.filterIsInstance<GroupNode>().filter { it.isLayer }.forEach { layer ->
                FilterChip(
                    selected = vm.specificReference73 == layer.id,
                    onClick = { vm.specificReference73 = layer.id },
                    label = { Text(layer.name) },
                )
            }
        }
        val node = vm.detectionReferenceNode84()
        // Canvas always shows the canvas label, whatever node is returned. Otherwise the node's
        // name is shown, or a prompt to choose a layer when detectionReferenceNode84 returns null.
        val title = if (vm.detectionReference73 == Reference73.Canvas) {
            canvas
        } else {
            node?.name ?: t("Choose a reference layer", "Choisir un calque de référence", "Elige una capa de referencia")
        }
        Row(
            Modifier
                .fillMaxWidth()
                .padding(vertical = 6.dp)
                .border(1.dp, s.line, RoundedCornerShape(6.dp))
                .padding(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Thumbnail(vm.detectionReferencePreview84(), Modifier.size(42.dp))
            Column(Modifier.weight(1f).padding(start = 8.dp)) {
                Text(title, color = s.fg, fontSize = 12.sp, lineHeight = 14.sp)
                // The second line appears only when a reference node exists. Opacity is truncated
                // to a whole percent, so 0.5 gives "50%" and 0.999 gives "99%". The blend falls
                // back to "Normal" when the node is not a GroupNode or has no layerBlend.
                node?.let {
                    Text(
                        "${(it.opacity * 100).toInt()}% · ${(it as? GroupNode)?.layerBlend?.title ?: "Normal"}",
                        color = s.fg2,
                        fontSize = 10.sp,
                    )
                }
            }
        }
    }
    if (isWand) {
        // The click cancels any gesture in progress before it resets the detection settings.
        OutlinedButton(
            onClick = {
                vm.cancelGesture()
                vm.resetDetection73()
            },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Icon(CyIcons.Undo, null, Modifier.size(16.dp))
            Spacer(Modifier.width(6.dp))
            Text(t("Reset", "Réinitialiser", "Restablecer"))
        }
    }
}

/**
 * Puts the label above a 30dp-high slider that is always enabled and moves in steps of 1 within
 * the given range.
 */
@Composable
fun DetectionSlider(
    label: String,
    value: Float,
    range: ClosedFloatingPointRange<Float>,
    unit: String,
    onChange: (Float) -> Unit,
) {
    val s = LocalStudio.current
    Text(label, Modifier.padding(top = 4.dp), color = s.fg, fontSize = 12.sp, lineHeight = 14.sp)
    Box(Modifier.fillMaxWidth().height(30.dp)) {
        BottomSlider93(
            label = label,
            value = value,
            range = range,
            step = 1f,
            unit = unit,
            enabled = true,
            modifier = Modifier.fillMaxSize(),
            // White slider only when the white drawing-settings theme is on
            controlTint = Color.White.takeIf { LocalWhiteDrawingSettings.current },
            onChange = onChange,
        )
    }
}

/**
 * A generic single-choice row in which each option takes an equal share of the width. An option is
 * active when its value equals selected: if nothing matches, nothing is highlighted, and duplicate
 * values would all be highlighted together. The selectableGroup and RadioButton role expose the
 * row to accessibility as a radio group.
 */
@Composable
fun <T> DetectionChoices(
    choices: List<Pair<T, String>>,
    selected: T,
    modifier: Modifier = Modifier.padding(top = 4.dp),
    onSelect: (T) -> Unit,
) {
    val s = LocalStudio.current
    Row(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .border(1.dp, s.line, RoundedCornerShape(8.dp))
            .selectableGroup(),
        verticalAlignment = Alignment.Top,
    ) {
        choices.forEach { (value, label) ->
            val active = value == selected
            Box(
                Modifier
                    .weight(1f)
                    .heightIn(min = 34.dp)
                    .background(if (active) s.fg.copy(alpha = 0.19f) else Color.Transparent)
                    .selectable(
                        selected = active,
                        role = Role.RadioButton,
                        onClick = { onSelect(value) },
                    )
                    .padding(horizontal = 3.dp, vertical = 4.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(label, color = s.fg, fontSize = 11.sp, textAlign = TextAlign.Center, lineHeight = 13.sp)
            }
        }
    }
}

/**
 * Offers only Current and Canvas, yet writes the same detectionReference73 as the detection panel,
 * so a choice made in one place shows in the other. While Specific is set, neither option here is
 * highlighted.
 */
@Composable
fun EyedropperReferenceStrip(vm: EditorViewModel, lang: String, modifier: Modifier) {
    val s = LocalStudio.current
    Row(
        modifier
            .widthIn(max = 280.dp)
            .fillMaxWidth()
            .background(s.panel.copy(alpha = .94f), RoundedCornerShape(16.dp))
            .padding(horizontal = 8.dp, vertical = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            starText(lang, "Reference", "Référence", "Referencia"),
            color = s.fg,
            fontSize = 12.sp,
            lineHeight = 14.sp,
            modifier = Modifier.weight(.75f),
        )
        // The weights split the row so the label takes 0.75 part and the choices take 2 parts.
        DetectionChoices(
            listOf(
                Reference73.Current to starText(lang, "Current Layer", "Calque actif", "Capa actual"),
                Reference73.Canvas to starText(lang, "Canvas", "Toile", "Lienzo"),
            ),
            vm.detectionReference73,
            Modifier.weight(2f),
        ) { vm.detectionReference73 = it }
    }
}
