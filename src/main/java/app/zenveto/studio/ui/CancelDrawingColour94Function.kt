/*
 * Wraps EditorViewModel.cancelDrawingColour94 as a (Long) -> Unit and passes the argument straight
 * through.
 */
package app.zenveto.studio.ui

class CancelDrawingColour94Function(private val vm: EditorViewModel) : (Long) -> Unit {
    override fun invoke(p1: Long) {
        vm.cancelDrawingColour94(p1)
    }
}
