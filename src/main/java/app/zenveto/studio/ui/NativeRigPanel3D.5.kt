package app.zenveto.studio.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zenveto.core.doc.Transform3D
import app.zenveto.core.doc.V3
import java.util.Locale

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
    // Null means no numeric dialog is open; otherwise it holds the group name and the axis index,
    // 0 to 2 for X to Z.
    var numericFor by remember { mutableStateOf<Pair<String, Int>?>(null) }
    var numericInput by remember { mutableStateOf("") }
    var numericError by remember { mutableStateOf(false) }

    // Any group other than "Translate" or "Rotate" maps to scale.
    fun vector(group: String): V3 = when (group) {
        "Translate" -> value.translation
        "Rotate" -> value.rotation
        else -> value.scale
    }

    // Replaces one axis of the chosen group's vector and reports the new transform.
    fun change(group: String, axis: Int, n: Double) {
        val old = vector(group)
        val v = when (axis) {
            0 -> old.copy(x = n)
            1 -> old.copy(y = n)
            else -> old.copy(z = n)
        }
        onChange(
            when (group) {
                "Translate" -> value.copy(translation = v)
                "Rotate" -> value.copy(rotation = v)
                else -> value.copy(scale = v)
            }
        )
    }

    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(title)
        listOf("Translate", "Rotate", "Scale").forEach { group ->
            val vec = vector(group)
            listOf("X", "Y", "Z").forEachIndexed { axis, label ->
                val n = when (axis) {
                    0 -> vec.x
                    1 -> vec.y
                    else -> vec.z
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TextButton({
                        numericFor = group to axis
                        // Prefills the full-precision value, not the two-decimal label.
                        numericInput = n.toString()
                        // Clears an error left over from an earlier dialog.
                        numericError = false
                    }) {
                        // Locale.ROOT keeps a dot decimal in every locale, so 0.5 shows as "0.50".
                        Text("$label · ${String.format(Locale.ROOT, "%.2f", n)}", fontSize = 11.sp)
                    }
                    Slider(
                        value = n.toFloat(),
                        valueRange = if (group == "Rotate") -180f..180f else (if (group == "Scale") 0.05f else -3f)..3f,
                        onValueChange = { change(group, axis, it.toDouble()) },
                        modifier = Modifier.weight(1f)
                    )
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onCancel) { Text(starText(lang, "Cancel", "Annuler", "Cancelar")) }
            // Apply stays disabled while valid is false.
            TextButton(onApply, enabled = valid) { Text(starText(lang, "Apply", "Appliquer", "Aplicar")) }
        }
    }

    numericFor?.let { (group, axis) ->
        AlertDialog(
            onDismissRequest = { numericFor = null },
            confirmButton = { // Only finite values inside the group's range are accepted.
                TextButton({
                    // A comma is read as the decimal point, so "1,5" gives 1.5; "1,000.5" becomes
                    // "1.000.5", fails to parse and shows the error.
                    val raw = numericInput.replace(',', '.').toDoubleOrNull()
                    // Mirrors the slider ranges so a typed value stays inside what the slider can
                    // show: Rotate takes -180..180, Scale 0.05..3, Translate -3..3.
                    val range = if (group == "Rotate") -180.0..180.0 else (if (group == "Scale") 0.05 else -3.0)..3.0
                    // On rejected input the dialog stays open with the error shown instead of
                    // closing.
                    if (raw != null && raw.isFinite() && raw in range) { change(group, axis, raw); numericFor = null }
                    else numericError = true
                }) { Text(starText(lang, "Apply", "Appliquer", "Aplicar")) } },
            dismissButton = { TextButton({ numericFor = null }) { Text(starText(lang, "Cancel", "Annuler", "Cancelar")) } },
            title = { Text("${group} ${listOf("X","Y","Z")[axis]}") },
            text = {
                Column {
                    // Input is capped at 20 characters.
                    OutlinedTextField(numericInput, { numericInput = it.take(20) }, singleLine = true, label = { Text(starText(lang, "Value", "Valeur", "Valor")) })
                    if (numericError) Text(starText(lang, "Enter a value within range.", "Saisis une valeur dans les limites.", "Introduce un valor dentro del rango."))
                }
            }
        )
    }
}
