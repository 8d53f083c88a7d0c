package app.zenveto.core.anim

import app.zenveto.core.geom.Vec2
import kotlinx.serialization.Serializable

/**
 * Stable mass centre stored for the node [targetId]; [massCenter] is null
 * when no explicit point is set.
 */
@Serializable
data class MotionCenter65(
    val targetId: String,
    val massCenter: Vec2? = null,
)
