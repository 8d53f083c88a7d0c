/*
 * Serializable track of keyframes under a string id, with keys defaulting to an empty list.
 */
package app.zenveto.core.doc

import kotlinx.serialization.Serializable

@Serializable
data class PuppetParameterTrack2D(
    val id: String,
    val keys: List<PuppetParameterKey2D> = emptyList(),
)
