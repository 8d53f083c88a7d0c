/*
 * Renders a horizontally scrolling toolbar for a 3D sculpt brush: a brush picker menu, radius and
 * strength sliders, an add/subtract pair and a symmetry chip. Every sculpt value arrives as a
 * parameter and each change goes out through its matching callback, so the caller must store the
 * new value and recompose before the controls move. Only the dropdown's open flag is held locally.
 */
package app.zenveto.studio.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.zenveto.core.doc.SculptBrush3D

@Composable
fun NativeSculptControls3D(
    brush: SculptBrush3D,
    onBrush: (SculptBrush3D) -> Unit,
    radius: Float,
    onRadius: (Float) -> Unit,
    strength: Float,
    onStrength: (Float) -> Unit,
    subtract: Boolean,
    onSubtract: (Boolean) -> Unit,
    symmetry: Boolean,
    onSymmetry: (Boolean) -> Unit,
    lang: String,
) {
    // Labels go through starText with the current lang and the three wordings.
    fun tr(en: String, fr: String, es: String) = starText(lang, en, fr, es)
    // Remembered across recompositions; the button sets it true, and dismissing or picking a brush
    // sets it false.
    var menu by remember { mutableStateOf(false) }
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box {
            TextButton(onClick = { menu = true }) {
                Icon(CyIcons.Pen, null, Modifier.size(17.dp))
                Spacer(Modifier.width(4.dp))
                Text(brush.label)
            }
            DropdownMenu(menu, { menu = false }) {
                // Lists every brush entry in declaration order; a pick closes the menu and then
                // reports the brush.
                SculptBrush3D.entries.forEach { b -> DropdownMenuItem(text = { Text(b.label) }, onClick = { menu = false; onBrush(b) }) }
            }
        }
        Text(tr("Radius", "Rayon", "Radio"), fontSize = 12.sp)
        // The radius label truncates, so 99.7 shows as "99px".
        Slider(radius, onRadius, modifier = Modifier.width(140.dp).semantics { contentDescription = "Sculpt Radius" }, valueRange = 24f..180f)
        Text("${radius.toInt()}px", fontSize = 11.sp)
        Text(tr("Strength", "Force", "Fuerza"), fontSize = 12.sp, modifier = Modifier.padding(start = 10.dp))
        Slider(strength, onStrength, modifier = Modifier.width(140.dp).semantics { contentDescription = "Sculpt Strength" }, valueRange = 0.05f..1f)
        // Strength maps to a truncated percentage, so 0.333 shows "33%" and the minimum 0.05 shows
        // "5%".
        Text("${(strength * 100).toInt()}%", fontSize = 11.sp)
        // Grab, Smooth and Flatten hide the add/subtract chips, but the subtract value the caller
        // holds is left as it was.
        if (brush !in listOf(SculptBrush3D.Grab, SculptBrush3D.Smooth, SculptBrush3D.Flatten)) {
            // Both chips reflect one boolean; tapping the already selected chip sends the same
            // value again.
            FilterChip(!subtract, { onSubtract(false) }, label = { Text(tr("Add", "Ajouter", "Añadir")) })
            FilterChip(subtract, { onSubtract(true) }, label = { Text(tr("Subtract", "Soustraire", "Restar")) })
        }
        // Sends the negation of the current value, so each tap toggles it.
        FilterChip(symmetry, { onSymmetry(!symmetry) }, label = { Text(tr("Symmetry X", "Symétrie X", "Simetría X")) })
    }
}
