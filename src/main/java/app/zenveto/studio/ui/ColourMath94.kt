/*
 * Converts between a colour packed as ARGB in a Long and a hue in degrees (0 up to but not
 * including 360) with saturation and value from 0 to 1, in both directions, so the picker can edit
 * in HSV and hand back ARGB.
 */
package app.zenveto.studio.ui

import kotlin.math.abs
import kotlin.math.roundToInt

internal object ColourMath94 {
    data class Hsv(val hue: Float, val saturation: Float, val value: Float)

    fun hsv(argb: Long): Hsv {
        /**
         * Only the low 24 bits are read, so alpha is dropped and is not carried in Hsv.
         */
        val r = ((argb ushr 16) and 0xff).toFloat() / 255f
        val g = ((argb ushr 8) and 0xff).toFloat() / 255f
        val b = (argb and 0xff).toFloat() / 255f
        val maxC = maxOf(r, g, b)
        val minC = minOf(r, g, b)
        val delta = maxC - minC
        val hue =
            if (delta == 0f) {
                0f
            } else {
                val raw =
                    when (maxC) {
                        r -> ((g - b) / delta) % 6f
                        g -> ((b - r) / delta) + 2f
                        else -> ((r - g) / delta) + 4f
                    }
                ((60f * raw) + 360f) % 360f
            }
        val sat = if (maxC == 0f) 0f else delta / maxC
        return Hsv(hue, sat, maxC)
    }

    fun argb(h: Float, s: Float, v: Float, alpha: Int): Long {
        // The double modulo brings any hue, including a negative one, into 0 up to 360; for
        // example, -30 becomes 330.
        val hue = ((h % 360f) + 360f) % 360f
        val sat = s.coerceIn(0f, 1f)
        val value = v.coerceIn(0f, 1f)
        val c = value * sat
        val x = c * (1f - abs((hue / 60f) % 2f - 1f))
        val m = value - c
        val rgb =
            when (hue.toInt() / 60) {
                0 -> Triple(c, x, 0f)
                1 -> Triple(x, c, 0f)
                2 -> Triple(0f, c, x)
                3 -> Triple(0f, x, c)
                4 -> Triple(x, 0f, c)
                else -> Triple(c, 0f, x)
            }
        val r = ((rgb.first + m) * 255f).roundToInt().toLong()
        val g = ((rgb.second + m) * 255f).roundToInt().toLong()
        val b = ((rgb.third + m) * 255f).roundToInt().toLong()
        val a = alpha.coerceIn(0, 255).toLong()
        return (a shl 24) or (r shl 16) or (g shl 8) or b
    }
}
