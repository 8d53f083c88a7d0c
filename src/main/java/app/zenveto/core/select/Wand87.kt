/*
 * Calls Bucket76.region with strength forced to 0, then grows the result by one cell in each
 * direction when underLine is set.
 */
package app.zenveto.core.select

object Wand87 {
    fun region(
        w: Int,
        h: Int,
        pixels: IntArray,
        x: Int,
        y: Int,
        settings: Bucket76.Settings,
        underLine: Boolean,
    ): PaintRegion {
        val base = Bucket76.region(w, h, pixels, x, y, settings.copy(strength = 0))
        return if (underLine) base.expand(1) else base
    }
}
