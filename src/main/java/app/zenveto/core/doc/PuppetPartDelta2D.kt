package app.zenveto.core.doc

import kotlinx.serialization.Serializable

/**
 * A keyform's change to one part ([id]): placement, size and opacity offsets from the base rig.
 */
@Serializable
data class PuppetPartDelta2D(
    val id: String,
    val x: Float = 0f,
    val y: Float = 0f,
    val width: Float = 0f,
    val height: Float = 0f,
    val opacity: Float = 0f,
)
