package app.zenveto.core.geom

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.serialization.Serializable

/**
 * 2D affine matrix in the canvas/SVG convention `matrix(a b c d e f)`:
 * x' = a·x + c·y + e, y' = b·x + d·y + f.
 * `A * B` applies B first, then A.
 */
@Serializable
data class Affine(
    val a: Double = 1.0,
    val b: Double = 0.0,
    val c: Double = 0.0,
    val d: Double = 1.0,
    val e: Double = 0.0,
    val f: Double = 0.0,
) {
    val determinant: Double get() = a * d - b * c

    val isInvertible: Boolean get() = determinant.isFinite() && abs(determinant) > 1e-12

    /** Mean linear scale: the square root of the area factor. */
    val meanScale: Double get() = sqrt(abs(determinant))

    operator fun times(o: Affine): Affine = Affine(
        a = a * o.a + c * o.b,
        b = b * o.a + d * o.b,
        c = a * o.c + c * o.d,
        d = b * o.c + d * o.d,
        e = a * o.e + c * o.f + e,
        f = b * o.e + d * o.f + f,
    )

    /** Maps a point. */
    fun apply(p: Vec2): Vec2 = Vec2(a * p.x + c * p.y + e, b * p.x + d * p.y + f)

    /** Maps a direction (no translation). */
    fun applyVector(v: Vec2): Vec2 = Vec2(a * v.x + c * v.y, b * v.x + d * v.y)

    fun inverse(): Affine {
        val det = determinant
        val ia = d / det
        val ib = -b / det
        val ic = -c / det
        val id = a / det
        return Affine(ia, ib, ic, id, -(ia * e + ic * f), -(ib * e + id * f))
    }

    companion object {
        val IDENTITY = Affine()

        fun translate(dx: Double, dy: Double): Affine = Affine(e = dx, f = dy)
        fun translate(v: Vec2): Affine = translate(v.x, v.y)

        fun rotate(radians: Double): Affine {
            val co = cos(radians); val si = sin(radians)
            return Affine(co, si, -si, co)
        }

        fun scale(sx: Double, sy: Double): Affine = Affine(a = sx, d = sy)

        /** Shear along x: x' = x + tan(angle)·y. */
        fun skewX(radians: Double): Affine = Affine(c = kotlin.math.tan(radians))

        /** [m] applied about [pivot]: `T(pivot) · m · T(-pivot)`. */
        fun about(pivot: Vec2, m: Affine): Affine = translate(pivot) * m * translate(-pivot.x, -pivot.y)
    }
}
