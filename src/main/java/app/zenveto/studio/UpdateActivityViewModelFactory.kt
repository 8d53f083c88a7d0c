/*
 * On each call, returns the activity's default view-model factory, wrapped as a no-argument
 * function.
 */
package app.zenveto.studio

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

private class UpdateActivityViewModelFactory(private val activity: ComponentActivity) :
  () -> ViewModelProvider.Factory {
  override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
}
