/*
 * Decides which scene nodes lie under a point, inside a marquee rectangle or inside a lasso, and
 * which part of a single path (handle, anchor, segment or body) lies under a point. Node-level
 * tests take the document for scope and hidden or locked state, and the evaluated scene for render
 * geometry; each node is matched through the render items of every node in its subtree. The
 * point-level test instead takes one path's world geometry and the caller's selected anchors. No
 * state is kept between calls.
 */
package app.zenveto.core.select

import app.zenveto.core.anim.EvaluatedScene
import app.zenveto.core.doc.BooleanNode
import app.zenveto.core.doc.Document
import app.zenveto.core.doc.FrameSequenceNode
import app.zenveto.core.doc.GroupNode
import app.zenveto.core.doc.PathNode
import app.zenveto.core.doc.SceneNode
import app.zenveto.core.doc.Tree
import app.zenveto.core.doc.find
import app.zenveto.core.geom.Rect
import app.zenveto.core.geom.Vec2
import app.zenveto.core.path.FillRule
import app.zenveto.core.path.HandleSide
import app.zenveto.core.path.IdGen
import app.zenveto.core.path.PathGeometry
import app.zenveto.core.path.PathOps
import app.zenveto.core.path.Primitives

/**
 * Hit testing, marquee and lasso selection, group entering and point-level hit testing.
 *
 * Candidates are the children of the entered group (or the document roots when no group
 * is entered), skipping hidden and locked nodes, topmost first.
 */
object Selection {

    fun candidatesAt(
        doc: Document,
        scene: EvaluatedScene,
        p: Vec2,
        tolerance: Double,
        enteredGroup: String? = null,
    ): List<String> {
        // An entered group id that find cannot resolve falls back to the document roots.
        val scope = if (enteredGroup != null) find(doc, enteredGroup)?.children ?: doc.nodes
        else doc.nodes
        val out = ArrayList<String>()
        // List order is taken as paint order, so walking it reversed yields later, higher nodes
        // first.
        for (n in scope.asReversed()) {                // topmost first
            if (Tree.isHidden(doc.nodes, n.id) || Tree.isLocked(doc.nodes, n.id)) continue
            if (hits(doc, scene, n, p, tolerance)) out.add(n.id)
        }
        return out
    }

    /**
     * Returns the topmost hit, or null when nothing within tolerance is hit.
     */
    fun topAt(doc: Document, scene: EvaluatedScene, p: Vec2, tolerance: Double,
              enteredGroup: String? = null): String? = candidatesAt(doc, scene, p, tolerance, enteredGroup).firstOrNull()

    /** Tests the node's render items: filled interior → outline → interior of small closed shapes. */
    private fun hits(doc: Document, scene: EvaluatedScene, n: SceneNode, p: Vec2, tol: Double): Boolean {
        // A group or other container hits when any render item from any node in its subtree hits.
        val ids = Tree.walk(listOf(n)).map { it.id }.toSet()
        for (item in scene.items) {
            if (item.nodeId !in ids) continue
            val g = item.geometry ?: continue
            // Cheap rejection before the exact tests; the box grows by the tolerance plus the full
            // stroke width, e.g. tol 4 and stroke 2 widen each side by 6.
            val bbox = g.bounds().inflate(tol + item.style.strokeWidth)
            if (!bbox.contains(p)) continue
            // interior: only when the fill is real
            val filled = item.style.fill != null && g.contours.any { it.closed }
            if (filled && g.contains(p)) return true
            // outline: distance within tolerance plus half the stroke width
            val reach = tol + (if (item.style.stroke != null) item.style.strokeWidth / 2 else 0.0)
            if (g.distanceToOutline(p) <= reach) return true
            // small closed unfilled shapes may hit by interior test too
            if (!filled && g.contours.any { it.closed } && g.bounds().diagonal < 6 * tol) {
                if (g.contains(p)) return true
            }
        }
        return false
    }

    // ─── marquee ───────────────────────────────────────────────────────────
    fun inRect(doc: Document, scene: EvaluatedScene, r: Rect, enteredGroup: String? = null): List<String> {
        val scope = if (enteredGroup != null) find(doc, enteredGroup)?.children ?: doc.nodes
        else doc.nodes
        return scope.filter { n ->
            if (Tree.isHidden(doc.nodes, n.id) || Tree.isLocked(doc.nodes, n.id)) false
            else {
                val bb = boundsOf(scene, n)
                // Partial overlap is enough for the marquee, and nodes without any geometry have
                // empty bounds and are never picked.
                !bb.isEmpty && r.intersects(bb)
            }
        }.map { it.id }
    }

    /** Nodes whose flattened outline lies entirely inside the closed lasso polygon (even-odd). */
    fun inLasso(doc: Document, scene: EvaluatedScene, lasso: List<Vec2>, enteredGroup: String? = null): List<String> {
        // Fewer than three points enclose no area.
        if (lasso.size < 3) return emptyList()
        // The lasso is closed and uses even-odd, so regions a self-crossing lasso wraps twice
        // count as outside.
        val poly = PathGeometry.of(Primitives.polyline(lasso, true, IdGen(1, "lasso."))).copy(fillRule = FillRule.EvenOdd)
        val scope = if (enteredGroup != null) find(doc, enteredGroup)?.children ?: doc.nodes else doc.nodes
        return scope.filter { n ->
            if (Tree.isHidden(doc.nodes, n.id) || Tree.isLocked(doc.nodes, n.id)) return@filter false
            val ids = Tree.walk(listOf(n)).map { it.id }.toSet()
            // Outlines are flattened at 0.5, and every resulting point must fall inside the lasso;
            // a node with no geometry yields no points and is excluded.
            val pts = scene.items.filter { it.nodeId in ids }.flatMap { it.geometry?.contours ?: emptyList() }.flatMap { it.flatten(0.5) }
            pts.isNotEmpty() && pts.all { poly.contains(it) }
        }.map { it.id }
    }

    fun boundsOf(scene: EvaluatedScene, n: SceneNode): Rect {
        val ids = Tree.walk(listOf(n)).map { it.id }.toSet()
        // Starting from Rect.EMPTY, so a subtree with no geometry gives empty bounds.
        return scene.items.filter { it.nodeId in ids }.fold(Rect.EMPTY) { acc, it ->
            acc.union(it.geometry?.bounds() ?: Rect.EMPTY)
        }
    }

    // ─── enter ─────────────────────────────────────────────────────────────
    fun canEnter(n: SceneNode): Boolean =
        n is GroupNode || n is BooleanNode || n is FrameSequenceNode

    // ─── point-level hit test ──────────────────────────────────────────────
    sealed class PointHit {
        object Empty : PointHit()
        object Object : PointHit()
        data class AnchorHit(val contourId: String, val anchorId: String) : PointHit()
        data class Segment(val contourId: String, val segment: Int, val t: Double) : PointHit()
        data class Handle(val contourId: String, val anchorId: String, val side: HandleSide) : PointHit()
    }

    /** Handles of selected anchors → anchor → segment (within tol) → object (inside when filled) → empty. */
    fun pointHit(world: PathGeometry, p: Vec2, tol: Double, selectedAnchors: Set<String>, filled: Boolean): PointHit {
        // handles of selected anchors
        for (c in world.contours) {
            c.anchors.forEachIndexed { i, a ->
                if (a.id !in selectedAnchors) return@forEachIndexed
                // An open contour's first anchor has no incoming segment and its last no outgoing
                // one, so those handles are not hittable.
                val hasIn = !a.inH.isZero() && (c.closed || i > 0)
                val hasOut = !a.outH.isZero() && (c.closed || i < c.anchors.lastIndex)
                // The out handle is tested first, so when both handles sit within tol, Out wins.
                if (hasOut && a.outAbs.distanceTo(p) <= tol) return PointHit.Handle(c.id, a.id, HandleSide.Out)
                if (hasIn && a.inAbs.distanceTo(p) <= tol) return PointHit.Handle(c.id, a.id, HandleSide.In)
            }
        }
        // anchors (nearest within tol; ties → first found)
        var best: PointHit.AnchorHit? = null
        var bestD = Double.MAX_VALUE
        for (c in world.contours) for (a in c.anchors) {
            val d = a.p.distanceTo(p)
            // Strict less-than keeps the earliest anchor on equal distances.
            if (d <= tol && d < bestD) { bestD = d; best = PointHit.AnchorHit(c.id, a.id) }
        }
        if (best != null) return best
        // segment
        for (c in world.contours) {
            // The result's first value is used as the segment index, the second as the curve
            // parameter and the third as the distance. The first contour within tol wins even if a
            // later one is closer.
            val r = PathOps.nearestOnContour(c, p) ?: continue
            if (r.third <= tol) return PointHit.Segment(c.id, r.first.toInt(), r.second)
        }
        // object (inside filled geometry)
        if (filled && world.contains(p)) return PointHit.Object
        return PointHit.Empty
    }

    /** True when any two anchors lie closer together than 1.5 × tol. */
    fun handlesCrowded(world: PathGeometry, tol: Double): Boolean {
        val pts = world.contours.flatMap { c -> c.anchors.map { it.p } }
        for (i in pts.indices) for (j in i + 1 until pts.size)
            // Pairwise check over all anchors across contours; with tol 4 any two anchors closer
            // than 6 count as crowded.
            if (pts[i].distanceTo(pts[j]) < tol * 1.5) return true
        return false
    }

    /**
     * Null both when the id is missing and when the node is not a PathNode.
     */
    fun pathNodeAt(doc: Document, id: String): PathNode? =
        find(doc, id) as? PathNode
}
