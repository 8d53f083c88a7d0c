package app.zenveto.core.path

import kotlinx.serialization.Serializable

/** The node modes of an anchor. */
@Serializable enum class NodeKind {
    /** Handles move independently. */
    Corner,
    /** Handles stay collinear (one straight axis) but may differ in length. */
    Smooth,
    /** Collinear AND equal length. */
    Symmetric,
}
