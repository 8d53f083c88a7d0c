/*
 * Adapts a Boolean toggle to the view model's changeHomeMotion68 call.
 */
package app.zenveto.studio.ui

internal class ChangeHomeMotion68Callback(private val viewModel: EditorViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) = viewModel.changeHomeMotion68(enabled)
}
