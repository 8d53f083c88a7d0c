/*
 * Undoes a lifecycle subscription when the owning Compose effect leaves composition: dispose
 * removes listener from owner's lifecycle, so it receives no further lifecycle events.
 */
package app.zenveto.studio.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class PuppetCamera2DOnDispose34(
    owner: LifecycleOwner,
    listener: LifecycleEventObserver
) : DisposableEffectResult {
    internal val owner: LifecycleOwner = owner
    internal val listener: LifecycleEventObserver = listener

    override fun dispose() {
        owner.lifecycle.removeObserver(listener)
    }
}
