/*
 * Serializable record of one frame's Transform3D and bone poses, both defaulting when omitted.
 */
package app.zenveto.core.doc

import kotlinx.serialization.Serializable

@Serializable
data class Keyframe3D(
    val frame: Int,
    val motion: Transform3D = Transform3D(),
    val pose: List<BonePose3D> = emptyList(),
)
