/*
 * Converts between HSV components and packed ARGB longs; hsv always sets full alpha, and toHsv
 * reads only the low three bytes.
 */
package app.zenveto.core.doc

import kotlin.math.max
import kotlin.math.roundToLong

/**
 * HSV colour conversion helpers.
 */
public object Colours {
    /** HSV → packed `0xAARRGGBB`; hue in degrees, saturation/value in `0..1`. Opaque. */
    public fun hsv(h: Double, s: Double, v: Double): Long {
        // Wraps any hue, negative ones included, into 0 until 360; for example, -30 becomes 330.
        val hh = ((h % 360) + 360) % 360
        val sv = s.coerceIn(0.0, 1.0)
        val vv = v.coerceIn(0.0, 1.0)
        val c = vv * sv
        // x is the middle channel, which rises and falls linearly across each 60-degree sector.
        val x = c * (1 - kotlin.math.abs((hh / 60) % 2 - 1))
        val m = vv - c
        val (r, g, b) =
            when ((hh / 60).toInt()) {
                0 -> Triple(c, x, 0.0)
                1 -> Triple(x, c, 0.0)
                2 -> Triple(0.0, c, x)
                3 -> Triple(0.0, x, c)
                4 -> Triple(x, 0.0, c)
                else -> Triple(c, 0.0, x)
            }
        // m lifts every channel so that the largest equals v; for example, hue 0 with s and v at 1
        // gives 255, 0, 0.
        fun ch(f: Double) = ((f + m) * 255).roundToLong().coerceIn(0, 255)
        return 0xFF000000L or (ch(r) shl 16) or (ch(g) shl 8) or ch(b)
    }

    /** `0xAARRGGBB` → (hue degrees, saturation, value). Alpha ignored. */
    public fun toHsv(argb: Long): Triple<Double, Double, Double> {
        val r = ((argb shr 16) and 0xFF) / 255.0
        val g = ((argb shr 8) and 0xFF) / 255.0
        val b = (argb and 0xFF) / 255.0
        val maxV = max(r, max(g, b))
        val minV = minOf(r, g, b)
        val d = maxV - minV
        val h =
            when {
                d == 0.0 -> 0.0
                // Kotlin's % keeps the sign, so a red-max colour with b above g gives a negative
                // hue here, and the wrap below corrects it.
                maxV == r -> 60 * (((g - b) / d) % 6)
                maxV == g -> 60 * (((b - r) / d) + 2)
                else -> 60 * (((r - g) / d) + 4)
            }
        val hh = (h + 360) % 360
        val s = if (maxV == 0.0) 0.0 else d / maxV
        return Triple(hh, s, maxV)
    }
}
