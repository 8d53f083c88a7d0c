/*
 * Streams an animated GIF into a caller-owned stream. The constructor writes the header, screen
 * descriptor and optional loop block. Each add call builds a per-frame Quantizer, maps pixels to
 * palette indices, writes a graphic control block, an image descriptor with a local colour table,
 * and the Lzw-coded data. finish must be called once, after the last frame: it writes the trailer
 * and flushes but does not close the stream.
 */
package app.zenveto.core.export

import java.io.IOException
import java.io.OutputStream
import kotlin.math.max

/**
 * Dependency-free GIF writer: per frame a graphic control block, a local
 * colour table built by median cut, and LZW-coded pixel indices.
 * [finish] is the explicit, required close.
 */
class GifWriter @Throws(IOException::class) constructor(
    private val out: OutputStream,
    val width: Int,
    val height: Int,
    loop: Boolean = true,
) {
    init {
        // writeShort emits only 16 bits, so both sizes must fit in an unsigned short.
        require(width in 1..0xFFFF && height in 1..0xFFFF)
        out.write("GIF89a".toByteArray(Charsets.US_ASCII))
        writeShort(width); writeShort(height)
        // No global table: every frame carries a local one.
        out.write(0x00) // packed: no global table
        out.write(0)    // background
        out.write(0)    // pixel aspect
        if (loop) {
            // NETSCAPE2.0 application extension marks the animation as looping.
            out.write(byteArrayOf(0x21, 0xFF.toByte(), 0x0B))
            out.write("NETSCAPE2.0".toByteArray(Charsets.US_ASCII))
            // Sub-block of length 3: id 1, then loop count 0 as a little-endian short, which means
            // repeat forever, then a zero terminator.
            out.write(byteArrayOf(0x03, 0x01, 0x00, 0x00, 0x00))
        }
    }

    /** Append one frame with display time [delayCs] (centiseconds). */
    @Throws(IOException::class)
    fun add(argb: IntArray, delayCs: Int) {
        require(argb.size == width * height)
        val quant = Quantizer.build(argb)
        val indices = quant.map(argb)
        val colorCount = quant.palette.size
        // Smallest bit width whose power of two holds colorCount, at least 1: 5 colours give
        // max(1,4)=4, 29 leading zeros, so 3 bits and an 8-entry table; 1 colour gives 1 bit; 256
        // colours give 8 bits.
        val bits = max(1, 32 - max(1, colorCount - 1).countLeadingZeroBits())
        val tableSize = 1 shl bits

        // Graphic control fields: packed flags (0x09 with a transparent index,
        // otherwise 0x04), delay, transparent index.
        val transparent = quant.transparentIndex >= 0
        out.write(byteArrayOf(0x21, 0xF9.toByte(), 0x04))
        // 0x09 sets disposal method 2 (restore to background) plus the transparency flag; 0x04
        // sets disposal method 1 (leave in place) with no transparency.
        out.write(if (transparent) 0x09 else 0x04)
        writeShort(delayCs.coerceIn(0, 0xFFFF))
        out.write(if (transparent) quant.transparentIndex else 0)
        out.write(0)

        // Image descriptor with a local colour table.
        out.write(0x2C)
        writeShort(0); writeShort(0); writeShort(width); writeShort(height)
        // The low three bits store bits-1, so the table the decoder expects has exactly 2^bits
        // entries.
        out.write(0x80 or (bits - 1)) // local table flag + size
        // The size field can only express powers of two, so slots past the palette are padded with
        // black.
        for (i in 0 until tableSize) {
            val c = if (i < quant.palette.size) quant.palette[i] else 0
            out.write((c shr 16) and 0xFF)
            out.write((c shr 8) and 0xFF)
            out.write(c and 0xFF)
        }

        // GIF requires a minimum code size of at least 2, even for a 2-entry table.
        val lzwMin = max(2, bits)
        out.write(lzwMin)
        Lzw.encode(indices, lzwMin, out)
        // Lzw.encode writes only data sub-blocks, so this zero-length sub-block ends the image.
        out.write(0) // block terminator
    }

    @Throws(IOException::class)
    fun finish() { out.write(0x3B); out.flush() }

    /**
     * GIF stores multi-byte fields little-endian.
     */
    private fun writeShort(v: Int) { out.write(v and 0xFF); out.write((v shr 8) and 0xFF) }

    // ------------------------------------------------------------------ //
    // Palette: one adaptive table per frame, written as its local colour table.

    class Quantizer private constructor(
        val palette: IntArray,
        val transparentIndex: Int,
        private val lookup: IntArray, // 32^3 bucket -> palette index
    ) {
        fun map(argb: IntArray): ByteArray {
            val out = ByteArray(argb.size)
            for (i in argb.indices) {
                val c = argb[i]
                // add passes the same array to build and map, so a pixel with alpha below 128 only
                // occurs here when build reserved index 0 for transparency.
                out[i] = if (c ushr 24 < 128) transparentIndex.toByte()
                else lookup[key(c)].toByte()
            }
            return out
        }

        companion object {
            private fun key(c: Int): Int {
                val r = (c shr 16) and 0xFF; val g = (c shr 8) and 0xFF; val b = c and 0xFF
                // 15-bit bucket from the top five bits of each channel: 0xFF8040 gives r=31, g=16,
                // b=8, so 31*1024 + 16*32 + 8 = 32264.
                return ((r shr 3) shl 10) or ((g shr 3) shl 5) or (b shr 3)
            }

            /**
             * Median cut over a 32x32x32 histogram. Deterministic and
             * dither-free.
             */
            fun build(argb: IntArray): Quantizer {
                val hist = IntArray(32 * 32 * 32)
                // Per-bucket channel sums let palette colours be true means instead of bucket
                // corners.
                val rSum = LongArray(hist.size); val gSum = LongArray(hist.size); val bSum = LongArray(hist.size)
                var any = false
                for (c in argb) {
                    if (c ushr 24 < 128) { any = true; continue }
                    val k = key(c)
                    hist[k]++
                    rSum[k] += (c shr 16) and 0xFF
                    gSum[k] += (c shr 8) and 0xFF
                    bSum[k] += c and 0xFF
                }
                val used = (0 until hist.size).filter { hist[it] > 0 }.toIntArray()

                // Reserve index 0 for transparency whenever the frame has any.
                val maxColors = if (any) 255 else 256

                // Boxes are arrays of histogram keys.
                val boxes = mutableListOf<IntArray>()
                // A fully transparent frame leaves no boxes. The loop then finds no box to split,
                // and the palette becomes just the transparent slot.
                if (used.isNotEmpty()) boxes += used
                while (boxes.size < maxColors) {
                    // Split the box with the largest colour range on one channel.
                    var bestBox = -1; var bestRange = 0; var bestChan = 0
                    for (bi in boxes.indices) {
                        val b = boxes[bi]
                        if (b.size < 2) continue
                        for (chan in 0..2) {
                            // Shifts of 10, 5 and 0 select red, green and blue in the bucket key.
                            val shift = 10 - chan * 5
                            var lo = 31; var hi = 0
                            for (k in b) {
                                val v = (k shr shift) and 31
                                if (v < lo) lo = v
                                if (v > hi) hi = v
                            }
                            if (hi - lo > bestRange) { bestRange = hi - lo; bestBox = bi; bestChan = chan }
                        }
                    }
                    if (bestBox < 0) break
                    val b = boxes[bestBox]
                    val shift = 10 - bestChan * 5
                    // Weighted median along the chosen channel.
                    val sorted = b.sortedBy { (it shr shift) and 31 }
                    val total = sorted.sumOf { hist[it].toLong() }
                    // Cuts after the first key where the running count reaches half the total. The
                    // cut is coerced to 1..size-1 so both halves are non-empty: counts [1,1,10]
                    // reach half at i=2, and cut 3 is coerced to 2.
                    var acc = 0L; var cut = 1
                    for (i in sorted.indices) {
                        acc += hist[sorted[i]]
                        if (acc * 2 >= total) { cut = (i + 1).coerceIn(1, sorted.size - 1); break }
                    }
                    boxes[bestBox] = sorted.subList(0, cut).toIntArray()
                    boxes += sorted.subList(cut, sorted.size).toIntArray()
                }

                val colors = mutableListOf<Int>()
                for (b in boxes) {
                    var n = 0L; var r = 0L; var g = 0L; var bl = 0L
                    for (k in b) { n += hist[k]; r += rSum[k]; g += gSum[k]; bl += bSum[k] }
                    // Count-weighted mean of the box's pixels; n is positive because every key in
                    // a box has a non-zero count.
                    colors += ((r / n).toInt() shl 16) or ((g / n).toInt() shl 8) or (bl / n).toInt()
                }
                val transparentIndex = if (any) 0 else -1
                // The transparent slot 0 is black and precedes the real colours.
                val palette = (if (any) listOf(0) + colors else colors).ifEmpty { listOf(0) }.toIntArray()

                val lookup = IntArray(32 * 32 * 32)
                // Real colours occupy 1..n when transparency exists.
                val offset = if (any) 1 else 0
                // Only occupied buckets get a lookup entry, which is enough because map only sees
                // this frame's pixels. Each bucket's mean colour goes to the nearest real palette
                // entry.
                for (k in used) {
                    val r = (rSum[k] / hist[k]).toInt(); val g = (gSum[k] / hist[k]).toInt(); val b = (bSum[k] / hist[k]).toInt()
                    var best = offset; var bestD = Int.MAX_VALUE
                    for (i in offset until palette.size) {
                        val c = palette[i]
                        val dr = r - ((c shr 16) and 0xFF); val dg = g - ((c shr 8) and 0xFF); val db = b - (c and 0xFF)
                        // Weighted: green first, then blue.
                        val d = dr * dr * 2 + dg * dg * 4 + db * db * 3
                        if (d < bestD) { bestD = d; best = i }
                    }
                    lookup[k] = best
                }
                return Quantizer(palette, transparentIndex, lookup)
            }
        }
    }

    // ------------------------------------------------------------------ //
    // LZW (GIF flavor: LSB-first codes, table cleared at 4096 entries).

    object Lzw {
        @Throws(IOException::class)
        fun encode(indices: ByteArray, minCode: Int, out: OutputStream) {
            // For minCode 2: clear is 4, end is 5, the first free code is 6, and codes start 3
            // bits wide.
            val clear = 1 shl minCode
            val end = clear + 1
            var codeSize = minCode + 1
            var nextCode = end + 1
            // Maps prefix code shifted left 8, OR next index, to its code. Codes stay below 4096
            // and indices below 256, so keys never collide.
            val table = HashMap<Int, Int>()

            // Sub-block writer: length byte + up to 255 bytes.
            val block = ByteArray(255)
            var bi = 0
            // Buffers bytes and writes each full 255-byte sub-block with its length byte.
            fun flushByte(b: Int) {
                block[bi++] = b.toByte()
                if (bi == 255) { out.write(255); out.write(block, 0, 255); bi = 0 }
            }
            var bitBuf = 0L; var bitCount = 0
            // Packs codes LSB-first at the current width and writes out every complete byte.
            fun emit(code: Int) {
                bitBuf = bitBuf or (code.toLong() shl bitCount); bitCount += codeSize
                while (bitCount >= 8) { flushByte((bitBuf and 0xFF).toInt()); bitBuf = bitBuf ushr 8; bitCount -= 8 }
            }

            emit(clear)
            if (indices.isNotEmpty()) {
                var prefix = indices[0].toInt() and 0xFF
                for (i in 1 until indices.size) {
                    val k = indices[i].toInt() and 0xFF
                    val key = (prefix shl 8) or k
                    val found = table[key]
                    if (found != null) {
                        prefix = found
                    } else {
                        emit(prefix)
                        // At 4096 codes no entry is added. A clear is emitted, still at 12 bits,
                        // then the table and width reset.
                        if (nextCode == 4096) { emit(clear); table.clear(); nextCode = end + 1; codeSize = minCode + 1 }
                        else {
                            // Widens just before assigning a code that no longer fits: with 3-bit
                            // codes, nextCode 8 raises the width to 4.
                            if (nextCode >= (1 shl codeSize)) codeSize++
                            table[key] = nextCode++
                        }
                        prefix = k
                    }
                }
                // The last pending prefix is never emitted inside the loop.
                emit(prefix)
            }
            emit(end)
            // Leftover bits go out as a final byte, zero-padded in the high bits.
            if (bitCount > 0) flushByte((bitBuf and 0xFF).toInt())
            // Writes the partial last sub-block with its actual length.
            if (bi > 0) { out.write(bi); out.write(block, 0, bi) }
        }
    }
}
