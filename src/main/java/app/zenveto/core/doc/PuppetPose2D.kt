package app.zenveto.core.doc

import kotlinx.serialization.Serializable

/**
 * Pose of a 2D puppet: head rotation, eye openness, mouth opening and smile.
 * Every field is optional when deserialising and falls back to its default.
 */
@Serializable
data class PuppetPose2D(
    val headX: Float = 0f,
    val headY: Float = 0f,
    val headZ: Float = 0f,
    val leftEye: Float = 1f,
    val rightEye: Float = 1f,
    val mouthOpen: Float = 0f,
    val smile: Float = 0f,
)
