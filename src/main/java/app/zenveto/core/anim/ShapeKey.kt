package app.zenveto.core.anim

import app.zenveto.core.path.PathGeometry
import kotlinx.serialization.Serializable

/** One keyframe of a shape: the path geometry at `timeUs`; `easing` shapes the interpolation
 *  from this key towards the next one.
 *  `id`s in nested anchors/contours are what make two shapes "compatible" for
 *  interpolation (same contour/anchor identity, in the same order). */
@Serializable
data class ShapeKey(
    val timeUs: Long,
    val geometry: PathGeometry,
    val easing: Easing = Easing.LINEAR,
)
