/*
 * Writes a document snapshot via pr7 off the main thread, then hands the outcome to saved with
 * ticket.
 */
package app.zenveto.studio.ui

import app.zenveto.core.doc.Document
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Debounced ghi .pr7 off-thread. */
internal suspend fun EditorViewModel.requestSaveTask(
    debounce: Boolean,
    snapshot: Document,
    ticket: Long,
) {
    if (debounce) delay(600)
    val result = withContext(Dispatchers.IO) {
        // Failures become a failed Result instead of throwing.
        runCatching { pr7.save(pr7FileName, snapshot); snapshot }
    }
    saved(snapshot, ticket, result)
}
