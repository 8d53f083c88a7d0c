package app.zenveto.studio.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zenveto.core.doc.LayerBlend

/**
 * Any language other than "fr" or "es" falls back to English.
 */
private fun t(lang: String, en: String, fr: String, es: String): String = when (lang) {
    "fr" -> fr; "es" -> es; else -> en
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
    // The tab opens on the side holding the current mode. remember has no key, so a later change
    // to current does not switch tabs.
    var showTone by remember { mutableStateOf(current.isScreenTone) }
    val scroll = rememberScrollState()
    // This also runs on first composition, where scroll is already at 0.
    LaunchedEffect(showTone) { scroll.scrollTo(0) }   // jump to the top when the tab changes
    Column(Modifier.fillMaxWidth().padding(horizontal = 6.dp)) {
        // Header: title + close
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = t(lang, "Layer mode", "Mode du calque", "Modo de capa"),
                modifier = Modifier.weight(1f), color = s.fg, fontSize = 12.sp,
            )
            TextButton(onClick = onClose) {
                // The icon is decorative because the text beside it already names the action.
                Icon(CyIcons.back, contentDescription = null, modifier = Modifier.size(16.dp), tint = s.fg)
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
            // Headings are rebuilt on every recomposition so they follow the current lang.
            val groups: List<Pair<String, ClosedRange<LayerBlend>>> = if (showTone) {
                listOf(
                    t(lang, "Dot Patterns", "Motifs à points", "Tramas de puntos") to (LayerBlend.DotL4..LayerBlend.DotL16),
                    t(lang, "Horizontal Line Patterns", "Lignes horizontales", "Líneas horizontales") to (LayerBlend.LineH4..LayerBlend.LineH16),
                    t(lang, "Vertical Line Patterns", "Lignes verticales", "Líneas verticales") to (LayerBlend.LineV4..LayerBlend.LineV16),
                    t(lang, "Cross-Hatch / Mesh Patterns", "Hachures croisées", "Tramas cruzadas") to (LayerBlend.CrossL4..LayerBlend.CrossL16),
                )
            } else {
                // The empty heading keeps Normal at the top without a title. Normal..Normal
                // matches only Normal.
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
                // Enum entries compare by declaration order, so each group is whatever LayerBlend
                // declares between its two bounds. Reordering or inserting entries changes the
                // groups. A range whose start is declared after its end matches nothing and leaves
                // a heading with no items.
                LayerBlend.entries.filter { it in range }.forEach { mode ->
                    TextButton(
                        onClick = { onSelect(mode) },
                        modifier = Modifier.fillMaxWidth().semantics { selected = mode == current },
                    ) {
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            if (mode == current) {
                                Icon(CyIcons.check, contentDescription = null, modifier = Modifier.size(16.dp), tint = s.create)
                                Spacer(Modifier.width(8.dp))
                            }
                            // Mode names come from mode.title and do not pass through t.
                            Text(mode.title, color = s.fg)
                        }
                    }
                }
            }
        }
    }
}
