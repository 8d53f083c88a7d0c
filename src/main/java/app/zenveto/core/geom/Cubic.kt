/*
 * A cubic Bézier value type that supports evaluation, derivatives, De Casteljau splitting, bounds,
 * arc length, flattening and nearest-point search. Most queries build on point, derivative and
 * split. bounds evaluates point at per-axis roots of the derivative, and length integrates the
 * derivative's magnitude. flattenInto and subSegment work by repeated splitting, and nearest
 * samples point and then refines with both derivatives. All fields are vals, and every operation
 * returns new values rather than changing this one.
 */
package app.zenveto.core.geom

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * A Bézier segment expressed as four control points.
 */
data class Cubic(val p0: Vec2, val p1: Vec2, val p2: Vec2, val p3: Vec2) {

    /**
     * True when this cubic traces a straight line: either the controls coincide with their end
     * points, or both controls lie within tolerance of the chord and project between p0 and p3.
     */
    fun isLine(): Boolean {
        if (p1 == p0 && p2 == p3) return true
        return controlsCollinear(1e-9)
    }

    /**
     * Bernstein weights a..d sum to 1; at t = 0.5 they are 1/8, 3/8, 3/8, 1/8.
     */
    fun point(t: Double): Vec2 {
        val mt = 1 - t
        val a = mt * mt * mt
        val b = 3 * mt * mt * t
        val c = 3 * mt * t * t
        val d = t * t * t
        return Vec2(p0.x * a + p1.x * b + p2.x * c + p3.x * d,
            p0.y * a + p1.y * b + p2.y * c + p3.y * d)
    }

    fun derivative(t: Double): Vec2 {
        val mt = 1 - t
        // The derivative is a quadratic Bézier over the control differences, scaled by 3.
        val d = (p1 - p0) * (mt * mt) + (p2 - p1) * (2 * mt * t) + (p3 - p2) * (t * t)
        return d * 3.0
    }

    fun secondDerivative(t: Double): Vec2 {
        // The second derivative interpolates linearly between the two second differences, scaled
        // by 6.
        val a = p2 - p1 * 2.0 + p0
        val b = p3 - p2 * 2.0 + p1
        val d = a * (1 - t) + b * t
        return d * 6.0
    }

    fun tangent(t: Double): Vec2 {
        val d = derivative(t)
        if (d.length > 1e-9) return d.normalized()
        // A zero derivative occurs at the ends of Cubic.line, where p1 == p0. In that case a chord
        // over t ± 0.001, clamped to [0, 1], is used, and failing that the p0→p3 chord.
        val h = 1e-3
        val a = point(min(1.0, t + h))
        val b = point(max(0.0, t - h))
        val chord = a - b
        if (chord.length > 1e-12) return chord.normalized()
        return (p3 - p0).normalized()
    }

    /** De Casteljau split into [0,t] and [t,1]. */
    fun split(t: Double): Pair<Cubic, Cubic> {
        val p01 = p0.lerp(p1, t)
        val p12 = p1.lerp(p2, t)
        val p23 = p2.lerp(p3, t)
        val p012 = p01.lerp(p12, t)
        val p123 = p12.lerp(p23, t)
        val m = p012.lerp(p123, t)
        return Cubic(p0, p01, p012, m) to Cubic(m, p123, p23, p3)
    }

    /** The sub-segment between parameters t0..t1 (0..1). */
    fun subSegment(t0: Double, t1: Double): Cubic {
        if (t0 <= 0.0 && t1 >= 1.0) return this
        val right = if (t0 <= 0.0) this else split(t0).second
        if (t1 >= 1.0) return right
        // The right piece maps [t0, 1] onto [0, 1], so t1 becomes (t1 - t0) / (1 - t0); t0 = 0.2,
        // t1 = 0.6 gives 0.5.
        val local = (t1 - t0) / (1 - t0)
        return right.split(local).first
    }

    fun reversed(): Cubic = Cubic(p3, p2, p1, p0)

    fun transformed(m: Affine): Cubic =
        Cubic(m.apply(p0), m.apply(p1), m.apply(p2), m.apply(p3))

    fun bounds(): Rect {
        // End points always bound the curve, so only interior extrema need to be added.
        var r = Rect.EMPTY.include(p0).include(p3)
        for (t in extremaParams()) r = r.include(point(t))
        return r
    }

    private fun extremaParams(): List<Double> {
        val out = ArrayList<Double>(4)
        solveExtrema(out, p0.x, p1.x, p2.x, p3.x)
        solveExtrema(out, p0.y, p1.y, p2.y, p3.y)
        return out
    }

    private fun solveExtrema(out: ArrayList<Double>, a0: Double, a1: Double, a2: Double, a3: Double) {
        // Coefficients of the per-axis derivative written as qa·t² + qb·t + qc.
        val qa = 3 * (-a0 + 3 * a1 - 3 * a2 + a3)
        val qb = 6 * (a0 - 2 * a1 + a2)
        val qc = 3 * (a1 - a0)
        // With no quadratic term the root is linear. Only roots strictly inside (0, 1) are kept,
        // since the ends are already included.
        if (abs(qa) < 1e-12) {
            if (abs(qb) > 1e-12) {
                val t = -qc / qb
                if (t > 0 && t < 1) out.add(t)
            }
            return
        }
        val disc = qb * qb - 4 * qa * qc
        if (disc < 0) return
        val sq = sqrt(disc)
        for (t in doubleArrayOf((-qb + sq) / (2 * qa), (-qb - sq) / (2 * qa))) {
            if (t > 0 && t < 1) out.add(t)
        }
    }

    /** Arc length by adaptive Gauss-Legendre. */
    fun length(tolerance: Double = 1e-6): Double = lengthBetween(0.0, 1.0, tolerance, 0)

    private fun gauss(t0: Double, t1: Double): Double {
        var sum = 0.0
        // Maps the [-1, 1] nodes onto [t0, t1]; the half-width scales the weighted sum.
        val half = (t1 - t0) / 2.0
        val mid = (t1 + t0) / 2.0
        for (i in GAUSS_X.indices) {
            sum += GAUSS_W[i] * derivative(half * GAUSS_X[i] + mid).length
        }
        return half * sum
    }

    private fun lengthBetween(t0: Double, t1: Double, tol: Double, depth: Int): Double {
        val whole = gauss(t0, t1)
        val mid = (t0 + t1) / 2
        val halves = gauss(t0, mid) + gauss(mid, t1)
        // Stops when the whole-interval and two-half estimates agree, or past depth 12. Tolerance
        // halves each level so the subintervals share the budget, and the finer halves estimate is
        // returned.
        if (depth > 12 || abs(whole - halves) <= tol) return halves
        return lengthBetween(t0, mid, tol / 2, depth + 1) + lengthBetween(mid, t1, tol / 2, depth + 1)
    }

    /** Maximum perpendicular distance of the control points from the chord — a flatness probe. */
    fun flatness(): Double {
        val chord = p3 - p0
        val len = chord.length
        // With coincident end points there is no chord, so the distance of the controls from p0 is
        // used instead.
        if (len < 1e-12) return max(p1.distanceTo(p0), p2.distanceTo(p0))
        val n = chord / len
        // The cross product with the unit chord gives the perpendicular distance.
        val d1 = abs((p1 - p0).cross(n))
        val d2 = abs((p2 - p0).cross(n))
        return max(d1, d2)
    }

    private fun controlsCollinear(eps: Double): Boolean {
        val chord = p3 - p0
        val len = chord.length
        if (len < 1e-12) {
            return p1.distanceTo(p0) < eps && p2.distanceTo(p0) < eps
        }
        val n = chord / len
        // Scaling by max(1, len) makes eps relative for long chords and absolute below unit
        // length. The negated <= also rejects NaN.
        if (!(flatness() <= max(1.0, len) * eps)) return false
        // Projections outside [0, 1] mean a control lies past an end, so the curve overshoots and
        // doubles back.
        val t1 = (p1 - p0).dot(n) / len
        val t2 = (p2 - p0).dot(n) / len
        return t1 in -1e-9..1.000000001 && t2 in -1e-9..1.000000001
    }

    /**
     * Flatten to a polyline appended into [out] (the end point of each piece).
     * The parameter value of each appended point is added to [params] when given, so callers can
     * correlate flatten vertices back to curve parameters.
     */
    fun flattenInto(out: MutableList<Vec2>, tolerance: Double,
                            params: MutableList<Double>? = null, t0: Double = 0.0, t1: Double = 1.0, depth: Int = 0) {
        // Depth 18 caps output at 2^18 pieces. Only end points are appended, so the caller
        // supplies the start point.
        if (depth >= 18 || flatness() <= tolerance) {
            out.add(p3)
            params?.add(t1)
            return
        }
        val (l, r) = split(0.5)
        val tm = (t0 + t1) / 2
        l.flattenInto(out, tolerance, params, t0, tm, depth + 1)
        r.flattenInto(out, tolerance, params, tm, t1, depth + 1)
    }

    /** Closest point on the curve to [p]: returns (t, distance). */
    fun nearest(p: Vec2, samples: Int = 24): Pair<Double, Double> {
        var bestT = 0.0
        var bestD = Double.MAX_VALUE
        // Takes samples + 1 evenly spaced points, both ends included; the default gives a step of
        // 1/24.
        for (i in 0..samples) {
            val t = i.toDouble() / samples
            val d = point(t).distanceTo(p)
            if (d < bestD) { bestD = d; bestT = t }
        }
        // Newton refine on f(t) = (B(t)-p)·B'(t)
        var t = bestT
        repeat(8) {
            val bt = point(t) - p
            val d1 = derivative(t)
            val d2 = secondDerivative(t)
            val f = bt.dot(d1)
            // f′(t) = |B′|² + (B - p)·B″.
            val fp = d1.dot(d1) + bt.dot(d2)
            if (abs(fp) < 1e-14) return@repeat
            t = (t - f / fp).coerceIn(0.0, 1.0)
        }
        val d = point(t).distanceTo(p)
        // The Newton result is kept only if it beats the best coarse sample.
        return if (d < bestD) t to d else bestT to bestD
    }

    companion object {
        /**
         * Standard five-point Gauss-Legendre nodes and weights on [-1, 1]; the weights sum to 2.
         */
        private val GAUSS_X = doubleArrayOf(-0.9061798459386640, -0.5384693101056831, 0.0,
            0.5384693101056831, 0.9061798459386640)
        private val GAUSS_W = doubleArrayOf(0.2369268850561891, 0.4786286704993665, 0.5688888888888889,
            0.4786286704993665, 0.2369268850561891)

        /**
         * Controls sit on the end points, which isLine's first check recognises.
         */
        fun line(a: Vec2, b: Vec2) = Cubic(a, a, b, b)
    }
}
