/*
 * Stages a puppet import from a picked Uri. It reads the source rig, import mode and target from
 * Compose state, runs preparePuppetImport2D on the IO dispatcher, and stores the result as the
 * pending import that waits for a commit. A failure other than cancellation is written to the
 * error state instead, and runtime.importBusy is cleared on every exit.
 */
package app.zenveto.studio.ui

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import app.zenveto.core.doc.PuppetRig2D

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun pickPuppetImport(
    context: Context,
    uri: Uri,
    runtime: PuppetRuntime,
    sourceState: MutableState<PuppetRig2D>,
    modeState: MutableState<String>,
    targetState: MutableState<String>,
    pendingState: MutableState<PuppetPendingImport2D?>,
    errorState: MutableState<String?>
) {
    try {
        val prepared = withContext(Dispatchers.IO) {
            preparePuppetImport2D(
                context,
                uri,
                getSourceRig(sourceState),
                getImportMode(modeState),
                getImportTarget(targetState)
            )
        }
        setPendingImport(pendingState, prepared)
    } catch (e: CancellationException) {
        // Cancellation has to propagate so the coroutine ends as cancelled instead of showing up
        // as an import error.
        throw e
    } catch (e: Exception) {
        // An exception with no message still puts the fixed fallback text in the error state,
        // never null.
        setImportError(errorState, e.message ?: "Import failed")
    } finally {
        runtime.importBusy = false
    }
}

private fun setImportError(errorState: MutableState<String?>, value: String?) {
    errorState.value = value
}

private fun getSourceRig(state: MutableState<PuppetRig2D>): PuppetRig2D {
    return state.value
}

private fun getImportMode(state: MutableState<String>): String {
    return state.value
}

private fun getImportTarget(state: MutableState<String>): String {
    return state.value
}

private fun setPendingImport(pendingState: MutableState<PuppetPendingImport2D?>, value: PuppetPendingImport2D?) {
    pendingState.value = value
}
