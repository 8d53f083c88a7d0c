/*
 * Computes a bucket-fill selection mask over a buffer of ARGB pixels, and blends a paint colour
 * into a single pixel. region first marks every pixel that matches the seed pixel's colour. It can
 * then close small gaps in that mask's barriers. Next it flood-fills four-connected, either from
 * the seed point or, when given a lasso polygon, from the lasso's border, keeping only what that
 * fill cannot reach. Finally it fills small holes, grows or shrinks the result and clips it back
 * to the lasso, with all mask work done through PaintRegion. paint composites one colour over or
 * behind an existing pixel, or clears the pixel when erasing.
 */
package app.zenveto.core.select

import app.zenveto.core.geom.Vec2
import java.util.BitSet
import kotlin.math.abs
import kotlin.math.roundToInt

object Bucket76 {
    enum class Mode { Fill, Eraser, SurroundFill, SurroundEraser }
    data class Settings(
        val strength: Int = 16,
        val opacity: Boolean = false,
        val expansion: Int = 0,
        val unpainted: Boolean = true,
        val gap: Boolean = false,
        val continuous: Boolean = false,
        val underLine: Boolean = true,
        val underside: Boolean = true
    )

    fun region(
        w: Int,
        h: Int,
        pixels: IntArray,
        x: Int,
        y: Int,
        s: Settings,
        loop: List<Vec2>? = null
    ): PaintRegion {
        /**
         * The product is taken as a Long so that a large w and h cannot overflow before the bound
         * is checked. The bound also caps the size of the visited set and the stack allocated
         * below.
         */
        require(w > 0 && h > 0 && w.toLong() * h <= 4_194_304L)
        require(pixels.size == w * h)
        require(s.strength in 0..255 && s.expansion in -20..20)
        /**
         * An out-of-range seed returns an empty region instead of throwing. This check applies
         * even with a lasso, whose fill uses x and y only to read the seed colour.
         */
        if (x !in 0 until w || y !in 0 until h) return PaintRegion.empty(w, h)
        val seed = pixels[y * w + x]
        var grid: PaintRegion = PaintRegion.matching(w, h) { xx, yy ->
            matches(pixels[yy * w + xx], seed, s)
        }
        // Close small gaps in the barriers so the fill does not leak through them
        if (s.gap && loop == null) {
            val walls = grid.inverted()
            // Dilating the walls by two pixels and then eroding by two bridges narrow openings
            // between them. Adding the original walls back keeps every wall pixel, and inverting
            // turns the result back into fillable area.
            grid = walls.expand(2).erode(2).combine(walls, PaintRegion.Operation.Add).inverted()
        }
        val lasso = loop?.let { PaintRegion.lasso(w, h, it) }
        val visited = BitSet(w * h)
        /**
         * An index is marked visited before it is pushed, so each pixel enters the stack at most
         * once and w*h slots can never overflow.
         */
        val stack = IntArray(w * h)
        var top = 0
        fun push(xx: Int, yy: Int) {
            if (xx !in 0 until w || yy !in 0 until h) return
            val i = yy * w + xx
            if (visited.get(i) || !grid.contains(xx, yy) || (lasso != null && !lasso.contains(xx, yy))) return
            visited.set(i)
            stack[top++] = i
        }
        if (lasso == null) {
            push(x, y)
        } else {
            // Seed from every pixel on the lasso's border
            for (yy in 0 until h) for (xx in 0 until w) {
                val edge = lasso.contains(xx, yy) && (
                    !lasso.contains(xx - 1, yy) || !lasso.contains(xx + 1, yy) ||
                        !lasso.contains(xx, yy - 1) || !lasso.contains(xx, yy + 1))
                if (edge) push(xx, yy)
            }
        }
        while (top > 0) {
            val i = stack[--top]
            val xx = i % w
            val yy = i / w
            push(xx - 1, yy); push(xx + 1, yy); push(xx, yy - 1); push(xx, yy + 1)
        }
        // With a lasso, the selection is the part of the lasso not reached from its border
        var picked = PaintRegion.matching(w, h) { xx, yy ->
            if (lasso == null) visited.get(yy * w + xx)
            else lasso.contains(xx, yy) && !visited.get(yy * w + xx)
        }
        /**
         * Adding a one-pixel closing of the selection fills one-pixel holes and notches that the
         * flood fill skipped.
         */
        if (s.unpainted) picked = picked.combine(
            picked.expand(1).erode(1), PaintRegion.Operation.Add
        )
        if (s.expansion > 0) picked = picked.expand(s.expansion)
        else if (s.expansion < 0) picked = picked.erode(-s.expansion)
        /**
         * Clipping after expansion stops the grown selection from spilling outside the lasso.
         */
        if (lasso != null) picked = PaintRegion.matching(w, h) { xx, yy ->
            picked.contains(xx, yy) && lasso.contains(xx, yy)
        }
        return picked
    }

    fun matches(c: Int, seed: Int, s: Settings): Boolean {
        val a = c ushr 24
        val sa = seed ushr 24
        // For example, with strength 16, a seed of 0xFF102030 and a pixel of 0xFF182030, the alpha
        // difference is 0 and the red difference is 8, so the pixel matches.
        if (abs(a - sa) > s.strength) return false
        // When opacity is set, or both pixels have zero alpha, only alpha is compared, so fully
        // transparent pixels match regardless of the colour they store.
        if (!s.opacity && (a != 0 || sa != 0)) {
            return abs(((c ushr 16) and 255) - ((seed ushr 16) and 255)) <= s.strength &&
                abs(((c ushr 8) and 255) - ((seed ushr 8) and 255)) <= s.strength &&
                abs((c and 255) - (seed and 255)) <= s.strength
        }
        return true
    }

    fun paint(old: Int, colour: Int, behind: Boolean, erase: Boolean): Int {
        if (erase) return 0
        val da = (old ushr 24) / 255.0
        val sa = (colour ushr 24) / 255.0
        val a = sa + (1 - sa) * da
        // a is the combined alpha, which is the same for both orders. Returning here when it is
        // zero avoids dividing by zero in c.
        if (a == 0.0) return 0
        fun c(shift: Int): Int {
            val d = ((old ushr shift) and 255).toDouble()
            val s = ((colour ushr shift) and 255).toDouble()
            // Dividing by a converts the blended channel back to non-premultiplied form. For
            // example, painting an alpha-128 colour onto a fully transparent pixel gives a = sa,
            // so each channel equals the new colour's channel in either order.
            val value = if (behind) (d * da + s * sa * (1 - da)) / a else (s * sa + d * da * (1 - sa)) / a
            return value.roundToInt().coerceIn(0, 255)
        }
        return ((a * 255).roundToInt() shl 24) or (c(16) shl 16) or (c(8) shl 8) or c(0)
    }
}
