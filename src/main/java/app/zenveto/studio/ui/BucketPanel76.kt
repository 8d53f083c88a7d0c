/*
 * Builds the paint bucket tool's Compose controls: a full settings panel and a compact floating
 * strip for picking the bucket mode. Both read the current settings from vm.bucketSettings76().
 * Changes go to vm.updateBucket76 as a copy with one field altered, so the view model owns the
 * state and recomposition shows the result. Which switches appear depends on vm.bucketSurround76()
 * and vm.bucketMode76, and the strip repeats part of the panel's rules. The reference layer, pixel
 * preparation and reset controls call view model members directly.
 */
package app.zenveto.studio.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.zenveto.core.doc.GroupNode
import app.zenveto.core.select.Bucket76

import kotlin.math.roundToInt

@Composable
fun BucketPanel76(vm: EditorViewModel, lang: String) {
    val studio = LocalStudio.current
    // Read once per composition; every handler below copies this snapshot, so one write replaces
    // the whole settings object. The strength slider keeps the stored value through its percentage
    // view. For example, a stored 128 shows as about 50.2%, and dragging to 50% writes (50 × 255 /
    // 100).roundToInt() = 128, because 127.5 rounds up.
    val settings = vm.bucketSettings76()

    SettingsGroup(bucketText(lang, "Boundary", "Limite", "Límite")) {
        // Each choice pairs the stored Boolean with its label, so true selects an opacity-based
        // boundary and false a colour-based one.
        DetectionChoices(
            choices = listOf(
                true to bucketText(lang, "Opacity", "Opacité", "Opacidad"),
                false to bucketText(lang, "Color", "Couleur", "Color")
            ),
            selected = settings.opacity,
            onSelect = { vm.updateBucket76(settings.copy(opacity = it)) }
        )

        // Strength is stored as 0..255 and shown as a percentage.
        DetectionSlider(
            label = bucketText(lang, "Strength", "Tolérance", "Tolerancia"),
            value = settings.strength * 100f / 255f,
            range = 0f..100f,
            unit = "%",
            onChange = { vm.updateBucket76(settings.copy(strength = (it * 255f / 100f).roundToInt())) }
        )

        SettingSwitch(
            label = bucketText(lang, "Unpainted Recognition", "Zones non peintes", "Zonas sin pintar"),
            checked = settings.unpainted,
            compact = true,
            onChange = { vm.updateBucket76(settings.copy(unpainted = it)) }
        )

        // Expansion is stored as whole pixels from -20 to 20, and the slider's float is rounded. A
        // drag to 3.6 writes 4, and -0.4 writes 0.
        DetectionSlider(
            label = bucketText(lang, "Expansion", "Expansion", "Expansión"),
            value = settings.expansion.toFloat(),
            range = -20f..20f,
            unit = "px",
            onChange = { vm.updateBucket76(settings.copy(expansion = it.roundToInt())) }
        )

        // Gap, continuous and under-line switches show only outside surround modes. Among the
        // surround modes only SurroundFill gets the underside switch, so SurroundEraser shows none
        // of these switches.
        if (!vm.bucketSurround76()) {
            SettingSwitch(
                bucketText(lang, "Gap Recognition", "Reconnaissance des espaces", "Reconocer huecos"),
                settings.gap,
                compact = true
            ) { vm.updateBucket76(settings.copy(gap = it)) }
            SettingSwitch(
                bucketText(lang, "Continuous Filling", "Remplissage continu", "Relleno continuo"),
                settings.continuous,
                compact = true
            ) { vm.updateBucket76(settings.copy(continuous = it)) }
            SettingSwitch(
                bucketText(lang, "Under Line", "Sous le trait", "Bajo la línea"),
                settings.underLine,
                compact = true
            ) { vm.updateBucket76(settings.copy(underLine = it)) }
        } else if (vm.bucketMode76 == Bucket76.Mode.SurroundFill) {
            SettingSwitch(
                bucketText(lang, "Fill from underside", "Remplir par-dessous", "Rellenar por debajo"),
                settings.underside,
                compact = true
            ) { vm.updateBucket76(settings.copy(underside = it)) }
        }
    }

    SettingsGroup(bucketText(lang, "Reference Layer", "Calque de référence", "Capa de referencia")) {
        // Unlike the boundary settings, the reference choice is assigned straight to
        // vm.bucketReference76 rather than passed through updateBucket76.
        DetectionChoices(
            choices = listOf(
                Reference73.Current to bucketText(lang, "Current Layer", "Calque actif", "Capa actual"),
                Reference73.Specific to bucketText(lang, "Specific Layer", "Calque choisi", "Capa específica"),
                Reference73.Canvas to bucketText(lang, "Canvas", "Toile", "Lienzo")
            ),
            selected = vm.bucketReference76,
            onSelect = { vm.bucketReference76 = it }
        )

        // Layer chips appear only for the Specific reference, one per node in vm.doc.nodes. A chip
        // is highlighted when its id equals vm.bucketSpecific76.
        if (vm.bucketReference76 == Reference73.Specific) {
            vm.doc.nodes.forEach { layer ->
                FilterChip(
                    selected = vm.bucketSpecific76 == layer.id,
                    onClick = { vm.bucketSpecific76 = layer.id },
                    label = { Text(layer.name) }
                )
            }
        }

        val reference = vm.bucketReferenceNode76()
        // Canvas takes precedence even when a node resolves. Otherwise the resolved node's name is
        // used, and with no node a prompt to choose one is shown.
        val referenceTitle = when {
            vm.bucketReference76 == Reference73.Canvas -> bucketText(lang, "Canvas", "Toile", "Lienzo")
            reference != null -> reference.name
            else -> bucketText(lang, "Choose a reference layer", "Choisir un calque de référence", "Elige una capa de referencia")
        }
        Row(
            Modifier.fillMaxWidth().padding(vertical = 6.dp)
                .border(1.dp, studio.line, RoundedCornerShape(6.dp))
                .padding(4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A thumbnail is drawn only when there is something to preview: the canvas or a
            // resolved node. A Specific reference with no resolved node shows just the prompt
            // text.
            if (reference != null || vm.bucketReference76 == Reference73.Canvas) {
                Thumbnail(vm.bucketReferencePreview76(), Modifier.size(42.dp))
            }
            Column(Modifier.weight(1f).padding(start = 8.dp)) {
                Text(referenceTitle, color = studio.fg, fontSize = 12.sp)
                if (reference != null) {
                    // A blend title exists only on a GroupNode with a non-null layerBlend. Any
                    // other case falls back to the "Normal" label.
                    val modeName = (reference as? GroupNode)?.layerBlend?.title
                        ?: bucketText(lang, "Normal", "Normal", "Normal")
                    // Opacity is shown as a rounded percentage, so 0.756 becomes "76% · Normal".
                    Text("${(reference.opacity * 100).roundToInt()}% · $modeName", color = studio.fg2, fontSize = 10.sp)
                }
            }
        }
    }

    // The prepare button stays visible while vm.pixelReady74() is false, and it calls
    // preparePixelLayer74 with true.
    if (!vm.pixelReady74()) {
        Button(
            onClick = { vm.preparePixelLayer74(true) },
            modifier = Modifier.fillMaxWidth(),
            colors = drawingSettingsButtonColors()
        ) {
            Text(bucketText(lang, "Prepare pixel copy", "Préparer une copie pixel", "Preparar copia de píxeles"))
        }
    }
    // Any non-blank message from the view model is shown in the theme's error colour below the
    // button.
    if (vm.pixelMessage74.isNotBlank()) {
        Text(vm.pixelMessage74, color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
    }
    // Any gesture in progress is cancelled before the bucket settings are reset.
    OutlinedButton(
        onClick = { vm.cancelGesture(); vm.resetBucket76() },
        modifier = Modifier.fillMaxWidth()
    ) {
        Icon(CyIcons.Undo, null, Modifier.size(16.dp))
        Spacer(Modifier.width(6.dp))
        Text(bucketText(lang, "Reset", "Réinitialiser", "Restablecer"))
    }
}

/**
 * Delegates to starText with the language and the English, French and Spanish strings.
 */
private fun bucketText(lang: String, en: String, fr: String, es: String) = starText(lang, en, fr, es)

@Composable
fun BucketActionStrip(vm: EditorViewModel, lang: String, modifier: Modifier) {
    val studio = LocalStudio.current
    // Each entry holds a mode, its icon and a label. The label serves only as the accessibility
    // description, since the icon itself has none.
    val actions = listOf(
        Triple(Bucket76.Mode.Fill, CyIcons.Fill, actionLabel(lang, "Fill", "Remplir", "Rellenar")),
        Triple(Bucket76.Mode.Eraser, CyIcons.Eraser, actionLabel(lang, "Eraser bucket", "Pot gomme", "Cubeta borradora")),
        Triple(Bucket76.Mode.SurroundFill, CyIcons.BucketSurround, actionLabel(lang, "Surrounding fill", "Remplissage entouré", "Relleno envolvente")),
        Triple(Bucket76.Mode.SurroundEraser, CyIcons.BucketSurroundErase, actionLabel(lang, "Surrounding eraser", "Gomme entourée", "Borrado envolvente"))
    )
    // The strip's switches copy this same snapshot, as the panel does.
    val settings = vm.bucketSettings76()
    Row(
        modifier.widthIn(max = 280.dp)
            .fillMaxWidth()
            .background(studio.panel.copy(alpha = 0.94f), RoundedCornerShape(16.dp))
            .padding(6.dp),
        verticalAlignment = Alignment.Bottom
    ) {
        Column(
            Modifier.weight(1f)
                .background(studio.raised, RoundedCornerShape(10.dp))
                .padding(5.dp)
        ) {
            // selectableGroup on the row, together with the RadioButton role on each cell,
            // presents the four modes as one radio group to accessibility services.
            Row(
                Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .border(1.dp, studio.line, RoundedCornerShape(8.dp))
                    .selectableGroup()
            ) {
                actions.forEach { (mode, icon, description) ->
                    val selected = vm.bucketMode76 == mode
                    Box(
                        Modifier.weight(1f).height(40.dp)
                            .background(
                                when {
                                    // In the darkHome69 look the selected cell takes the line
                                    // colour and its icon keeps fg. Otherwise the cell fills with
                                    // fg and the icon switches to the work colour so it stays
                                    // visible.
                                    selected && vm.darkHome69 -> studio.line
                                    selected -> studio.fg
                                    else -> androidx.compose.ui.graphics.Color.Transparent
                                }
                            )
                            .selectable(selected = selected, onClick = { vm.selectBucketMode76(mode) }, role = Role.RadioButton)
                            .semantics { contentDescription = description },
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            icon,
                            null,
                            Modifier.size(20.dp),
                            tint = if (selected && !vm.darkHome69) studio.work else studio.fg
                        )
                    }
                }
            }
            // The strip repeats only part of the panel's rules: the gap switch outside surround
            // modes, and the underside switch for SurroundFill.
            if (!vm.bucketSurround76()) {
                SettingSwitch(
                    actionLabel(lang, "Gap Recognition", "Reconnaissance des espaces", "Reconocer huecos"),
                    settings.gap,
                    compact = true
                ) { vm.updateBucket76(settings.copy(gap = it)) }
            } else if (vm.bucketMode76 == Bucket76.Mode.SurroundFill) {
                SettingSwitch(
                    actionLabel(lang, "Fill from underside", "Remplir par-dessous", "Rellenar por debajo"),
                    settings.underside,
                    compact = true
                ) { vm.updateBucket76(settings.copy(underside = it)) }
            }
        }
        // Opens the full tool parameters through vm.openToolParameters96, where the panel's
        // remaining settings live.
        StarIcon68(
            actionLabel(lang, "Bucket settings", "Réglages du pot de peinture", "Ajustes de cubeta"),
            CyIcons.BucketSettings,
            onClick = vm::openToolParameters96,
            modifier = Modifier.size(42.dp)
        )
    }
}

/**
 * Same delegation as bucketText, kept as a separate private helper for the strip.
 */
private fun actionLabel(lang: String, en: String, fr: String, es: String) = starText(lang, en, fr, es)
