package app.zenveto.core.doc

import kotlinx.serialization.Serializable

/**
 * Control-mesh edit offsets. Default values are not encoded unless the format asks for them.
 */
@Serializable
data class PuppetMeshEdit2D(
    val columns: Int = 4,
    val rows: Int = 6,
    val offsets: List<PuppetMeshOffset2D> = emptyList(),
)
