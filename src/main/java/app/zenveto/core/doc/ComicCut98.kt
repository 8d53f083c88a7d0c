/*
 * Splits frame cells along a drawn stroke: the stroke is thinned, extended at both ends and
 * thickened into a union of quads and discs, which is subtracted from each cell. Split cells
 * become pieces with margin-relative 0..1 outlines, the first keeping the old id; any rejected
 * step returns null.
 */
package app.zenveto.core.doc

import app.zenveto.core.bool.BooleanEngine
import app.zenveto.core.bool.BooleanOp
import app.zenveto.core.bool.BooleanOutcome
import app.zenveto.core.geom.Rect
import app.zenveto.core.geom.Vec2
import app.zenveto.core.path.IdGen
import app.zenveto.core.path.PathGeometry
import app.zenveto.core.path.Primitives
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.hypot
import kotlin.math.max

object ComicCut98 {
    fun cut(spec: ComicFrames73, input: List<Vec2>, ids: IdGen): ComicFrames73? {
        if (!spec.valid() || input.size < 2 || input.any { !it.isFinite() } || spec.cells.size >= 128) return null
        val raw = ArrayList<Vec2>()
        // Drops points within 0.5 of the last kept one, avoiding zero-length segments.
        input.forEach { if (raw.isEmpty() || raw.last().distanceTo(it) >= .5) raw += it }
        if (raw.size < 2) return null

        // Over 256 points keeps every k-th, k = ceil(n/255): 600 points give k=3, 200 kept plus
        // the last.
        val sampled = if (raw.size > 256) raw.filterIndexed { i, _ -> i % ceil(raw.size / 255.0).toInt() == 0 }
            .toMutableList().also { if (it.last() != raw.last()) it += raw.last() } else raw
        val reach = hypot(spec.width, spec.height) * 3
        // Extends both ends by three page diagonals along the end segment directions.
        val route = listOf(sampled.first() - (sampled[1] - sampled[0]).normalized() * reach) +
                sampled + listOf(sampled.last() + (sampled.last() - sampled[sampled.lastIndex - 1]).normalized() * reach)
        // Corridor half-width: intervals 4 and 6 give (4+6)/4 = 2.5, never below 0.25.
        val radius = max(0.25, (spec.horizontalInterval + spec.verticalInterval) / 4)
        val gid = IdGen(1, "cut98.")
        val corridor = route.zipWithNext().mapNotNull { (a, b) ->
            val n = (b - a).normalized().perp() * radius
            if (a.distanceTo(b) < 0.000001) null else
                PathGeometry.of(Primitives.polyline(listOf(a + n, b + n, b - n, a - n), true, gid))
        } + sampled.map { PathGeometry.of(Primitives.ellipse(it, radius, radius, 0.0, gid)) }
        val shape = BooleanEngine.apply(BooleanOp.Union, corridor, gid) as? BooleanOutcome.Shape
            ?: return null
        var split = false
        val cells = ArrayList<ComicCell73>()
        val iw = spec.width - spec.horizontalSpace * 2
        val ih = spec.height - spec.verticalSpace * 2
        for (cell in spec.cells) {
            val result = BooleanEngine.apply(BooleanOp.Subtract, listOf(spec.geometry(cell), shape.geometry), gid)
                    as? BooleanOutcome.Shape
            // Closed pieces of area 1 or less count as slivers and are dropped.
            val parts = result?.geometry?.contours.orEmpty().filter {
                it.closed && abs(it.signedArea()) > 1.0
            }
            // Fewer than two pieces means the cell was missed or only nicked, so it stays
            // unchanged.
            if (parts.size < 2) { cells += cell; continue }
            // Reject results whose contours wind in opposite directions.
            val holeFrame = parts.first().signedArea()
            if (parts.any { it.signedArea() * holeFrame < 0 }) return null
            split = true
            parts.forEachIndexed { index, contour ->
                val outline = contour.flatten(0.15).map {
                    Vec2(
                        ((it.x - spec.horizontalSpace) / iw).coerceIn(0.0, 1.0),
                        ((it.y - spec.verticalSpace) / ih).coerceIn(0.0, 1.0),
                    )
                }.distinct()
                if (outline.size !in 3..4096) return null
                cells += ComicCell73(if (index == 0) cell.id else ids.node(), Rect.of(outline), outline)
            }
        }
        // Null when nothing split or over 128 cells result.
        if (!split || cells.size > 128) return null
        return spec.copy(cells = cells).takeIf { it.valid() }
    }
}
