/*
 * Copies the view model's crop rectangle into four text states as whole-number strings and leaves
 * them untouched when no rectangle is set.
 */
package app.zenveto.studio.ui

import androidx.compose.runtime.MutableState

internal fun syncCropFields(vm: EditorViewModel, trimX: MutableState<String>, trimY: MutableState<String>, widthText: MutableState<String>, heightText: MutableState<String>) {
    // The let reads the property once, so all four fields come from the same rectangle.
    vm.cropRect81.let { r81 ->
        if (r81 != null) {
            // Each value goes through toInt before toString, so a fractional 12.9 shows as "12".
            trimX.value = r81.minX.toInt().toString()
            trimY.value = r81.minY.toInt().toString()
            widthText.value = r81.width.toInt().toString()
            heightText.value = r81.height.toInt().toString()
        }
    }
}
