/*
 * Draws a rounded, bordered editor panel made of two radio-style groups that read and write state
 * on the given EditorViewModel. The top row pairs a "Mode" label with icon toggles that set
 * vm.selectShape to SelectShape.Box or SelectShape.Lasso. The lower row offers Select and Vector
 * Eraser entries that set vm.vectorErase80 and clear vm.vectorPoints87. Both click handlers call
 * vm.cancelGesture before changing any field, so a gesture in progress is dropped before the mode
 * changes. Each label passes through localized, which is given English, French and Spanish text
 * along with lang.
 */
package app.zenveto.studio.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun VectorActionPanel(vm: EditorViewModel, lang: String, modifier: Modifier) {
    // The panel, line, fg and work colours come from LocalStudio, so the panel follows whichever
    // studio palette is provided higher in the composition.
    val studio = LocalStudio.current
    val overlayShape = RoundedCornerShape(16.dp)
    val controlShape = RoundedCornerShape(8.dp)

    // widthIn(max = 236.dp) comes before fillMaxWidth, so the panel fills its parent only up to
    // the cap: a 400dp parent gives 236dp and a 200dp parent gives 200dp. clip comes before
    // background so the fill keeps the 16dp corners.
    Column(
        modifier = modifier
            .widthIn(max = 236.dp)
            .fillMaxWidth()
            .clip(overlayShape)
            .background(studio.panel)
            .border(1.dp, studio.line, overlayShape)
            .padding(6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The label takes weight 1f, which pushes the shape toggles to the right end of the row.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 6.dp, end = 0.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = localized(lang, "Mode", "Mode", "Modo"),
                modifier = Modifier.weight(1f),
                color = studio.fg,
                fontSize = 13.sp,
            )
            // Each Triple holds the shape value, its icon and its accessible name. The name
            // reaches only semantics, because the Icon is drawn with a null description.
            val shapes = listOf(
                Triple(SelectShape.Box, CyIcons.Rectangle, localized(lang, "Rectangle", "Rectangle", "Rectángulo")),
                Triple(SelectShape.Lasso, CyIcons.Lasso, localized(lang, "Lasso area", "Zone au lasso", "Área de lazo")),
            )
            // selectableGroup lets accessibility services announce the two boxes as one radio
            // group.
            Row(
                modifier = Modifier
                    .clip(controlShape)
                    .border(1.dp, studio.line, controlShape)
                    .selectableGroup(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // Only the entry equal to vm.selectShape is highlighted; tapping an entry
                // cancels the current gesture and then sets that shape.
                shapes.forEach { (mode, icon, name) ->
                    val selected = vm.selectShape == mode
                    // Each box is a fixed 42 by 36 dp, and a selected box is filled with fg at 20
                    // percent alpha.
                    Box(
                        Modifier
                            .size(width = 42.dp, height = 36.dp)
                            .background(if (selected) studio.fg.copy(alpha = 0.20f) else Color.Transparent)
                            .selectable(
                                selected = selected,
                                role = Role.RadioButton,
                                onClick = {
                                    vm.cancelGesture()
                                    vm.selectShape = mode
                                },
                            )
                            .semantics { contentDescription = name },
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(icon, null, Modifier.size(20.dp), tint = studio.fg)
                    }
                }
            }
        }

        // This second group uses the work colour as its background, and weight(1f) on each entry
        // splits the row's width evenly between them.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(controlShape)
                .background(studio.work)
                .selectableGroup(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // The first element of each Triple is the value written to vm.vectorErase80, false for
            // Select and true for Vector Eraser.
            val actions = listOf(
                Triple(false, CyIcons.Select, localized(lang, "Select", "Sélectionner", "Seleccionar")),
                Triple(true, CyIcons.Eraser, localized(lang, "Vector Eraser", "Gomme vectorielle", "Borrador vectorial")),
            )
            // An entry shows as selected only when vectorErase80 matches it and vectorPoints87 is
            // false. While vectorPoints87 is true, neither entry is highlighted.
            actions.forEach { (erase, icon, name) ->
                val selected = vm.vectorErase80 == erase && !vm.vectorPoints87
                // Because the click handler also sets vm.vectorPoints87 to false, the entry that
                // was tapped becomes the highlighted one.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 48.dp)
                        .background(if (selected) studio.fg.copy(alpha = 0.14f) else Color.Transparent)
                        .selectable(
                            selected = selected,
                            role = Role.RadioButton,
                            onClick = {
                                vm.cancelGesture()
                                vm.vectorErase80 = erase
                                vm.vectorPoints87 = false
                            },
                        )
                        .padding(4.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center,
                ) {
                    Icon(icon, null, Modifier.size(20.dp), tint = studio.fg)
                    // Unlike the shape toggles, these entries draw their name as visible text
                    // below the icon.
                    Text(
                        text = name,
                        color = studio.fg,
                        fontSize = 10.sp,
                        lineHeight = 12.sp,
                    )
                }
            }
        }
    }
}

/**
 * Forwards lang and the three strings, in the same order, to starText.
 */
private fun localized(lang: String, en: String, fr: String, es: String): String =
    starText(lang, en, fr, es)
