/*
 * Holds a fixed-size grid of selected cells as bits in a BitSet, stored row by row at index y *
 * width + x. Operations on an instance copy or build a fresh BitSet and return a new region, so a
 * region is not changed once it has been returned. The factories fill the grid in one of three
 * ways: from a per-cell predicate, from a polygon by scanline crossings, or by a 4-connected flood
 * fill that compares each pixel with the seed colour. The resulting regions can then be inverted,
 * grown, shrunk or combined with another region of the same size.
 */
package app.zenveto.core.select

import app.zenveto.core.geom.Vec2
import java.util.ArrayDeque
import java.util.BitSet
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.min

class PaintRegion private constructor(val width: Int, val height: Int, private val bits: BitSet) {
    val selectedCount: Int get() = bits.cardinality()

    /**
     * Bounds are checked first, because otherwise an x past the end of a row would read the first
     * bit of the next row.
     */
    fun contains(x: Int, y: Int): Boolean = x in 0..<width && y in 0..<height && bits[y * width + x]

    fun inverted(): PaintRegion {
        val out = copyBits()
        out.flip(0, width * height)
        return PaintRegion(width, height, out)
    }

    fun expand(radius: Int): PaintRegion = morphology(radius, erode = false)

    fun erode(radius: Int): PaintRegion = morphology(radius, erode = true)

    // Separable square structuring element: a sliding-window count per row, then per column.
    private fun morphology(radius: Int, erode: Boolean): PaintRegion {
        require(radius in 0..4096) { "Selection radius must be between 0 and 4096" }
        if (radius == 0) return PaintRegion(width, height, copyBits())
        val horizontal = BitSet(width * height)
        val result = BitSet(width * height)
        val windowSize = radius * 2 + 1
        // Horizontal pass: hits counts the selected cells from x - radius to x + radius in row y.
        // Cells beyond the grid count as unselected, so erosion clears every cell within radius of
        // an edge. Example with radius 1 on row 01110: dilation gives 11111 and erosion gives
        // 00100.
        repeat(height) { y ->
            var hits = 0
            for (delta in 0..min(radius, width - 1)) if (contains(delta, y)) hits++
            repeat(width) { x ->
                val accept = if (erode) hits == windowSize else hits > 0
                if (accept) horizontal.set(y * width + x)
                // Slides the window one step right for the next x, dropping the cell that leaves
                // on the left and adding the cell that enters on the right.
                val leave = x - radius
                val enter = x + radius + 1
                if (leave >= 0 && contains(leave, y)) hits--
                if (enter < width && contains(enter, y)) hits++
            }
        }
        // Runs the same window down each column of the horizontal result rather than the original
        // bits, so the two passes together test a square of side 2 * radius + 1.
        repeat(width) { x ->
            var hits = 0
            for (delta in 0..min(radius, height - 1)) if (horizontal[delta * width + x]) hits++
            repeat(height) { y ->
                val accept = if (erode) hits == windowSize else hits > 0
                if (accept) result.set(y * width + x)
                val leave = y - radius
                val enter = y + radius + 1
                if (leave >= 0 && horizontal[leave * width + x]) hits--
                if (enter < height && horizontal[enter * width + x]) hits++
            }
        }
        return PaintRegion(width, height, result)
    }

    fun combine(other: PaintRegion, operation: Operation): PaintRegion {
        // Set keeps only the other region's cells, Add takes the union of both, and Subtract
        // removes the other region's cells from this one.
        require(width == other.width && height == other.height)
        val out = when (operation) {
            Operation.Set -> other.copyBits()
            Operation.Add -> copyBits().also { it.or(other.bits) }
            Operation.Subtract -> copyBits().also { it.andNot(other.bits) }
        }
        return PaintRegion(width, height, out)
    }

    enum class Operation { Set, Add, Subtract }

    private fun copyBits(): BitSet = bits.clone() as BitSet

    companion object {
        const val MAX_CELLS: Int = 2048 * 8192

        fun empty(width: Int, height: Int): PaintRegion {
            // The product is computed as a Long so that oversized grids fail this check instead of
            // overflowing Int.
            require(width > 0 && height > 0 && width.toLong() * height <= MAX_CELLS)
            return PaintRegion(width, height, BitSet(width * height))
        }

        fun matching(width: Int, height: Int, predicate: (Int, Int) -> Boolean): PaintRegion {
            val region = empty(width, height)
            repeat(height) { y -> repeat(width) { x -> if (predicate(x, y)) region.bits.set(y * width + x) } }
            return region
        }

        fun lasso(width: Int, height: Int, points: List<Vec2>): PaintRegion {
            val region = empty(width, height)
            // Fewer than three points, or any non-finite coordinate, yields an empty region.
            if (points.size < 3 || points.any { !it.x.isFinite() || !it.y.isFinite() }) return region
            val startY = floor(points.minOf(Vec2::y).coerceIn(0.0, height.toDouble())).toInt()
            val endY = ceil(points.maxOf(Vec2::y).coerceIn(0.0, height.toDouble())).toInt()
            for (y in startY until endY) {
                val scanY = y + 0.5
                val crossings = mutableListOf<Double>()
                var previous = points.last()
                for (next in points) {
                    // Each edge is tested, starting with the closing edge from the last point back
                    // to the first. An edge crosses the row centre when its ends lie on opposite
                    // sides of scanY. A vertex exactly on scanY counts with the smaller y values,
                    // and horizontal edges never pass the test, so the division for t never has a
                    // zero denominator.
                    if ((previous.y > scanY) != (next.y > scanY)) {
                        val t = (scanY - previous.y) / (next.y - previous.y)
                        crossings += previous.x * (1 - t) + next.x * t
                    }
                    previous = next
                }
                crossings.sort()
                var index = 0
                // Sorted crossings pair up into inside spans under the even-odd rule. A cell is
                // set when its centre x + 0.5 lies at or after the first crossing and before the
                // second. Example: crossings 1.2 and 4.7 give start 1 and end 5, which sets cells
                // 1 to 4. A lone trailing crossing is ignored.
                while (index + 1 < crossings.size) {
                    val start = ceil((crossings[index] - 0.5).coerceIn(0.0, width.toDouble())).toInt()
                    val end = ceil((crossings[index + 1] - 0.5).coerceIn(0.0, width.toDouble())).toInt()
                    if (end > start) region.bits.set(y * width + start, y * width + end)
                    index += 2
                }
            }
            return region
        }

        fun wand(
            width: Int,
            height: Int,
            argb: IntArray,
            x: Int,
            y: Int,
            strength: Int = 0,
            boundary: Boundary = Boundary.Colour,
        ): PaintRegion {
            val output = empty(width, height)
            require(argb.size == width * height && strength in 0..255)
            if (x !in 0..<width || y !in 0..<height) return output
            val seed = argb[y * width + x]
            // Every tested pixel is marked seen, so each pixel is compared at most once. Only
            // matching pixels are queued, so the fill stops at pixels that do not match. Each
            // pixel is compared with the seed colour, and the seed always matches itself.
            val seen = BitSet(argb.size)
            val pending = ArrayDeque<Int>()

            fun enqueue(index: Int) {
                if (!seen[index]) {
                    seen.set(index)
                    if (matches(seed, strength, boundary, argb[index])) {
                        output.bits.set(index)
                        pending.add(index)
                    }
                }
            }

            enqueue(y * width + x)
            while (pending.isNotEmpty()) {
                val index = pending.removeFirst()
                // The px checks stop the left and right neighbours from wrapping into the adjacent
                // rows.
                val px = index % width
                if (px > 0) enqueue(index - 1)
                if (px + 1 < width) enqueue(index + 1)
                if (index >= width) enqueue(index - width)
                if (index + width < argb.size) enqueue(index + width)
            }
            return output
        }

        // Fully transparent pixels match each other regardless of their colour channels.
        private fun matches(seed: Int, tolerance: Int, basis: Boundary, candidate: Int): Boolean {
            val seedAlpha = seed ushr 24
            val candidateAlpha = candidate ushr 24
            // Alpha is compared first under either boundary, and the Opacity boundary stops there.
            // Otherwise red, green and blue must each be within tolerance of the seed. For
            // example, seed red 16 and candidate red 21 differ by 5, so the candidate fails at
            // tolerance 4.
            if (abs(candidateAlpha - seedAlpha) > tolerance) return false
            if (basis == Boundary.Opacity || (seedAlpha == 0 && candidateAlpha == 0)) return true
            return abs(((candidate ushr 16) and 255) - ((seed ushr 16) and 255)) <= tolerance &&
                abs(((candidate ushr 8) and 255) - ((seed ushr 8) and 255)) <= tolerance &&
                abs((candidate and 255) - (seed and 255)) <= tolerance
        }

        enum class Boundary { Colour, Opacity }
    }
}
