/*
 * Converts a raw brush stroke into one open contour, with a fresh anchor id for each point and a
 * fresh contour id. Consecutive duplicate points are collapsed first, and a stroke with no points
 * yields null.
 */
package app.zenveto.core.doc

import app.zenveto.core.fit.RawStroke
import app.zenveto.core.geom.Vec2
import app.zenveto.core.path.Anchor
import app.zenveto.core.path.Contour
import app.zenveto.core.path.IdGen

object PlainBrush70 {
    /** Turns a plain brush stroke into one open path, dropping consecutive duplicate points. */
    fun contour(raw: RawStroke, ids: IdGen): Contour? {
        val unique = raw.points.fold(mutableListOf<Vec2>()) { points, point ->
            if (points.lastOrNull() != point) points.add(point)
            points
        }
        // A single distinct point is widened by a 0.001 x offset, so the contour always has at
        // least two anchors.
        val points = if (unique.size <= 1) buildList { unique.firstOrNull()?.let { first -> add(first); add(first + Vec2(.001,0.0)) } } else unique
        if (points.isEmpty()) return null
        val id = ids.contour()
        return Contour(id, points.map { point -> Anchor(ids.anchor(), point) }, false)
    }
}
