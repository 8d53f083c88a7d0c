/*
 * Copies an exported video into the app cache, hands it to the platform share as video/mp4, and
 * puts any failure text in message.
 */
package app.zenveto.studio.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import java.io.File

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun shareVideo(
    vm: EditorViewModel,
    context: Context,
    source: File,
    message: MutableState<String>,
) {
    try {
        // Copy into the cache so the share target gets a stable, named file
        val shared = withContext(Dispatchers.IO) {
            // The name comes from the source's parent directory, so .../abc/out.mp4 becomes
            // exports/abc-fox.mp4; a source with no parent throws and is caught below.
            val out = File(context.cacheDir, "exports/${source.parentFile!!.name}-fox.mp4")
            out.parentFile?.mkdirs()
            source.copyTo(out, overwrite = true)
            out
        }
        vm.platform?.share(shared, "video/mp4")
    } catch (error: CancellationException) {
        // Rethrown so that coroutine cancellation is not shown as a share failure.
        throw error
    } catch (error: Exception) {
        message.value = error.message ?: "Share failed"
    }
}
