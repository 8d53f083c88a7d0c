/*
 * Adapts a Boolean toggle to the view model's changeDarkHome69 call.
 */
package app.zenveto.studio.ui

internal class ChangeDarkHome69Callback(private val viewModel: EditorViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) = viewModel.changeDarkHome69(enabled)
}
