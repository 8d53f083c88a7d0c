package app.zenveto.core.path

import app.zenveto.core.geom.Cubic
import app.zenveto.core.geom.Vec2
import kotlin.math.abs
import kotlin.math.floor

/**
 * Path cut: [trim] removes the piece of a contour between the crossings nearest a tap, [extend]
 * prolongs an open end along its tangent to the nearest boundary. Both work in one space (the
 * caller passes the contour and the other contours in the same coordinates).
 */
object TrimExtend {
    /** The pieces that stay, and the piece taken away (for the preview). */
    data class Trim(val kept: List<Contour>, val removed: Contour)

    private const val FLAT = 0.05
    private const val EPS = 1e-6

    /**
     * Cuts [c] where it crosses [cutters] and drops the piece under [at]. An open contour needs one
     * crossing, a closed one two; otherwise the cut is refused (NotFound with no crossing,
     * TooFewPoints for a closed contour crossed once).
     */
    fun trim(c: Contour, cutters: List<Contour>, at: Vec2, ids: IdGen): EditResult<Trim> {
        val n = c.segmentCount
        if (n == 0) return EditResult.Refused(Refusal.TooFewPoints)
        val cuts = crossings(c, cutters)
            .filter { c.closed || (it > EPS && it < n - EPS) }
            .sorted()
            .fold(mutableListOf<Double>()) { acc, u -> if (acc.isEmpty() || u - acc.last() > EPS) acc.add(u); acc }
        if (cuts.isEmpty()) return EditResult.Refused(Refusal.NotFound)
        val ua = nearestParam(c, at)
        if (!c.closed) {
            val bounds = listOf(0.0) + cuts + n.toDouble()
            val k = (0 until bounds.size - 1).first { ua <= bounds[it + 1] || it == bounds.size - 2 }
            val a = bounds[k]; val b = bounds[k + 1]
            val kept = listOfNotNull(
                if (a > 0.0) sub(c, 0.0, a, ids) else null,
                if (b < n) sub(c, b, n.toDouble(), ids) else null,
            )
            return EditResult.Ok(Trim(kept, sub(c, a, b, ids)))
        }
        if (cuts.size < 2) return EditResult.Refused(Refusal.TooFewPoints)
        // Closed: the piece runs from the last cut at or before the tap to the next one (wrapping).
        val before = cuts.lastOrNull { it <= ua }
        val a = before ?: cuts.last() - n
        val b = cuts.firstOrNull { it > ua } ?: (cuts.first() + n)
        val removed = sub(c, a, b, ids)
        val kept = sub(c, b, a + n, ids)
        return EditResult.Ok(Trim(listOf(kept), removed))
    }

    /**
     * Extends the open end [endpointId] of [c] in a straight line along its tangent to the first
     * crossing with [boundaries].
     */
    fun extend(c: Contour, endpointId: String, boundaries: List<Contour>, ids: IdGen): EditResult<Contour> {
        if (c.closed) return EditResult.Refused(Refusal.AlreadyClosed)
        val i = c.indexOf(endpointId)
        if (i < 0) return EditResult.Refused(Refusal.NotFound)
        if (c.segmentCount == 0 || (i != 0 && i != c.anchors.lastIndex)) return EditResult.Refused(Refusal.NotAnEndpoint)
        val atStart = i == 0
        val p = c.anchors[i].p
        val dir = if (atStart) -c.segment(0).tangent(0.0) else c.segment(c.segmentCount - 1).tangent(1.0)
        var best = Double.POSITIVE_INFINITY
        for (b in boundaries) {
            val pts = polyline(b)
            for (k in 0 until pts.size - 1) {
                val hit = rayHit(p, dir, pts[k], pts[k + 1]) ?: continue
                if (hit > EPS && hit < best) best = hit
            }
        }
        if (best == Double.POSITIVE_INFINITY) return EditResult.Refused(Refusal.NotFound)
        val end = Anchor(ids.anchor(), p + dir * best)
        val anchors = if (atStart) listOf(end) + c.anchors.mapIndexed { j, a -> if (j == 0) a.copy(inH = Vec2.ZERO) else a }
        else c.anchors.mapIndexed { j, a -> if (j == i) a.copy(outH = Vec2.ZERO) else a } + end
        return EditResult.Ok(c.copy(anchors = anchors))
    }

    /** Global parameters (segment index + t) where [c] crosses any of [cutters]. */
    private fun crossings(c: Contour, cutters: List<Contour>): List<Double> {
        val lines = cutters.map { polyline(it) }
        val out = ArrayList<Double>()
        for (s in 0 until c.segmentCount) {
            val seg = c.segment(s)
            val pts = mutableListOf(seg.p0)
            seg.flattenInto(pts, FLAT)
            for (k in 0 until pts.size - 1) for (line in lines) for (m in 0 until line.size - 1) {
                val t = segmentHit(pts[k], pts[k + 1], line[m], line[m + 1]) ?: continue
                // The crossing point lies on the chord; its parameter is read back from the curve.
                out += s + seg.nearest(pts[k].lerp(pts[k + 1], t)).first
            }
        }
        return out
    }

    private fun polyline(c: Contour): List<Vec2> {
        if (c.segmentCount == 0) return emptyList()
        val pts = mutableListOf(c.segment(0).p0)
        for (seg in c.segments()) seg.flattenInto(pts, FLAT)
        return pts
    }

    /** Parameter on a-b (0..1) where it meets c-d, or null. */
    private fun segmentHit(a: Vec2, b: Vec2, c: Vec2, d: Vec2): Double? {
        val r = b - a; val s = d - c
        val den = r cross s
        if (abs(den) < 1e-12) return null
        val t = (c - a).cross(s) / den
        val u = (c - a).cross(r) / den
        return if (t in 0.0..1.0 && u in 0.0..1.0) t else null
    }

    /** Distance along the ray p + dir·t (t ≥ 0) to segment c-d, or null. */
    private fun rayHit(p: Vec2, dir: Vec2, c: Vec2, d: Vec2): Double? {
        val s = d - c
        val den = dir cross s
        if (abs(den) < 1e-12) return null
        val t = (c - p).cross(s) / den
        val u = (c - p).cross(dir) / den
        return if (t >= 0.0 && u in 0.0..1.0) t else null
    }

    private fun nearestParam(c: Contour, p: Vec2): Double =
        (0 until c.segmentCount).map { s -> c.segment(s).nearest(p).let { (t, d) -> s + t to d } }
            .minBy { it.second }.first

    /** The part of [c] between global parameters [from] < [to] (wrapping on a closed contour). */
    private fun sub(c: Contour, from: Double, to: Double, ids: IdGen): Contour {
        val n = c.segmentCount
        val cubics = ArrayList<Cubic>()
        var s = floor(from).toInt()
        while (s < to - EPS) {
            val t0 = (from - s).coerceIn(0.0, 1.0)
            val t1 = (to - s).coerceIn(0.0, 1.0)
            if (t1 - t0 > EPS) cubics += c.segment(Math.floorMod(s, n)).subSegment(t0, t1)
            s++
        }
        return PathOps.fromCubics(cubics, false, ids)
    }
}
