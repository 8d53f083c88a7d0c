/*
 * Serializable keyframe holding a deformer value at a frame; interpolation falls back to Linear
 * when omitted.
 */
package app.zenveto.core.doc

import kotlinx.serialization.Serializable

@Serializable
data class PuppetDeformerKey2D(
    val frame: Int,
    val value: PuppetDeformerValue2D,
    val interpolation: PuppetInterpolation2D = PuppetInterpolation2D.Linear,
)
