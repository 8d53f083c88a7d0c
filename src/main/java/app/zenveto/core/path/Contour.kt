package app.zenveto.core.path

import app.zenveto.core.geom.Affine
import app.zenveto.core.geom.Cubic
import app.zenveto.core.geom.Rect
import app.zenveto.core.geom.Vec2
import kotlinx.serialization.Serializable

/**
 * One contour = an ordered list of [Anchor]s and whether it [closed]s on itself.
 *
 * `n` anchors give `n-1` cubic segments if open, `n` cubic segments if closed. The segment
 * between anchor `i` and `i+1` is built from anchor `i`’s outgoing handle and anchor `i+1`’s
 * incoming handle — [segment] does that join.
 */
@Serializable
data class Contour(
    val id: String,
    val anchors: List<Anchor>,
    val closed: Boolean = false,
) {
    /**
     * Fewer than two anchors give no segments, even when closed, so a lone closed anchor never
     * forms a loop.
     */
    val segmentCount: Int
        get() = if (anchors.size < 2) 0 else if (closed) anchors.size else anchors.size - 1

    /** The cubic for segment `i` (0 ≤ i < [segmentCount]). */
    fun segment(i: Int): Cubic {
        val a = anchors[i]
        // The modulo only wraps for the last segment of a closed contour, joining the last anchor
        // back to anchor 0.
        val b = anchors[(i + 1) % anchors.size]
        return Cubic(a.p, a.outAbs, b.inAbs, b.p)
    }

    fun segments(): List<Cubic> = (0 until segmentCount).map(::segment)

    fun indexOf(anchorId: String): Int = anchors.indexOfFirst { it.id == anchorId }

    /** Map every anchor through [m]. */
    fun transformed(m: Affine): Contour = copy(anchors = anchors.map { it.transformed(m) })

    /** Bounds of the path as the union of per-segment tight bounds. */
    fun bounds(): Rect {
        // Without this, one anchor has no segments and the fold returns an empty rect; no anchors
        // still gives Rect.EMPTY.
        if (anchors.size == 1) return Rect.EMPTY.include(anchors[0].p)   // a lone anchor is a point
        return segments().fold(Rect.EMPTY) { acc, s -> acc.union(s.bounds()) }
    }

    /** Flatten to a polyline, stitching the segments; a closed contour drops the duplicated join. */
    fun flatten(tolerance: Double): List<Vec2> {
        if (anchors.isEmpty()) return emptyList()
        val out = ArrayList<Vec2>()
        out.add(anchors[0].p)
        for (s in segments()) {
            // handles on the end points: a straight line, only the end point is needed
            if (s.p1 == s.p0 && s.p2 == s.p3) { out.add(s.p3); continue }
            s.flattenInto(out, tolerance)
        }
        // A closed contour's last segment ends on anchors[0].p, which was already added first.
        if (closed && out.size > 1 && out.last().approxEquals(out.first(), 1e-12)) out.removeAt(out.size - 1)
        return out
    }

    fun length(): Double = segments().sumOf { it.length() }

    /** Signed area of the flattened polygon (positive = counter-clockwise in y-up / clockwise in
     *  y-down). */
    fun signedArea(tolerance: Double = 0.05): Double = polygonArea(flatten(tolerance))

    /** Reverse direction — anchors in reverse order, each anchor’s handles swapped. Topology kept. */
    fun reversed(): Contour = copy(anchors = anchors.reversed().map { it.swappedHandles() })

    companion object {
        /** Shoelace sum ×½ of a polygon (open polylines are closed implicitly last→first). */
        fun polygonArea(pts: List<Vec2>): Double {
            var s = 0.0
            for (i in pts.indices) {
                // The modulo pairs the last point with the first. Unit square
                // (0,0),(1,0),(1,1),(0,1) sums to 2, giving area 1.
                val a = pts[i]; val b = pts[(i + 1) % pts.size]
                s += a.x * b.y - b.x * a.y
            }
            return s * 0.5
        }
    }
}
