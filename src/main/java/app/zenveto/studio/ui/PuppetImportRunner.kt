/*
 * Commits a staged import. It runs commitPuppetImport2D on the IO dispatcher, clears the pending
 * state, and then updates the runtime before onImported runs. In "New" mode the rig is adopted
 * under the returned filename; any other mode changes the current rig. A failed commit leaves the
 * pending import in place, its message goes to the error state, and runtime.importBusy is always
 * cleared.
 */
package app.zenveto.studio.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun runPuppetImport(
    context: Context,
    pending: PuppetPendingImport2D,
    runtime: PuppetRuntime,
    onImported: () -> Unit,
    pendingState: MutableState<PuppetPendingImport2D?>,
    errorState: MutableState<String?>
) {
    try {
        val filename = withContext(Dispatchers.IO) { commitPuppetImport2D(context, pending) }
        // Clearing this means PendingImportDisposable, which reads this same state, no longer
        // deletes the committed import's directory.
        setPendingImport(pendingState, null)
        if (pending.mode == "New") {
            runtime.adoptImported(pending.rig, filename)
        } else {
            runtime.change(pending.rig)
        }
        onImported()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        setImportError(errorState, e.message ?: "Import failed")
    } finally {
        runtime.importBusy = false
    }
}

private fun setPendingImport(pendingState: MutableState<PuppetPendingImport2D?>, value: PuppetPendingImport2D?) {
    pendingState.value = value
}

private fun setImportError(errorState: MutableState<String?>, value: String?) {
    errorState.value = value
}
