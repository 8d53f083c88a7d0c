package app.zenveto.studio.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

/**
 * Returned from a DisposableEffect so that leaving the composition cleans up any staged import.
 */
class PendingImportDisposable(
    private val pendingState: MutableState<PuppetPendingImport2D?>
) : DisposableEffectResult {
    // Removes the staged import directory of an import that was never committed.
    override fun dispose() {
        // Null when nothing is pending. A committed import was already cleared from the state.
        getPendingImport(pendingState)?.directory?.deleteRecursively()
    }
}

private fun getPendingImport(state: MutableState<PuppetPendingImport2D?>): PuppetPendingImport2D? {
    return state.value
}
