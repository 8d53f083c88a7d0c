package app.zenveto.core.path

import app.zenveto.core.fit.CurveFitter
import app.zenveto.core.geom.Cubic
import app.zenveto.core.geom.Vec2
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.max

/**
 * Contour edit operations. Pure functions: each returns a new value;
 * structural edits report a [Refusal] instead of failing.
 */
object PathOps {

    // --- anchors & handles ---

    fun moveAnchors(c: Contour, ids: Set<String>, delta: Vec2): Contour =
        c.copy(anchors = c.anchors.map { if (it.id in ids) it.moved(delta) else it })

    /**
     * Set one handle of `anchorId` to `rel`; the opposite handle follows
     * the anchor's [NodeKind].
     */
    fun setHandle(c: Contour, anchorId: String, side: HandleSide, rel: Vec2): Contour {
        val i = c.indexOf(anchorId)
        // An unknown id returns the contour unchanged.
        if (i < 0) return c
        val a = c.anchors[i]
        val updated = when (side) {
            HandleSide.In -> a.copy(inH = rel, outH = constrainOpposite(a.kind, rel, a.outH))
            HandleSide.Out -> a.copy(inH = constrainOpposite(a.kind, rel, a.inH), outH = rel)
        }
        return c.copy(anchors = c.anchors.toMutableList().also { it[i] = updated })
    }

    private fun constrainOpposite(kind: NodeKind, moved: Vec2, opposite: Vec2): Vec2 = when (kind) {
        NodeKind.Corner -> opposite
        NodeKind.Smooth -> {
            // Re-aim to be exactly collinear on the opposite side, the
            // length is held.
            val len = opposite.length
            // A zero-length handle has no direction to mirror, so the opposite handle is left as
            // it was.
            if (moved.length < 1e-12 || len < 1e-12) opposite
            else -moved.normalized() * len
        }
        // Symmetric mirrors both the direction and the length.
        NodeKind.Symmetric -> -moved
    }

    /** Normalize both handles of `anchorId` to `kind`. */
    fun setKind(c: Contour, anchorId: String, kind: NodeKind): Contour {
        val i = c.indexOf(anchorId)
        if (i < 0) return c
        val a = c.anchors[i]
        val updated = when (kind) {
            NodeKind.Corner -> a.copy(kind = kind)
            NodeKind.Smooth, NodeKind.Symmetric -> {
                val prev = c.neighbour(i, -1)
                val next = c.neighbour(i, 1)
                // Both handles zero: build them along the neighbours'
                // direction, a third of the distance to each neighbour.
                // Otherwise align both handles on one axis, filling a
                // zero side from its neighbour.
                var inH = a.inH
                var outH = a.outH
                if (inH.isZero() && outH.isZero()) {
                    val dir = when {
                        prev != null && next != null -> (next.p - prev.p).normalized()
                        next != null -> (next.p - a.p).normalized()
                        prev != null -> (a.p - prev.p).normalized()
                        else -> Vec2(1.0, 0.0)
                    }
                    // Without a neighbour (the end of an open contour) that side's handle gets
                    // length 0.
                    val lin = prev?.let { it.p.distanceTo(a.p) / 3.0 } ?: 0.0
                    val lout = next?.let { it.p.distanceTo(a.p) / 3.0 } ?: 0.0
                    inH = -dir * lin
                    outH = dir * lout
                } else {
                    val vec = when {
                        inH.isZero() -> outH.normalized()
                        outH.isZero() -> -inH.normalized()
                        // Axis between the two handle directions; falls
                        // back to outH when they cancel out.
                        else -> {
                            // inH points backwards, so subtracting its unit vector adds the
                            // forward direction. The result bisects the two directions. Example:
                            // inH (-1,0) and outH (0,1) give an axis of about (0.707,0.707). The
                            // sum cancels when both handles point the same way.
                            val raw = (outH.normalized() - inH.normalized()).normalized()
                            if (raw.isZero()) outH.normalized() else raw
                        }
                    }
                    val lin = if (inH.isZero()) prev?.let { it.p.distanceTo(a.p) / 3.0 } ?: 0.0 else inH.length
                    val lout = if (outH.isZero()) next?.let { it.p.distanceTo(a.p) / 3.0 } ?: 0.0 else outH.length
                    inH = -vec * lin
                    outH = vec * lout
                }
                if (kind == NodeKind.Symmetric) {
                    // Symmetric uses the mean of the two lengths. Example: lengths 2 and 6 both
                    // become 4.
                    val l = (inH.length + outH.length) / 2.0
                    // outH sets the direction when it exists. The in handle is then its exact
                    // opposite.
                    val dir = if (!outH.isZero()) outH.normalized() else (-inH).normalized()
                    inH = -dir * l
                    outH = dir * l
                }
                a.copy(inH = inH, outH = outH, kind = kind)
            }
        }
        return c.copy(anchors = c.anchors.toMutableList().also { it[i] = updated })
    }

    private fun Contour.neighbour(i: Int, step: Int): Anchor? {
        val j = i + step
        return when {
            j in anchors.indices -> anchors[j]
            // Indices wrap only on a closed contour. Example: size 4, j = -1 gives 3, j = 4 gives
            // 0. A single anchor is never its own neighbour.
            closed && anchors.size > 1 -> anchors[(anchors.size + j) % anchors.size]
            else -> null
        }
    }

    // --- points ---

    /**
     * Insert a point on segment `segment` at `t`: on a straight segment the
     * new anchor is a Corner with zero handles; otherwise the curve is
     * split and the new anchor is Smooth.
     */
    fun insertPoint(c: Contour, segment: Int, t: Double, newId: String): Contour {
        require(segment in 0 until c.segmentCount) { "segment out of range" }
        val seg = c.segment(segment)
        val a = c.anchors[segment]
        // On a closed contour the last segment wraps back to anchor 0.
        val bi = (segment + 1) % c.anchors.size
        val b = c.anchors[bi]
        // A segment counts as straight only when both facing handles are zero.
        val isLine = a.outH.isZero() && b.inH.isZero()
        val list = c.anchors.toMutableList()
        if (isLine) {
            val p = a.p.lerp(b.p, t)
            list.add(segment + 1, Anchor(newId, p, kind = NodeKind.Corner))
        } else {
            val (l, r) = seg.split(t)
            // Handles taken from the two halves of the split curve.
            val na = a.copy(outH = l.p1 - l.p0)
            val nb = b.copy(inH = r.p2 - r.p3)
            val mid = Anchor(newId, l.p3, l.p2 - l.p3, r.p1 - r.p0, NodeKind.Smooth)
            // The neighbours are replaced before add() because the insertion shifts every index
            // after segment. When bi wraps to 0, inserting at the end leaves it in place.
            list[segment] = na
            list[bi] = nb
            list.add(segment + 1, mid)
        }
        return c.copy(anchors = list)
    }

    /**
     * Remove a point. An endpoint of an open contour is dropped and the new
     * end loses its outer handle; an interior point between straight
     * segments is simply dropped; otherwise both adjacent segments are
     * sampled and re-fitted into a single Bezier between the neighbours.
     */
    fun removePoint(c: Contour, anchorId: String): EditResult<Contour> {
        val i = c.indexOf(anchorId)
        if (i < 0) return EditResult.Refused(Refusal.NotFound)
        // Two anchors is the minimum, whether the contour is open or closed.
        if (c.anchors.size <= 2) return EditResult.Refused(Refusal.TooFewPoints)
        val n = c.anchors.size
        val list = c.anchors.toMutableList()
        val isEndpoint = !c.closed && (i == 0 || i == n - 1)
        if (isEndpoint) {
            list.removeAt(i)
            if (i == 0) list[0] = list[0].copy(inH = Vec2.ZERO)
            else list[list.lastIndex] = list.last().copy(outH = Vec2.ZERO)
            return EditResult.Ok(c.copy(anchors = list))
        }
        // The indices wrap only for a closed contour. An open interior anchor always has both
        // neighbours in range.
        val pi = (i - 1 + n) % n
        val ni = (i + 1) % n
        val prev = c.anchors[pi]
        val next = c.anchors[ni]
        val s1 = c.segment(pi)
        val s2 = c.segment(i)
        val bothStraight = prev.outH.isZero() && c.anchors[i].inH.isZero() &&
            c.anchors[i].outH.isZero() && next.inH.isZero()
        if (bothStraight) {
            list.removeAt(i)
            return EditResult.Ok(c.copy(anchors = list))
        }
        // Pre-edit sampling: 17 points per segment, the shared point once.
        val samples = ArrayList<Vec2>()
        // This gives 17 samples on s1 and 16 more on s2, 33 in all. s2 starts at k = 1 because its
        // t = 0 equals s1's end.
        for (k in 0..16) samples.add(s1.point(k / 16.0))
        for (k in 1..16) samples.add(s2.point(k / 16.0))
        val t0 = s1.tangent(0.0)
        val t1 = -s2.tangent(1.0) // towards the removed anchor
        val fit = CurveFitter.fitSingle(samples, t0, t1)
        // The fitted curve's control points become the neighbours' handles.
        val np = prev.copy(outH = fit.p1 - fit.p0)
        val nn = next.copy(inH = fit.p2 - fit.p3)
        // Both neighbours are written before removeAt(i) because the removal shifts later indices.
        // When i is 0 on a closed contour, pi is the last index and would be off by one
        // afterwards.
        list[pi] = np
        list[ni] = nn
        list.removeAt(i)
        return EditResult.Ok(c.copy(anchors = list))
    }

    /**
     * Straighten segment `segment`: both handles facing the segment become
     * zero; an anchor whose other handle is not zero becomes a Corner.
     */
    fun straightenSegment(c: Contour, segment: Int): Contour {
        val list = c.anchors.toMutableList()
        val ai = segment
        val bi = (segment + 1) % c.anchors.size
        list[ai] = list[ai].copy(
            outH = Vec2.ZERO,
            kind = if (list[ai].inH.isZero()) list[ai].kind else NodeKind.Corner,
        )
        list[bi] = list[bi].copy(
            inH = Vec2.ZERO,
            kind = if (list[bi].outH.isZero()) list[bi].kind else NodeKind.Corner,
        )
        return c.copy(anchors = list)
    }

    /**
     * Curve segment `segment`: the handles facing the segment that are
     * still zero are set to a third of the chord; existing handles are kept.
     */
    fun curveSegment(c: Contour, segment: Int): Contour {
        val list = c.anchors.toMutableList()
        val ai = segment
        val bi = (segment + 1) % c.anchors.size
        val a = list[ai]
        val b = list[bi]
        // Example: a at (0,0) and b at (9,3) give outH (3,1) and inH (-3,-1).
        val d = (b.p - a.p) / 3.0
        if (a.outH.isZero()) list[ai] = a.copy(outH = d)
        if (b.inH.isZero()) list[bi] = b.copy(inH = -d)
        return c.copy(anchors = list)
    }

    // --- splitting & joining ---

    /**
     * Split at `anchorId`. Closed: one open contour starting and ending at
     * the anchor (the end is a copy with a fresh id from `ids`). Open: two
     * contours, the first keeps `c`'s id, the second gets a fresh one and
     * starts with a copy of the anchor. At an end of an open contour:
     * [Refusal.NotAnEndpoint].
     */
    fun splitAt(c: Contour, anchorId: String, ids: IdGen): EditResult<List<Contour>> {
        val i = c.indexOf(anchorId)
        if (i < 0) return EditResult.Refused(Refusal.NotFound)
        val a = c.anchors[i]
        if (c.closed) {
            // Open the contour right at the anchor: it starts the contour
            // and a copy of it ends it.
            val rotated = c.anchors.subList(i, c.anchors.size) + c.anchors.subList(0, i)
            val start = rotated[0].copy(inH = Vec2.ZERO, kind = NodeKind.Corner)
            // A fresh id keeps anchor ids unique. The end copy keeps a's inH for the closing
            // segment.
            val end = a.copy(id = ids.anchor(), outH = Vec2.ZERO, kind = NodeKind.Corner)
            return EditResult.Ok(
                listOf(c.copy(anchors = listOf(start) + rotated.drop(1) + end, closed = false)),
            )
        }
        // Splitting at an end would leave a piece with a single anchor.
        if (i == 0 || i == c.anchors.lastIndex) {
            return EditResult.Refused(Refusal.NotAnEndpoint, "cannot split at an end")
        }
        val first = c.anchors.subList(0, i) + a.copy(outH = Vec2.ZERO, kind = NodeKind.Corner)
        val second = listOf(a.copy(id = ids.anchor(), inH = Vec2.ZERO, kind = NodeKind.Corner)) +
            c.anchors.subList(i + 1, c.anchors.size)
        return EditResult.Ok(listOf(c.copy(anchors = first), Contour(ids.contour(), second, false)))
    }

    /**
     * Open a closed contour via [splitAt] at `atAnchorId` (or the first
     * anchor); the result is still a single contour.
     */
    fun open(c: Contour, atAnchorId: String? = null, ids: IdGen): Contour {
        if (!c.closed) return c
        val id = atAnchorId ?: c.anchors.first().id
        val result = splitAt(c, id, ids)
        // This cast holds only when the id is an anchor of c. The closed branch of splitAt refuses
        // nothing else. An empty closed contour fails already at first().
        return (result as EditResult.Ok<List<Contour>>).value.first()
    }

    /**
     * Close contour `c`. With more than two anchors and the endpoints within
     * `mergeTolerance`, the last anchor is merged into the first one;
     * otherwise the endpoints stay apart.
     */
    fun close(c: Contour, mergeTolerance: Double = 0.0): EditResult<Contour> {
        if (c.closed) return EditResult.Refused(Refusal.AlreadyClosed)
        if (c.anchors.size < 2) return EditResult.Refused(Refusal.TooFewPoints)
        val first = c.anchors.first()
        val last = c.anchors.last()
        // More than two anchors are required so that merging never leaves a single anchor. The
        // default tolerance of 0.0 merges only coincident ends.
        if (c.anchors.size > 2 && first.p.distanceTo(last.p) <= mergeTolerance) {
            // Merge: the anchor = first, handles — last.inH / first.outH,
            // the duplicate last is dropped.
            val merged = first.copy(inH = last.inH, kind = NodeKind.Corner)
            val list = listOf(merged) + c.anchors.subList(1, c.anchors.lastIndex)
            return EditResult.Ok(c.copy(anchors = list, closed = true))
        }
        return EditResult.Ok(c.copy(closed = true))
    }

    enum class End { Start, End }

    /**
     * Join two open ends within `tolerance`: the endpoints meet at their
     * midpoint and the joining anchor keeps the left inH and the right
     * outH. Different contours give one contour oriented A→B with `a`'s id;
     * both ends of the same contour close it.
     */
    fun join(a: Contour, endA: End, b: Contour, endB: End, tolerance: Double): EditResult<Contour> {
        if (a.closed || b.closed) return EditResult.Refused(Refusal.AlreadyClosed)
        val pa = if (endA == End.Start) a.anchors.first() else a.anchors.last()
        val pb = if (endB == End.Start) b.anchors.first() else b.anchors.last()
        val gap = pa.p.distanceTo(pb.p)
        if (gap > tolerance) return EditResult.Refused(Refusal.EndpointsTooFar, "gap=$gap")
        if (a.id == b.id) {
            // Both ends of the same contour: close it.
            if (endA == endB) return EditResult.Refused(Refusal.NotAnEndpoint)
            // The gap is already within tolerance, so a contour with more than two anchors merges
            // its ends. A two-anchor contour closes without merging.
            return close(a, tolerance)
        }
        // Reorient so that a's joining end is last and b's joining end is first. Then the two
        // lists can be concatenated as A→B.
        val aa = if (endA == End.Start) a.reversed() else a
        val bb = if (endB == End.End) b.reversed() else b
        val joinP = aa.anchors.last().p.lerp(bb.anchors.first().p, 0.5)
        // The merged anchor keeps a's id and inH. b's first anchor is dropped except for its outH.
        val merged = aa.anchors.last().copy(
            p = joinP,
            outH = bb.anchors.first().outH,
            kind = NodeKind.Corner,
        )
        val anchors = aa.anchors.dropLast(1) + merged + bb.anchors.drop(1)
        return EditResult.Ok(aa.copy(id = a.id, anchors = anchors, closed = false))
    }

    /**
     * Connect two open ends without moving them: a straight segment between
     * them. Ends within `mergeTolerance` are joined instead; both ends of the
     * same contour close it.
     */
    fun connect(a: Contour, endA: End, b: Contour, endB: End, mergeTolerance: Double): EditResult<Contour> {
        if (a.closed || b.closed) return EditResult.Refused(Refusal.AlreadyClosed)
        if (a.id == b.id) {
            if (endA == endB || a.anchors.size < 2) return EditResult.Refused(Refusal.NotAnEndpoint)
            return close(a, mergeTolerance)
        }
        val pa = if (endA == End.Start) a.anchors.first() else a.anchors.last()
        val pb = if (endB == End.Start) b.anchors.first() else b.anchors.last()
        // The ends are within mergeTolerance, so join's own gap check always passes here.
        if (pa.p.distanceTo(pb.p) <= mergeTolerance) return join(a, endA, b, endB, mergeTolerance)
        val aa = if (endA == End.Start) a.reversed() else a
        val bb = if (endB == End.End) b.reversed() else b
        // Zeroing the two facing handles makes the new segment straight. Both end anchors stay.
        val anchors = aa.anchors.dropLast(1) +
            aa.anchors.last().copy(outH = Vec2.ZERO) +
            bb.anchors.first().copy(inH = Vec2.ZERO) +
            bb.anchors.drop(1)
        return EditResult.Ok(aa.copy(id = a.id, anchors = anchors, closed = false))
    }

    // --- geometry queries ---

    /** Nearest point of the contour: `(segment, t, distance)`, or null without segments. */
    fun nearestOnContour(c: Contour, p: Vec2): Triple<Int, Double, Double>? {
        var best: Triple<Int, Double, Double>? = null
        val segmentCount = c.segmentCount
        for (i in 0 until segmentCount) {
            val (t, d) = c.segment(i).nearest(p)
            // The strict < keeps the earliest segment when two distances tie.
            if (best == null || d < best.third) best = Triple(i, t, d)
        }
        return best
    }

    // --- import bridge ---

    /**
     * A `Contour` built from consecutive Beziers. Handles are taken from the
     * control points; the [NodeKind] is guessed from the angle between the
     * tangents at each joint: below `cornerAngle` (radians) the node is
     * Smooth, or Symmetric when both handle lengths match.
     */
    fun fromCubics(
        cubics: List<Cubic>,
        closed: Boolean,
        ids: IdGen,
        cornerAngle: Double = 0.17,
    ): Contour {
        // Empty input still gives a contour, with the requested closed flag.
        if (cubics.isEmpty()) return Contour(ids.contour(), emptyList(), closed)
        val anchors = ArrayList<Anchor>()
        val n = cubics.size
        // A closed contour has one anchor per cubic, and the last cubic runs back to the first
        // anchor. An open one has n + 1 anchors.
        val count = if (closed) n else n + 1
        for (k in 0 until count) {
            val incoming = when {
                k > 0 -> cubics[k - 1]
                closed -> cubics[n - 1]
                else -> null
            }
            val outgoing = if (k < n) cubics[k] else null
            // The !! holds because on an open contour the last k is n, which is at least 1, so an
            // incoming cubic exists.
            val p = (outgoing?.p0 ?: incoming!!.p3)
            val inH = incoming?.let { it.p2 - it.p3 } ?: Vec2.ZERO
            val outH = outgoing?.let { it.p1 - it.p0 } ?: Vec2.ZERO
            val kind = if (incoming != null && outgoing != null) {
                val ti = incoming.tangent(1.0)
                val to = outgoing.tangent(0.0)
                // coerceIn keeps acos from returning NaN when rounding pushes the dot product just
                // outside [-1, 1]. The default cornerAngle of 0.17 rad is about 9.7 degrees.
                val ang = acos(ti.dot(to).coerceIn(-1.0, 1.0))
                when {
                    // Two zero handles always give Corner, even when the tangents line up.
                    ang < cornerAngle && (!inH.isZero() || !outH.isZero()) ->
                        if (abs(inH.length - outH.length) < max(1.0, inH.length) * 1e-6) NodeKind.Symmetric
                        else NodeKind.Smooth
                    else -> NodeKind.Corner
                }
            } else NodeKind.Corner
            anchors.add(Anchor(ids.anchor(), p, inH, outH, kind))
        }
        return Contour(ids.contour(), anchors, closed)
    }
}
