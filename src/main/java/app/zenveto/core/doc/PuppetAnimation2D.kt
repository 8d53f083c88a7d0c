/*
 * Holds a serializable puppet clip: frame rate, end frame, loop flag, pose keys, and deformer and
 * parameter tracks.
 */
package app.zenveto.core.doc

import kotlinx.serialization.Serializable

@Serializable
data class PuppetAnimation2D @JvmOverloads constructor(
    val fps: Int = 24,
    val endFrame: Int = 120,
    val loop: Boolean = true,
    val keys: List<PuppetKey2D> = emptyList(),
    val deformerTracks: List<PuppetDeformerTrack2D> = emptyList(),
    val parameterTracks: List<PuppetParameterTrack2D> = emptyList(),
)
