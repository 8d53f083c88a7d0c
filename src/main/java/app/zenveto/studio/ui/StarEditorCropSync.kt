/*
 * Fills four text states from the view model's crop rectangle, converting each value with toInt
 * before writing it as text.
 */
package app.zenveto.studio.ui

import androidx.compose.runtime.MutableState

// Copies the current crop rectangle, if any, into the trim and size text fields.
internal fun syncCropFields(
  vm: EditorViewModel,
  trimX: MutableState<String>,
  trimY: MutableState<String>,
  widthText: MutableState<String>,
  heightText: MutableState<String>,
) {
  // When cropRect81 is null, nothing runs and all four fields keep their current text. Otherwise
  // they are written in x, y, width, height order.
  vm.cropRect81?.let { r ->
    setTrimX(trimX, r.minX.toInt().toString())
    setTrimY(trimY, r.minY.toInt().toString())
    setWidthText(widthText, r.width.toInt().toString())
    setHeightText(heightText, r.height.toInt().toString())
  }
}

private fun setTrimX(state: MutableState<String>, value: String) {
  state.value = value
}

private fun setTrimY(state: MutableState<String>, value: String) {
  state.value = value
}

private fun setWidthText(state: MutableState<String>, value: String) {
  state.value = value
}

private fun setHeightText(state: MutableState<String>, value: String) {
  state.value = value
}
