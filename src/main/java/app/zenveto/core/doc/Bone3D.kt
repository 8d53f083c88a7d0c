package app.zenveto.core.doc

import kotlinx.serialization.Serializable

/**
 * A bone: one segment running from [head] to [tail].
 */
@Serializable
data class Bone3D(
    val id: String,
    val name: String,
    val head: V3,
    val tail: V3,
    /** Parent bone's [id], or null for a root bone. */
    val parent: String? = null,
)
