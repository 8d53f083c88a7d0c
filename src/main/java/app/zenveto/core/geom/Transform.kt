package app.zenveto.core.geom

import kotlinx.serialization.Serializable

/** A decomposed component transform: translation, rotation (rad), scale, skew (rad). */
@Serializable
data class Transform(
    val tx: Double = 0.0,
    val ty: Double = 0.0,
    val rotation: Double = 0.0,
    val sx: Double = 1.0,
    val sy: Double = 1.0,
    val skew: Double = 0.0,
    val pivot: Vec2 = Vec2.ZERO,
) {
    /** World matrix: `T(tx,ty) · about(pivot, R(rotation) · Skew(skew) · S(sx,sy))`. */
    fun matrix(): Affine {
        // Scale applies first, then skew, then rotation, as fromMatrix assumes.
        val core = Affine.rotate(rotation) * Affine.skewX(skew) * Affine.scale(sx, sy)
        return Affine.translate(tx, ty) * Affine.about(pivot, core)
    }

    val translation: Vec2 get() = Vec2(tx, ty)

    fun translated(dx: Double, dy: Double): Transform = copy(tx = tx + dx, ty = ty + dy)

    companion object {
        val IDENTITY = Transform()

        /**
         * Decomposes an affine matrix back into a [Transform].
         * Skew is recovered for the supported x-shear convention.
         */
        fun fromMatrix(m: Affine, pivot: Vec2 = Vec2.ZERO): Transform {
            val rotation = if (kotlin.math.hypot(m.a, m.b) < 1e-15) 0.0 else kotlin.math.atan2(m.b, m.a)
            // Remove rotation to read scale and shear.
            val co = kotlin.math.cos(-rotation); val si = kotlin.math.sin(-rotation)
            val l00 = m.a * co - m.b * si
            val l01 = m.c * co - m.d * si
            val l11 = m.c * si + m.d * co
            // Rotation puts any non-tiny first column on +x, so sx comes out nonnegative and a
            // mirror shows up as negative sy.
            val sx = l00
            val sy = l11
            // A near-zero y-scale leaves the shear undetermined, so skew falls back to 0.
            val skew = if (kotlin.math.abs(sy) < 1e-15) 0.0 else kotlin.math.atan(l01 / sy)
            // about keeps the pivot fixed, so the pivot's image minus the pivot gives (tx, ty).
            val mp = m.apply(pivot)
            val tx = mp.x - pivot.x
            val ty = mp.y - pivot.y
            return Transform(tx, ty, rotation, sx, sy, skew, pivot)
        }
    }
}
