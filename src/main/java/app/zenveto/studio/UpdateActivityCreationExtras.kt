/*
 * Supplies view-model creation extras, taking the producer's result when a producer is given and
 * the activity's defaults otherwise.
 */
package app.zenveto.studio

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

private class UpdateActivityCreationExtras(
  private val extrasProducer: (() -> CreationExtras)?,
  private val activity: ComponentActivity,
) : () -> CreationExtras {
  override fun invoke(): CreationExtras =
    extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras
}
