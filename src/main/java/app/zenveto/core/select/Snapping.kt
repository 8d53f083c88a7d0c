package app.zenveto.core.select

import app.zenveto.core.geom.Rect
import app.zenveto.core.geom.Vec2
import kotlin.math.abs

/**
 * Magnetic snapping against element **edges + centers**. During a drag, the moving
 * selection bbox's left/center/right (X) and top/center/bottom (Y) are asked to align with the
 * other elements'; within [tolerance] the delta is nudged and alignment **guides** are emitted for
 * the overlay. Pure, domain-free.
 */
object Snapping {

    /** One alignment line to draw while snapping is active. */
    data class Guide(
        /** true → a vertical line at x=[at] (snapped X); false → a horizontal line at y=[at] (snapped Y). */
        val vertical: Boolean,
        val at: Double,
        /** Extent of the matched geometry, so the guide covers both source and target. */
        val from: Double,
        val to: Double,
    )

    data class Result(val delta: Vec2, val guides: List<Guide>)

    fun snapMove(moving: Rect, delta: Vec2, targets: List<Rect>, tolerance: Double): Result {
        /**
         * An empty selection moves by the raw delta and draws no guides.
         */
        if (moving.isEmpty) return Result(delta, emptyList())
        val ts = targets.filter { !it.isEmpty }
        val shifted = moving.shiftedBy(delta)
        val mx = xs(shifted)
        val tx = ts.flatMap { xs(it) }
        val my = ys(shifted)
        val ty = ts.flatMap { ys(it) }
        /**
         * Example: shifted minX 15 and target edge 17 with tolerance 3 give dx 2, so delta.x 5
         * becomes 7.
         */
        val dx = nearest(mx, tx, tolerance)
        val dy = nearest(my, ty, tolerance)
        /**
         * Each axis snaps on its own. A null offset leaves that axis at the raw delta.
         */
        val newDelta = Vec2(delta.x + (dx ?: 0.0), delta.y + (dy ?: 0.0))
        val final = moving.shiftedBy(newDelta)

        val guides = ArrayList<Guide>()
        if (dx != null) {
            for (mxEdge in xs(final)) {
                // Final edges come from newDelta, so floating rounding can leave a tiny gap. The
                // 1e-6 test still matches them, and any edge that happens to align also gets a
                // guide.
                val hits = ts.filter { b -> xs(b).any { abs(it - mxEdge) < 1e-6 } }
                if (hits.isNotEmpty()) {
                    guides += Guide(
                        true, mxEdge,
                        minOf(final.minY, hits.minOf { it.minY }),
                        maxOf(final.maxY, hits.maxOf { it.maxY }),
                    )
                }
            }
        }
        if (dy != null) {
            for (myEdge in ys(final)) {
                val hits = ts.filter { b -> ys(b).any { abs(it - myEdge) < 1e-6 } }
                if (hits.isNotEmpty()) {
                    guides += Guide(
                        false, myEdge,
                        minOf(final.minX, hits.minOf { it.minX }),
                        maxOf(final.maxX, hits.maxOf { it.maxX }),
                    )
                }
            }
        }
        return Result(newDelta, guides)
    }

    private fun xs(r: Rect) = listOf(r.minX, r.center.x, r.maxX)
    private fun ys(r: Rect) = listOf(r.minY, r.center.y, r.maxY)

    /** Smallest signed offset (target − moving) whose magnitude ≤ [tolerance], or null. */
    private fun nearest(moving: List<Double>, targets: List<Double>, tolerance: Double): Double? {
        var best: Double? = null
        for (m in moving) for (t in targets) {
            val d = t - m
            // Tolerance is inclusive. On a tie, the strict < keeps the first pair found, in left,
            // center, right order.
            if (abs(d) <= tolerance && (best == null || abs(d) < abs(best))) best = d
        }
        return best
    }

    private fun Rect.shiftedBy(d: Vec2) = Rect(minX + d.x, minY + d.y, maxX + d.x, maxY + d.y)
}
