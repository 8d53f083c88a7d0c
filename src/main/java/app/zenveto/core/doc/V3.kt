package app.zenveto.core.doc

import kotlinx.serialization.Serializable
import kotlin.math.sqrt

/** A 3D point or vector (model units). */
@Serializable
data class V3(val x: Double, val y: Double, val z: Double) {
    operator fun plus(o: V3) = V3(x + o.x, y + o.y, z + o.z)
    operator fun minus(o: V3) = V3(x - o.x, y - o.y, z - o.z)
    operator fun times(s: Double) = V3(x * s, y * s, z * s)
    fun dot(o: V3) = x * o.x + y * o.y + z * o.z
    fun cross(o: V3) = V3(y * o.z - z * o.y, z * o.x - x * o.z, x * o.y - y * o.x)
    fun length() = sqrt(dot(this))

    /** Unit vector in the same direction; a zero-length vector stays zero. */
    fun normalized(): V3 {
        val l = length()
        return if (l > 0.0) this * (1.0 / l) else V3(0.0, 0.0, 0.0)
    }
}
