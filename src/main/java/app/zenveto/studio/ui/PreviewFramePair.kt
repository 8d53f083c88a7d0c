package app.zenveto.studio.ui

import androidx.compose.runtime.MutableState

import app.zenveto.core.doc.Document

import java.io.File

/**
 * The (previous, current) frame documents for the current index; at index 0 the previous
 * frame is the current one. Null when either frame is missing.
 */
private fun previewFramePair(
    filesState: MutableState<List<File>>,
    indexState: MutableState<Int>,
    vm: EditorViewModel,
): Pair<Document, Document>? {
    val curDoc = filesState.value.getOrNull(indexState.value)?.let { vm.drawingJournal69.frame(it) }
    // At index 0, coercing -1 up to 0 makes both frames the same file.
    val prevFile = filesState.value.getOrNull(
        (indexState.value - 1).coerceAtLeast(0),
    )
    val prevDoc = prevFile?.let { vm.drawingJournal69.frame(it) }
    // If either lookup gives null, the result is null rather than a half pair.
    return if (prevDoc != null && curDoc != null) prevDoc to curDoc else null
}
