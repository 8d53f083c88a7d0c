/*
 * Erases the parts of open stroked paths that a circular eraser covers as it is dragged in a
 * straight line from `from` to `to`. `erase` samples points along the drag and walks the node
 * tree, building up each node's world transform. For each eligible path it flattens every contour
 * into a world-space polyline and runs it through `cut` once for each sample. The surviving pieces
 * are mapped back through the inverse world transform into new contours, with fresh ids from one
 * shared `IdGen`. The document is copied only if some path changed.
 */
package app.zenveto.core.doc

import app.zenveto.core.geom.Affine
import app.zenveto.core.geom.Rect
import app.zenveto.core.geom.Vec2
import app.zenveto.core.path.Anchor
import app.zenveto.core.path.Contour
import app.zenveto.core.path.IdGen
import app.zenveto.core.path.PathGeometry
import kotlin.math.ceil
import kotlin.math.sqrt

object StrokeEraser71 {
    fun erase(doc: Document, from: Vec2, to: Vec2, radius: Double, entered: String? = null): Document {
        require(radius > 0 && radius.isFinite())
        // Samples are spaced at most 0.4 of the radius apart, and never less than 0.5 units apart,
        // so the erased discs overlap. For example, radius 10 over a 20-unit drag gives a spacing
        // of 4 and 5 steps. A zero-length drag still gets one step.
        val steps = ceil(from.distanceTo(to) / maxOf(radius * 0.4, 0.5)).toInt().coerceIn(1, 2048)
        // Builds steps+1 evenly spaced points including both ends, so when from equals to there
        // are two identical points.
        val points = (0..steps).map { i -> from + (to - from) * (i.toDouble() / steps) }
        val ids = IdGen(doc.nextId)
        var changed = false
        fun visit(nodes: List<SceneNode>, parent: Affine, inScope: Boolean): List<SceneNode> = nodes.mapNotNull { node ->
            val world = parent * node.transform.matrix()
            // Once the node whose id equals `entered` is reached, everything beneath it is in
            // scope.
            val scoped = inScope || node.id == entered
            when {
                // Locked or hidden nodes are returned untouched, together with their whole
                // subtrees.
                node.locked || !node.visible -> node
                node is GroupNode -> node.copy(children = visit(node.children, world, scoped))
                // Only open, unfilled stroked artwork is erased
                node is PathNode && scoped && node.role == PathRole.Artwork && node.style.fill == null && node.style.stroke != null &&
                    node.geometry.contours.all { !it.closed } && world.isInvertible ->
                    run {
                        // Adds half the stroke width, scaled into world units, to the eraser
                        // radius; this matches the distance `cut` uses when the pressure factor is
                        // 1.
                        val reach = node.style.strokeWidth * world.meanScale / 2 + radius
                        val bounds = node.geometry.transformed(world).bounds().inflate(reach)
                        // If the stroke's inflated bounds miss the drag's inflated bounding box,
                        // no sample can touch the stroke, so it is skipped.
                        if (!bounds.intersects(Rect.of(listOf(from, to)).inflate(radius))) node else {
                            val fragments = node.geometry.contours.flatMap { contour ->
                                var polylines = listOf(contour.transformed(world).flatten(0.25))
                                points.forEach { point ->
                                    val raw = (node.origin as? PathOrigin.Drawn)?.raw?.takeIf { node.style.pressure }
                                    // For pressure strokes that have a drawn raw record, the half
                                    // width at each sample is scaled by the brush width factor at
                                    // that point in local space; otherwise the factor is 1.
                                    val factor = raw?.let { BrushGeometry71.widthFactor(BrushGeometry71.pressureAt(it, world.inverse().apply(point))) } ?: 1.0
                                    // Each cut can split a piece into several, so the fragments
                                    // build up across all samples.
                                    polylines = polylines.flatMap { cut(it, point, radius + node.style.strokeWidth * world.meanScale * factor / 2) }
                                }
                                polylines
                            }
                            val original = node.geometry.contours.map { it.transformed(world).flatten(0.25) }
                            when {
                                // No sample removed anything, so the node is kept as is.
                                fragments == original -> node
                                // Everything was erased, so the node is dropped from its parent's
                                // list.
                                fragments.isEmpty() -> {
                                    changed = true
                                    null
                                }
                                else -> {
                                    changed = true
                                    // The kept pieces become new contours in local space; the
                                    // origin is kept only for pressure strokes.
                                    node.copy(
                                        geometry = PathGeometry(fragments.map { points ->
                                            Contour(ids.contour(), points.map { Anchor(ids.anchor(), world.inverse().apply(it)) })
                                        }),
                                        origin = if (node.style.pressure) node.origin else null,
                                    )
                                }
                            }
                        }
                    }
                else -> node
            }
        }
        // With no entered id, every node is in scope from the root.
        val erased = visit(doc.nodes, Affine.IDENTITY, entered == null)
        // `nextId` advances only when a change is returned, so a call that erases nothing returns
        // the document unchanged.
        return if (changed) doc.copy(nodes = erased, nextId = ids.next) else doc
    }

    // Splits a polyline into the pieces lying outside the circle around center
    private fun cut(points: List<Vec2>, center: Vec2, radius: Double): List<List<Vec2>> {
        // A single point survives only if it lies outside the circle, and an empty list yields
        // nothing.
        if (points.size < 2) return if (points.any { it.distanceTo(center) > radius }) listOf(points) else emptyList()
        val output = mutableListOf<List<Vec2>>()
        var run = mutableListOf<Vec2>()
        fun finish() {
            // Pieces with fewer than two points are discarded.
            if (run.size >= 2) output += run
            run = mutableListOf()
        }
        for (i in 0 until points.lastIndex) {
            val a = points[i]
            val b = points[i + 1]
            val direction = b - a
            val offset = a - center
            val aa = direction.dot(direction)
            // Zero-length segments are skipped because they give no quadratic to solve.
            if (aa < 1e-18) continue
            val bb = 2 * offset.dot(direction)
            val cc = offset.dot(offset) - radius * radius
            // Solves |offset + t·direction|² = radius² for t. For example, with segment
            // (0,0)→(10,0), center (5,0) and radius 2: aa=100, bb=-100, cc=21, discriminant 1600,
            // so the roots are 0.3 and 0.7.
            val discriminant = bb * bb - 4 * aa * cc
            val marks = mutableListOf(0.0, 1.0)
            if (discriminant > 0) {
                val root = sqrt(discriminant)
                listOf((-bb - root) / (2 * aa), (-bb + root) / (2 * aa)).filterTo(marks) { it > 0 && it < 1 }
            }
            marks.sort()
            for (j in 0 until marks.lastIndex) {
                val t0 = marks[j]
                val t1 = marks[j + 1]
                val middle = a + direction * ((t0 + t1) / 2)
                // If the middle of an interval lies inside the circle, the whole interval is
                // erased and the current piece ends.
                if (middle.distanceTo(center) < radius) {
                    finish()
                    continue
                }
                val first = if (t0 == 0.0) a else a + direction * t0
                val last = if (t1 == 1.0) b else a + direction * t1
                // A new piece starts when this interval does not continue from the last kept
                // point.
                if (run.isNotEmpty() && run.last().distanceTo(first) > 1e-7) finish()
                if (run.isEmpty()) run += first
                run += last
            }
        }
        finish()
        return output
    }
}
