/*
 * Samples a track at a time in microseconds, holding the end value outside the key range and
 * easing between the two surrounding keys. Color properties blend per ARGB channel through
 * lerpArgb, while other properties blend linearly.
 */
package app.zenveto.core.anim

import kotlinx.serialization.Serializable

@Serializable
data class KeyframeTrack(
    val id: String,
    val targetId: String,
    val property: AnimProperty,
    val keys: List<Keyframe>,
    val blend: Blend = Blend.Replace,
) {
    /** Value at time [t]: held before first / after last, interpolated (with easing) between. */
    fun valueAt(t: Long): Double? {
        if (keys.isEmpty()) return null
        // Keys are sorted again on every call, so the stored list may be in any order.
        val ks = keys.sortedBy { it.timeUs }
        if (t <= ks.first().timeUs) return ks.first().value
        if (t >= ks.last().timeUs) return ks.last().value
        // Because t lies strictly inside the range, i + 1 exists, and b is later than t, so the
        // divisor below is never zero.
        val i = ks.indexOfLast { it.timeUs <= t }
        val a = ks[i]
        val b = ks[i + 1]
        val u = (t - a.timeUs).toDouble() / (b.timeUs - a.timeUs)
        val e = a.easing.apply(u)
        return if (property == AnimProperty.FillColor || property == AnimProperty.StrokeColor) {
            lerpArgb(a.value, b.value, e)
        } else {
            a.value + (b.value - a.value) * e
        }
    }

    companion object {
        /** Interpolates each ARGB channel of two packed colors separately. */
        fun lerpArgb(a: Double, b: Double, t: Double): Double {
            val ca = a.toLong()
            val cb = b.toLong()
            var out = 0L
            for (shift in intArrayOf(24, 16, 8, 0)) {
                val x = (ca shr shift) and 0xFF
                val y = (cb shr shift) and 0xFF
                // Each channel is rounded and clamped to 0..255. For example, halfway from 0 to
                // 255 gives 127.5, which rounds to 128.
                val v = Math.round(x + (y - x) * t).coerceIn(0L, 255L)
                out = out or (v shl shift)
            }
            return out.toDouble()
        }
    }
}
