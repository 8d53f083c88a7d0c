package app.zenveto.core.geom

import kotlinx.serialization.Serializable
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

/** Axis-aligned bounding rectangle. [EMPTY] is the inverted sentinel that holds no points. */
@Serializable data class Rect(val minX: Double, val minY: Double, val maxX: Double, val maxY: Double) {
    /**
     * On [EMPTY] this is negative infinity, and it is negative for any inverted rect, so check
     * [isEmpty] before using it as a size.
     */
    val width: Double get() = maxX - minX
    val height: Double get() = maxY - minY
    /**
     * For [EMPTY] both coordinates are NaN, since positive plus negative infinity is undefined.
     */
    val center: Vec2 get() = Vec2((minX + maxX) / 2, (minY + maxY) / 2)
    val diagonal: Double get() = hypot(width, height)
    /** True when the bounds are inverted on either axis, as for [EMPTY]. */
    val isEmpty: Boolean get() = maxX < minX || maxY < minY

    /** Smallest rect enclosing both; [EMPTY] is the identity. */
    fun union(o: Rect): Rect = when {
        // Checked first so an inverted rect, such as one shrunk past its size by [inflate], never
        // feeds its bounds into min and max.
        isEmpty -> o
        o.isEmpty -> this
        else -> Rect(min(minX, o.minX), min(minY, o.minY), max(maxX, o.maxX), max(maxY, o.maxY))
    }

    /** Grow to include [p]. */
    fun include(p: Vec2): Rect = if (isEmpty) Rect(p.x, p.y, p.x, p.y)
    else Rect(min(minX, p.x), min(minY, p.y), max(maxX, p.x), max(maxY, p.y))

    /** Whether point [p] lies inside or on the boundary. */
    fun contains(p: Vec2): Boolean = p.x in minX..maxX && p.y in minY..maxY

    /** Whether [o] lies entirely within. */
    fun contains(o: Rect): Boolean =
        !o.isEmpty && o.minX >= minX && o.maxX <= maxX && o.minY >= minY && o.maxY <= maxY

    /** Overlap test (boundary touches count). */
    fun intersects(o: Rect): Boolean =
        !isEmpty && !o.isEmpty && o.minX <= maxX && o.maxX >= minX && o.minY <= maxY && o.maxY >= minY

    /** Grow (or shrink, if negative) on all sides by [d]. */
    fun inflate(d: Double): Rect = Rect(minX - d, minY - d, maxX + d, maxY + d)

    companion object {
        /** The fold identity. */
        val EMPTY = Rect(
            Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY,
            Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY
        )

        /** Bounding rect of all [points]; [EMPTY] for none. */
        fun of(points: Iterable<Vec2>): Rect = points.fold(EMPTY) { a, p -> a.include(p) }
    }
}
