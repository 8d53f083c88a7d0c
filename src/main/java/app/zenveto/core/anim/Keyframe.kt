package app.zenveto.core.anim

import kotlinx.serialization.Serializable

/** One key on a track. [value] is always a Double: numeric, or ARGB color packed as 0xAARRGGBB. */
@Serializable
data class Keyframe(
    val timeUs: Long,
    val value: Double,
    val easing: Easing = Easing.LINEAR,
)
