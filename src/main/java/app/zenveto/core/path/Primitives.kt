package app.zenveto.core.path

import app.zenveto.core.geom.Affine
import app.zenveto.core.geom.Vec2
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.tan

/**
 * Primitive generators. Each returns a fully editable [Contour] of anchors, so everything drawn or inserted is
 * immediately direct-selectable.
 */
object Primitives {
    /** 4/3 · tan(π/8) — the standard four-arc circle approximation. */
    const val KAPPA = 0.5522847498307936

    fun line(a: Vec2, b: Vec2, ids: IdGen): Contour =
        Contour(ids.contour(), listOf(Anchor(ids.anchor(), a), Anchor(ids.anchor(), b)), closed = false)

    fun polyline(points: List<Vec2>, closed: Boolean, ids: IdGen): Contour =
        Contour(ids.contour(), points.map { Anchor(ids.anchor(), it) }, closed)

    fun rectangle(x: Double, y: Double, w: Double, h: Double, ids: IdGen): Contour =
        polyline(listOf(Vec2(x, y), Vec2(x + w, y), Vec2(x + w, y + h), Vec2(x, y + h)), closed = true, ids)

    /** A rectangle with the four corners rounded (clamped to half the short side), as cubic corner arcs. */
    fun roundedRectangle(x: Double, y: Double, w: Double, h: Double, radius: Double, ids: IdGen): Contour {
        // A negative w or h gives coerceIn an empty range, so it throws. A radius above half the
        // short side is cut down to fit.
        val r = radius.coerceIn(0.0, minOf(w, h) / 2)
        // With no radius, a plain four-anchor rectangle is returned instead of eight anchors with
        // zero-length handles.
        if (r <= 0.0) return rectangle(x, y, w, h, ids)
        // Handle length for a quarter-circle corner; for example r = 10 gives k ≈ 5.52.
        val k = KAPPA * r
        // Clockwise in screen space (y down): top edge → right → bottom → left.
        val a =
            listOf(
                // top edge, then the top-right corner: depart right along the top, arrive going down at the right
                Anchor(ids.anchor(), Vec2(x + r, y), inH = Vec2(-k, 0.0)),
                Anchor(
                    ids.anchor(),
                    Vec2(x + w - r, y),
                    outH = Vec2(k, 0.0),
                ),
                Anchor(ids.anchor(), Vec2(x + w, y + r), inH = Vec2(0.0, -k)),
                // bottom-right corner
                Anchor(
                    ids.anchor(),
                    Vec2(x + w, y + h - r),
                    outH = Vec2(0.0, k),
                ),
                Anchor(ids.anchor(), Vec2(x + w - r, y + h), inH = Vec2(k, 0.0)),
                // bottom-left corner
                Anchor(
                    ids.anchor(),
                    Vec2(x + r, y + h),
                    outH = Vec2(-k, 0.0),
                ),
                Anchor(ids.anchor(), Vec2(x, y + h - r), inH = Vec2(0.0, k)),
                // top-left corner
                Anchor(ids.anchor(), Vec2(x, y + r), outH = Vec2(0.0, -k)),
            ).map { it.copy(kind = NodeKind.Smooth) }
        return Contour(ids.contour(), a, closed = true)
    }

    /**
     * Each anchor's handles are KAPPA times the radius and lie along the tangent; for example rx =
     * 10 gives 5.52-long vertical handles at (±10, 0).
     */
    fun ellipse(center: Vec2, rx: Double, ry: Double, rotation: Double, ids: IdGen): Contour {
        val kx = KAPPA * rx
        val ky = KAPPA * ry
        // Anchors at the four axis points of an unrotated ellipse, then rotate + translate as one.
        val base = listOf(
            Anchor(ids.anchor(), Vec2(rx, 0.0), inH = Vec2(0.0, -ky), outH = Vec2(0.0, ky)),
            Anchor(ids.anchor(), Vec2(0.0, ry), inH = Vec2(kx, 0.0), outH = Vec2(-kx, 0.0)),
            Anchor(ids.anchor(), Vec2(-rx, 0.0), inH = Vec2(0.0, ky), outH = Vec2(0.0, -ky)),
            Anchor(ids.anchor(), Vec2(0.0, -ry), inH = Vec2(-kx, 0.0), outH = Vec2(kx, 0.0)),
        )
        val xf = Affine.translate(center) * Affine.rotate(rotation)
        val anchors = base.map { it.transformed(xf).copy(kind = NodeKind.Symmetric) }
        return Contour(ids.contour(), anchors, closed = true)
    }

    fun circle(center: Vec2, r: Double, ids: IdGen): Contour = ellipse(center, r, r, 0.0, ids)

    /**
     * A circular arc from angle [a0] to [a1] (radians, increasing runs clockwise in screen space) as cubic segments,
     * split into ≤ 90° pieces. Open contour.
     */
    fun arc(center: Vec2, r: Double, a0: Double, a1: Double, ids: IdGen): Contour {
        val sweep = a1 - a0
        // At least one piece, so a zero sweep still yields two coincident anchors. A sweep of π
        // gives 2 pieces and 3π/2 gives 3.
        val pieces = maxOf(1, ceil(abs(sweep) / (PI / 2)).toInt())
        val step = sweep / pieces
        // The result is 4/3·tan(step/4)·r, which equals KAPPA·r at step = π/2. A negative sweep
        // makes k negative, so the handles follow the sweep direction.
        val k = tan(step / 4) * (4.0 / 3.0) * r // handle length for this step
        // There are pieces + 1 anchors. The ends keep only their inner handle and are Corner
        // nodes.
        val anchors = (0..pieces).map { i ->
            val a = a0 + i * step
            val p = center + Vec2(cos(a), sin(a)) * r
            val t = Vec2(-sin(a), cos(a)) * k // unit tangent × handle length
            Anchor(
                ids.anchor(),
                p,
                inH = if (i == 0) Vec2.ZERO else -t,
                outH = if (i == pieces) Vec2.ZERO else t,
                kind = if (i == 0 || i == pieces) NodeKind.Corner else NodeKind.Symmetric,
            )
        }
        return Contour(ids.contour(), anchors, closed = false)
    }

    fun polygon(center: Vec2, r: Double, sides: Int, rotation: Double, ids: IdGen): Contour {
        // Fewer than three sides throws IllegalArgumentException.
        require(sides >= 3)
        val points = (0 until sides).map { i ->
            val a = rotation - PI / 2 + i * 2 * PI / sides
            center + Vec2.polar(r, a)
        }
        return polyline(points, closed = true, ids)
    }

    fun star(center: Vec2, outer: Double, inner: Double, points: Int, rotation: Double, ids: IdGen): Contour {
        require(points >= 3)
        // Uses 2·points vertices that alternate outer (even i) and inner (odd i); five points give
        // ten vertices 36° apart.
        val verts = (0 until points * 2).map { i ->
            val a = rotation - PI / 2 + i * PI / points
            center + Vec2.polar(if (i % 2 == 0) outer else inner, a)
        }
        return polyline(verts, closed = true, ids)
    }
}
