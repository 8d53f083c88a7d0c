/*
 * Formats coordinates for display and turns edited field text back into values. `coordinateText`
 * renders a double for display. `parseCoordinate` reads user text. `resolveAxis` and `resolvePair`
 * merge edited text with the original values, and a null result marks invalid input.
 * `linkedCoordinateInputValid63` also checks that an aspect-kept resize can be derived from the
 * edited axis.
 */
package app.zenveto.studio.ui

import app.zenveto.core.geom.Vec2
import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode
import kotlin.math.abs

/**
 * Formats a coordinate compactly: ordinary magnitudes get at most three
 * decimals, very large or tiny ones four significant digits in scientific
 * notation.
 */
fun coordinateText(value: Double): String {
    if (value.isNaN()) return "NaN"
    // Non-finite values return before `BigDecimal.valueOf`, which throws on NaN or infinity.
    if (!value.isFinite()) return if (value > 0) "∞" else "-∞"
    // Zero would otherwise take the scientific branch, since abs(0) < 0.001, and print "0e0".
    if (value == 0.0) return "0"
    val decimal = BigDecimal.valueOf(value)
    val rounded =
        if (abs(value) >= 10_000_000.0 || abs(value) < 0.001) {
            // Truncates toward zero. For example, 12345678.9 becomes 1.234E+7.
            decimal.round(MathContext(4, RoundingMode.DOWN))
        } else {
            // Half-up to three decimals. For example, 2.0005 gives 2.001, and 1.5 becomes 1.500
            // and then 1.5 after stripping zeros.
            decimal.setScale(3, RoundingMode.HALF_UP)
        }.stripTrailingZeros()
    val plain =
        if (abs(value) >= 0.001 && abs(value) < 10_000_000.0) {
            rounded.toPlainString()
        } else {
            // For 0.0001234 (precision 4, scale 7), the exponent is 4-7-1 = -4, so the text is
            // "1.234e-4". For 1.234E+7, the exponent is 4+4-1 = 7.
            val exponent = rounded.precision() - rounded.scale() - 1
            rounded.movePointLeft(exponent).toPlainString() + "e" + exponent
        }
    return plain
}

/**
 * Accepts a comma as the decimal separator. Parsed NaN or infinity is rejected, so null means
 * unusable text.
 */
fun parseCoordinate(input: String): Double? =
    input.trim().replace(',', '.').toDoubleOrNull()?.takeIf(Double::isFinite)

/**
 * An unedited axis keeps its original value, but only if that value is finite.
 */
fun resolveAxis(
    original: Double,
    text: String,
    edited: Boolean,
): Double? =
    if (edited) parseCoordinate(text)
    else original.takeIf(Double::isFinite)

fun resolvePair(
    original: Vec2,
    xText: String,
    yText: String,
    xEdited: Boolean,
    yEdited: Boolean,
): Vec2? {
    // If either axis is invalid, the whole pair is null.
    val x = resolveAxis(original.x, xText, xEdited) ?: return null
    val y = resolveAxis(original.y, yText, yEdited) ?: return null
    return Vec2(x, y)
}

/**
 * Unlinked input always passes here. When linked, only the edited axis is checked, with x taking
 * precedence if both are edited. It passes when the text parses and a partner value can be
 * derived.
 */
fun linkedCoordinateInputValid63(
    original: Vec2,
    x: String,
    y: String,
    xEdited: Boolean,
    yEdited: Boolean,
    linked: Boolean,
): Boolean =
    if (!linked) true
    else if (xEdited) parseCoordinate(x)
        ?.let { linkedResizePartner(original, it, true) } != null
    else if (yEdited) parseCoordinate(y)
        ?.let { linkedResizePartner(original, it, false) } != null
    else true

/** The other axis for a linked (aspect-kept) resize of [original] when one axis becomes [value]; null when the ratio is undefined. */
private fun linkedResizePartner(original: Vec2, value: Double, xEdited: Boolean): Double? {
    val from = if (xEdited) original.x else original.y
    val to = if (xEdited) original.y else original.x
    // For example, original (200, 100) with x edited to 50 gives 50/200*100 = 25. A zero source
    // axis yields null.
    return (value / from * to).takeIf { from != 0.0 && it.isFinite() }
}
