package app.zenveto.core.doc

import kotlinx.serialization.Serializable

/** 网格顶点的局部位移，默认为零。 */
@Serializable
data class PuppetMeshOffset2D(val x: Float = 0f, val y: Float = 0f)
