/*
 * Serializable stroke input point with timestamp and pressure; p gives its position.
 */
package app.zenveto.core.fit

import app.zenveto.core.geom.Vec2
import kotlinx.serialization.Serializable

@Serializable
data class StrokeSample(val x: Double, val y: Double, val timeMs: Long = 0, val pressure: Float = 1f) {
    val p: Vec2 get() = Vec2(x, y)
}
