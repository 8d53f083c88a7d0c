/*
 * Wraps EditorViewModel.finishDrawingColour94 as a no-argument function value for callers that
 * expect () -> Unit.
 */
package app.zenveto.studio.ui

class FinishDrawingColour94Function(private val vm: EditorViewModel) : () -> Unit {
    override fun invoke() {
        vm.finishDrawingColour94()
    }
}
