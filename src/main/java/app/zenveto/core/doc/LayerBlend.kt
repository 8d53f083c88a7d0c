/*
 * Holds the layer blend modes, each with a display title, plus screen-tone entries that also carry
 * a cell pitch in pixels and a pattern. For tone entries, toneHasInk decides per pixel whether a
 * darkness level puts ink there, using distance from the nearest cell center. composite merges two
 * ARGB ints with straight alpha. Most modes apply a per-channel formula to 0..1 channel values,
 * while Hue through Luminosity blend whole RGB triples via componentBlend. Normal and every tone
 * entry fall through to plain source-over.
 */
package app.zenveto.core.doc

import kotlinx.serialization.Serializable
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

@Serializable
enum class LayerBlend(
    val title: String,
    val tonePitch: Int = 0,
    val tonePattern: TonePattern? = null,
) {
    Normal("Normal"),

    Darken("Darken"),
    Multiply("Multiply"),
    ColorBurn("Color Burn"),
    LinearBurn("Linear Burn"),
    DarkerColor("Darker Color"),

    Lighten("Lighten"),
    Screen("Screen"),
    ColorDodge("Color Dodge"),
    Add("Linear Dodge (Add)"),
    LighterColor("Lighter Color"),

    Overlay("Overlay"),
    SoftLight("Soft Light"),
    HardLight("Hard Light"),
    VividLight("Vivid Light"),
    LinearLight("Linear Light"),
    PinLight("Pin Light"),
    HardMix("Hard Mix"),

    Invert("Invert"),
    Difference("Difference"),
    Exclusion("Exclusion"),
    Subtract("Subtract"),
    Divide("Divide"),

    Hue("Hue"),
    Saturation("Saturation"),
    Color("Color"),
    Luminosity("Luminosity"),

    // Screen tones.
    FineDots("Fine Dots", 4, TonePattern.LegacyDot),
    MediumDots("Medium Dots", 8, TonePattern.LegacyDot),
    CoarseDots("Coarse Dots", 12, TonePattern.LegacyDot),
    DotL4("Dot L4", 4, TonePattern.DiagonalDot),
    DotL6("Dot L6", 6, TonePattern.DiagonalDot),
    DotL8("Dot L8", 8, TonePattern.DiagonalDot),
    DotL12("Dot L12", 12, TonePattern.DiagonalDot),
    DotL16("Dot L16", 16, TonePattern.DiagonalDot),
    LineH4("Line H4", 4, TonePattern.Horizontal),
    LineH6("Line H6", 6, TonePattern.Horizontal),
    LineH8("Line H8", 8, TonePattern.Horizontal),
    LineH12("Line H12", 12, TonePattern.Horizontal),
    LineH16("Line H16", 16, TonePattern.Horizontal),
    LineV4("Line V4", 4, TonePattern.Vertical),
    LineV6("Line V6", 6, TonePattern.Vertical),
    LineV8("Line V8", 8, TonePattern.Vertical),
    LineV12("Line V12", 12, TonePattern.Vertical),
    LineV16("Line V16", 16, TonePattern.Vertical),
    CrossL4("Cross L4", 4, TonePattern.Cross),
    CrossL6("Cross L6", 6, TonePattern.Cross),
    CrossL8("Cross L8", 8, TonePattern.Cross),
    CrossL12("Cross L12", 12, TonePattern.Cross),
    CrossL16("Cross L16", 16, TonePattern.Cross),
    ;

    /**
     * True only for entries built with a pattern, that is, the tone entries.
     */
    val isScreenTone: Boolean get() = tonePattern != null

    // Whether the tone puts ink at the given pixel position for a darkness in 0..1;
    // each pattern cell spans tonePitch pixels.
    fun toneHasInk(x: Double, y: Double, darkness: Double): Boolean {
        // Darkness at or below 0 never inks and at or above 1 always inks, so the solid ends skip
        // the pattern math.
        if (darkness <= 0.0) return false
        if (darkness >= 1.0) return true
        return when (tonePattern) {
            null -> false
            TonePattern.LegacyDot -> {
                val dx = distance(x)
                val dy = distance(y)
                // The squared radius is half the darkness. At 0.5 the radius is 0.5 and the dot
                // touches the cell edges; just below 1 it reaches the corners, where 0.5² + 0.5² =
                // 0.5.
                dx * dx + dy * dy <= 0.5 * darkness
            }
            TonePattern.DiagonalDot -> {
                // Grid rotated by 45 degrees.
                val rotation = 0.7071067811865476
                // Both axes are scaled by cos 45°, so the rotated cells keep the same pitch.
                val dx = distance((x + y) * rotation)
                val dy = distance((y - x) * rotation)
                dx * dx + dy * dy <= 0.5 * darkness
            }
            // A band of half-width darkness/2 covers that fraction of each cell; darkness 0.25
            // inks a quarter of every pitch.
            TonePattern.Horizontal -> distance(y) < darkness / 2.0
            TonePattern.Vertical -> distance(x) < darkness / 2.0
            // Two bars of half-width w leave an open square of side 1 - 2w, so coverage is 1 - (1
            // - 2w)². Solving for the darkness gives this w; darkness 0.75 gives w = 0.25.
            TonePattern.Cross ->
                min(distance(x), distance(y)) < (1.0 - sqrt(1.0 - darkness)) / 2.0
        }
    }

    // Distance from the local cell center along one axis: 0..0.5 across each cell.
    private fun distance(value: Double): Double {
        // With pitch 4, value 10 gives cell 2.5, frac 0.5 and distance 0 (the center), while value
        // 8 gives distance 0.5 (an edge). floor keeps frac in 0..1 for negative positions as well.
        val cell = value / tonePitch
        val frac = cell - floor(cell)
        return abs(frac - 0.5)
    }

    // Composite source over base with the blend function (straight alpha).
    fun composite(base: Int, source: Int): Int {
        val sa = (source ushr 24) / 255.0
        // A transparent source leaves base untouched, and a transparent base returns source as is,
        // with no blend formula applied.
        if (sa == 0.0) return base
        val ba = (base ushr 24) / 255.0
        if (ba == 0.0) return source

        // This is the usual over alpha; it stays positive because sa > 0 here, so the later
        // division by alpha is defined.
        val alpha = sa + (1.0 - sa) * ba
        // This is the source channel sum minus the base channel sum, unweighted. DarkerColor and
        // LighterColor use its sign to take the whole source or base pixel; a tie keeps base.
        val sameLuminosity = (source and 0xFF) + (source ushr 8 and 0xFF) + (source ushr 16 and 0xFF) -
            (base and 0xFF) - (base ushr 8 and 0xFF) - (base ushr 16 and 0xFF)
        // The range relies on declaration order; these four modes compute all three channels
        // together.
        val components = if (this in Hue..Luminosity) componentBlend(base, source) else null

        var result = (alpha * 255.0).roundToInt() shl 24
        for (c in 0..2) {
            val shift = 16 - c * 8
            val d = (base ushr shift and 0xFF) / 255.0
            val s = (source ushr shift and 0xFF) / 255.0
            // Normal and all tone entries reach else and use the source channel unchanged.
            val blended = (components?.get(c) ?: when (this) {
                Darken -> min(d, s)
                Multiply -> d * s
                ColorBurn -> burn(d, s)
                LinearBurn -> d + s - 1.0
                DarkerColor -> if (sameLuminosity < 0) s else d
                Lighten -> max(d, s)
                Screen -> screen(d, s)
                ColorDodge -> dodge(d, s)
                Add -> d + s
                LighterColor -> if (sameLuminosity > 0) s else d
                Overlay -> hardLight(s, d)
                SoftLight -> when {
                    s <= 0.5 -> d - (1.0 - 2.0 * s) * d * (1.0 - d)
                    else -> {
                        val g = if (d <= 0.25) ((16.0 * d - 12.0) * d + 4.0) * d else sqrt(d)
                        d + (2.0 * s - 1.0) * (g - d)
                    }
                }
                HardLight -> hardLight(d, s)
                VividLight ->
                    if (s < 0.5) burn(d, 2.0 * s) else dodge(d, 2.0 * s - 1.0)
                LinearLight -> 2.0 * s + d - 1.0
                PinLight -> when {
                    s < 0.5 -> min(d, 2.0 * s)
                    else -> max(d, 2.0 * s - 1.0)
                }
                HardMix -> if (d + s < 1.0) 0.0 else 1.0
                Invert -> 1.0 - d
                Difference -> abs(d - s)
                Exclusion -> d + s - 2.0 * d * s
                Subtract -> d - s
                Divide -> if (s == 0.0) 1.0 else d / s
                else -> s
            }).coerceIn(0.0, 1.0)
            // Each pixel mixes three parts: the blend where both layers cover, the source where
            // only it covers, and the base where only it covers. Dividing by alpha gives straight
            // color; with sa = ba = 1 the sample is just blended * 255.
            val resultSample = (blended * ba * sa + s * (1.0 - ba) * sa + d * ba * (1.0 - sa)) *
                255.0 / alpha
            result = result or (resultSample.roundToInt().coerceIn(0, 255) shl shift)
        }
        return result
    }

    private fun rgb(value: Int): DoubleArray = DoubleArray(3) { c ->
        (value ushr (16 - c * 8) and 0xFF) / 255.0
    }

    /**
     * Weighted luminosity of an RGB triple in 0..1.
     */
    private fun lum(c: DoubleArray): Double = 0.30 * c[0] + 0.59 * c[1] + 0.11 * c[2]

    private fun sat(c: DoubleArray): Double = c.max() - c.min()

    private fun setSat(c: DoubleArray, value: Double): DoubleArray {
        // The triple is stretched so its minimum is 0 and its maximum is value, with the middle
        // channel kept proportional. A grey input, whose span is 0, becomes all zeros.
        val lo = c.min()
        val span = sat(c)
        return DoubleArray(3) { i -> if (span != 0.0) (c[i] - lo) * value / span else 0.0 }
    }

    private fun setLum(c: DoubleArray, value: Double): DoubleArray {
        val delta = value - lum(c)
        val result = DoubleArray(3) { i -> c[i] + delta }
        val low = result.min()
        // After shifting, any channel out of 0..1 is pulled toward the target luminosity, which
        // keeps luminosity while clipping.
        if (low < 0.0) {
            for (i in result.indices) {
                result[i] = value + (result[i] - value) * value / (value - low)
            }
        }
        val high = result.max()
        if (high > 1.0) {
            for (i in result.indices) {
                result[i] = value + (result[i] - value) * (1.0 - value) / (high - value)
            }
        }
        return result
    }

    private fun componentBlend(base: Int, source: Int): DoubleArray {
        val b = rgb(base)
        val s = rgb(source)
        return when (this) {
            Hue -> setLum(setSat(s, sat(b)), lum(b))
            Saturation -> setLum(setSat(b, sat(s)), lum(b))
            Color -> setLum(s, lum(b))
            else -> setLum(b, lum(s))
        }
    }

    private fun burn(d: Double, s: Double) =
        if (d == 1.0) 1.0 else if (s == 0.0) 0.0 else 1.0 - min(1.0, (1.0 - d) / s)

    private fun dodge(d: Double, s: Double) =
        if (d == 0.0) 0.0 else if (s == 1.0) 1.0 else min(1.0, d / (1.0 - s))

    private fun screen(d: Double, s: Double) = 1.0 - (1.0 - d) * (1.0 - s)

    private fun hardLight(d: Double, s: Double) =
        if (s <= 0.5) 2.0 * d * s else screen(d, 2.0 * s - 1.0)
}
