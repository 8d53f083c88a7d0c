/*
 * Serializable record that pairs an id with angle, position, scale, grid size and mesh offsets,
 * defaulting to zeros and a two-by-two grid.
 */
package app.zenveto.core.doc

import kotlinx.serialization.Serializable

/**
 * Default values let decoded data omit every field except id.
 */
@Serializable
data class PuppetDeformerDelta2D(
    val id: String,
    val angle: Float = 0f,
    val x: Float = 0f,
    val y: Float = 0f,
    val scaleX: Float = 0f,
    val scaleY: Float = 0f,
    val columns: Int = 2,
    val rows: Int = 2,
    val offsets: List<PuppetMeshOffset2D> = emptyList(),
)
