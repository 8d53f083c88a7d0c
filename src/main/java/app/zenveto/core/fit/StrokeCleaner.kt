package app.zenveto.core.fit

import app.zenveto.core.geom.Cubic
import app.zenveto.core.geom.Rect
import app.zenveto.core.geom.Vec2
import app.zenveto.core.path.Anchor
import app.zenveto.core.path.Contour
import app.zenveto.core.path.IdGen
import app.zenveto.core.path.NodeKind
import app.zenveto.core.path.PathOps
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

object StrokeCleaner {

    /** Normalise a freehand stroke into a clean [Contour]. */
    fun clean(raw: RawStroke, ids: IdGen, options: CleanupOptions = CleanupOptions()): CleanupResult? {
        // Every tolerance is a multiple of s, so it stays fixed on screen; at zoom 2, s is 0.5
        // units.
        val s = 1.0 / options.zoom                  // ~1 screen pixel expressed as space units
        // Non-finite points are dropped here; fewer than two survivors means no stroke.
        var pts = dedupe(raw.points, 0.2 * s)
        if (pts.size < 2) return null
        val bounds = Rect.of(pts)
        val diag = bounds.diagonal.coerceAtLeast(1e-9)
        val totalLen = polylineLength(pts)

        if (options.assistance == Assistance.Off) {
            val cubics = CurveFitter.fit(pts, 0.35 * s)
            val c = PathOps.fromCubics(cubics, false, ids)
            return CleanupResult(c, RecognizedKind.None, 1.0, 0)
        }

        // --- 1. Resample then smooth (so jitter doesn't register as corners) ---
        val spacing = (totalLen / 320.0).coerceIn(0.4 * s, 3.0 * s)
        // Smoothing moves points unevenly, so the stroke is resampled again afterwards; the corner
        // windows count points and rely on equal arc-length spacing.
        pts = resample(pts, spacing)
        pts = smooth(pts, 2)
        pts = resample(pts, spacing)
        if (pts.size < 3) {
            val c = Contour(ids.contour(), listOf(Anchor(ids.anchor(), pts.first()), Anchor(ids.anchor(), pts.last())))
            return CleanupResult(c, RecognizedKind.None, 1.0, 0)
        }

        // --- 2. Close intent: a stroke whose ends nearly meet and which turns through
        //       more than 270° becomes a closed, lightly smoothed loop. ---
        var closed = false
        if (!options.forceOpen && pts.size >= 6) {
            // The allowed end gap is at least 12 screen pixels; with diagonal 200 at zoom 1 it is
            // 36 units.
            val gap = maxOf(12.0 * s, diag * 0.18)
            // Closest pair between the first 30% and the last 30% of the stroke.
            val tail = (pts.size * 0.3).toInt().coerceAtLeast(1)
            var bestGap = Double.MAX_VALUE
            var bi = 0; var bj = -1
            // Only pairs from the first 30% and the last 30% are compared, so points beside each
            // other on the stroke never count as meeting ends.
            for (j in (pts.size * 0.7).toInt() until pts.size) for (i in 0 until tail) {
                val d = pts[i].distanceTo(pts[j])
                if (d < bestGap) { bestGap = d; bi = i; bj = j }
            }
            // bj stays -1 when no pair was compared.
            if (bj > 0 && bestGap <= gap) {
                // Any overshoot before bi or after bj is cut off the loop.
                var loop = pts.subList(bi, bj + 1).toList()
                if (loop.last().distanceTo(loop.first()) < 0.75 * spacing) {
                    loop = loop.dropLast(1) // de-duplicate the seam
                }
                // >= 270° turning → a loop, so a clean X / - stays open.
                if (loop.size >= 4 && abs(netTurning(loop + loop.first() + loop[1])) > 4.71238898038469) {
                    // Smooth the closed loop a touch, without opening it.
                    var looped = resample(smoothClosed(loop + loop.first(), 1), spacing)
                    if (looped.last().distanceTo(looped.first()) < 0.5 * spacing) looped = looped.dropLast(1)
                    pts = looped
                    closed = true
                }
            }
        }

        // --- 3. Corner detection ---
        val k = (min(14.0 * s, 0.06 * totalLen).coerceAtLeast(3 * spacing) / spacing).roundToInt().coerceAtLeast(2)
        // The corner window k is in points: the smaller of 14 screen pixels and 6% of the length,
        // at least 3 spacings, never below 2. At zoom 1 with length 640, spacing is 2 and k is 14
        // / 2 = 7.
        val corners = detectCorners(pts, closed, k)

        // --- 4. Shape recognition ---
        if (options.assistance == Assistance.ShapeRecognition && closed) {
            val rec = Recognizer.recognize(pts, corners, s, ids)
            if (rec != null) return rec
        }

        // --- 5. Fitting (corners split the stroke into spans; straight runs become lines) ---
        val fitTol = (diag * 0.004).coerceIn(0.8 * s, 2.5 * s)
        // The fit tolerance is 0.4% of the diagonal, clamped to 0.8–2.5 screen pixels; a diagonal
        // of 500 at zoom 1 gives 2.0.
        val contour = fitSpans(pts, corners, closed, s, diag, ids, fitTol, exact = false)
        return CleanupResult(contour, RecognizedKind.None, 1.0, corners.size)
    }

    /** Fits the stroke span by span between corners and joins the pieces into one contour. */
    internal fun fitSpans(
        pts: List<Vec2>,
        corners: List<Int>,
        closed: Boolean,
        px: Double,
        diag: Double,
        ids: IdGen,
        fitTol: Double = (diag * 0.004).coerceIn(px * 0.8, px * 2.5),
        exact: Boolean = false,
    ): Contour {
        val pieces = ArrayList<Piece>()
        if (closed && corners.isEmpty()) {
            // A corner-free loop is one span with matching tangents at the seam.
            val loop = pts + pts[0]
            // A central difference across the seam; the end tangent is passed negated, the same
            // convention as the -dir given to a curve that ends at a straight run.
            val tan = (pts[1] - pts[pts.lastIndex]).normalized()
            pieces.addAll(fitCurveSpan(loop, fitTol, px, tan, -tan, exact))
            return assemble(pieces, true, ids)
        }
        val spans = ArrayList<List<Vec2>>()
        if (closed) {
            val n = pts.size
            for (k in corners.indices) {
                val a = corners[k]
                val b = corners[(k + 1) % corners.size]
                val span = ArrayList<Vec2>()
                var i = a
                do {
                    span.add(pts[i])
                    // With a single corner the next corner is the same index, so the span must
                    // grow past one point before it may stop; it then covers the whole loop back
                    // to that corner.
                    if (i == b && span.size > 1) break
                    i = (i + 1) % n
                } while (span.size <= n + 1)
                spans.add(span)
            }
        } else {
            val cuts = listOf(0) + corners + listOf(pts.lastIndex)
            for (k in 0 until cuts.size - 1) {
                spans.add(pts.subList(cuts[k], cuts[k + 1] + 1))
            }
        }
        for (span in spans) {
            pieces.addAll(fitCurveSpan(span, fitTol, px, null, null, exact))
        }
        return assemble(pieces, closed, ids)
    }

    /** Least-squares line through [pts] (centroid, unit direction along the stroke),
     *  ignoring [skip] points at each end when enough remain. */
    private fun fitLine(pts: List<Vec2>, skip: Int): Pair<Vec2, Vec2>? {
        val inner = if (pts.size > skip * 2 + 2) pts.subList(skip, pts.size - skip) else pts
        if (inner.size < 2) return null
        val cx = inner.sumOf { it.x } / inner.size
        val cy = inner.sumOf { it.y } / inner.size
        var sxx = 0.0; var syy = 0.0; var sxy = 0.0
        for (p in inner) {
            val dx = p.x - cx; val dy = p.y - cy
            sxx += dx * dx
            syy += dy * dy
            sxy += dx * dy
        }
        // Half of this atan2 is the major-axis angle of the points' covariance, i.e. the
        // least-squares line direction.
        val ang = atan2(2 * sxy, sxx - syy) * 0.5
        var dir = Vec2(cos(ang), sin(ang))
        // The direction is flipped to point from the first point towards the last.
        if (dir.dot(pts.last() - pts.first()) < 0.0) dir = -dir
        return Vec2(cx, cy) to dir
    }

    /** Fits one span: straight runs become single line segments, the rest is curve-fitted
     *  with tangents continuing the neighbouring lines. */
    private fun fitCurveSpan(
        span: List<Vec2>,
        fitTol: Double,
        px: Double,
        tanStart: Vec2?,
        tanEnd: Vec2?,
        exact: Boolean,
    ): List<Piece> {
        if (span.size < 2) return emptyList()
        val spanLen = polylineLength(span)
        val skip = if (exact) 0 else min(4, span.size / 5)
        val spanTol = if (exact) px * 5e-5 else max(px * 1.5, 0.02 * spanLen)
        // Only spans with no start tangent may collapse to one line, so a corner-free loop is
        // always curve-fitted.
        if (tanStart == null && isStraight(span, spanTol, skip)) {
            return listOf(Piece(listOf(Cubic.line(span.first(), span.last())), true, fitLine(span, skip + 1)))
        }
        // Runs that reach nearly to a free end are extended to it.
        val rawRuns = straightRuns(span, px, spanLen, exact).map { (a, b) ->
            (if (a <= skip && tanStart == null) 0 else a) to
                (if (b >= span.lastIndex - skip && tanEnd == null) span.lastIndex else b)
        }
        // Merge runs separated by at most two points when the union is still straight.
        val runs = ArrayList<Pair<Int, Int>>()
        for (r in rawRuns) {
            val last = runs.lastOrNull()
            // The merged union uses a stricter 1% tolerance than a single span.
            if (last != null && r.first - last.second <= 2) {
                val len = polylineLength(span.subList(last.first, r.second + 1))
                if (isStraight(span.subList(last.first, r.second + 1), if (exact) px * 5e-5 else max(px * 1.5, 0.01 * len))) {
                    runs[runs.lastIndex] = last.first to r.second
                    continue
                }
            }
            runs.add(r)
        }
        if (runs.isEmpty()) {
            return listOf(Piece(CurveFitter.fit(span, fitTol, tanStart, tanEnd), false))
        }
        val out = ArrayList<Piece>()
        var cursor = 0
        var curTan = tanStart
        for ((a, b) in runs) {
            // The curve before a run ends along -dir and the curve after it starts along dir, so
            // lines and curves meet without a kink.
            val dir = (span[b] - span[a]).normalized()
            if (a > cursor) {
                out.add(Piece(CurveFitter.fit(span.subList(cursor, a + 1), fitTol, curTan, -dir), false))
            }
            out.add(Piece(listOf(Cubic.line(span[a], span[b])), true, fitLine(span.subList(a, b + 1), skip + 1)))
            curTan = dir
            cursor = b
        }
        if (cursor < span.lastIndex) {
            out.add(Piece(CurveFitter.fit(span.subList(cursor, span.size), fitTol, curTan, tanEnd), false))
        }
        return out
    }

    /** Index ranges of [span] that are straight and long enough to become line segments.
     *  In `exact` mode the minimum length drops to ~5 screen pixels. */
    private fun straightRuns(span: List<Vec2>, s: Double, spanLen: Double, exact: Boolean): List<Pair<Int, Int>> {
        val minLen = if (exact) 5.0 * s else maxOf(20.0 * s, 0.12 * spanLen)
        val out = ArrayList<Pair<Int, Int>>()
        val cum = DoubleArray(span.size)
        for (k in 1 until span.size) cum[k] = cum[k - 1] + span[k].distanceTo(span[k - 1])
        var start = 0
        // Greedy: a run grows while still straight and, if long enough, the next search starts at
        // its end point; otherwise the start advances by one.
        while (start < span.size - 2) {
            var end = -1
            for (j in start + 2 until span.size) {
                val len = cum[j] - cum[start]
                // The tolerance grows at 0.8% of the run length, with a 1.2-pixel floor.
                val tol = if (exact) 0.00005 * s else maxOf(1.2 * s, len * 0.008)
                if (isStraight(span.subList(start, j + 1), tol)) end = j else break
            }
            if (end > 0 && cum[end] - cum[start] >= minLen) { out.add(start to end); start = end }
            else start++
        }
        return out
    }

    /**
     * Every point must lie within tol of the chord's line and project within tol beyond its ends.
     * A span whose ends coincide, such as a full loop, is never straight.
     */
    private fun isStraight(pts: List<Vec2>, tol: Double, skipEnds: Int = 0): Boolean {
        val a = pts.first(); val b = pts.last()
        val chord = b - a
        val len = chord.length
        if (len < 1e-9) return false
        val n = chord / len
        for (k in skipEnds until pts.size - skipEnds) {
            val v = pts[k] - a
            if (kotlin.math.abs(v cross n) > tol) return false
            val t = v dot n
            if (t < -tol || t > len + tol) return false
        }
        return true
    }

    /** A cubic of the same shape whose start/end are exactly [p0]/[p3]. */
    private fun withEnds(c: Cubic, p0: Vec2, p3: Vec2): Cubic {
        // Handles sitting on their ends mark a line, which is rebuilt between the new ends rather
        // than shifted.
        if (c.p1 == c.p0 && c.p2 == c.p3) return Cubic.line(p0, p3)
        // Each handle moves by the same offset as its end, so tangent directions are kept.
        return Cubic(p0, c.p1 + (p0 - c.p0), c.p2 + (p3 - c.p3), p3)
    }

    private fun assemble(pieces: List<Piece>, closed: Boolean, ids: IdGen): Contour {
        val cubics = pieces.flatMap { it.cubics }
        if (cubics.isEmpty()) return Contour(ids.contour(), emptyList(), closed)

        val out = ArrayList<Cubic>(cubics.size)
        cubics.forEachIndexed { k, c -> out.add(if (k == 0) c else withEnds(c, out.last().p3, c.p3)) }
        if (closed) {
            val last = out.last(); out[out.lastIndex] = withEnds(last, last.p0, out.first().p0)
        }

        // Two adjacent straight pieces meet where their fitted lines intersect, provided the
        // lines aren't near-parallel and the intersection lies close to the current junction.
        val lineAt = HashMap<Int, Pair<Vec2, Vec2>>()
        var base = 0
        for (p in pieces) {
            val l = p.line
            // Only single-cubic straight pieces are recorded, keyed by their index among the
            // chained cubics.
            if (p.straight && p.cubics.size == 1 && l != null) lineAt[base] = l
            base += p.cubics.size
        }
        // Closed contours also join the last piece to the first across the seam.
        for (k in (if (closed) 0 until out.size else 1 until out.size)) {
            val ai = (k - 1 + out.size) % out.size
            val la = lineAt[ai] ?: continue
            val lb = lineAt[k] ?: continue
            val a = out[ai]; val b = out[k]
            val ua = la.second; val ub = lb.second
            val den = ua cross ub
            // The cross product of two unit directions is the sine of the angle between them, so
            // lines within about 20° of parallel or antiparallel are not intersected.
            if (kotlin.math.abs(den) < 0.34) continue
            val t = ((lb.first - la.first) cross ub) / den
            val x = la.first + ua * t
            val seam = x.distanceTo(a.p3)
            // The intersection must lie within 10% of the shorter segment's length of the current
            // junction; for segments of 50 and 80 units that is 5 units.
            if (seam > minOf(a.p0.distanceTo(a.p3), b.p0.distanceTo(b.p3)) * 0.1) continue
            out[ai] = Cubic.line(a.p0, x)
            out[k] = Cubic.line(x, b.p3)
        }

        // Re-join any endpoints that no longer coincide.
        for (k in 1 until out.size) {
            if (out[k].p0 != out[k - 1].p3) out[k] = withEnds(out[k], out[k - 1].p3, out[k].p3)
        }
        if (closed) {
            val last = out.last(); out[out.lastIndex] = withEnds(last, last.p0, out.first().p0)
        }
        return PathOps.fromCubics(out, closed, ids, 0.12)
    }


    // ---------------- corner detection ----------------

    /** Indices of detected sharp corners. Candidates are local maxima of the long-window
     *  turning angle of at least 50°; each is moved to the point farthest from the chord
     *  across it, and kept only if the short-window turning next to it is at least 60% of
     *  the long one (a corner bends locally, an arc spreads its bend out). */
    internal fun detectCorners(pts: List<Vec2>, closed: Boolean, k: Int): List<Int> {
        val n = pts.size
        // Open strokes: require enough points for one-sided windows.
        if (n < 2 * k + 1 && !closed) return emptyList()

        // The arms run from i±gap to i±k, leaving out the points next to the apex, which smoothing
        // has rounded off; k = 7 gives gap 2.
        val gap = maxOf(1, (k * 0.35).roundToInt())

        // Point at [i]; wraps on closed strokes, null past the ends of open ones.
        fun at(i: Int): Vec2? = when {
            i >= 0 && i < n -> pts[i]
            closed -> pts[((i % n) + n) % n]
            else -> null
        }

        // Angle between the incoming arm (i-w → i-g) and the outgoing arm (i+g → i+w).
        fun turn(i: Int, w: Int, g: Int): Double {
            val a = at(i - w) ?: return 0.0
            val a2 = at(i - g) ?: return 0.0
            val b2 = at(i + g) ?: return 0.0
            val b = at(i + w) ?: return 0.0
            val v1 = (a2 - a).normalized()
            val v2 = (b - b2).normalized()
            if (v1.isZero() || v2.isZero()) return 0.0
            return acos((v1 dot v2).coerceIn(-1.0, 1.0))
        }

        val big = DoubleArray(n) { i -> turn(i, k, gap) }
        // The short window is about half of k with a smaller inner gap; for k = 7 it uses w = 4
        // and g = 1.
        val small = DoubleArray(n) { i -> turn(i, maxOf(gap + 1, (k + 1) / 2), maxOf(1, gap / 2)) }
        val threshold = 0.8726646259971648           // 50° in radians

        // Non-maximum suppression of the long turning within ±k.
        val result = ArrayList<Int>()
        // Open strokes skip the first and last k points, whose windows would reach past the ends.
        val range = if (closed) 0 until n else k until n - k
        for (i in range) {
            if (big[i] < threshold) continue
            var isMax = true
            for (d in -k..k) {
                if (d == 0) continue
                var j = i + d
                if (closed) j = ((j % n) + n) % n
                // A tie with a neighbour on the left disqualifies the point, so a flat-topped
                // plateau of equal turning yields only its first point.
                if (j in 0 until n && (big[j] > big[i] || (big[j] == big[i] && d < 0))) { isMax = false; break }
            }
            if (isMax) result.add(i)
        }
        // Captured before snapping moves the indices, so the short-scale test compares against the
        // turning at the original maximum.
        val bigAtCandidate = result.map { big[it] }

        // Snap each candidate to the point farthest from the chord across it.
        for (r in result.indices) {
            val i = result[r]
            val a = at(i - k) ?: continue
            val b = at(i + k) ?: continue
            val chord = b - a
            val len = chord.length
            if (len < 1e-12) continue
            var best = i; var bestD = -1.0
            for (d in -k + 1 until k) {
                var j = i + d
                if (closed) j = ((j % n) + n) % n
                if (j in 0 until n) {
                    val dist = abs((pts[j] - a) cross chord) / len
                    if (dist > bestD) { bestD = dist; best = j }
                }
            }
            result[r] = best
        }

        // Keep corners whose bend is also visible at the short scale.
        val sharp = result.indices.filter { r ->
            val apex = result[r]
            val nearby = (-1..1).maxOf { d ->
                var j = apex + d
                if (closed) j = ((j % n) + n) % n
                if (j in 0 until n) small[j] else 0.0
            }
            nearby >= bigAtCandidate[r] * 0.6
        }.map { result[it] }
        result.clear()
        result.addAll(sharp)
        result.sort()

        val merged = ArrayList<Int>()
        for (i in result) {
            // Corners within k points of the last kept one are dropped; the earlier index wins
            // regardless of strength.
            if (merged.isNotEmpty() && i - merged.last() <= k) continue
            merged.add(i)
        }
        // On a closed stroke the first and last corners can be neighbours across the seam; the one
        // with smaller long-window turning is removed, and on a tie the last one.
        if (closed && merged.size > 1 && merged.first() + n - merged.last() <= k) {
            merged.removeAt(if (big[merged.first()] >= big[merged.last()]) merged.lastIndex else 0)
        }
        return merged
    }

    /**
     * Sums signed turning between successive non-zero segments; a simple loop closed through its
     * seam totals about ±2π, which the 270° test relies on.
     */
    internal fun netTurning(pts: List<Vec2>): Double {
        var sum = 0.0; var prev: Vec2? = null
        for (i in 1 until pts.size) {
            val d = pts[i] - pts[i - 1]
            if (d.length < 1e-12) continue
            prev?.let { val c = it.cross(d); val dot = it.dot(d); sum += kotlin.math.atan2(c, dot).let { a -> if (a > kotlin.math.PI) a - 2 * kotlin.math.PI else a } }
            prev = d
        }
        return sum
    }

    // ---------------- preprocessing ----------------

    internal fun dedupe(points: List<Vec2>, minDist: Double): List<Vec2> {
        val out = ArrayList<Vec2>()
        for ((i, p) in points.withIndex()) {
            if (!p.isFinite()) continue                  // ignore non-finite (NaN/Inf) input points
            // The final point is always kept; if too close it replaces its predecessor, unless
            // that predecessor is the first point.
            if (out.isEmpty() || out.last().distanceTo(p) > minDist || i == points.lastIndex) {
                // The final point always survives, replacing a too-close predecessor.
                if (out.isNotEmpty() && i == points.lastIndex && out.last().distanceTo(p) <= minDist && out.size > 1) out[out.lastIndex] = p
                else out.add(p)
            }
        }
        return out
    }

    internal fun smooth(points: List<Vec2>, passes: Int): List<Vec2> {
        var p = points
        repeat(passes) {
            if (p.size < 3) return p
            val np = ArrayList<Vec2>(p.size)
            np.add(p.first())
            // 1-2-1 weights; the end points never move.
            for (i in 1 until p.lastIndex) np.add((p[i - 1] + p[i] * 2.0 + p[i + 1]) / 4.0)
            np.add(p.last()); p = np
        }
        return p
    }

    /** Smooths a closed polyline whose last point repeats the first; the result repeats it too. */
    internal fun smoothClosed(points: List<Vec2>, passes: Int): List<Vec2> {
        var p = points.dropLast(1)
        repeat(passes) {
            // Fewer than three distinct points returns the input unchanged.
            val n = p.size; if (n < 3) return points
            p = List(n) { i -> (p[(i - 1 + n) % n] + p[i] * 2.0 + p[(i + 1) % n]) / 4.0 }
        }
        return p + p[0]
    }

    internal fun resample(points: List<Vec2>, spacing: Double): List<Vec2> {
        if (points.size < 2) return points
        val out = ArrayList<Vec2>()
        out.add(points[0])
        var carry = 0.0
        for (i in 1 until points.size) {
            val a = points[i - 1]; val b = points[i]
            val segLen = a.distanceTo(b)
            if (segLen < 1e-12) continue
            // carry is the distance already covered since the last sample, so spacing stays even
            // across segment boundaries.
            var d = spacing - carry
            while (d <= segLen) { out.add(a.lerp(b, d / segLen)); d += spacing }
            carry = segLen - (d - spacing)
        }
        val last = points.last()
        // A final point within half a spacing of the last sample replaces it; otherwise it is
        // appended.
        if (out.last().distanceTo(last) < 0.5 * spacing && out.size > 1) out[out.lastIndex] = last else out.add(last)
        return out
    }

    internal fun polylineLength(pts: List<Vec2>): Double =
        (1 until pts.size).sumOf { pts[it].distanceTo(pts[it - 1]) }

    /** Returns [accepted] unchanged: accepted geometry is never re-fitted. */
    fun reclean(accepted: Contour): Contour = accepted

    /** Count of anchors currently held as sharp corner nodes. */
    fun cornerAnchors(c: Contour): Int =
        c.anchors.count { it.kind == NodeKind.Corner }

    private class Piece(
        val cubics: List<Cubic>,
        val straight: Boolean,
        /** Fitted infinite line (centroid, unit direction) for a straight run; used in
         *  [assemble] to join adjacent straight pieces at their lines' intersection. */
        val line: Pair<Vec2, Vec2>? = null,
    )
}
