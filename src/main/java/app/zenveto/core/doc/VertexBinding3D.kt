/*
 * Serializable pairing of a vertex index with its list of bone weights.
 */
package app.zenveto.core.doc

import kotlinx.serialization.Serializable

@Serializable
data class VertexBinding3D(val vertex: Int, val weights: List<BoneWeight3D>)
