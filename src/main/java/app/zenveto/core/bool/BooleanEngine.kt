package app.zenveto.core.bool

import app.zenveto.core.geom.Rect
import app.zenveto.core.path.IdGen
import app.zenveto.core.path.PathGeometry
import app.zenveto.core.path.Refusal
import org.locationtech.jts.geom.Geometry

/**
 * The boolean engine: runs union/subtract/intersect/exclude on closed operands via [Region],
 * consuming and emitting [PathGeometry]. A result with no or negligible area maps to
 * [BooleanOutcome.Empty]; an ineligible operand maps to [BooleanOutcome.Unsupported].
 */
object BooleanEngine {

    /** A shape qualifies for booleans iff all its contours are closed. */
    fun isEligible(g: PathGeometry): Boolean = g.allClosed

    /**
     * Apply [op] to [operands] (ordered, ≥ 2). Operation order: Subtract = op0 − (op1 ∪ op2 ∪ …);
     * Intersect / Exclude are folded left-to-right; Union is the direct n-ary combine.
     * Ineligible operand → [Refusal.OpenShapeCannotFill] with the operand index; fewer than 2
     * operands → [Refusal.TooFewPoints] with index -1.
     */
    fun apply(op: BooleanOp, operands: List<PathGeometry>, ids: IdGen): BooleanOutcome {
        // This check runs first, so every fold below can rely on regions[0] existing.
        if (operands.size < 2) return BooleanOutcome.Unsupported(Refusal.TooFewPoints, operandIndex = -1)
        operands.forEachIndexed { i, g ->
            if (!isEligible(g)) return BooleanOutcome.Unsupported(Refusal.OpenShapeCannotFill, operandIndex = i)
        }

        // Tolerance scaled to the whole-input extent: used for region conversion and the zero-area gate.
        val inputExtent = operands.fold(Rect.EMPTY) { acc, g -> acc.union(g.bounds()) }
        // The floor keeps the tolerance positive when all input points coincide.
        val scale = inputExtent.diagonal.coerceAtLeast(1e-6)
        val fusionEpsilon = 1e-4 * scale

        // Every operand uses the one tolerance taken from the combined extent, so a small shape
        // beside a large one is converted more coarsely than it would be alone.
        val regions = operands.map { Region.toRegion(it, fusionEpsilon) }
        val result: Geometry = when (op) {
            BooleanOp.Union -> Region.union(regions)
            BooleanOp.Subtract -> foldSubtract(regions)
            // 1 = intersection (JTS OverlayNG op code)
            BooleanOp.Intersect -> regions.drop(1).fold(regions[0]) { acc, r -> Region.overlay(acc, r, 1) }
            BooleanOp.Exclude -> foldExclude(regions)
        }

        // The empty threshold is (2 × fusionEpsilon)², which ties it to the conversion tolerance.
        // For example, a combined diagonal of 100 gives an epsilon of 0.01, so any area up to
        // 0.0004 counts as Empty.
        if (result.isEmpty || result.area <= fusionEpsilon * fusionEpsilon * 4.0) return BooleanOutcome.Empty
        val output = Region.toGeometry(result, ids, scale)
        // Converting back can still drop every contour even when the area passed the gate above.
        if (output.contours.isEmpty()) return BooleanOutcome.Empty
        return BooleanOutcome.Shape(output)
    }

    /** Area of a closed operand. */
    fun area(g: PathGeometry): Double {
        val extent = g.bounds()
        // This tolerance is finer (2e-5 rather than 1e-4) and comes from this shape's own extent,
        // so it can differ slightly from the conversion in apply.
        val fusion = 2e-5 * extent.diagonal.coerceAtLeast(1e-6)
        return Region.toRegion(g, fusion).area
    }

    // The first region minus the union of all the others (3 = difference, JTS OverlayNG op code).
    private fun foldSubtract(regions: List<Geometry>): Geometry {
        return Region.overlay(regions[0], Region.union(regions.drop(1)), 3)
    }

    // Left-fold of the symmetric difference (4 = symdifference, JTS OverlayNG op code).
    private fun foldExclude(regions: List<Geometry>): Geometry {
        var acc = regions[0]
        for (i in 1 until regions.size) acc = Region.overlay(acc, regions[i], 4)
        return acc
    }
}
