/*
 * Renders a panel for editing a Transform3D pose through nine rows, one for each X, Y and Z axis
 * of the Translate, Rotate and Scale groups, each with a value button and a slider. Every slider
 * or dialog edit is clamped to its group's range and sent upward as a new Transform3D through
 * onChange. The panel keeps no pose of its own and redraws from the value it is handed. Tapping a
 * value button records which group and axis to edit, and that state opens a numeric AlertDialog.
 * Apply and Cancel only call the caller's callbacks, and Apply is enabled only while the caller
 * passes valid as true.
 */
package app.zenveto.studio.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zenveto.core.doc.Transform3D

@Composable
fun NativePosePanel3D(
    value: Transform3D,
    title: String,
    lang: String,
    valid: Boolean,
    onChange: (Transform3D) -> Unit,
    onApply: () -> Unit,
    onCancel: () -> Unit,
) {
    // Holds the group name and axis index being typed into; null means no dialog is shown. This
    // and the next two states are remembered, so they persist across recompositions caused by a
    // new value.
    val numeric = remember { mutableStateOf<Pair<String, Int>?>(null) }
    // Raw text of the dialog field, seeded from the current axis value when a value button is
    // tapped.
    val numericText = remember { mutableStateOf("") }
    // Drives the field's error styling and hint. It is recomputed on every keystroke and set again
    // when Set rejects the text.
    val numericInvalid = remember { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth().background(Color(0xFF292929)).padding(horizontal = 10.dp, vertical = 4.dp)) {
        Text(title, fontSize = 13.sp)
        Text(
            lang.starText(
                en = "XYZ relative to the bone’s rest frame; object motion uses the scene origin.",
                fr = "XYZ par rapport au repos de l’os ; l’objet utilise l’origine de scène.",
                es = "XYZ respecto al reposo del hueso; el objeto usa el origen de escena.",
            ),
            fontSize = 10.sp,
        )
        // Caps the nine rows at 150dp and scrolls them, so the panel does not grow with them.
        Column(Modifier.heightIn(max = 150.dp).verticalScroll(rememberScrollState())) {
            listOf("Translate", "Rotate", "Scale").forEach { group ->
                repeat(3) { axis ->
                    val current = listOf(value.vector(group).x, value.vector(group).y, value.vector(group).z)[axis]
                    // The axis index 0, 1, 2 maps to both this name and the x, y, z component
                    // picked for current just above.
                    val axisName = listOf("X", "Y", "Z")[axis]
                    val label = "$group $axisName"
                    Row(Modifier, verticalAlignment = Alignment.CenterVertically) {
                        // Opens the dialog for this row and resets the error flag. The field
                        // starts with current.toString(), for example 1.5 gives "1.5".
                        TextButton(
                            onClick = { numeric.value = group to axis; numericText.value = current.toString(); numericInvalid.value = false },
                            modifier = Modifier.width(125.dp),
                            contentPadding = PaddingValues(4.dp),
                        ) {
                            // Shows the value with two decimals in the default locale, for example
                            // 1.234 shows as 1.23.
                            Text("$label ${"%.2f".format(current)}", fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Spacer(Modifier.width(2.dp))
                            Icon(Icons.Filled.Keyboard, null, Modifier.size(14.dp))
                        }
                        // The slider's range matches the coerceIn bounds in onValueChange: Rotate
                        // -180..180, Scale 0.05..3, Translate -3..3. Only the dragged axis is
                        // replaced via withAxis before onChange.
                        Slider(
                            value = current.toFloat(),
                            onValueChange = { edited ->
                                val safe = when (group) {
                                    "Rotate" -> edited.coerceIn(-180f, 180f)
                                    "Scale" -> edited.coerceIn(.05f, 3f)
                                    else -> edited.coerceIn(-3f, 3f)
                                }
                                onChange(value.withVector(group, value.vector(group).withAxis(axis, safe)))
                            },
                            valueRange = when (group) { "Rotate" -> -180f..180f; "Scale" -> .05f..3f; else -> -3f..3f },
                            modifier = Modifier.weight(1f).semantics { contentDescription = label },
                        )
                    }
                }
            }
        }
        // Validity is decided by the caller. This panel only shows the warning.
        if (!valid) {
            Text(lang.starText(en = "Pose exceeds the supported range.", fr = "La pose dépasse les limites prises en charge.", es = "La pose supera el rango admitido."),
                color = Color(0xFFFFB888), fontSize = 11.sp)
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            TextButton(onClick = onCancel) { Text(lang.starText(en = "Cancel", fr = "Annuler", es = "Cancelar")) }
            // Apply stays disabled while the pose is invalid, so onApply only fires for a pose the
            // caller accepted.
            TextButton(onClick = onApply, enabled = valid) {
                Icon(CyIcons.Check, null, Modifier.size(16.dp)); Text(lang.starText(en = "Apply pose", fr = "Appliquer la pose", es = "Aplicar pose"), Modifier.padding(start = 4.dp))
            }
        }
    }
    // Shown only while numeric is set. The field treats a comma as a decimal point, so "1,5" reads
    // as 1.5, and NaN or infinite input counts as invalid. Set reparses the text and keeps the
    // dialog open on bad input. Valid input is clamped like the slider, for example Rotate 270
    // becomes 180, and is sent through onChange before the dialog closes. Dismissing or Cancel
    // clears numeric without changing the pose.
    numeric.value?.let { (group, axis) ->
        AlertDialog(
            onDismissRequest = { numeric.value = null },
            title = { Text("$group ${listOf("X", "Y", "Z")[axis]}") },
            text = {
                OutlinedTextField(
                    value = numericText.value,
                    onValueChange = { numericText.value = it; numericInvalid.value = it.replace(',', '.').toFloatOrNull()?.isFinite() != true },
                    singleLine = true,
                    isError = numericInvalid.value,
                    supportingText = { if (numericInvalid.value) Text(lang.starText(en = "Enter a decimal number.", fr = "Saisissez un nombre décimal.", es = "Introduzca un número decimal.")) },
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    val parsed = numericText.value.replace(',', '.').toFloatOrNull()
                    if (parsed == null || !parsed.isFinite()) { numericInvalid.value = true; return@TextButton }
                    val safe = when (group) { "Rotate" -> parsed.coerceIn(-180f, 180f); "Scale" -> parsed.coerceIn(.05f, 3f); else -> parsed.coerceIn(-3f, 3f) }
                    onChange(value.withVector(group, value.vector(group).withAxis(axis, safe)))
                    numeric.value = null
                }) { Text(lang.starText(en = "Set", fr = "Définir", es = "Establecer")) }
            },
            dismissButton = { TextButton(onClick = { numeric.value = null }) { Text(lang.starText(en = "Cancel", fr = "Annuler", es = "Cancelar")) } },
        )
    }
}
