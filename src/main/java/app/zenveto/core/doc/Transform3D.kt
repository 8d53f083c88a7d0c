/*
 * Stores a serializable scale, rotation and translation and maps points through them; checked
 * validates the ranges and returns this, so it can be chained before point.
 */
package app.zenveto.core.doc

import kotlin.math.cos
import kotlin.math.sin
import kotlinx.serialization.Serializable

@Serializable
data class Transform3D(
    val translation: V3 = V3(0.0, 0.0, 0.0),
    val rotation: V3 = V3(0.0, 0.0, 0.0),
    val scale: V3 = V3(1.0, 1.0, 1.0)
) {
    fun checked(): Transform3D {
        // Each component of all three vectors must be finite and within ±10,000, or require
        // throws.
        require(listOf(translation, rotation, scale).all { v -> listOf(v.x, v.y, v.z).all { it.isFinite() && kotlin.math.abs(it) <= 10_000.0 } })
        // Scale is narrowed further, rejecting zero or negative factors.
        require(listOf(scale.x, scale.y, scale.z).all { it in 0.001..100.0 })
        return this
    }

    // Scales, then rotates about X, Y and Z (angles in degrees), then translates.
    fun point(p: V3): V3 {
        var x = p.x * scale.x; var y = p.y * scale.y; var z = p.z * scale.z
        // New coordinates go into temporaries first so the second formula still sees the unrotated
        // value.
        fun rx(a: Double) { val c = cos(Math.toRadians(a)); val s = sin(Math.toRadians(a)); val ny = y * c - z * s; val nz = y * s + z * c; y = ny; z = nz }
        fun ry(a: Double) { val c = cos(Math.toRadians(a)); val s = sin(Math.toRadians(a)); val nx = x * c + z * s; val nz = -x * s + z * c; x = nx; z = nz }
        fun rz(a: Double) { val c = cos(Math.toRadians(a)); val s = sin(Math.toRadians(a)); val nx = x * c - y * s; val ny = x * s + y * c; x = nx; y = ny }
        rx(rotation.x); ry(rotation.y); rz(rotation.z)
        return V3(x + translation.x, y + translation.y, z + translation.z)
    }
}
