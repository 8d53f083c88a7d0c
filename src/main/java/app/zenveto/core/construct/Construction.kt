package app.zenveto.core.construct

import app.zenveto.core.bool.Region
import app.zenveto.core.geom.Rect
import app.zenveto.core.geom.Vec2
import app.zenveto.core.path.Contour
import app.zenveto.core.path.IdGen
import app.zenveto.core.path.PathGeometry
import org.locationtech.jts.geom.Geometry
import kotlin.math.*

/**
 * Construction geometry. Every path form of the line tool resolves through
 * [region] to one canvas-space geometry; [build] turns it into a shape.
 *
 * The ribbon is built edge-by-edge: each sample-to-sample span is a quad, and
 * each junction between edges gets two spacer triangles plus a join piece on
 * sharp turns. The pieces are then unioned.
 * Width varies per station; each edge blends its endpoints' half-widths.
 *
 * Conventions:
 *  - left of travel direction = +perp.
 *  - s-arc sampling: chord spacing = 8% of the nominal width, and straight
 *    lines split only under varying-width constructions.
 */
object Construction {

    /** Left and right half-widths at arc-fraction u; the right side is scaled
     *  by the right ratio unless the spec is symmetric. */
    fun halfWidths(spec: ConstructionSpec, u: Double): Pair<Double, Double> {
        val base = spec.width / 2.0 * profile(spec.stations, u) * taper(spec, u)
        return if (spec.symmetric) base to base else base to spec.rightRatio * base
    }

    /** Point on the centreline and its left normal at arc-fraction u. */
    fun frameAt(spec: ConstructionSpec, u: Double): Pair<Vec2, Vec2>? {
        val (pts, total) = path(spec) ?: return null
        val target = u.coerceIn(0.0, 1.0) * total
        for (i in 0 until pts.lastIndex) {
            val a = pts[i]; val b = pts[i + 1]
            // The last span also takes any target past the end from rounding.
            if (target <= b.s || i == pts.lastIndex - 1) {
                val t = if (b.s > a.s) ((target - a.s) / (b.s - a.s)).coerceIn(0.0, 1.0) else 0.0
                val p = a.p.lerp(b.p, t)
                // The normal is the span's own; at a sample point it belongs to the incoming span
                // because of the <= test.
                return p to b.p.minus(a.p).normalized().perp()
            }
        }
        return null
    }

    /** Progress (0..1) along the centreline and distance of the point nearest to p. */
    fun nearest(spec: ConstructionSpec, p: Vec2): Pair<Double, Double>? {
        val (pts, total) = path(spec) ?: return null
        var bestU = 0.0; var bestD = Double.MAX_VALUE
        for (i in 0 until pts.lastIndex) {
            val a = pts[i]; val b = pts[i + 1]
            val ab = b.p.minus(a.p); val lens = ab.lengthSq
            val t = if (lens == 0.0) 0.0 else (p.minus(a.p).dot(ab) / ab.lengthSq).coerceIn(0.0, 1.0)
            val dd = p.distanceTo(a.p.plus(ab.times(t)))
            // Strict < keeps the earlier span on ties.
            if (dd < bestD) { bestD = dd; bestU = (a.s + (b.s - a.s) * t) / total }
        }
        return bestU to bestD
    }

    /** Half-width at arc-fraction u from the width and taper only, without
     *  station factors. */
    fun baseHalfWidth(spec: ConstructionSpec, u: Double): Double =
        spec.width / 2.0 * taper(spec, u)

    /** The ×factor a designed width station holds at arc-fraction u. */
    fun stationFactor(spec: ConstructionSpec, u: Double): Double = profile(spec.stations, u)

    /** Centreline samples and total length; a closed contour repeats its first
     *  point at the end. Null when the path is degenerate. */
    private fun path(spec: ConstructionSpec): Pair<List<Sample>, Double>? {
        val c = spec.centreline
        if (c.anchors.size < 2) return null
        // Floor of 1e-6 keeps len / spacing finite in sample; lines are never split here, which
        // still interpolates exactly along a straight span.
        val (samples, total) = sample(c, max(spec.width * 0.08, 1e-6))
        if (samples.size < 2 || total <= 1e-9) return null
        // The appended copy of the first point with s = total lets lookups cover the closing span.
        return (if (c.closed) samples + Sample(samples.first().p, total) else samples) to total
    }

    private class Edge(val l0: Vec2, val r0: Vec2, val l1: Vec2, val r1: Vec2,
                       val n: Vec2, val dir: Vec2)

    private class Sample(val p: Vec2, val s: Double)

    // ── Sampling ────────────────────────────────────────────────────────

    /** Centreline samples + total length. Straight lines are split only when
     *  [splitLines] is set. */
    private fun sample(c: Contour, spacing: Double,
                       splitLines: Boolean = false): Pair<MutableList<Sample>, Double> {
        val pts = ArrayList<Sample>()
        var s = 0.0
        pts += Sample(c.anchors[0].p, 0.0)
        for (seg in c.segments()) {
            val len = seg.length()
            if (len < 1e-12) continue
            val straight = seg.p1 == seg.p0 && seg.p2 == seg.p3
            val steps = when {
                straight && !splitLines -> 1
                // Example: width 10 gives spacing 0.8, so a 100-long line would need 125 steps and
                // is capped at 48.
                straight -> ceil(len / spacing).toInt().coerceIn(2, MAX_LINE_STEPS)
                else -> max(2, ceil(len / spacing).toInt())
            }
            // Per-segment arc-length LUT so sample i is a fixed fraction of
            // the segment length (constant spacing).
            val lut = ArrayList<Pair<Double, Double>>() // (t, cum)
            val n = 64; var acc = 0.0; var prev = seg.p0
            lut += 0.0 to 0.0
            for (k in 1..n) { val q = seg.point(k.toDouble() / n); acc += q.distanceTo(prev); prev = q; lut += k.toDouble() / n to acc }
            for (k in 1..steps) {
                val target = acc * k / steps
                // indexOfFirst gives -1 when rounding leaves target just above acc; clamping to 1
                // falls back to the first interval, and the last step is snapped anyway.
                val idx = lut.indexOfFirst { it.second >= target }.coerceAtLeast(1)
                val (t0, c0) = lut[idx - 1]; val (t1, c1) = lut[idx]
                val t = if (c1 > c0) t0 + (t1 - t0) * (target - c0) / (c1 - c0) else t1
                // Snapping the last step to p3 makes consecutive segments share one exact point
                // and lets the closed-contour check match.
                val q = if (k == steps) seg.p3 else seg.point(t) // snap to anchor
                // s sums chord lengths, not LUT arc length, so it equals the polyline length that
                // frameAt and nearest walk.
                s += q.distanceTo(pts.last().p)
                pts += Sample(q, s)
            }
        }
        /**
         * The snapped final sample repeats the first point; dropping it keeps the modulo edge loop
         * free of a zero-length span, and its s is still returned as the full length including the
         * closing segment.
         */
        if (c.closed && pts.size > 1 && pts.last().p.approxEquals(pts.first().p, 1e-9)) {
            val closing = pts.removeAt(pts.lastIndex)
            return pts to closing.s
        }
        return pts to s
    }

    private const val MAX_LINE_STEPS = 48

    // ── Region ──────────────────────────────────────────────────────────

    fun build(spec: ConstructionSpec, ids: IdGen): PathGeometry {
        val g = region(spec)
        if (g == null || g.isEmpty || g.area <= 0.0) return PathGeometry.EMPTY
        // Conversion scale: the path's extent, capped at 25× the stroke width.
        val diag = Rect.of(spec.centreline.flatten(spec.width * 0.01 + 1e-9)).diagonal + spec.width
        // Example: diagonal 500 plus width 4 gives 504, capped at 4 × 25 = 100.
        val scale = min(diag, max(spec.width, 1e-6) * 25)
        return Region.toGeometry(g, ids, scale)
    }

    /** The exact outline as one JTS geometry (null = degenerate). Feeds [build]. */
    internal fun region(spec: ConstructionSpec): Geometry? {
        val c = spec.centreline
        if (c.anchors.size < 2 || spec.width <= 0.0) return null

        val varies = spec.stations.isNotEmpty() || spec.taperStart > 0 || spec.taperEnd > 0
        val (pts, total) = sample(c, max(spec.width * 0.08, 1e-6), splitLines = varies)
        if (pts.size < 2) return null
        if (total <= 1e-9) return null
        val closed = c.closed

        val parts = ArrayList<Geometry>()

        // Edge quads, each extended slightly along the travel direction.
        val edges = arrayOfNulls<Edge>(if (closed) pts.size else pts.size - 1)
        for (i in edges.indices) {
            val a = pts[i]; val b = pts[(i + 1) % pts.size]
            val delta = b.p.minus(a.p)
            // A zero-length span leaves a null edge; junctions and caps skip nulls.
            if (delta.length < 1e-12) continue
            val d = delta.normalized(); val n = d.perp()
            val (lA, rA) = halfWidths(spec, a.s / total)
            // On a closed path the last edge ends at pts[0], whose s is 0; using 1.0 applies the
            // end-of-path widths (including taperEnd) to that end.
            val (lB, rB) = halfWidths(spec, if (closed && i == edges.size - 1) 1.0 else b.s / total)
            val e = Edge(a.p.plus(n.times(spec.offset + lA)), a.p.plus(n.times(spec.offset - rA)),
                b.p.plus(n.times(spec.offset + lB)), b.p.plus(n.times(spec.offset - rB)), n, d)
            edges[i] = e
            // At most 2% of the span and 0.2% of the width (0.02 for width 10), so neighbouring
            // quads overlap instead of only touching along an edge.
            val ext = d.times(min(delta.length * 0.02, spec.width * 0.002))
            Region.polygon(listOf(e.l0.minus(ext), e.l1.plus(ext), e.r1.plus(ext), e.r0.minus(ext)))?.let { parts += it }
        }

        // Junctions between consecutive edges: two spacer triangles and, on
        // sharp turns, the join piece on the outer side.
        val real = edges.mapIndexedNotNull { i, e -> e?.let { i to it } }
        for (k in real.indices) {
            val (i, e1) = real[k]
            // Open paths stop after the last edge; closed paths wrap to the first edge when there
            // are at least two.
            val (_, e2) = if (k + 1 < real.size) real[k + 1]
            else if (closed && real.size > 1) real[0] else break
            val p = pts[(i + 1) % pts.size].p
            val u = if (closed && (i + 1) % pts.size == 0) 0.0 else pts[(i + 1) % pts.size].s / total
            val (lw, rw) = halfWidths(spec, u)
            if (lw + rw <= 1e-12) continue // pinched: no spacers, no join
            var bis = e1.n.plus(e2.n).normalized()
            if (bis.isZero()) bis = e1.n
            // Spacer between the two abutting edge ends.
            val mid = p.plus(bis.times(spec.offset + (lw - rw) / 2.0))
            Region.polygon(listOf(mid, e1.l1, e2.l0))?.let { parts += it }
            Region.polygon(listOf(mid, e1.r1, e2.r0))?.let { parts += it }
            val cross = e1.dir.cross(e2.dir); val dot = e1.dir.dot(e2.dir)
            val theta = atan2(cross, dot)
            // Joins are added only past about 0.2 rad (about 11.5°) of turn.
            if (abs(theta) > 0.2) {
                val leftTurn = theta < 0
                // Negative theta puts the outer side on +n, at distance lw + offset; otherwise it
                // is −n at rw − offset.
                val r = if (leftTurn) lw + spec.offset else rw - spec.offset // outer radius
                val w1 = if (leftTurn) e1.n else -e1.n
                val w2 = if (leftTurn) e2.n else -e2.n
                when (spec.join) {
                    Join.Round -> Region.polygon(listOf(p) + arcPoints(p, abs(r), w1, w2, spec.width))?.let { parts += it }
                    Join.Miter -> {
                        val bm = w1.plus(w2).normalized(); val cos = bm.dot(w1)
                        // Only when the normals are within 60° of the bisector; the tip then lies
                        // at most 2r from p (cos 0.5 gives r / 0.5), otherwise no piece is added.
                        if (cos > 0.5) {
                            val tip = p.plus(bm.times(abs(r) / cos))
                            Region.polygon(listOf(p, p.plus(w1.times(abs(r))), tip, p.plus(w2.times(abs(r)))))?.let { parts += it }
                        }
                    }
                    Join.Bevel -> { /* no extra piece */ }
                }
            }
        }

        // Caps (open contours only).
        if (!closed) {
            addCap(spec, pts.first().p, edges.firstOrNull { it != null }, true, parts)
            addCap(spec, pts.last().p, edges.lastOrNull { it != null }, false, parts)
        }
        return Region.union(parts)
    }

    private fun addCap(spec: ConstructionSpec, p: Vec2, edge: Edge?, atStart: Boolean,
                       parts: MutableList<Geometry>) {
        if (edge == null) return
        val d = edge.dir // travel direction at this end
        // Ends use u = 0 and 1, so an end tapered to zero width gets no cap.
        val (lw, rw) = halfWidths(spec, if (atStart) 0.0 else 1.0)
        if (lw + rw <= 1e-12) return // zero-width end: no cap
        val cap = if (atStart) spec.startCap else spec.endCap
        val outward = if (atStart) -d else d
        val n = d.perp()
        val l = p.plus(n.times(spec.offset + lw)); val r = p.plus(n.times(spec.offset - rw))
        val mid = l.lerp(r, 0.5)
        when (cap) {
            Cap.Butt -> { /* edges already span [l, r] */ }
            Cap.Square -> Region.polygon(listOf(l, l.plus(outward.times((lw + rw) / 2)), r.plus(outward.times((lw + rw) / 2)), r))?.let { parts += it }
            Cap.Point -> Region.polygon(listOf(l, mid.plus(outward.times((lw + rw) / 2)), r))?.let { parts += it }
            Cap.Round -> {
                val ang1 = l.minus(mid).normalized(); val ang2 = r.minus(mid).normalized()
                // Semicircle in two quarter arcs through the outward direction,
                // so it always bulges away from the stroke.
                val pts = arcPoints(mid, (lw + rw) / 2, ang1, outward, spec.width) +
                    arcPoints(mid, (lw + rw) / 2, outward, ang2, spec.width).drop(1)
                val poly = listOf(l) + pts + listOf(r)
                Region.polygon(poly)?.let { parts += it }
            }
        }
    }

    private fun arcPoints(c: Vec2, r: Double, w1: Vec2, w2: Vec2, width: Double): List<Vec2> {
        val a0 = w1.angle; val sw = atan2(w1.cross(w2), w1.dot(w2))
        val sweep = if (abs(sw) < 1e-9) 0.0 else sw
        // Example: a 90° sweep takes 12 steps, 13 points.
        val n = max(2, ceil(abs(sweep) / (PI / 24)).toInt()) // at most 7.5° per step
        return (0..n).map { c.plus(Vec2.polar(r, a0 + sweep * it / n)) }
    }

    // ── Profile ─────────────────────────────────────────────────────────

    private fun profile(stations: List<WidthStation>, u: Double): Double {
        if (stations.isEmpty()) return 1.0
        // Sorted on each call, so stations may arrive in any order; equal positions give t = 0.
        val st = stations.sortedBy { it.at }
        if (u <= st.first().at) return st.first().factor
        if (u >= st.last().at) return st.last().factor
        for (i in 0 until st.lastIndex) {
            val a = st[i]; val b = st[i + 1]
            if (u in a.at..b.at) {
                val t = if (b.at > a.at) (u - a.at) / (b.at - a.at) else 0.0
                // Smoothstep between neighbouring stations, so the width has zero slope at each
                // station: t = 0.25 gives 0.15625 of the change, t = 0.5 gives exactly half.
                val sm = t * t * (3 - 2 * t)
                return a.factor + (b.factor - a.factor) * sm
            }
        }
        // Reached only when u matches no interval, such as NaN.
        return 1.0
    }

    /** Eased taper multiplier at u. */
    private fun taper(spec: ConstructionSpec, u: Double): Double {
        var f = 1.0
        // Start and end multipliers compound, so tapers that overlap (taperStart + taperEnd > 1)
        // thin the middle as well.
        if (spec.taperStart > 0 && u < spec.taperStart) f *= ease(u / spec.taperStart)
        if (spec.taperEnd > 0 && u > 1.0 - spec.taperEnd) f *= ease((1.0 - u) / spec.taperEnd)
        return f
    }

    // Quadratic ease-out on the clamped fraction: ease(0) = 0, ease(0.5) = 0.75, ease(1) = 1, so a
    // taper narrows fastest right at the tip.
    private fun ease(x: Double): Double { val t = x.coerceIn(0.0, 1.0); return 1 - (1 - t) * (1 - t) }
}
