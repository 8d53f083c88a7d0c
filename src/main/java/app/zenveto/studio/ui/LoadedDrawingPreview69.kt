package app.zenveto.studio.ui

import app.zenveto.core.doc.DrawingJournal69
import app.zenveto.core.doc.ProjectLibrary

import java.io.File

/**
 * The journal's info and file list for the previewed library [entry].
 */
internal fun loadedDrawingPreview69(
    vm: EditorViewModel,
    entry: ProjectLibrary.Entry,
): Pair<DrawingJournal69.Info, List<File>> {
    val journal = vm.drawingJournal69
    // Both lookups use the same journal and entry id, so info and files describe one drawing.
    return journal.info(entry.id) to journal.files(entry.id)
}
