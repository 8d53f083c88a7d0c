package app.zenveto.studio.ui

import app.zenveto.core.doc.Document

/** Persist a snapshot of the document under a save ticket and return the
 *  outcome. */
// ── save ──
internal suspend fun EditorViewModel.saveResult(snapshot: Document, ticket: Long): Result<Unit>? = persist(snapshot, ticket)
