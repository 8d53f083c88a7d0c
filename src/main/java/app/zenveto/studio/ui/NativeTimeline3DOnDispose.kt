/*
 * Detaches a lifecycle observer when the Compose effect that returned this object leaves
 * composition.
 */
package app.zenveto.studio.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class NativeTimeline3DOnDispose(private val lifecycleOwner: LifecycleOwner, private val observer: LifecycleEventObserver) : DisposableEffectResult{
  override fun dispose() {
    // Afterwards the observer receives no further lifecycle events.
    lifecycleOwner.lifecycle.removeObserver(observer)
  }
}
