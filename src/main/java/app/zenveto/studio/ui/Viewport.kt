package app.zenveto.studio.ui

import app.zenveto.core.geom.Affine
import app.zenveto.core.geom.Vec2
import kotlin.math.cos
import kotlin.math.sin

/** Document→screen transform: uniform scale + rotation, then translate. */
data class Viewport(
    val ox: Float = 0f,
    val oy: Float = 0f,
    val scale: Float = 1f,
    val fitted: Boolean = true,
    val rot: Float = 0f,
) {
    fun matrix(): Affine =
        Affine.translate(ox.toDouble(), oy.toDouble()) * Affine.rotate(rot.toDouble()) * Affine.scale(scale.toDouble(), scale.toDouble())
    fun toScreen(p: Vec2): Vec2 {
        val c = cos(rot.toDouble()); val s = sin(rot.toDouble())
        val x = p.x * scale; val y = p.y * scale
        // E.g. scale 2, rot 0, offset (10, 5): (3, 4) maps to (16, 13).
        return Vec2(x * c - y * s + ox, x * s + y * c + oy)
    }
    fun toDoc(x: Float, y: Float): Vec2 {
        val dx = (x - ox).toDouble(); val dy = (y - oy).toDouble()
        val c = cos(-rot.toDouble()); val s = sin(-rot.toDouble())
        // Dividing by scale means a zero scale gives infinite or NaN coordinates.
        return Vec2((dx * c - dy * s) / scale, (dx * s + dy * c) / scale)
    }
}
