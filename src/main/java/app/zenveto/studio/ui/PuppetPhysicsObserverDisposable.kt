/*
 * When its Compose disposable effect is disposed, removes the held observer from the held
 * lifecycle, so the observer stops receiving lifecycle events.
 */
package app.zenveto.studio.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class PuppetPhysicsObserverDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
    }
}
