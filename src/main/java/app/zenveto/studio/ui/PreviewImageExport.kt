package app.zenveto.studio.ui

import android.content.Context
import android.net.Uri

import app.zenveto.core.doc.Document
import app.zenveto.core.export.CancelSignal

import java.io.File

import kotlin.io.copyTo
import kotlin.io.deleteRecursively
import kotlin.io.path.createTempDirectory
import kotlin.io.use

/**
 * Renders [drawing] as a PNG through ExportFlow into a temporary directory. Without
 * [saveTo] the rendered file is returned; otherwise it is copied to [saveTo], the
 * temporary directory is deleted and null is returned.
 */
internal suspend fun exportPreviewImage(
    context: Context,
    drawing: Document,
    vm: EditorViewModel,
    saveTo: Uri?,
): File? {
    val exportRoot = File(context.cacheDir, "exports").apply { mkdirs() }
    val dir = createTempDirectory(exportRoot.toPath(), "preview-").toFile()
    try {
        val result = ExportFlow.run(
            ExportFlow.Job(
                drawing,
                ExportKind.Png,
                ExportOptions(),
                0L,
                dir,
                vm.library,
                null,
                { null },
                {},
                CancelSignal(),
            ),
        )
        // Returning here skips deletion, so the caller owns the file and its temporary directory.
        if (saveTo == null) return result.file
        // "wt" truncates existing content at the target; a null stream throws here, and the catch
        // removes the directory.
        checkNotNull(context.contentResolver.openOutputStream(saveTo, "wt")).use { out ->
            result.file.inputStream().use { it.copyTo(out) }
        }
        dir.deleteRecursively()
        return null
    } catch (e: Exception) {
        // Cancellation is also an Exception, so a cancelled export removes its directory before
        // rethrowing.
        dir.deleteRecursively()
        throw e
    }
}
