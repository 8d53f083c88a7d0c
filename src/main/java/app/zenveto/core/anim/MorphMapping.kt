package app.zenveto.core.anim

import app.zenveto.core.geom.Vec2
import app.zenveto.core.path.Anchor
import app.zenveto.core.path.Contour
import app.zenveto.core.path.PathGeometry

/**
 * Deterministic contour mapping for morph tracks.  Matching compares contours
 * after normalizing them by their bounds centre and diagonal, so translating
 * or uniformly rescaling the same target rebuilds the identical vertex mapping.
 */
object MorphMapping {

    /**
     * Rebuild [target] using [reference] anchor ids and the same contour
     * order/topology.  Open contours keep their starting vertex.  Closed
     * contours try every cyclic shift in the same direction and keep the
     * cheapest one.
     */
    fun align(
        reference: PathGeometry,
        target: PathGeometry,
    ): PathGeometry? {
        if (!reference.isFinite || !target.isFinite) return null
        if (reference.contours.isEmpty()) return null
        if (reference.contours.size != target.contours.size) return null

        val refIds = reference.contours.flatMap { c -> c.anchors.map { it.id } }
        // Mapped anchors take reference ids, so a duplicate id anywhere in the reference would
        // make the result ambiguous; such input is rejected.
        if (refIds.distinct().size != refIds.size) return null

        val aligned = ArrayList<Contour>(reference.contours.size)
        for (i in reference.contours.indices) {
            val ref = reference.contours[i]
            val tgt = target.contours[i]
            if (ref.closed != tgt.closed) return null
            if (ref.anchors.size != tgt.anchors.size) return null
            if (ref.anchors.isEmpty()) return null

            if (normalize(ref) == null || normalize(tgt) == null) return null
            // Open contours map index to index; closed contours use the cyclic shift with the
            // lowest cost.
            val start = if (tgt.closed) bestCyclicStart(ref, tgt) ?: return null else 0
            // Example: with four anchors and start 1, target anchors 1, 2, 3, 0 receive reference
            // ids 0, 1, 2, 3.
            val mapped = ref.anchors.indices.map { j ->
                tgt.anchors[(start + j) % tgt.anchors.size].copy(id = ref.anchors[j].id)
            }
            aligned += Contour(ref.id, mapped, tgt.closed)
        }
        return target.copy(contours = aligned)
    }

    private fun bestCyclicStart(
        referenceContour: Contour,
        targetContour: Contour,
    ): Int? {
        val n = targetContour.anchors.size
        if (n == 0) return null
        val refNorm = normalize(referenceContour) ?: return null
        val tgtNorm = normalize(targetContour) ?: return null
        var best = 0
        var bestCost = Double.MAX_VALUE
        for (s in 0 until n) {
            var cost = 0.0
            for (j in 0 until n) {
                cost += (refNorm[j] - tgtNorm[(s + j) % n]).lengthSq
            }
            // Strict comparison keeps the earliest shift on ties, so the choice is deterministic.
            if (cost < bestCost) {
                bestCost = cost
                best = s
            }
        }
        return best
    }

    private fun normalize(c: Contour): List<Vec2>? {
        if (c.anchors.isEmpty()) return null
        val b = c.bounds()
        val center = b.center
        // A single-point contour has a zero diagonal; the floor avoids dividing by zero.
        val scale = b.diagonal.coerceAtLeast(1e-9)
        if (!center.isFinite() || !scale.isFinite()) return null
        return c.anchors.map { a ->
            val q = (a.p - center) / scale
            // This returns null from normalize itself, because map's lambda is inlined.
            if (!q.isFinite()) return null
            q
        }
    }
}
