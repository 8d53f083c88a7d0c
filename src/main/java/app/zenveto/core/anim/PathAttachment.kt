package app.zenveto.core.anim

import app.zenveto.core.doc.Playback
import app.zenveto.core.geom.Vec2
import app.zenveto.core.path.Contour
import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing from serialized input and then take these values when
 * decoded. Being a data class, equality and copy() cover every field, including bakedRoute.
 */
@Serializable
data class PathAttachment(
    val id: String,
    val targetId: String,
    val guideId: String,
    val contourIndex: Int = 0,
    val startUs: Long = 0L,
    val durationUs: Long = 2_000_000L,
    val afterId: String? = null,
    val playback: Playback = Playback.Once,
    val repeats: Int = 1,
    val easing: Easing = Easing.LINEAR,
    val reverse: Boolean = false,
    /** Offset along the path. */
    val pathOffset: Double = 0.0,
    /** Rotate the target to follow the path direction. */
    val orientToPath: Boolean = false,
    /** Extra rotation added to the orientation. */
    val rotationOffset: Double = 0.0,
    /** Move at constant speed along the path. */
    val constantSpeed: Boolean = true,
    /** Offset of the point on the target that rides the path. */
    val attachOffset: Vec2 = Vec2.ZERO,
    /** Pre-computed route, if any. */
    val bakedRoute: Contour? = null,
)
