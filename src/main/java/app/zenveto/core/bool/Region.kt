package app.zenveto.core.bool

import app.zenveto.core.fit.StrokeCleaner
import app.zenveto.core.geom.Vec2
import app.zenveto.core.path.Contour
import app.zenveto.core.path.FillRule
import app.zenveto.core.path.IdGen
import app.zenveto.core.path.PathGeometry
import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.Geometry
import org.locationtech.jts.geom.GeometryFactory
import org.locationtech.jts.geom.Polygon
import org.locationtech.jts.operation.overlayng.OverlayNGRobust
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.max

/**
 * Computes boolean operations via **JTS OverlayNG**.
 *
 * **Fill-winding is honored:** each input is converted to a JTS geometry *using its fill rule* (not
 * just its outline), so a donut-built union keeps its hole, and an `EvenOdd` hole-group reads as a
 * hole. See [toRegion].
 */
object Region {
    val gf = GeometryFactory()

    /** Exterior ring -> JTS [Polygon]; invalid rings are repaired with a zero buffer. */
    fun polygon(points: List<Vec2>): Polygon? {
        if (points.size < 3) return null
        // A JTS LinearRing must be explicitly closed, so three points become four coordinates.
        val coords = (points + points[0]).map { Coordinate(it.x, it.y) }.toTypedArray()
        val ring = gf.createLinearRing(coords)
        val poly = gf.createPolygon(ring)
        // buffer(0) can split a bow-tie into a MultiPolygon, and the cast then yields null.
        return if (poly.isValid) poly else poly.buffer(0.0) as? Polygon
    }

    const val CORNER_ANGLE = 0.45   // ~26deg turn => corner

    /**
     * Build a JTS [Geometry] for DRAWN (filled) AREA, honoring the path's fill winding. We can't
     * union bare outlines (that fills a holed ring solid and loses the hole) — we need to know which
     * regions are inside vs. outside under the fill rule.
     *
     * Approach: each contour becomes a closed JTS LineString; unioning them nodes the linework, and
     * JTS `Polygonizer` splits the plane into faces; each face is inside or outside by winding
     * (NonZero: net winding != 0; EvenOdd: odd number of ray crossings). Keeping the inside faces
     * yields correct donuts under either rule.
     */
    fun toRegion(geom: PathGeometry, tolerance: Double): Geometry {
        val rings = geom.contours
            .filter { it.closed && it.anchors.size >= 2 }
            .map { it.flatten(tolerance) }
            .filter { it.size >= 3 }
        if (rings.isEmpty()) return gf.createPolygon()

        // Polygonize needs the BOUNDARY as noded linework. Unioning the lines nodes them whether the
        // input is one contour or many; polygonize discards dangling/bridge edges, leaving only closed faces.
        val lines = rings.map { r ->
            val coords = (r + r[0]).map { Coordinate(it.x, it.y) }
            gf.createLineString(coords.toTypedArray())
        }
        val noded = org.locationtech.jts.operation.union.UnaryUnionOp.union(lines)
        val polygonizer = org.locationtech.jts.operation.polygonize.Polygonizer()
        polygonizer.add(noded)

        @Suppress("UNCHECKED_CAST")
        val kept = (polygonizer.polygons as Collection<Polygon>).filter { face ->
            if (face.area <= 0.0) return@filter false
            // The interior point lies strictly inside the face, so the winding test never sits on
            // a boundary edge.
            val ip = face.interiorPoint.coordinate
            val (windSum, crossings) = winding(rings, Vec2(ip.x, ip.y))
            when (geom.fillRule) {
                FillRule.NonZero -> windSum != 0
                FillRule.EvenOdd -> crossings % 2 == 1   // odd parity = inside (holes nest even)
            }
        }
        if (kept.isEmpty()) return gf.createPolygon()
        return org.locationtech.jts.operation.union.UnaryUnionOp.union(kept)
    }

    /** Winding sum (NonZero) and crossing count (EvenOdd) of point [p] w.r.t. the ring set,
     *  returning the raw numbers for fill-rule interpretation. */
    fun winding(rings: List<List<Vec2>>, p: Vec2): Pair<Int, Int> {
        var w = 0; var cr = 0
        for (pts in rings) {
            for (i in pts.indices) {
                val a = pts[i]; val b = pts[(i + 1) % pts.size]
                // Half-open rule: an edge counts only when p.y lies in [a.y, b.y) or [b.y, a.y),
                // so a vertex exactly at ray height is counted once, not twice.
                if (a.y <= p.y) {
                    // An upward edge with p on its left adds +1; a downward edge with p on its
                    // right adds −1. Every counted edge also adds one crossing.
                    if (b.y > p.y && (b - a).cross(p - a) > 0) { w++; cr++ }
                } else {
                    if (b.y <= p.y && (b - a).cross(p - a) < 0) { w--; cr++ }
                }
            }
        }
        return w to cr
    }

    /** Overlay operation codes passed to [overlay]. */
    const val INTERSECTION = 1
    const val UNION = 2
    const val DIFFERENCE = 3
    const val XOR = 4

    /**
     * INTERSECTION..XOR (1–4) match OverlayNG's own operation codes.
     */
    fun overlay(a: Geometry, b: Geometry, op: Int): Geometry = OverlayNGRobust.overlay(a, b, op)

    /** Union a bag of geometries (returns an empty polygon for empty input). */
    fun union(parts: List<Geometry>): Geometry =
        if (parts.isEmpty()) gf.createPolygon() else org.locationtech.jts.operation.union.UnaryUnionOp.union(parts)

    fun toGeometry(region: Geometry, ids: IdGen, scale: Double, exact: Boolean = true): PathGeometry {
        // Each simple polygon becomes NonZero contours: the exterior ring plus every interior ring
        // (hole) as its own contour, oriented oppositely. With NonZero winding, the differently-signed
        // rings cancel inside to produce the hole.
        val contours = ArrayList<Contour>()
        for (i in 0 until region.numGeometries) {
            // Non-polygon components, such as lines or points left by an overlay, are skipped.
            val poly = region.getGeometryN(i) as? Polygon ?: continue
            if (poly.isEmpty) continue
            ringToContour(poly.exteriorRing.coordinates, ids, scale, outer = true, exact)?.let { contours.add(it) }
            for (h in 0 until poly.numInteriorRing) {
                ringToContour(poly.getInteriorRingN(h).coordinates, ids, scale, outer = false, exact)?.let { contours.add(it) }
            }
        }
        return PathGeometry(contours, FillRule.NonZero)
    }

    /** Convert one JTS ring to an anchor Contour. OverlayNG rings are noisy (near-collinear vertex
     *  runs), which makes corner detection spurious and curve-fitting over-split.
     *  So: (1) drop collinear vertices, (2) detect corners on the cleaned ring, (3) densify per
     *  span and fit smooth spans with those corners as hard anchors. */
    private fun ringToContour(coords: Array<Coordinate>, ids: IdGen, scale: Double, outer: Boolean, exact: Boolean): Contour? {
        var pts = coords.map { Vec2(it.x, it.y) }
        // JTS rings repeat the first coordinate at the end; dropping it keeps that vertex from
        // appearing twice and producing a zero-length edge.
        if (pts.size > 1 && pts.first().approxEquals(pts.last(), 1e-12)) pts = pts.dropLast(1)   // open ring
        pts = removeCollinear(pts, 1e-9 * scale)
        if (pts.size < 3) return null
        val area = Contour.polygonArea(pts)
        // The threshold grows with scale squared. At scale 100, rings under 1e-3 in area are
        // discarded.
        if (abs(area) < scale * scale * 1e-7) return null
        // JTS ring orientation is arbitrary: reverse if its winding opposes the requested hole-ness.
        if (outer != (area > 0.0)) pts = pts.reversed()

        // A vertex is a corner when the turn between its incoming and outgoing edges exceeds CORNER_ANGLE.
        val cornerFlags = BooleanArray(pts.size)
        for (i in pts.indices) {
            val a = pts[(i - 1 + pts.size) % pts.size]
            val b = pts[i]
            val c = pts[(i + 1) % pts.size]
            val v1 = (b - a).normalized()
            val v2 = (c - b).normalized()
            // Rounding can push the dot product slightly past ±1, and acos would then return NaN.
            // 0.45 rad is about 25.8 degrees.
            cornerFlags[i] = acos(v1.dot(v2).coerceIn(-1.0, 1.0)) > CORNER_ANGLE
        }

        // Densify each edge so the fitter has enough samples; remember where the corners land.
        val step = max(0.02 * scale, 1e-6)
        val dense = ArrayList<Vec2>()
        val corners = ArrayList<Int>()
        for (i in pts.indices) {
            // The index is recorded before the vertex is added, so it points at the corner vertex
            // itself in dense.
            if (cornerFlags[i]) corners.add(dense.size)
            val a = pts[i]
            val b = pts[(i + 1) % pts.size]
            dense.add(a)
            val len = a.distanceTo(b)
            // Example: len 0.1 with step 0.02 gives 5 pieces and 4 inserted points. When pieces is
            // 0 or 1, only the vertex is added.
            val pieces = (len / step).toInt()
            for (k in 1 until pieces) dense.add(a.lerp(b, k.toDouble() / pieces))
        }
        val unit = scale * 0.002
        val fitTol = scale * 0.0005
        return StrokeCleaner.fitSpans(dense, corners, true, unit, scale, ids, fitTol, exact)
    }

    /** Drop vertices that sit on the line between their neighbours (overlay-output noise). */
    private fun removeCollinear(pts: List<Vec2>, eps: Double): List<Vec2> {
        // With fewer than four points, nothing is removed.
        if (pts.size < 4) return pts
        val out = ArrayList<Vec2>()
        for (i in pts.indices) {
            val b = pts[i]
            // Compare B against its *kept* predecessor (out.last), not its original input neighbour,
            // so a noisy near-collinear run doesn't collapse step by step into too few points.
            // B is dropped only when it lies on segment A–C.
            val a = out.lastOrNull() ?: pts.last()
            val c = pts[(i + 1) % pts.size]
            // A vertex that coincides with the kept predecessor is dropped.
            if (b.distanceTo(a) < eps) continue
            val len = (c - a).length
            // B is dropped only when its distance from line A–C is under eps and it projects
            // strictly between A and C, so a spike that doubles back along the line is kept.
            if (len > 0 && (abs((b - a).cross(c - a)) / len) < eps &&
                (b - a).dot(c - a) > 0 && (c - b).dot(c - a) > 0) continue
            out.add(b)
        }
        return out
    }
}
