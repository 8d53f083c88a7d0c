/*
 * Returns a DisposableEffectResult whose dispose call turns the view model's dark 3D workspace
 * setting off.
 */
package app.zenveto.studio.ui

import androidx.compose.runtime.DisposableEffectResult

private fun nativeMeshWorkspace3DDispose(
    vm: EditorViewModel,
): DisposableEffectResult {
    return object : DisposableEffectResult {
        override fun dispose() {
            vm.setDark3dWorkspace(false)
        }
    }
}
