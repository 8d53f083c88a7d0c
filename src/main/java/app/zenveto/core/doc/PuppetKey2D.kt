/*
 * Serializable keyframe pairing a frame number with a pose, with interpolation defaulting to
 * Linear when omitted.
 */
package app.zenveto.core.doc

import kotlinx.serialization.Serializable

@Serializable
data class PuppetKey2D(
    val frame: Int,
    val pose: PuppetPose2D,
    val interpolation: PuppetInterpolation2D = PuppetInterpolation2D.Linear,
)
