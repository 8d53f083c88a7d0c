/*
 * Composable function object for one PuppetStudio2DItem: invoke passes the stored view model,
 * title, click handler, runtime, enabled flag, index and total, with the Composer and int it
 * receives.
 */
package app.zenveto.studio.ui

import androidx.compose.runtime.Composer

class PuppetStudioItemLambda(
    private val viewModel: EditorViewModel?,
    private val title: String,
    private val onClick: Function0<Unit>,
    private val runtime: PuppetRuntime?,
    private val enabled: Boolean,
    private val index: Int,
    private val total: Int
) : Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int) {
        PuppetStudio2DItem(viewModel, title, onClick, runtime, enabled, index, total, p1, p2)
    }
}
