/*
 * Represents an immutable 2D point or vector: every operation builds a new Vec2 from Double
 * components, and kotlinx.serialization can serialize it. Angles are in radians, measured from +x
 * toward +y.
 */
package app.zenveto.core.geom

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin
import kotlinx.serialization.Serializable

/**
 * Immutable 2D vector / point.
 */
@Serializable
data class Vec2(val x: Double, val y: Double) {

    operator fun plus(o: Vec2): Vec2 = Vec2(x + o.x, y + o.y)
    operator fun minus(o: Vec2): Vec2 = Vec2(x - o.x, y - o.y)
    operator fun times(s: Double): Vec2 = Vec2(x * s, y * s)
    operator fun div(s: Double): Vec2 = Vec2(x / s, y / s)
    operator fun unaryMinus(): Vec2 = Vec2(-x, -y)

    infix fun dot(o: Vec2): Double = x * o.x + y * o.y
    /**
     * This is the z part of the 3D cross product, positive when o turns toward +y from this
     * vector, e.g. (1,0) cross (0,1) = 1.
     */
    infix fun cross(o: Vec2): Double = x * o.y - y * o.x

    /**
     * hypot avoids the overflow or underflow that squaring large or tiny components could cause.
     */
    val length: Double get() = hypot(x, y)
    val lengthSq: Double get() = x * x + y * y
    val angle: Double get() = atan2(y, x)

    fun isZero(): Boolean = x == 0.0 && y == 0.0
    fun isFinite(): Boolean = x.isFinite() && y.isFinite()

    /** Unit vector, or [ZERO] when the length is (near) zero. */
    fun normalized(): Vec2 {
        val l = length
        // Lengths below 1e-12 return ZERO instead of dividing, so callers must expect a zero
        // result, not a unit vector.
        return if (l < 1e-12) ZERO else Vec2(x / l, y / l)
    }

    /** Perpendicular (rotated +90°). */
    fun perp(): Vec2 = Vec2(-y, x)

    fun rotated(radians: Double): Vec2 {
        val c = cos(radians)
        val s = sin(radians)
        // A rotation by π/2 maps (1,0) to about (0,1), with small rounding left in x.
        return Vec2(x * c - y * s, x * s + y * c)
    }

    fun distanceTo(o: Vec2): Double = hypot(x - o.x, y - o.y)

    /**
     * t = 0 gives this, t = 1 gives o, and values outside 0..1 extrapolate.
     */
    fun lerp(o: Vec2, t: Double): Vec2 = Vec2(x + (o.x - x) * t, y + (o.y - y) * t)

    /** Approximate equality within [eps] (geometry tolerance, NOT exact ==). */
    fun approxEquals(o: Vec2, eps: Double = 1e-9): Boolean =
        abs(x - o.x) <= eps && abs(y - o.y) <= eps

    companion object {
        val ZERO = Vec2(0.0, 0.0)
        /**
         * For example, polar(2.0, 0.0) gives (2.0, 0.0).
         */
        fun polar(radius: Double, radians: Double) =
            Vec2(cos(radians) * radius, sin(radians) * radius)
    }
}
