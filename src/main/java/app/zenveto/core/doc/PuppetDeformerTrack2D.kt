/*
 * Serializable track tying a node id to its deformer keyframes, which default to empty.
 */
package app.zenveto.core.doc

import kotlinx.serialization.Serializable

@Serializable
data class PuppetDeformerTrack2D(
    val nodeId: String,
    val keys: List<PuppetDeformerKey2D> = emptyList(),
)
