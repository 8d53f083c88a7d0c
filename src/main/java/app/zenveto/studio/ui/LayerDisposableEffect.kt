/*
 * Finishes the view model's layer gesture when this effect is disposed.
 */
package app.zenveto.studio.ui

import androidx.compose.runtime.DisposableEffectResult

private class LayerDisposableEffect(private val vm: EditorViewModel) : DisposableEffectResult {
        override fun dispose() { vm.finishLayerGesture94() }
    }
