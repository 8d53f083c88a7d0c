/*
 * Builds a 4×5 colour matrix of 20 floats, with rows for red, green, blue and alpha and the offset
 * in the fifth column.
 */
package app.zenveto.core.doc

object CanvasColourMatrix82 {
    fun matrix(mode: CanvasColour82): FloatArray {
        val black = mode == CanvasColour82.BlackWhite
        val contrast = if (black) 255f else 1f
        // Black-and-white scales luminance by 255 around 127.5, pushing 0–255 values far out of
        // range.
        val offset = if (black) -127.5f * contrast else 0f
        if (mode == CanvasColour82.Colour) return floatArrayOf(
            1f, 0f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 0f, 1f, 0f)
        val r = 0.2126f * contrast; val g = 0.7152f * contrast; val b = 0.0722f * contrast
        return floatArrayOf(
            r, g, b, 0f, offset, r, g, b, 0f, offset, r, g, b, 0f, offset, 0f, 0f, 0f, 1f, 0f)
    }
}
