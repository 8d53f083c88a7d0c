package app.zenveto.core.doc

import kotlinx.serialization.Serializable

/**
 * Stroke-level brush kind: selects the geometry [BrushGeometry71] builds
 * for the vector path.
 */
@Serializable
enum class BrushKind71 { Round, Ink, Pencil, Marker }
