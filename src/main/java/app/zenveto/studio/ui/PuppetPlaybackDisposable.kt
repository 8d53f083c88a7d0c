/*
 * Cleanup for a Compose disposable effect: on dispose it first sets the runtime's playing flag to
 * false, then removes the observer from the owner's lifecycle.
 */
package app.zenveto.studio.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class PuppetPlaybackDisposable(
    private val runtime: PuppetRuntime,
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        runtime.playing = false
        owner.lifecycle.removeObserver(observer)
    }
}
