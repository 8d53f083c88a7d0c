package app.zenveto.core.anim

import app.zenveto.core.doc.Playback
import app.zenveto.core.geom.Cubic
import app.zenveto.core.geom.Vec2
import app.zenveto.core.path.Anchor
import app.zenveto.core.path.Contour

/**
 * <p>Animation semantics for paths — pure geometry and deterministic math, no rendering.</p>
 *
 * Key decisions encoded here:
 *  * **Attachment windows**: an attachment starts at its own `startUs`, or right after the
 *    attachment it follows ends; its active window lasts `activeLength`.
 *  * **Loops**: `Once` lasts `durationUs`; `Loop`/`PingPong` last `durationUs * repeats`, and with
 *    `repeats <= 0` they run forever. PingPong reverses alternate cycles.
 */
object Motion {

    // ---- windows -----------------------------------------------------------

    /**
     * Effective start of [att]: its own `startUs`, or `anchor.effectiveStart + anchor.activeLength
     * + startUs` when it follows another attachment. Returns null if the anchor chain is unresolved
     * (missing or cyclic) or the anchor never ends.
     */
    fun effectiveStart(att: PathAttachment, all: List<PathAttachment>, seen: Set<String> = emptySet()): Long? {
        // seen holds only the ids on the current chain, so a chain that revisits an attachment
        // stops here instead of recursing forever.
        if (att.id in seen) return null // cycle => cannot resolve
        val anchorId = att.afterId ?: return att.startUs
        val anchor = all.firstOrNull { it.id == anchorId } ?: return null
        val anchorStart = effectiveStart(anchor, all, seen + att.id) ?: return null
        val anchorLen = activeLength(anchor) ?: return null // anchor infinite => never ends
        // For example, an anchor starting at 1000 with a 2000-long Once window, plus startUs 500,
        // gives 3500. Here startUs acts as a delay after the anchor ends.
        return anchorStart + anchorLen + att.startUs
    }

    /** Active window length in microseconds, or null for an infinite loop (repeats<=0). */
    fun activeLength(att: PathAttachment): Long? = when (att.playback) {
        Playback.Once -> att.durationUs
        Playback.Loop, Playback.PingPong ->
            if (att.repeats <= 0) null else att.durationUs * att.repeats
    }

    // ---- progress ----------------------------------------------------------

    /**
     * Linear cycle progress [0,1] for the attachment at world time [t], given its [start].
     * At or before [start] returns 0.0; at or past a bounded end returns the boundary value.
     */
    fun cycleProgress(att: PathAttachment, start: Long, t: Long): Double {
        // A zero duration would divide by zero for an unbounded loop. Bounded zero-length windows
        // already return above.
        val d = att.durationUs.coerceAtLeast(1L)
        val elapsed = t - start
        if (elapsed <= 0L) return 0.0
        val len = activeLength(att)
        if (len != null && elapsed >= len) {
            // Exactly at the end (or past a bounded end): hold boundary value.
            return when (att.playback) {
                Playback.PingPong -> if (att.repeats % 2 != 0) 1.0 else 0.0 // even count ends on the reverse leg
                else -> 1.0
            }
        }
        // For example, with d=1000 and elapsed=2500, local is 2.5, cycle is 2 and raw is 0.5. With
        // elapsed=1500 the cycle is odd, so PingPong gives 1 - 0.5.
        val local = elapsed.toDouble() / d
        val cycle = Math.floor(local).toLong()
        val raw = local - cycle // progress within the current cycle
        return when (att.playback) {
            Playback.Once -> raw.coerceIn(0.0, 1.0)
            Playback.Loop -> raw
            Playback.PingPong -> if (cycle % 2L == 0L) raw else 1.0 - raw
        }
    }

    /**
     * Route progress [0,1] from a linear in-cycle progress + per-cycle easing + reverse + offset.
     * Easing applies first, then reverse flips, then `pathOffset` shifts (wraps for closed
     * routes, clamps for open).
     */
    fun routeProgress(att: PathAttachment, linear: Double, closedRoute: Boolean): Double {
        var p = att.easing.apply(linear)
        if (att.reverse) p = 1.0 - p
        p += att.pathOffset
        // The double modulo maps any shift into [0,1) on closed routes. For example, -0.25 becomes
        // 0.75 and 1.2 becomes 0.2. An exact 1.0 therefore wraps to 0.0, while open routes clamp
        // and keep it.
        return if (closedRoute) ((p % 1.0) + 1.0) % 1.0 else p.coerceIn(0.0, 1.0)
    }

    // ---- trim --------------------------------------------------------------

    /**
     * Trim a contour to the first [fraction] (0..1) of its arc length. [fraction]>=1 returns the
     * full contour; null when [fraction]<=0 or the contour has fewer than two anchors. Works at
     * whole-segment granularity + a partial segment split; the result is open.
     */
    fun trim(c: Contour, fraction: Double): Contour? {
        if (fraction >= 1.0) return c
        if (fraction <= 0.0 || c.anchors.size < 2) return null
        val segs = c.segments()
        val lengths = segs.map { it.length() }
        val total = lengths.sum()
        val target = total * fraction
        var acc = 0.0
        val out = mutableListOf<Anchor>()
        // The result is open, so its first anchor has no incoming segment.
        out.add(c.anchors[0].copy(inH = Vec2.ZERO))
        for (i in segs.indices) {
            val seg = segs[i]
            // On a closed contour the closing segment ends at anchor 0, hence the wraparound.
            val next = c.anchors[(i + 1) % c.anchors.size]
            if (acc + lengths[i] <= target) {
                // The closing segment returns to the first anchor: add it again as a distinct end anchor.
                out.add(
                    if (i == segs.lastIndex && c.closed) next.copy(id = next.id + "~end", outH = Vec2.ZERO)
                    else next
                )
                acc += lengths[i]
                continue
            }
            // Partial segment: split at parameter u where accumulated == target.
            val need = target - acc
            var loU = 0.0
            var hiU = 1.0
            // A sub-segment's length grows with its end parameter, so bisection converges. Forty
            // halvings narrow u to 2^-40. Keeping loU means the cut length never exceeds need.
            repeat(40) {
                val mid = (loU + hiU) / 2.0
                if (seg.subSegment(0.0, mid).length() < need) loU = mid else hiU = mid
            }
            val part = seg.subSegment(0.0, loU)
            // Re-terminate previous anchor's handle and add final anchor at the cut point.
            out[out.lastIndex] = out.last().copy(outH = part.p1.minus(part.p0))
            out.add(Anchor(c.anchors[i].id + "~cut", part.p3, part.p2.minus(part.p3)))
            return c.copy(anchors = out, closed = false)
        }
        // This is reached when every segment fits the target, for example when the total length is
        // zero.
        return c.copy(anchors = out, closed = false)
    }

    // ---- geometric route -----------------------------------------------------

    /**
     * Immutable geometric route over a [contour]: a polyline arc-length LUT for O(log n) point,
     * tangent and progress->distance mapping (arc-length vs fast mode). The LUT samples every
     * segment at a fixed count, so build it once and reuse it rather than rebuilding per query.
     */
    class Route(val contour: Contour, tolerance: Double = 0.05) {
        private val pts = ArrayList<Vec2>()
        private val cum = ArrayList<Double>()   // cumulative geometric distance at each pts index
        private val segAt = ArrayList<Double>() // segment index at each pts index (fractional)

        val closed: Boolean = contour.closed

        val length: Double

        init {
            val segs = contour.segments()
            // Handle-less isolated point (single anchor, no segments): it still draws a dot, so it
            // gets a one-point route at its anchor — tangent falls back to +x.
            if (contour.anchors.size == 1) {
                pts.add(contour.anchors[0].p); cum.add(0.0); segAt.add(0.0)
            }
            for ((si, seg) in segs.withIndex()) {
                val n = 48 // fixed sample count per segment
                val start = if (si == 0) 0 else 1
                for (k in start..n) {
                    val u = k.toDouble() / n
                    val p = seg.point(u)
                    // The chord sum slightly underestimates the true arc length.
                    val d = if (pts.isEmpty()) 0.0 else cum.last() + p.distanceTo(pts.last())
                    pts.add(p); cum.add(d); segAt.add(si + u)
                }
            }
            length = cum.lastOrNull() ?: 0.0
        }

        val isEmpty: Boolean get() = pts.isEmpty()

        /** World point at geometric [s] (clamped to [0, length]); a one-point route returns its point. */
        fun pointAtDistance(s: Double): Vec2 {
            if (pts.size == 1 || length <= 0.0) return pts.first()
            val x = s.coerceIn(0.0, length)
            // binary search over cum
            var lo = 0
            var hi = cum.lastIndex
            while (hi - lo > 1) {
                val mid = (lo + hi) / 2
                if (cum[mid] <= x) lo = mid else hi = mid
            }
            val span = cum[hi] - cum[lo]
            // A zero span means two consecutive samples coincide.
            val t = if (span > 0.0) (x - cum[lo]) / span else 0.0
            return pts[lo].lerp(pts[hi], t)
        }

        /** Geometric distance for route [progress] [0,1]: arc-length (`constantSpeed`) or segment-param fast mode. */
        fun distanceFor(progress: Double, constantSpeed: Boolean): Double =
            if (constantSpeed) length * progress else mapTimeToDistance(progress)

        /** World point for route [progress] [0,1]. */
        fun point(progress: Double, constantSpeed: Boolean): Vec2 =
            pointAtDistance(distanceFor(progress, constantSpeed))

        /**
         * Tangent (unit) at route [progress]. Uses a small central difference in *geometric* distance so
         * the arrow follows the real curve direction at the current geometric speed.
         */
        fun tangent(progress: Double, constantSpeed: Boolean): Vec2 {
            if (length <= 0.0) return Vec2(1.0, 0.0)
            val s = distanceFor(progress, constantSpeed)
            // The step is 0.4% of the route length, and never below 1e-6.
            val eps = maxOf(length * 0.004, 1e-6)
            // central difference, with the sample points clamped to the route ends on open routes.
            fun tAt(x: Double): Vec2 = if (closed) {
                pointAtDistance(((x % length) + length) % length)
            } else pointAtDistance(x)
            var a = tAt(s - eps)
            var b = tAt(s + eps)
            if (!closed) {
                // Near an open end the difference becomes one-sided at that end rather than
                // reaching past it.
                if (s - eps < 0) a = tAt(0.0)
                if (s + eps > length) b = tAt(length)
            }
            var t = b.minus(a)
            // Degenerate short chord (collinear control nodes / tiny eps): widen until non-zero.
            var w = eps
            var guard = 0
            // Each retry triples the width, so ten retries reach 3^10 times eps before giving up.
            while (t.length < 1e-9 && guard < 10) {
                w *= 3.0
                t = tAt(s + w).minus(tAt(s - w))
                guard++
            }
            val norm = t.normalized()
            return if (norm.isZero()) Vec2(1.0, 0.0) else norm
        }

        /** Map route progress [0,1] -> geometric distance via segment-parameter (fast mode). */
        private fun mapTimeToDistance(u: Double): Double {
            val totalSegs = contour.segmentCount.toDouble()
            // This value is in segment units, so u=0.5 over 4 segments gives 2.0, the start of the
            // third segment, whatever the segment lengths are. That is why fast mode is not
            // constant speed.
            val segParam = (u * totalSegs)
            // clamp domain
            val back = segAt.lastIndex
            if (segParam <= segAt[0]) return 0.0
            if (segParam >= segAt[back]) return length
            var lo = 0
            var hi = back
            while (hi - lo > 1) {
                val mid = (lo + hi) / 2
                if (segAt[mid] <= segParam) lo = mid else hi = mid
            }
            val span = segAt[hi] - segAt[lo]
            val t = (segParam - segAt[lo]) / span
            return cum[lo] + (cum[hi] - cum[lo]) * t
        }
    }
}
