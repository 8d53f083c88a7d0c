/*
 * Fits a chain of cubic curves to pen samples. Samples are first deduplicated, then end tangents
 * are taken from the caller or estimated. The recursive range fitter sets chord-length parameters,
 * solves for handle lengths by least squares, and measures the worst sample deviation. Near misses
 * get Newton reparameterization; otherwise the range splits at the worst sample and both halves
 * share that sample and a center tangent. Cubics are appended to one shared list in left-to-right
 * order, so consecutive segments join end to start.
 */
package app.zenveto.core.fit

import app.zenveto.core.geom.Cubic
import app.zenveto.core.geom.Vec2
import kotlin.math.min

/**
 * Fits a chain of cubic Bézier segments to a freehand sample sequence,
 * splitting recursively at the worst-fitting sample.
 */
object CurveFitter {

    /**
     * @param error max allowed distance between a sample and the fitted curve.
     * @param tanStart/tanEnd fixed end tangents, or null to auto-estimate.
     */
    fun fit(
        points: List<Vec2>,
        error: Double,
        tanStart: Vec2? = null,
        tanEnd: Vec2? = null,
    ): List<Cubic> {
        val pts = points.dedupe()
        // Fewer than two distinct samples yield no segments, and exactly two yield a straight
        // line.
        if (pts.size < 2) return emptyList()
        if (pts.size == 2) return listOf(lineCubic(pts[0], pts[1]))
        val t0 = tanStart ?: leftTangent(pts)
        val t1 = tanEnd ?: rightTangent(pts)
        val out = mutableListOf<Cubic>()
        fitRange(pts, 0, pts.lastIndex, t0, t1, error, out, 0)
        return out
    }

    /** Single cubic fitted to the whole point set along the given end tangents. */
    fun fitSingle(points: List<Vec2>, t0: Vec2, t1: Vec2): Cubic {
        val pts = points.dedupe()
        // With under two distinct samples, a degenerate line is built from the raw first and last
        // points instead.
        if (pts.size < 2) return lineCubic(points.first(), points.last())
        var u = chordParams(pts, 0, pts.lastIndex)
        var bez = generate(pts, 0, pts.lastIndex, u, t0, t1)
        repeat(6) {
            u = reparameterize(pts, 0, pts.lastIndex, u, bez)
            bez = generate(pts, 0, pts.lastIndex, u, t0, t1)
        }
        return bez
    }

    private fun fitRange(
        pts: List<Vec2>, first: Int, last: Int, t0: Vec2, t1: Vec2,
        error: Double, out: MutableList<Cubic>, depth: Int,
    ) {
        // Two samples are handled without least squares: each handle is a third of the chord, so a
        // chord of 6 gives handles of length 2.
        if (last - first + 1 == 2) {
            val d = pts[first].distanceTo(pts[last]) / 3.0
            out += Cubic(pts[first], pts[first] + t0 * d, pts[last] + t1 * d, pts[last])
            return
        }
        var u = chordParams(pts, first, last)
        var bez = generate(pts, first, last, u, t0, t1)
        var (maxErr, split) = maxError(pts, first, last, bez, u)
        if (maxErr <= error) {
            out += bez
            return
        }
        // Reparameterization is only tried when the error is within four times the tolerance;
        // larger errors go straight to splitting.
        if (maxErr <= 4 * error) {
            repeat(20) {
                val up = reparameterize(pts, first, last, u, bez)
                bez = generate(pts, first, last, up, t0, t1)
                val (e, s) = maxError(pts, first, last, bez, up)
                u = up
                maxErr = e
                split = s
                if (maxErr <= error) {
                    out += bez
                    return
                }
            }
        }
        if (depth > 40) { // pathological input guard: emit what we have
            out += bez
            return
        }
        // Clamping keeps the split strictly inside, so each half has at least two samples and the
        // recursion always shrinks. The left half gets the negated tangent because the end tangent
        // points back into its segment, as rightTangent does.
        val mid = split.coerceIn(first + 1, last - 1)
        val tanMid = centerTangent(pts, mid)
        fitRange(pts, first, mid, t0, -tanMid, error, out, depth + 1)
        fitRange(pts, mid, last, tanMid, t1, error, out, depth + 1)
    }

    /** Solve for Bézier control-point distances along fixed tangents (least squares). */
    private fun generate(
        pts: List<Vec2>, first: Int, last: Int, u: DoubleArray, t0: Vec2, t1: Vec2,
    ): Cubic {
        val p0 = pts[first]
        val p3 = pts[last]
        var c00 = 0.0; var c01 = 0.0; var c11 = 0.0; var x0 = 0.0; var x1 = 0.0
        for (i in u.indices) {
            val t = u[i]
            val mt = 1 - t
            val b0 = mt * mt * mt
            val b1 = 3 * mt * mt * t
            val b2 = 3 * mt * t * t
            val b3 = t * t * t
            val a0 = t0 * b1
            val a1 = t1 * b2
            c00 += a0.dot(a0)
            c01 += a0.dot(a1)
            c11 += a1.dot(a1)
            // Residual of the sample against the curve with both handles collapsed onto the
            // endpoints; the sums above form the 2x2 normal equations for the two handle lengths.
            val tmp = pts[first + i] - (p0 * (b0 + b1) + p3 * (b2 + b3))
            x0 += a0.dot(tmp)
            x1 += a1.dot(tmp)
        }
        val det = c00 * c11 - c01 * c01
        var alphaL = 0.0
        var alphaR = 0.0
        val segLen = p0.distanceTo(p3)
        val eps = 1e-6 * segLen
        // A near-singular system, such as collinear samples, leaves both lengths at zero, which
        // triggers the fallback below.
        if (kotlin.math.abs(det) > 1e-12) {
            alphaL = (x0 * c11 - x1 * c01) / det
            alphaR = (c00 * x1 - c01 * x0) / det
        }
        // Negative, tiny, or longer-than-three-chords handle lengths are all rejected.
        if (alphaL < eps || alphaR < eps || alphaL > 3 * segLen || alphaR > 3 * segLen) {
            // Fall back to one third of the chord length on both ends.
            val dist = segLen / 3.0
            alphaL = dist
            alphaR = dist
        }
        return Cubic(p0, p0 + t0 * alphaL, p3 + t1 * alphaR, p3)
    }

    private fun reparameterize(
        pts: List<Vec2>, first: Int, last: Int, u: DoubleArray, bez: Cubic,
    ): DoubleArray = DoubleArray(u.size) { i ->
        var t = u[i]
        val p = pts[first + i]
        val q = bez.point(t) - p
        val d1 = bez.derivative(t)
        val d2 = bez.secondDerivative(t)
        val num = q.dot(d1)
        val den = d1.dot(d1) + q.dot(d2)
        // One Newton step on (B(t) - p)·B'(t), whose derivative is den; the result is clamped to
        // [0, 1], and a vanishing den keeps t unchanged.
        if (kotlin.math.abs(den) < 1e-12) t else (t - num / den).coerceIn(0.0, 1.0)
    }

    private fun maxError(
        pts: List<Vec2>, first: Int, last: Int, bez: Cubic, u: DoubleArray,
    ): Pair<Double, Int> {
        var maxD = 0.0
        var split = (first + last) / 2
        // Endpoints are skipped because the curve passes through them; with >= a tie picks the
        // later sample, and the midpoint default survives only when there are no interior samples.
        for (i in 1 until u.size - 1) {
            val d = bez.point(u[i]).distanceTo(pts[first + i])
            if (d >= maxD) {
                maxD = d
                split = first + i
            }
        }
        return maxD to split
    }

    /**
     * Cumulative chord length scaled to [0, 1]: samples spaced 1 then 3 apart give 0, 0.25, 1.
     */
    private fun chordParams(pts: List<Vec2>, first: Int, last: Int): DoubleArray {
        val u = DoubleArray(last - first + 1)
        for (i in first + 1..last) {
            u[i - first] = u[i - first - 1] + pts[i].distanceTo(pts[i - 1])
        }
        val total = u.last()
        if (total > 0) for (i in u.indices) u[i] /= total
        return u
    }

    /** Left tangent from the first sample toward the k-th (or last) sample. */
    fun leftTangent(pts: List<Vec2>, k: Int = 3): Vec2 {
        // If the k-th sample coincides with the first, as on a closed loop, the second sample is
        // used instead.
        val j = min(k, pts.lastIndex)
        var t = (pts[j] - pts[0]).normalized()
        if (t.isZero()) t = (pts[1] - pts[0]).normalized()
        return t
    }

    fun rightTangent(pts: List<Vec2>, k: Int = 3): Vec2 {
        // The tangent points backward from the last sample toward an earlier one.
        val j = kotlin.math.max(pts.lastIndex - k, 0)
        var t = (pts[j] - pts[pts.lastIndex]).normalized()
        if (t.isZero()) t = (pts[pts.lastIndex - 1] - pts[pts.lastIndex]).normalized()
        return t
    }

    private fun centerTangent(pts: List<Vec2>, i: Int): Vec2 {
        // Direction over a window of two samples each side, clamped to the list; the fallback uses
        // immediate neighbours, which exist for interior indices.
        val a = pts[kotlin.math.max(0, i - 2)]
        val b = pts[min(pts.lastIndex, i + 2)]
        val t = (b - a).normalized()
        return if (t.isZero()) (pts[i + 1] - pts[i - 1]).normalized() else t
    }

    private fun List<Vec2>.dedupe(): List<Vec2> {
        val out = ArrayList<Vec2>(size)
        for (p in this) {
            // Only samples within 1e-9 of the previously kept sample are dropped; non-adjacent
            // repeats remain.
            if (out.isEmpty() || out.last().distanceTo(p) > 1e-9) out += p
        }
        return out
    }

    fun lineCubic(a: Vec2, b: Vec2): Cubic = Cubic(a, a, b, b)
}
