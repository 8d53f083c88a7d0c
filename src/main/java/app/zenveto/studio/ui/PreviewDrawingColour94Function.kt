/*
 * Wraps EditorViewModel.previewDrawingColour94 as a (Long) -> Unit and forwards each argument
 * unchanged.
 */
package app.zenveto.studio.ui

class PreviewDrawingColour94Function(private val vm: EditorViewModel) : (Long) -> Unit {
    override fun invoke(p1: Long) {
        vm.previewDrawingColour94(p1)
    }
}
