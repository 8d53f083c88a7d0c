package app.zenveto.studio.ui

import app.zenveto.core.doc.Document
import app.zenveto.core.path.PathGeometry

/**
 * A trim or extend in progress on one path. [base] and [timeUs] are the document and time it
 * began with; [candidate] is the document the tapped cut would give, [preview] the cut path and
 * [removed] the trimmed-off piece, both in world space for drawing.
 */
data class PathCutSession(
    val mode: PathCutMode,
    val targetId: String,
    val base: Document,
    val timeUs: Long,
    val endpoint: String?,
    val candidate: Document? = null,
    val preview: PathGeometry? = null,
    val removed: PathGeometry? = null,
)
