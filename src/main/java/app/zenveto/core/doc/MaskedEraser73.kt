package app.zenveto.core.doc

import app.zenveto.core.bool.Region
import app.zenveto.core.geom.Affine
import app.zenveto.core.geom.Rect
import app.zenveto.core.geom.Vec2
import app.zenveto.core.path.IdGen
import app.zenveto.core.path.PathGeometry
import app.zenveto.core.path.Primitives
import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.Geometry
import org.locationtech.jts.operation.overlayng.OverlayNG

/** Erases the sweep where it meets artwork paths by clipping or removing them. */
object MaskedEraser73 {

    /**
     * Erases the capsule swept from [from] to [to] with [radius], limited to
     * [boundary] when one is given. The artboard is the implicit outer bound.
     */
    fun erase(
        doc: Document,
        from: Vec2,
        to: Vec2,
        radius: Double,
        boundary: PathGeometry?,
        entered: String?,
        wholeStrokes: Boolean = false,
    ): Document {
        // A zero, negative or non-finite radius throws, while non-finite endpoints just return the
        // document unchanged.
        require(radius.isFinite() && radius > 0)
        if (!from.x.isFinite() || !from.y.isFinite() || !to.x.isFinite() || !to.y.isFinite()) {
            return doc
        }
        // Buffering the segment gives a capsule; from == to gives a disc of the given radius.
        val sweep = Region.gf
            .createLineString(arrayOf(Coordinate(from.x, from.y), Coordinate(to.x, to.y)))
            .buffer(radius, 16)
        val stroke = if (boundary == null) sweep else
            Region.overlay(sweep, Region.toRegion(boundary, 0.1), OverlayNG.INTERSECTION)
        return applyRegion(doc, stroke, entered, wholeStrokes)
    }

    /** Erases an arbitrary region, bounded by the artboard. */
    fun eraseRegion(doc: Document, boundary: PathGeometry, entered: String? = null): Document =
        applyRegion(doc, Region.toRegion(boundary, 0.1), entered, wholeStrokes = false)

    private fun applyRegion(
        doc: Document,
        region: Geometry,
        entered: String?,
        wholeStrokes: Boolean,
    ): Document {
        if (region.isEmpty) return doc
        // The brush stops at the artboard edge, so nothing off the page is erased.
        val bounds = PathGeometry.of(Primitives.rectangle(0.0, 0.0, doc.artboard.width, doc.artboard.height, IdGen(1)))
        val region = Region.overlay(region, Region.toRegion(bounds, 0.1), OverlayNG.INTERSECTION)
        if (region.isEmpty) return doc
        val e = region.envelopeInternal
        val sweepExtent = Rect(e.minX, e.minY, e.maxX, e.maxY)
        val ids = IdGen(doc.nextId)
        var changed = false

        // [embedded] is true when nodes at this level may be erased; the
        // entered node enables erasing for its whole subtree.
        fun walk(children: List<SceneNode>, parentMatrix: Affine, embedded: Boolean): List<SceneNode> {
            val out = ArrayList<SceneNode>()
            for (node in children) {
                val m = parentMatrix * node.transform.matrix()
                val canErase = embedded || node.id == entered
                val n = when {
                    // Locked, hidden or fully transparent nodes pass through unchanged, and so
                    // does everything inside such a group.
                    node.locked || !node.visible || node.opacity <= 0.0 -> node
                    node is GroupNode -> node.copy(children = walk(node.children, m, canErase))
                    // The world matrix must be invertible because the clipped paint area is mapped
                    // back into the node's local space with m.inverse().
                    node is PathNode && canErase && node.role == PathRole.Artwork && m.isInvertible -> {
                        val world = node.geometry.transformed(m)
                        val halo = world.bounds().inflate(node.style.strokeWidth * m.meanScale)
                        // The sweep extent is a cheap prefilter; the exact
                        // region overlay decides what really touches the path.
                        if (!halo.intersects(sweepExtent)) node else {
                            val ownClip = node.style.paintClip73
                            // Without its own clip, a path's paint area starts as the whole
                            // artboard.
                            val paintClip = if (ownClip != null) ownClip.transformed(m) else bounds
                            val paint = Region.toRegion(paintClip, 0.01)
                            val touch = Region.overlay(paint, region, OverlayNG.INTERSECTION)
                            if (touch.isEmpty) node else if (wholeStrokes) {
                                // An unfilled stroked path is removed when one of its
                                // open contours crosses the erased area; anything else
                                // is kept as it is.
                                val isStroke = node.style.stroke != null && node.style.fill == null
                                val hit = isStroke &&
                                    world.contours.any { c ->
                                        if (c.closed) false
                                        else {
                                            val pts = c.flatten(0.2).map { Coordinate(it.x, it.y) }
                                            // A flattened contour needs at least two points to
                                            // form a line string.
                                            pts.size >= 2 &&
                                                touch.intersects(Region.gf.createLineString(pts.toTypedArray()))
                                        }
                                    }
                                // A null result drops the node from the output list.
                                if (hit) { changed = true; null } else node
                            } else {
                                // Partial erasing never edits the path geometry; it narrows the
                                // paint clip to what is left after removing the region.
                                val remaining = Region.overlay(paint, region, OverlayNG.DIFFERENCE)
                                val esc = Region.toGeometry(
                                    remaining,
                                    ids,
                                    doc.artboard.width.coerceAtLeast(doc.artboard.height),
                                    false,
                                ).transformed(m.inverse())
                                changed = true
                                node.copy(style = node.style.copy(paintClip73 = esc))
                            }
                        }
                    }
                    else -> node
                }
                if (n != null) out += n
            }
            return out
        }
        // With no entered node, top-level nodes are erasable; otherwise only the entered node's
        // subtree is.
        val newNodes = walk(doc.nodes, Affine.IDENTITY, entered == null)
        // When nothing changed, the same document is returned and nextId is not advanced.
        return if (changed) doc.copy(nodes = newNodes, nextId = ids.next) else doc
    }
}
