/*
 * Builds a panel of ruler settings: one row of radio-style cells picks the drawing ruler mode, a
 * second picks the symmetry or perspective mode, and two colour buttons set the colour of each.
 * RulersPanel reads each current value from the EditorViewModel and hands down a lambda that
 * writes the choice back, so the view model holds the selection. RulerChoices is generic over the
 * mode type and finds the selected cell by equality. Visible and spoken text comes from starText
 * for the given lang.
 */
package app.zenveto.studio.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Ruler and symmetry controls.
 */
@Composable
internal fun RulersPanel(vm: EditorViewModel, lang: String) {
    // Passes the English, French and Spanish strings with the panel's lang to starText, which
    // decides which one is returned.
    fun t(en: String, fr: String, es: String): String = starText(lang, en, fr, es)

    val studio = LocalStudio.current
    val rulerLabel = t("Ruler", "Règle", "Regla")
    val symmetryLabel = t("Symmetry Ruler", "Règle de symétrie", "Regla de simetría")
    // offLabel is the visible text of each Off cell and also the second half of its spoken
    // description, such as "Ruler · Off".
    val offLabel = t("Off", "Désactivée", "Desactivada")

    Text(rulerLabel, color = studio.fg, fontSize = 13.sp)
    // Each Off entry has a null icon, which RulerChoices takes as its cue to draw text. onSelect
    // is remembered with vm as its key, so the same lambda is reused across recompositions until
    // vm changes.
    RulerChoices(
        selected = vm.viewRuler,
        choices = listOf(
            Triple(DrawingRuler.Off, null, "$rulerLabel · $offLabel"),
            Triple(DrawingRuler.Straight, CyIcons.RulerStraight, t("Straight ruler", "Règle droite", "Regla recta")),
            Triple(DrawingRuler.Circle, CyIcons.TopCircle, t("Circle ruler", "Règle circulaire", "Regla circular")),
            Triple(DrawingRuler.Ellipse, CyIcons.Ellipse, t("Ellipse ruler", "Règle elliptique", "Regla elíptica")),
            Triple(DrawingRuler.Radial, CyIcons.RulerRadial, t("Radial ruler", "Règle radiale", "Regla radial")),
        ),
        off = offLabel,
        onSelect = remember(vm) { { vm.viewRuler = it } },
    )

    Text(symmetryLabel, color = studio.fg, fontSize = 13.sp)
    RulerChoices(
        selected = vm.viewSymmetryRuler,
        choices = listOf(
            Triple(DrawingSymmetryRuler.Off, null, "$symmetryLabel · $offLabel"),
            Triple(DrawingSymmetryRuler.Mirror, CyIcons.FlipH, t("Mirror symmetry", "Symétrie miroir", "Simetría especular")),
            Triple(DrawingSymmetryRuler.Quadrant, CyIcons.RulerQuadrants, t("Quadrant symmetry", "Symétrie en quadrants", "Simetría por cuadrantes")),
            Triple(DrawingSymmetryRuler.Radial, CyIcons.RulerRadial, t("Radial symmetry", "Symétrie radiale", "Simetría radial")),
            Triple(DrawingSymmetryRuler.OnePoint, CyIcons.RulerPerspective, t("One-point perspective", "Perspective à un point", "Perspectiva de un punto")),
            Triple(DrawingSymmetryRuler.TwoPoint, CyIcons.RulerTwoPoint, t("Two-point perspective", "Perspective à deux points", "Perspectiva de dos puntos")),
        ),
        off = offLabel,
        onSelect = remember(vm) { { vm.viewSymmetryRuler = it } },
    )

    SettingsGroup(t("Ruler Color", "Couleur des règles", "Color de reglas")) {
        // Each button writes to its own view model field, so the ruler colour and the symmetry
        // colour are set independently.
        ColourWheelButton94(rulerLabel, vm.viewRulerColour, lang, true, true, remember(vm) { { vm.viewRulerColour = it } })
        ColourWheelButton94(symmetryLabel, vm.viewSymmetryColour, lang, true, true, remember(vm) { { vm.viewSymmetryColour = it } })
    }
}

/**
 * Gives each choice an equal share of the row width through weight(1f). A cell is highlighted only
 * where its mode equals selected. If no mode matches, no cell is highlighted; if several match,
 * all of them are.
 */
@Composable
private fun <T> RulerChoices(
    selected: T,
    choices: List<Triple<T, ImageVector?, String>>,
    off: String,
    onSelect: (T) -> Unit,
) {
    val studio = LocalStudio.current
    // selectableGroup groups the cells for accessibility, so they are announced as one set of
    // radio options.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(9.dp))
            .background(studio.work)
            .selectableGroup(),
    ) {
        choices.forEach { (mode, icon, name) ->
            val selectedNow = mode == selected
            // The selected cell gets the foreground colour at 20% alpha as its background. Its
            // click lambda is remembered with onSelect and mode as keys.
            Box(
                Modifier
                    .weight(1f)
                    .height(42.dp)
                    .background(if (selectedNow) studio.fg.copy(alpha = 0.20f) else Color.Transparent)
                    .selectable(
                        selected = selectedNow,
                        onClick = remember(onSelect, mode) { { onSelect(mode) } },
                        role = Role.RadioButton,
                    )
                    .semantics { contentDescription = name },
                contentAlignment = Alignment.Center,
            ) {
                // Any choice with a null icon shows the shared off text rather than its own name.
                // The name is used only as the cell's content description.
                if (icon == null) {
                    Text(off, color = studio.fg, fontSize = 9.sp, maxLines = 1)
                } else {
                    // The icon has no description of its own because the enclosing cell's
                    // semantics already carry the choice name.
                    Icon(icon, null, Modifier.size(21.dp), tint = studio.fg)
                }
            }
        }
    }
}
