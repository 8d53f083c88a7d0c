/*
 * Serializable animation settings: frame range, frame rate, interpolation, auto-key flag and
 * keyframe list.
 */
package app.zenveto.core.doc

import kotlinx.serialization.Serializable

/**
 * By default it spans frames 1 to 250 at 24 fps, with linear interpolation and no keys.
 */
@Serializable
data class Animation3D(
    val start: Int = 1,
    val end: Int = 250,
    val fps: Int = 24,
    val interpolation: Interpolation3D = Interpolation3D.Linear,
    val autoKey: Boolean = false,
    val keys: List<Keyframe3D> = emptyList(),
)
