/*
 * Builds the contents of the drawing screen's top tool panels in Compose and gives each panel a
 * localized title. DrawingTopContent switches on the chosen panel. For rulers, stabilizer and
 * selection it hands off to other panel composables. For the rest it lays out actions, toggles, a
 * shape picker and view settings. These read their state from the EditorViewModel and write
 * changes back through its setters. All text goes through the private String.starText extension,
 * with the language string as the receiver. A shape choice is not applied here; it is passed to
 * the selectShape callback.
 */
package app.zenveto.studio.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Because this when is an expression, every DrawingTopPanel value needs a branch here, so adding a
 * panel also means adding its label.
 */
@Composable fun DrawingTopPanel.title(lang: String): String = when (this) {
    DrawingTopPanel.Materials -> lang.starText("Materials", "Matériaux", "Materiales")
    DrawingTopPanel.Rulers -> lang.starText("Rulers", "Règles", "Reglas")
    DrawingTopPanel.Shapes -> lang.starText("Shapes", "Formes", "Formas")
    DrawingTopPanel.Stabilizer -> lang.starText("Stabilizer", "Stabilisateur", "Estabilizador")
    DrawingTopPanel.Selection -> lang.starText("Selection", "Sélection", "Selección")
    DrawingTopPanel.View -> lang.starText("View", "Affichage", "Vista")
}

/**
 * Click and change lambdas are wrapped in remember(vm), so the same instance is reused across
 * recompositions and rebuilt only when vm changes. The lambdas capture only vm, not the localized
 * text.
 */
@Composable fun DrawingTopContent(panel: DrawingTopPanel, vm: EditorViewModel, lang: String, selectShape: (ShapeKind?) -> Unit) {
    val t = LocalStudio.current
val l = lang
    when (panel) {
        DrawingTopPanel.Materials -> {
            DrawingTopAction(t, l.starText("Import photo as layer", "Importer comme calque", "Importar como capa"), CyIcons.image, remember(vm) { {
                // platform is nullable, so when it is null the click does nothing.
                vm.platform?.pickDrawingImage69(true)
            } })
            DrawingTopAction(t, l.starText("Import reference", "Importer une référence", "Importar referencia"), CyIcons.plus, remember(vm) { {
                // The reference window is switched on before the picker opens, so it ends up
                // visible whatever the picker returns. It is switched on even when platform is
                // null.
                vm.setViewReference(true)
                vm.platform?.pickInspiration()
            } })
            Text(l.starText("Saved references appear in the reference window.", "Les références enregistrées apparaissent dans la fenêtre de référence.", "Las referencias guardadas aparecen en la ventana de referencia."), color = t.fg2, fontSize = 12.sp)
        }

        DrawingTopPanel.Rulers -> RulersPanel(vm, lang)

        DrawingTopPanel.Shapes -> {
            // The list order is the left-to-right order of the row. The first entry has a null
            // kind and stands for turning the shapes tool off.
            val shapes = listOf(
                Triple<ShapeKind?, androidx.compose.ui.graphics.vector.ImageVector, String>(null, CyIcons.close, l.starText("Off", "Désactivé", "Desactivado")),
                Triple(ShapeKind.Line, CyIcons.topLine, l.starText("Line", "Ligne", "Línea")),
                Triple(ShapeKind.Square, CyIcons.square, l.starText("Square", "Carré", "Cuadrado")),
                Triple(ShapeKind.Circle, CyIcons.topCircle, l.starText("Circle", "Cercle", "Círculo")),
                Triple(ShapeKind.Hexagon, CyIcons.polygon, l.starText("Hexagon", "Hexagone", "Hexágono")),
                Triple(ShapeKind.Arrow, CyIcons.topArrow, l.starText("Arrow", "Flèche", "Flecha")),
                Triple(ShapeKind.Ellipse, CyIcons.ellipse, l.starText("Oval", "Ovale", "Óvalo")),
                Triple(ShapeKind.RoundedSquare, CyIcons.topRounded, l.starText("Rounded square", "Carré arrondi", "Cuadrado redondeado")),
                Triple(ShapeKind.Bezier, CyIcons.curve, l.starText("Bézier line", "Courbe de Bézier", "Curva de Bézier")),
                Triple(ShapeKind.Polyline, CyIcons.topPolyline, l.starText("Polyline", "Polyligne", "Polilínea")),
                Triple(ShapeKind.Bubble, CyIcons.topBubble, l.starText("Speech bubble", "Bulle de dialogue", "Globo de diálogo")),
            )
            Row(Modifier.fillMaxWidth().selectableGroup(), verticalAlignment = Alignment.CenterVertically) {
                shapes.forEach { (kind, icon, name) ->
                    // The "Off" entry is selected whenever the shapes tool is not active.
                    val selected = if (kind == null) vm.tool != Tool.Shapes else vm.tool == Tool.Shapes && vm.shapeKind == kind
                    // Each entry has weight 1f, so the eleven entries split the row width equally.
                    // The icons have no description of their own, so the entry name is set as the
                    // content description. Together with the selectableGroup row and the
                    // RadioButton role, the entries read as one radio set. A click passes the kind
                    // to selectShape, which is null for Off.
                    Box(Modifier.weight(1f).height(44.dp).background(if (selected) t.create.copy(alpha = .24f) else Color.Transparent, CircleShape).selectable(selected, role = Role.RadioButton, onClick = { selectShape(kind) }).semantics { contentDescription = name }, contentAlignment = Alignment.Center) {
                        Icon(icon, null, Modifier.size(20.dp), tint = t.fg)
                    }
                }
            }
        }

        DrawingTopPanel.Stabilizer -> StabilizerPanel(vm, lang)
        DrawingTopPanel.Selection -> SelectionActionsPanel(vm, lang)

        DrawingTopPanel.View -> {
            // These expanded or collapsed flags live only in this composition, not in the view
            // model. They reset to false whenever the View panel leaves composition.
            var gridSettings by remember { mutableStateOf(false) }
            var manuscriptSettings by remember { mutableStateOf(false) }
            DrawingTopToggle(t, l.starText("Reference window", "Fenêtre de référence", "Ventana de referencia"), vm.viewReference, remember(vm) {
                { enabled: Boolean ->
                    if (enabled) vm.refreshInspo68()
                    vm.setViewReference(enabled)
                }
            })
            DrawingTopToggle(t, l.starText("Grid", "Grille", "Cuadrícula"), vm.viewGrid, remember(vm) { { v: Boolean -> vm.setViewGrid(v) } })
            DrawingTopAction(t, l.starText("Grid settings", "Réglages de la grille", "Ajustes de cuadrícula"), CyIcons.topGrid, { gridSettings = !gridSettings })
            if (gridSettings) {
                // toInt truncates the value, so a spacing of 23.7 is shown as 23 px.
                Text("${l.starText("Spacing", "Intervalle", "Espaciado")} · ${vm.viewGridSpacing.toInt()} px", color = t.fg)
                // The slider is continuous between 8 and 256, so the spacing is stored as a Float
                // that may have a fraction.
                Slider(vm.viewGridSpacing, remember(vm) { { v: Float -> vm.setViewGridSpacing(v) } }, valueRange = 8f..256f)
            }
            DrawingTopToggle(t, l.starText("Manga manuscript", "Planche manga", "Manuscrito manga"), vm.viewManuscript, remember(vm) { { v: Boolean -> vm.setViewManuscript(v) } })
            DrawingTopAction(t, l.starText("Manuscript settings", "Réglages de la planche", "Ajustes de manuscrito"), CyIcons.comic73, { manuscriptSettings = !manuscriptSettings })
            if (manuscriptSettings) {
                // The margin is stored as a fraction and shown as a truncated percentage. For
                // example, 0.125 gives 12.5, which displays as 12%.
                Text("${l.starText("Safe margin", "Marge de sécurité", "Margen de seguridad")} · ${(vm.viewManuscriptMargin * 100).toInt()}%", color = t.fg)
                // The range .03 to .24 matches a display range of 3% to 24%.
                Slider(vm.viewManuscriptMargin, remember(vm) { { v: Float -> vm.setViewManuscriptMargin(v) } }, valueRange = .03f..0.24f)
            }
            Text(lang.starText("Display when zoomed", "Affichage au zoom", "Visualización al ampliar"), color = t.fg)
            // The flag is read once so that both chips are marked from the same value, with
            // exactly one of them selected.
            val pixelated = vm.pixelatedCanvasDisplay
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                FilterChip(selected = !pixelated, onClick = remember(vm) {
                    {
                        // Smooth sets two flags: it turns zoom interpolation on and turns
                        // pixelated display off.
                        vm.setInterpolateZoom(true)
                        vm.setViewPixelated(false)
                    }
                }, label = {
                    Text(lang.starText("Smooth", "Lissé", "Suave"))
                }, leadingIcon = { Icon(CyIcons.curve, null, Modifier.size(18.dp)) })
                FilterChip(selected = pixelated, onClick = remember(vm) {
                    {
                        // Pixelated sets only the pixelated flag and leaves zoom interpolation as
                        // it was.
                        vm.setViewPixelated(true)
                    }
                }, label = { Text(lang.starText("Pixelated", "Pixellisé", "Pixelado")) }, leadingIcon = { Icon(CyIcons.topGrid, null, Modifier.size(18.dp)) })
            }
        }
    }
}

/**
 * The call inside has four arguments, so it resolves to a top-level starText that takes the
 * language first, not to this three-argument extension.
 */
private fun String.starText(en: String, fr: String, es: String): String = starText(this, en, fr, es)

@Composable private fun DrawingTopToggle(t: Studio, name: String, value: Boolean, change: (Boolean) -> Unit) {
    // The whole row is the toggle target. A tap anywhere calls change with the opposite of value.
    // The Switch gets a null change handler, so it only displays the state and does not take input
    // itself.
    Row(Modifier.fillMaxWidth().semantics { contentDescription = name }.toggleable(value, onValueChange = change, role = Role.Switch), verticalAlignment = Alignment.CenterVertically) { Text(name, Modifier.weight(1f), color = t.fg); Switch(value, null) }
}

@Composable private fun DrawingTopAction(t: Studio, name: String, icon: androidx.compose.ui.graphics.vector.ImageVector, onClick: () -> Unit) {
    // The icon has no content description because the button text beside it already names the
    // action.
    TextButton(onClick) { Icon(icon, null, Modifier.size(19.dp)); Spacer(Modifier.width(8.dp)); Text(name, color = t.fg) }
}
