/*
 * Classifies a closed stroke as a circle, ellipse, rectangle or polygon by fitting each model and
 * measuring its error. recognize sends strokes without corners to the ellipse fit and those with 3
 * to 12 corners to the polygon fit, which tries the rectangle fit for four vertices. Each fit
 * returns null above a fixed error limit and otherwise scales the error to a confidence from 0 to
 * 1.
 */
package app.zenveto.core.fit

import app.zenveto.core.geom.Vec2
import app.zenveto.core.path.Contour
import app.zenveto.core.path.IdGen
import app.zenveto.core.path.Primitives
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/** Recognizes a closed stroke as an ellipse, circle, rectangle or polygon, or returns null. */
object Recognizer {
    fun recognize(pts: List<Vec2>, corners: List<Int>, px: Double, ids: IdGen): CleanupResult? =
        if (corners.isEmpty()) ellipse(pts, ids)
        else if (corners.size in 3..12) polygon(pts, corners, px, ids)
        else null

    // --- Ellipse (and circle) via moment orientation + algebraic axis fit ---
    private fun ellipse(pts: List<Vec2>, ids: IdGen): CleanupResult? {
        val n = pts.size
        val cx = pts.sumOf { it.x } / n
        val cy = pts.sumOf { it.y } / n
        var sxx = 0.0; var syy = 0.0; var sxy = 0.0
        for (p in pts) { val dx = p.x - cx; val dy = p.y - cy; sxx += dx*dx; syy += dy*dy; sxy += dx*dy }
        sxx /= n; syy /= n; sxy /= n
        val tr = sxx + syy
        val det = sxx*syy - sxy*sxy
        // l2 is the smaller covariance eigenvalue; zero means the points lie on a line, where no
        // ellipse fits.
        val l1 = tr/2 + sqrt(max(0.0, tr*tr/4 - det))
        val l2 = tr/2 - sqrt(max(0.0, tr*tr/4 - det))
        if (l2 <= 0.0) return null
        var angle = 0.5 * atan2(2*sxy, sxx - syy)

        val ca = cos(-angle); val sa = sin(-angle)
        val local = pts.map { val dx = it.x - cx; val dy = it.y - cy; Vec2(dx*ca - dy*sa, dx*sa + dy*ca) }
        var s40 = 0.0; var s22 = 0.0; var s04 = 0.0; var s20 = 0.0; var s02 = 0.0
        for (q in local) {
            val x2 = q.x*q.x; val y2 = q.y*q.y
            s40 += x2*x2; s22 += x2*y2; s04 += y2*y2; s20 += x2; s02 += y2
        }
        // Least squares fit of u·x² + v·y² = 1 in the rotated frame, solving the 2x2 normal
        // equations by Cramer's rule.
        val den = s40*s04 - s22*s22
        if (kotlin.math.abs(den) < 1e-18) return null
        val u = (s20*s04 - s02*s22) / den
        val v = (s40*s02 - s22*s20) / den
        if (u <= 0.0 || v <= 0.0) return null
        var a = 1.0/sqrt(u); var b = 1.0/sqrt(v)

        // Scaling both axes by the mean normalized radius makes that mean 1, and rms measures the
        // relative spread around it.
        val ratios = local.map { sqrt(it.x/a*(it.x/a) + it.y/b*(it.y/b)) }
        val m = ratios.average()
        a *= m; b *= m
        val rms = sqrt(ratios.sumOf { (it/m-1)*(it/m-1) } / n)
        if (rms > 0.055) return null
        // For example rms 0.011 gives confidence 0.8.
        val conf = (1.0 - rms/0.055).coerceIn(0.0, 1.0)
        val center = Vec2(cx, cy)
        // Axes 50 and 46 give ratio 0.92, so a circle of radius 48 replaces the ellipse.
        return if (min(a,b)/max(a,b) > 0.90) {
            CleanupResult(Primitives.circle(center, (a+b)/2, ids), RecognizedKind.Circle, conf, 0)
        } else {
            CleanupResult(Primitives.ellipse(center, a, b, angle, ids), RecognizedKind.Ellipse, conf, 0)
        }
    }

    // --- Polygon / rectangle validated on each corner-bounded side, including the closing one ---
    private fun polygon(pts: List<Vec2>, corners: List<Int>, px: Double, ids: IdGen): CleanupResult? {
        val verts = corners.map { pts[it] }
        val n = pts.size
        var worst = 0.0
        var perimeter = 0.0
        // The last side wraps to the first corner, and stroke indices wrap modulo n so that side
        // covers the points past the end.
        for (k in corners.indices) {
            val a = corners[k]; val b = corners[(k+1) % corners.size]
            val pa = pts[a]; val pb = pts[b]
            val side = pb - pa
            var len = side.length; perimeter += len; if (len < 1e-9) return null
            val nrm = side / len
            var i = a
            while (i != b) {
                // Deviation relative to side length: a point 3 px off a 100 px side gives 0.03,
                // and a worst of 0.03 gives confidence 0.5.
                val d = abs((pts[i] - pa).cross(nrm)) / len
                if (d > worst) worst = d
                i = (i + 1) % n
            }
        }
        if (worst > 0.06) return null
        val conf = (1.0 - worst/0.06).coerceIn(0.0, 1.0)
        if (verts.size == 4) rectangle(verts, ids, conf)?.let { return it }
        return CleanupResult(Primitives.polyline(verts, closed = true, ids), RecognizedKind.Polygon, conf, verts.size)
    }

    // 15 degrees
    private const val T = 0.2617993877991494
    private fun rectangle(v: List<Vec2>, ids: IdGen, conf: Double): CleanupResult? {
        for (i in 0 until 4) {
            val b = v[(i+3)%4] - v[i]
            val c = v[(i+1)%4] - v[i]
            val ang = atan2(b.cross(c), b.dot(c))
            // Every interior angle must be within T of a right angle.
            if (kotlin.math.abs(kotlin.math.abs(ang) - kotlin.math.PI/2) > T) return null
        }
        var sx = 0.0; var sy = 0.0
        for (i in 0 until 4) {
            val e = v[(i+1)%4] - v[i]
            val ang = atan2(e.y, e.x)
            // Multiplying edge angles by four makes directions 90 degrees apart coincide, so the
            // length-weighted sum averages one rotation for all four edges.
            sx += cos(4*ang)*e.length; sy += sin(4*ang)*e.length
        }
        var theta = atan2(sy, sx) / 4.0
        // snap to axis-aligned below 4 degrees
        if (kotlin.math.abs(theta) < 0.06981317007977318) theta = 0.0
        val c = Vec2(v.sumOf { it.x }/4, v.sumOf { it.y }/4)
        val uX = Vec2(cos(theta), sin(theta)); val uY = uX.perp()
        var hx = kotlin.math.abs((v[0]-c).dot(uX)); var hy = kotlin.math.abs((v[0]-c).dot(uY))
        for (p in v) {
            hx = max(hx, kotlin.math.abs((p-c).dot(uX))); hy = max(hy, kotlin.math.abs((p-c).dot(uY)))
        }
        // The maximum is at least the mean, so the half extents end up as the mean projection of
        // the vertices on each axis.
        hx = v.map{ kotlin.math.abs((it-c).dot(uX)) }.average().coerceAtMost(hx)
        hy = v.map{ kotlin.math.abs((it-c).dot(uY)) }.average().coerceAtMost(hy)
        val orderedCorners = listOf(Vec2(-1.0,-1.0), Vec2(1.0,-1.0), Vec2(1.0,1.0), Vec2(-1.0,1.0))
            .map { c + uX*(it.x*hx) + uY*(it.y*hy) }
        // The ring starts at the fitted corner nearest the first vertex and runs reversed after it
        // when the stroke's polygonArea is not positive.
        val start = orderedCorners.indices.minBy { orderedCorners[it].distanceTo(v[0]) }
        val cwStroke = app.zenveto.core.path.Contour.polygonArea(v) > 0.0
        val ordered = (0 until 4).map { orderedCorners[(start + it) % 4] }.let { ring ->
            if (cwStroke) ring else listOf(ring[0]) + ring.drop(1).reversed()
        }
        return CleanupResult(Primitives.polyline(ordered, closed = true, ids), RecognizedKind.Rectangle, conf, 4)
    }
}
