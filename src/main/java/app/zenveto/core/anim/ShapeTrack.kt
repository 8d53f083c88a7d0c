package app.zenveto.core.anim

import app.zenveto.core.geom.Vec2
import app.zenveto.core.path.PathGeometry
import kotlinx.serialization.Serializable

/**
 * Keyframed path-shape animation (vector morphing): evaluates a [PathGeometry] value per time,
 * interpolating anchor-by-anchor between keys.
 */
@Serializable
data class ShapeTrack(val targetId: String, val keys: List<ShapeKey>) {

    /** Geometry value at [t]; null if there are no keys. Morphs (anchor-by-anchor interpolation) when
     *  consecutive keys are compatible, else holds the earlier geometry. */
    fun valueAt(t: Long): PathGeometry? {
        // Keys may be stored unsorted; the stable sort keeps list order among keys sharing a time.
        val ks = keys.sortedBy { it.timeUs }
        if (ks.isEmpty()) return null
        if (t <= ks.first().timeUs) return ks.first().geometry
        if (t >= ks.last().timeUs) return ks.last().geometry
        // Here t is strictly inside the key range, so i + 1 exists and b.timeUs > t >= a.timeUs,
        // avoiding division by zero.
        val i = ks.indexOfLast { it.timeUs <= t }
        val a = ks[i]; val b = ks[i + 1]
        if (!compatible(a.geometry, b.geometry)) return a.geometry       // incompatible -> hold
        // Keys at 0 and 1000 µs with t = 250 give 0.25 before easing.
        val u = a.easing.apply((t - a.timeUs).toDouble() / (b.timeUs - a.timeUs))
        fun Vec2.lerp(o: Vec2): Vec2 = this + (o - this) * u
        // compatible() guarantees equal counts, so zip drops nothing; ids and other fields come
        // from a.
        return a.geometry.copy(contours = a.geometry.contours.zip(b.geometry.contours).map { (ca, cb) ->
            ca.copy(anchors = ca.anchors.zip(cb.anchors).map { (aa, ab) ->
                aa.copy(p = aa.p.lerp(ab.p), inH = aa.inH.lerp(ab.inH), outH = aa.outH.lerp(ab.outH))
            })
        })
    }

    companion object {
        /** Same contours (id/closed) with the same anchor ids -> safe to interpolate point-by-point. */
        fun compatible(a: PathGeometry, b: PathGeometry): Boolean =
            a.contours.size == b.contours.size && a.contours.zip(b.contours).all { (ca, cb) ->
                ca.id == cb.id && ca.closed == cb.closed &&
                    ca.anchors.map { it.id } == cb.anchors.map { it.id }
            }
    }
}
