/*
 * Serializable keyframe: a float value at a frame, with Linear interpolation when none is given.
 */
package app.zenveto.core.doc

import kotlinx.serialization.Serializable

@Serializable
data class PuppetParameterKey2D(
    val frame: Int,
    val value: Float,
    val interpolation: PuppetInterpolation2D = PuppetInterpolation2D.Linear,
)
