package app.zenveto.core.path

import app.zenveto.core.geom.Cubic
import app.zenveto.core.geom.Vec2
import kotlin.math.floor

/**
 * Trim and extend for open or closed contours against other outlines.
 *
 * A place on a contour is a parameter `u` in `[0, segmentCount]`: the whole part is the
 * segment, the fraction its curve parameter.
 */
object TrimExtend {

    /** What a trim keeps, and the piece it cut away. */
    data class Trimmed(val kept: List<Contour>, val removed: Contour)

    /** Samples per segment when looking for crossings. */
    private const val SAMPLES = 64
    private const val EPS = 1e-6

    /**
     * Removes the piece of [contour] around [at] that lies between the nearest crossings with
     * [cutters] (or the contour's own ends). Refuses NotFound when nothing crosses it and
     * EmptyResult when nothing would be left.
     */
    fun trim(contour: Contour, cutters: List<Contour>, at: Vec2, ids: IdGen): EditResult<Trimmed> {
        val n = contour.segmentCount
        if (n == 0) return EditResult.Refused(Refusal.NotFound)
        val hits = crossings(contour, cutters)
        if (hits.isEmpty()) return EditResult.Refused(Refusal.NotFound)
        val tap = nearestU(contour, at)
        val end = n.toDouble()
        if (!contour.closed) {
            val lo = hits.lastOrNull { it < tap } ?: 0.0
            val hi = hits.firstOrNull { it > tap } ?: end
            val kept = listOfNotNull(
                if (lo > EPS) piece(contour, 0.0, lo, ids) else null,
                if (hi < end - EPS) piece(contour, hi, end, ids) else null,
            )
            if (kept.isEmpty()) return EditResult.Refused(Refusal.EmptyResult)
            return EditResult.Ok(Trimmed(kept, piece(contour, lo, hi, ids)))
        }
        // A closed loop needs two crossings to leave something behind.
        if (hits.size < 2) return EditResult.Refused(Refusal.EmptyResult)
        val lo = hits.lastOrNull { it < tap } ?: (hits.last() - end)
        val hi = hits.firstOrNull { it > tap } ?: (hits.first() + end)
        return EditResult.Ok(Trimmed(listOf(piece(contour, hi, lo + end, ids)), piece(contour, lo, hi, ids)))
    }

    /**
     * Lengthens [contour] from its end anchor [endpointId] in a straight line, along the
     * end's direction, to the nearest crossing with [boundaries].
     */
    fun extend(contour: Contour, endpointId: String, boundaries: List<Contour>, ids: IdGen): EditResult<Contour> {
        if (contour.closed) return EditResult.Refused(Refusal.AlreadyClosed)
        if (contour.segmentCount == 0) return EditResult.Refused(Refusal.TooFewPoints)
        val atEnd = contour.anchors.last().id == endpointId
        val atStart = contour.anchors.first().id == endpointId
        if (!atEnd && !atStart) return EditResult.Refused(Refusal.NotAnEndpoint)
        val from: Vec2
        val dir: Vec2
        if (atEnd) {
            val s = contour.segment(contour.segmentCount - 1)
            from = s.p3; dir = s.tangent(1.0)
        } else {
            val s = contour.segment(0)
            from = s.p0; dir = -s.tangent(0.0)
        }
        var best = Double.POSITIVE_INFINITY
        for (b in boundaries) for (seg in b.segments()) {
            val pts = sample(seg)
            for (i in 0 until pts.size - 1) {
                val r = rayHit(from, dir, pts[i], pts[i + 1]) ?: continue
                if (r > EPS && r < best) best = r
            }
        }
        if (best == Double.POSITIVE_INFINITY) return EditResult.Refused(Refusal.NotFound)
        val added = Anchor(ids.anchor(), from + dir * best)
        val anchors = if (atEnd) contour.anchors + added else listOf(added) + contour.anchors
        return EditResult.Ok(contour.copy(anchors = anchors))
    }

    /** Parameters `u` where [contour] crosses any of [cutters], sorted. */
    private fun crossings(contour: Contour, cutters: List<Contour>): List<Double> {
        val out = ArrayList<Double>()
        val cutterLines = cutters.flatMap { c -> c.segments().map { sample(it) } }
        for (i in 0 until contour.segmentCount) {
            val pts = sample(contour.segment(i))
            for (k in 0 until pts.size - 1) for (line in cutterLines) for (j in 0 until line.size - 1) {
                val s = segmentHit(pts[k], pts[k + 1], line[j], line[j + 1]) ?: continue
                out += i + (k + s) / SAMPLES
            }
        }
        // A crossing on a sample boundary is found from both sides; it counts once.
        return out.sorted().fold(ArrayList<Double>()) { acc, u -> if (acc.isEmpty() || u - acc.last() > EPS) acc += u; acc }
    }

    private fun nearestU(contour: Contour, p: Vec2): Double {
        var best = 0.0
        var bestD = Double.MAX_VALUE
        for (i in 0 until contour.segmentCount) {
            val (t, d) = contour.segment(i).nearest(p)
            if (d < bestD) { bestD = d; best = i + t }
        }
        return best
    }

    /** The open contour running from [u0] to [u1] (> u0); on a closed contour it may wrap. */
    private fun piece(contour: Contour, u0: Double, u1: Double, ids: IdGen): Contour {
        val n = contour.segmentCount
        val cubics = ArrayList<Cubic>()
        var u = u0
        while (u < u1 - EPS) {
            val seg = floor(u + EPS).toInt()
            val stop = minOf(u1, seg + 1.0)
            val t0 = (u - seg).coerceIn(0.0, 1.0)
            val t1 = (stop - seg).coerceIn(0.0, 1.0)
            cubics += contour.segment(Math.floorMod(seg, n)).subSegment(t0, t1)
            u = stop
        }
        return PathOps.fromCubics(cubics, false, ids)
    }

    private fun sample(c: Cubic): List<Vec2> = (0..SAMPLES).map { c.point(it.toDouble() / SAMPLES) }

    /** Where segment a→b crosses segment c→d, as a fraction of a→b, or null. */
    private fun segmentHit(a: Vec2, b: Vec2, c: Vec2, d: Vec2): Double? {
        val r = b - a
        val s = d - c
        val den = r cross s
        if (kotlin.math.abs(den) < 1e-12) return null
        val t = ((c - a) cross s) / den
        val v = ((c - a) cross r) / den
        return if (t in 0.0..1.0 && v in 0.0..1.0) t else null
    }

    /** Distance along the ray from [o] in direction [dir] to segment c→d, or null. */
    private fun rayHit(o: Vec2, dir: Vec2, c: Vec2, d: Vec2): Double? {
        val s = d - c
        val den = dir cross s
        if (kotlin.math.abs(den) < 1e-12) return null
        val t = ((c - o) cross s) / den
        val v = ((c - o) cross dir) / den
        return if (t >= 0.0 && v in 0.0..1.0) t else null
    }
}
