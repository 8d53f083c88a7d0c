/*
 * Returns the activity's view-model store each time it is invoked, as a function.
 */
package app.zenveto.studio

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

private class UpdateActivityViewModelStore(private val activity: ComponentActivity) :
  () -> ViewModelStore {
  override fun invoke(): ViewModelStore = activity.viewModelStore
}
