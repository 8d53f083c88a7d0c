package app.zenveto.studio.ui

import app.zenveto.core.export.ProjectArchive
import app.zenveto.studio.R

// ── archive ──

/** Open an imported archive; a refused one only shows a message. */
internal fun EditorViewModel.applyImportedArchive(read: ProjectArchive.Read) {
    // An accepted archive refreshes the project list, then opens its document.
    when (read) {
        is ProjectArchive.Read.Ok -> { refreshProjects(); show(read.doc) }
        is ProjectArchive.Read.Refused -> showMessage(R.string.archive_unreadable)
    }
}
