/*
 * Builds a Compose panel for editing the view model's comic frame draft, in one of two modes:
 * frame margins, thickness and colour, or the gap intervals between panels. Each control copies
 * the spec with one field changed and passes it to vm.updateFrame73. A false result from that call
 * shows a warning. Gap mode is local state, and it is turned off and disabled as soon as any cell
 * has a non-empty outline.
 */
package app.zenveto.studio.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.sp
import app.zenveto.core.doc.ComicFrames73

@Composable
fun ComicFramePanel73(vm: EditorViewModel, lang: String) {
    // With no draft, the panel draws nothing.
    val spec = vm.frameDraft73 ?: return
    val cutsExist = spec.cells.any { it.outline.isNotEmpty() }
    var gapMode by remember { mutableStateOf(false) }
    // Panel gaps can no longer be edited once a cell has been cut, so leave gap mode.
    LaunchedEffect(cutsExist) { if (cutsExist) gapMode = false }
    var rejected by remember { mutableStateOf(false) }
    // The flag reflects only the latest update, so a later accepted value clears the warning
    // again.
    fun apply(next: ComicFrames73) { rejected = !vm.updateFrame73(next) }
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        FilterChip(selected = !gapMode, onClick = { gapMode = false }, label = { Text(label(lang, "Frame", "Cadre", "Marco")) })
        FilterChip(selected = gapMode, enabled = !cutsExist, onClick = { gapMode = true }, label = { Text(label(lang, "Panel gaps", "Espaces entre cases", "Espacio entre paneles")) })
    }
    if (cutsExist) Text(label(lang, "Existing cuts keep their shape. Set panel gaps before cutting.", "Les coupes gardent leur forme. Règle les espaces avant de couper.", "Los cortes conservan su forma. Ajusta el espacio antes de cortar."), fontSize = 11.sp)
    if (!gapMode) {
        // The range caps each margin at 45% of the matching frame side, e.g. a frame 1000 px wide
        // allows up to 450.
        valueSlider(label(lang, "Horizontal space", "Marge horizontale", "Margen horizontal"), spec.horizontalSpace, spec.width * 0.45) { apply(spec.copy(horizontalSpace = it)) }
        valueSlider(label(lang, "Vertical space", "Marge verticale", "Margen vertical"), spec.verticalSpace, spec.height * 0.45) { apply(spec.copy(verticalSpace = it)) }
        valueSlider(label(lang, "Frame thickness", "Épaisseur du cadre", "Grosor del marco"), spec.thickness, 40.0) { apply(spec.copy(thickness = it)) }
        ColourWheelButton94(label(lang, "Border colour", "Couleur du bord", "Color del borde"), spec.colour, lang, true) { apply(spec.copy(colour = it)) }
    } else {
        // The cap is the smaller of 100 and 20% of the side, e.g. width 300 gives 60 and width 800
        // gives 100.
        valueSlider(label(lang, "Horizontal interval", "Intervalle horizontal", "Intervalo horizontal"), spec.horizontalInterval, minOf(100.0, spec.width * 0.2)) { apply(spec.copy(horizontalInterval = it)) }
        valueSlider(label(lang, "Vertical interval", "Intervalle vertical", "Intervalo vertical"), spec.verticalInterval, minOf(100.0, spec.height * 0.2)) { apply(spec.copy(verticalInterval = it)) }
        Text(label(lang, "After Done, drag across a panel to divide it.", "Après Terminer, trace à travers une case pour la diviser.", "Después de Listo, arrastra a través de un panel para dividirlo."), fontSize = 12.sp)
    }
    if (rejected) Text(label(lang, "Leave enough room for every panel.", "Garde assez de place pour chaque case.", "Deja espacio suficiente para cada panel."), fontSize = 12.sp)
}

@Composable
private fun valueSlider(name: String, v: Double, max: Double, set: (Double) -> Unit) {
    // toInt truncates the shown value, so 12.9 displays as "12 px".
    Text("$name · ${v.toInt()} px", fontSize = 12.sp)
    // Every drag step converts the Float back to Double and calls set at once, so updates are sent
    // while dragging.
    Slider(value = v.toFloat(), onValueChange = { set(it.toDouble()) }, valueRange = 0f..max.toFloat(), modifier = Modifier.semantics { contentDescription = name })
}

/**
 * Passes lang and the three translations to starText.
 */
private fun label(lang: String, en: String, fr: String, es: String) = starText(lang, en, fr, es)
