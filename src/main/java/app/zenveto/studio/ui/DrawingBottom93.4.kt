package app.zenveto.studio.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LocalTextStyle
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
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zenveto.studio.R
import java.util.Locale
import kotlin.math.roundToInt

// A labelled slider with step buttons, a tappable value readout and a numeric edit dialog.
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
fun BottomSlider93(
    label: String,
    value: Float,
    range: ClosedFloatingPointRange<Float>,
    step: Float,
    unit: String,
    enabled: Boolean,
    modifier: Modifier,
    // Commits a change: fired when the slider drag ends, after a step
    // button, and when the edit dialog is confirmed. onChange below
    // is the per-move callback.
    onFinish: () -> Unit = {},
    // Tints the readout, the thumb and the step buttons (null = app colours).
    controlTint: Color? = null,
    // Shown instead of the number and unit when the value is exactly zero.
    // Display only; the committed value is unchanged.
    zeroDisplay: String? = null,
    onChange: (Float) -> Unit,
) {
    val s = LocalStudio.current
    // Tapping the value readout opens a numeric entry so the slider can be
    // set to an exact value.
    val edit = remember { mutableStateOf(false) }
    // Filled with the formatted display text when the readout is tapped, without the unit, which
    // the field shows as a suffix. For integer units the rounded text is what gets edited: 12.6
    // with unit "%" opens as "13".
    val input = remember { mutableStateOf("") }
    // Clamped so the slider, the track and the step buttons all work from an in-range value. With
    // range 0..10, a value of 12 shows and steps from 10.
    val amount = value.coerceIn(range.start, range.endInclusive)
    // Decimal places depend on the unit; any other unit rounds to an integer.
    val display = when (unit) {
        "px" -> "%.1f".format(Locale.ROOT, amount)
        "s" -> "%.2f".format(Locale.ROOT, amount)
        "×" -> "%.2f".format(Locale.ROOT, amount)
        else -> amount.roundToInt().toString()
    }
    // At zero, zeroDisplay (without the unit) replaces the readout.
    val readout = if (amount == 0f && zeroDisplay != null) zeroDisplay else "$display$unit"
    Row(modifier.fillMaxHeight(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        // Fixed-width value readout (tap to enter a numeric value); seconds
        // and pixels get a wider column.
        val w = if (unit == "s" || unit == "px") 40.dp else 34.dp
        Box(
            Modifier.width(w).fillMaxHeight()
                .semantics { contentDescription = "$label · $readout"; role = Role.Button }
                .clickable(enabled = enabled) { input.value = display; edit.value = true },
            contentAlignment = Alignment.Center,
        ) { Text(readout, color = controlTint ?: s.fg, fontSize = 9.sp) }

        // Step buttons nudge the value by one step within the range and commit it.
        Step93("−", "$label −", enabled && amount > range.start, controlTint) {
            // Clamped so a step never leaves the range. From 0.3 with step 1 and range 0..10, the
            // result is 0, not -0.7.
            onChange(amount.minus(step).coerceIn(range))
            onFinish()
        }

        // steps = 0 keeps dragging continuous. step only applies to the buttons.
        Slider(
            value = amount, onValueChange = onChange,
            modifier = Modifier.weight(1f).semantics { contentDescription = label }, enabled = enabled,
            valueRange = range, steps = 0, onValueChangeFinished = onFinish,
            // Custom thumb and track drawn in the app palette.
            thumb = {
                Box(Modifier.size(14.dp).background(controlTint ?: s.panel, CircleShape)
                    .border(1.dp, controlTint ?: s.fg2, CircleShape))
            },
            track = {
                val frac = if (range.endInclusive > range.start)
                    ((amount - range.start) / (range.endInclusive - range.start)).coerceIn(0f, 1f) else 0f
                Box(Modifier.fillMaxWidth().height(2.dp).background(s.line)) {
                    // frac is 0 when the range has no width, which avoids dividing by zero.
                    Box(Modifier.fillMaxWidth(frac).height(2.dp).background(controlTint ?: s.fg))
                }
            },
        )

        Step93("+", "$label +", enabled && amount < range.endInclusive, controlTint) {
            onChange(amount.plus(step).coerceIn(range))
            onFinish()
        }
    }

    // The text is parsed again on every recomposition, so the error state and the Apply button
    // follow each keystroke. A comma is read as a decimal point ("1,5" becomes 1.5). The isFinite
    // check is needed because toFloatOrNull accepts "NaN" and "Infinity".
    if (edit.value) {
        // Accept only a finite number inside the range.
        val parsed = input.value.replace(',', '.').toFloatOrNull()
            ?.takeIf { it.isFinite() && it in range }
        // Apply is disabled until the text parses, so it always passes an in-range value to
        // onChange before onFinish. Cancel or dismissing leaves the value unchanged and does not
        // call onFinish.
        AlertDialog(
            onDismissRequest = { edit.value = false },
            confirmButton = {
                TextButton(onClick = { parsed?.let(onChange); onFinish(); edit.value = false }, enabled = parsed != null) {
                    Text(stringResource(R.string.apply), fontSize = 11.sp)
                }
            },
            dismissButton = { TextButton(onClick = { edit.value = false }) { Text(stringResource(R.string.cancel), fontSize = 11.sp) } },
            title = { Text(label) },
            text = {
                OutlinedTextField(
                    value = input.value,
                    onValueChange = { input.value = it },
                    singleLine = true,
                    isError = parsed == null,
                    suffix = { Text(unit) },
                    textStyle = LocalTextStyle.current.copy(color = s.fg, fontSize = 11.sp),
                )
            },
            containerColor = s.panel,
            titleContentColor = s.fg,
            textContentColor = s.fg,
        )
    }
}
