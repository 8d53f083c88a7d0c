package app.zenveto.core.path

import app.zenveto.core.geom.Affine
import app.zenveto.core.geom.Rect
import app.zenveto.core.geom.Vec2
import kotlinx.serialization.Serializable
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

/**
 * Геометрия пути: набор контуров + правило заливки.
 *
 * Все методы — чистые и возвращают новое значение.
 */
@Serializable
data class PathGeometry(
    val contours: List<Contour>,
    val fillRule: FillRule = FillRule.NonZero,
) {
    /** Нет ли ни одной точки. */
    val isEmpty: Boolean get() = contours.all { it.anchors.isEmpty() }

    /** Все ли контуры замкнуты (и в каждом не меньше двух якорей). */
    val allClosed: Boolean get() = contours.isNotEmpty() && contours.all { it.closed && it.anchors.size >= 2 }

    /** Трансформация всех контуров матрицей [m]. */
    fun transformed(m: Affine): PathGeometry = copy(contours = contours.map { it.transformed(m) })

    /** AABB. */
    fun bounds(): Rect {
        var r = Rect.EMPTY
        for (c in contours) r = r.union(c.bounds())
        return r
    }

    fun contour(id: String): Contour? = contours.firstOrNull { it.id == id }

    /** Заменить контур; [c] == null — убрать. */
    fun replaceContour(id: String, c: Contour?): PathGeometry {
        val next = if (c == null) contours.filter { it.id != id }
        else contours.map { if (it.id == id) c else it }
        return copy(contours = next)
    }

    // ---------- Плоская геометрия ----------

    /**
     * Лежит ли [p] в фигуре. Открытые контуры не учитываются.
     */
    fun contains(p: Vec2, tolerance: Double = 0.05): Boolean {
        var winding = 0
        var crossings = 0
        for (c in contours) {
            if (!c.closed) continue
            val pts = c.flatten(tolerance)
            val n = pts.size
            for (i in 0 until n) {
                val a = pts[i]
                // Wraps to the first point so the last edge closes the contour. A single point
                // gives a == b and never crosses.
                val b = pts[(i + 1) % n]
                // An edge counts only when it spans p.y, with one end at or below it and the other
                // above, so a vertex lying exactly on p.y is counted once. Upward edges with p on
                // their left add one to winding, and downward edges with p on their right subtract
                // one.
                if (a.y <= p.y) {
                    if (b.y > p.y && (b - a).cross(p - a) > 0) { winding++; crossings++ }
                } else if (b.y <= p.y && (b - a).cross(p - a) < 0) { winding--; crossings++ }
            }
        }
        return when (fillRule) {
            FillRule.NonZero -> winding != 0
            FillRule.EvenOdd -> crossings % 2 == 1
        }
    }

    /**
     * Расстояние от [p] до обводки. Контур из единственной точки — отдельный
     * кейс: у него нет сегментов, берётся расстояние до самой точки.
     * Сегменты с боксом дальше current best пропускаются.
     */
    fun distanceToOutline(p: Vec2): Double {
        var best = Double.MAX_VALUE
        for (c in contours) {
            if (c.anchors.size == 1) best = min(best, c.anchors[0].p.distanceTo(p))
            for (s in c.segments()) {
                // boxDistance is a lower bound for any point in the box, so a segment whose box is
                // no nearer than best cannot improve on it.
                if (boxDistance(s.bounds(), p) >= best) continue
                best = min(best, s.nearest(p).second)
            }
        }
        // With no anchors in any contour this stays Double.MAX_VALUE.
        return best
    }

    private fun boxDistance(r: Rect, p: Vec2): Double {
        // This is zero when p lies within the span, otherwise the gap to the nearer side: a box
        // with x from 0 to 10 and p.x = 13 gives dx = 3.
        val dx = max(r.minX - p.x, max(0.0, p.x - r.maxX))
        val dy = max(r.minY - p.y, max(0.0, p.y - r.maxY))
        return hypot(dx, dy)
    }

    /** Нет NaN/Infinity ни в одной точке или хэндле. */
    val isFinite: Boolean
        get() = contours.all { c -> c.anchors.all { it.p.isFinite() && it.inH.isFinite() && it.outH.isFinite() } }

    /** Геометрия с допуском: структура (контуры/замкнутость/число точек) точная,
     *  координаты — с [eps]. */
    fun approxEquals(o: PathGeometry, eps: Double): Boolean {
        if (contours.size != o.contours.size || fillRule != o.fillRule) return false
        return contours.zip(o.contours).all { (a, b) ->
            a.closed == b.closed && a.anchors.size == b.anchors.size &&
                a.anchors.zip(b.anchors).all { (x, y) ->
                    x.p.approxEquals(y.p, eps) && x.inH.approxEquals(y.inH, eps) && x.outH.approxEquals(y.outH, eps)
                }
        }
    }

    companion object {
        val EMPTY: PathGeometry = PathGeometry(emptyList())
        fun of(vararg c: Contour): PathGeometry = PathGeometry(c.toList())
    }
}
