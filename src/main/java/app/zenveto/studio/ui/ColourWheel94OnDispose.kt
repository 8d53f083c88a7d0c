/*
 * Calls the given onFinish callback when Compose disposes the effect.
 */
package app.zenveto.studio.ui

import androidx.compose.runtime.DisposableEffectResult

internal class ColourWheel94OnDispose(private val onFinish: () -> kotlin.Unit) :
    DisposableEffectResult {
    override fun dispose() {
        onFinish()
    }
}
