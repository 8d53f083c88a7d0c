package app.zenveto.core.path

import app.zenveto.core.geom.Affine
import app.zenveto.core.geom.Vec2
import kotlinx.serialization.Serializable

/**
 * One path anchor. Handles are stored as offsets relative to [p]; the absolute
 * handle points are [inAbs] = p + inH and [outAbs] = p + outH. A zero handle
 * collapses onto the anchor.
 */
@Serializable
data class Anchor(
    val id: String,
    val p: Vec2,
    val inH: Vec2 = Vec2.ZERO,
    val outH: Vec2 = Vec2.ZERO,
    val kind: NodeKind = NodeKind.Corner,
) {
    /** Absolute position of the incoming handle control point. */
    val inAbs: Vec2 get() = p + inH

    /** Absolute position of the outgoing handle control point. */
    val outAbs: Vec2 get() = p + outH

    /**
     * Shift only the anchor point; handles are offsets from p, so they follow unchanged. For
     * example, p (1,2) with outH (3,0) moved by (5,5) gives p (6,7) and outAbs (9,7).
     */
    fun moved(d: Vec2) = copy(p = p + d)

    /** Transform the anchor point and both handle offsets by the affine [m]. */
    fun transformed(m: Affine) = copy(p = m.apply(p), inH = m.applyVector(inH), outH = m.applyVector(outH))

    /** Swap the two handle offsets. */
    fun swappedHandles() = copy(inH = outH, outH = inH)
}
