/*
 * Disposal result for a lifecycle-bound effect: disposing it removes the observer and cancels the
 * signal, so work tied to the effect stops.
 */
package app.zenveto.studio.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

import app.zenveto.core.export.CancelSignal

private class ObserverDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val signal: CancelSignal,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
        signal.cancel()
    }
}
