/*
 * Adapts a Boolean toggle to the view model's changeGalleryFrames call.
 */
package app.zenveto.studio.ui

internal class ChangeGalleryFramesCallback(private val viewModel: EditorViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) = viewModel.changeGalleryFrames(enabled)
}
