package app.zenveto.core.doc

import app.zenveto.core.fit.RawStroke
import app.zenveto.core.geom.Vec2
import app.zenveto.core.path.Contour
import app.zenveto.core.path.IdGen
import app.zenveto.core.path.NodeKind
import kotlin.math.sqrt

/**
 * Brush geometry: turns a recorded [RawStroke] into a fittable [Contour]
 * with smooth handles, plus pressure helpers.
 */
object BrushGeometry71 {

    /**
     * Build the fittable centerline. Delegates to [PlainBrush70.contour]
     * and attaches handles: each anchor gets a Smooth tangent from the
     * neighbouring anchor positions (central difference, one-sided at the ends).
     * Round, or fewer than 3 anchors, returns the plain contour as-is.
     */
    fun contour(raw: RawStroke, ids: IdGen, kind: BrushKind71): Contour? {
        val plain = PlainBrush70.contour(raw, ids) ?: return null
        if (kind == BrushKind71.Round || plain.anchors.size < 3) return plain
        val a = plain.anchors
        val pts = a.map { it.p }
        // A real tangent per anchor: central difference on positions, scaled.
        val tangent = pts.mapIndexed { i, p ->
            when (i) {
                0 -> (pts[1] - p) // forward at endpoints
                a.lastIndex -> (p - pts[i - 1])
                else -> (pts[i + 1] - pts[i - 1]) * 0.5
            }
        }
        val anchors = a.mapIndexed { i, n -> n.copy(
            inH = if (i == 0) Vec2.ZERO else tangent[i] * (-1.0 / 3.0),
            outH = if (i == a.lastIndex) Vec2.ZERO else tangent[i] / 3.0,
            kind = NodeKind.Smooth,
        ) }
        return plain.copy(anchors = anchors)
    }

    /** Pressure→width factor (0.2..1.0, sqrt). */
    fun widthFactor(pressure: Float): Double {
        val p = if (pressure.isFinite()) pressure.toDouble().coerceIn(0.0, 1.0) else 1.0
        return 0.2 + 0.8 * sqrt(p)
    }

    /** Pressure interpolated at the point of the raw polyline nearest to world point [p]. */
    fun pressureAt(raw: RawStroke, p: Vec2): Float {
        // project onto nearest segment, lerp pressure
        var best = 1.0f
        var bestD = Double.POSITIVE_INFINITY
        for (i in 0 until raw.samples.size - 1) {
            val a = raw.samples[i].p; val b = raw.samples[i + 1].p
            val ab = b - a
            val t = if (ab.lengthSq < 1e-12) 0.0 else ((p - a).dot(ab) / ab.lengthSq).coerceIn(0.0, 1.0)
            val proj = a + ab * t
            val d = proj.distanceTo(p)
            if (d < bestD) {
                bestD = d
                best = (raw.samples[i].pressure + (raw.samples[i + 1].pressure - raw.samples[i].pressure) * t).toFloat()
            }
        }
        return if (raw.samples.size == 1) raw.samples[0].pressure else best
    }
}
