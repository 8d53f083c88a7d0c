package app.zenveto.studio.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

// Pieces of BottomSlider93: switching into text editing, the step buttons' actions,
// the slider track, and the numeric value field with its unit suffix.
private fun startEditingValue(
    display: String,
    input: MutableState<String>,
    edit: MutableState<Boolean>,
) {
    // Editing starts from the shown text, not an empty field.
    input.value = display
    edit.value = true
}

// Steps down by one step, never below the range start, then reports the change as finished.
private fun decrement(
    amount: Float,
    step: Float,
    range: ClosedFloatingPointRange<Float>,
    onChange: (Float) -> Unit,
    onFinish: () -> Unit,
) {
    // With amount 0.5, step 1 and a range starting at 0, this reports 0, not -0.5.
    onChange((amount - step).coerceAtLeast(range.start))
    // Called after onChange, so the finish step follows the already reported value.
    onFinish()
}

// Steps up by one step, never above the range end, then reports the change as finished.
private fun increment(
    amount: Float,
    step: Float,
    range: ClosedFloatingPointRange<Float>,
    onChange: (Float) -> Unit,
    onFinish: () -> Unit,
) {
    onChange((amount + step).coerceAtMost(range.endInclusive))
    onFinish()
}

// Slider track: a faint full-width bar with a filled part proportional to the value.
@Composable
private fun sliderThumb(
    tint: Color?,
    range: ClosedFloatingPointRange<Float>,
    field: Float,
    color: Studio,
) = Box(
    Modifier
        .fillMaxWidth()
        .height(3.dp)
        .background(
            (tint ?: color.fg).copy(alpha = 0.25f),
            CircleShape,
        ),
) {
    // Filled width is the value's share of the range, clamped to 0..1. For example, a range of
    // 0..200 and a value of 50 give 0.25, and 250 gives 1.
    Box(
        modifier = Modifier.fillMaxWidth(((field - range.start) / (range.endInclusive - range.start)).coerceIn(0f, 1f)).fillMaxHeight().background(
            tint ?: color.create,
            CircleShape,
        ),
    )
}

@Composable
private fun sliderValueField(
    parsed: Float?,
    color: Studio,
    input: MutableState<String>,
    unit: String,
) {
    // A null parse marks the field as an error, but the typed text is still kept.
    val err = parsed == null
    OutlinedTextField(
        value = input.value,
        onValueChange = { input.value = it.take(8) },
        singleLine = true,
        isError = err,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        suffix = { Text(unit, color = color.fg) },
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = color.fg,
            unfocusedTextColor = color.fg,
            cursorColor = color.create,
            focusedBorderColor = color.create,
            unfocusedBorderColor = color.fg2,
        ),
    )
}
