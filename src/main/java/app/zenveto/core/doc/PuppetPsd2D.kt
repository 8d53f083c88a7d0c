/*
 * Parses an 8-bit RGB Photoshop document from a byte array into ARGB layers with blend, opacity,
 * visibility and clipping data, and rejects input it cannot reproduce through require and error
 * calls. decode reads the header, then the layer records, then each record's channel data,
 * building mutable Record objects. A later group pass rewrites their path and visibility before
 * they become immutable Raster values. Every byte read goes through Reader, whose section views
 * are bounded sub-ranges of one shared array, so no length field can read past its parent block.
 * Files without layer records fall back to the merged image, and non-fatal gaps are collected as
 * warnings.
 */
package app.zenveto.core.doc

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.util.zip.Inflater
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

object PuppetPsd2D {
    /**
     * Input size bound, checked before any parsing.
     */
    const val MAX_BYTES = 128 * 1024 * 1024
    /**
     * Pixel budget used by size() for each plane and by the running sum of layer areas in decode.
     */
    const val MAX_PIXELS = 16 * 1024 * 1024

    /**
     * Output layer already cropped to the canvas: left and top are canvas coordinates, pixels
     * holds width*height ARGB values row by row, opacity runs 0..1, and clipBase holds the key of
     * the layer it clips to.
     */
    data class Raster(
        val name: String,
        val key: String,
        val left: Int,
        val top: Int,
        val width: Int,
        val height: Int,
        val pixels: IntArray,
        val visible: Boolean,
        val opacity: Float,
        val blend: PuppetBlend2D,
        val clipBase: String?,
    )

    data class Document(
        val width: Int,
        val height: Int,
        val layers: List<Raster>,
        val warnings: List<String>,
    )

    /**
     * Throws instead of returning a partial document: require raises IllegalArgumentException and
     * error raises IllegalStateException.
     */
    fun decode(bytes: ByteArray): Document {
        /**
         * 26 bytes is the fixed header read below: 4 signature, 2 version, 6 reserved, 2 channels,
         * 4 height, 4 width, 2 depth and 2 mode.
         */
        require(bytes.size in 26..MAX_BYTES) { "PSD file is empty or too large" }
        val root = Reader(bytes)
        require(root.text(4) == "8BPS" && root.u16() == 1) { "Use a PSD file, not PSB" }
        root.skip(6)
        val channelCount = root.u16()
        val height = root.len()
        val width = root.len()
        size(width, height)
        // The canvas gets a tighter pixel budget than a single layer
        require(width > 0 && height > 0 && width.toLong() * height <= 8388608L) {
            "PSD canvas exceeds mobile limits"
        }
        require(root.u16() == 8 && root.u16() == 3) { "Use an 8-bit RGB PSD" }
        require(channelCount in 3..56) { "Invalid PSD channel count" }
        /**
         * The resource length is kept so the warning below fires only when resources exist. The
         * layer section becomes its own Reader, which leaves root positioned at the merged image
         * data that the flattened path reads later.
         */
        root.skip(root.len()) // color mode data
        val imageResourceLength = root.len()
        root.skip(imageResourceLength)
        val layerSection = root.section(root.len())
        val warnings = linkedSetOf<String>()
        if (imageResourceLength > 0) {
            warnings += "Photoshop image resources and embedded colour profiles are not applied. RGB raster values are interpreted as sRGB."
        }
        val records = mutableListOf<Record>()
        /**
         * Fewer than 4 bytes leaves no room for a layer info length, so records stays empty and
         * the file is read as flattened.
         */
        if (layerSection.left >= 4) {
            val info = layerSection.section(layerSection.len())
            if (info.left >= 2) {
                // Only the magnitude is used as the record count; the sign is ignored.
                val signed = info.i16()
                require(abs(signed) <= 128) { "PSD has too many layer records" }
                var total = 0L
                repeat(abs(signed)) { index ->
                    val top = info.i32(); val left = info.i32(); val bottom = info.i32(); val right = info.i32()
                    val layerWidth = right.toLong() - left
                    val layerHeight = bottom.toLong() - top
                    require(layerWidth in 0..4096 && layerHeight in 0..4096) { "Invalid PSD layer bounds" }
                    // The area is summed across layers so many medium layers cannot exceed the
                    // budget together; a single 4096x4096 layer already reaches MAX_PIXELS, so any
                    // further non-empty layer fails.
                    total += size(layerWidth.toInt(), layerHeight.toInt())
                    require(total <= MAX_PIXELS) { "PSD layers exceed mobile memory limits" }
                    val layerChannelCount = info.u16()
                    require(layerChannelCount <= 56) { "Invalid PSD layer channels" }
                    // Pairs of signed channel id and byte length; the lengths later cut the
                    // channel data out of info in the same order.
                    val channelLengths = List(layerChannelCount) { info.i16() to info.len() }
                    // The channels map below is keyed by id, so a repeated id would silently
                    // overwrite an earlier plane.
                    require(channelLengths.map { it.first }.distinct().size == channelLengths.size) {
                        "Duplicate PSD channels"
                    }
                    require(info.text(4) == "8BIM") { "Invalid PSD blend signature" }
                    val blendKey = info.text(4)
                    val opacity = info.u8()
                    val clipping = info.u8() != 0
                    val flags = info.u8()
                    info.skip(1) // filler
                    val extra = info.section(info.len())
                    // The extra block holds, in order, the mask data, the blending ranges, the
                    // padded name and the tagged blocks, each read sequentially from the same
                    // Reader.
                    val maskSection = extra.section(extra.len())
                    // 18 bytes covers four bounds plus default value and flags; shorter mask data
                    // is treated as no mask.
                    val legacyMask = if (maskSection.left >= 18) {
                        var mt = maskSection.i32(); var ml = maskSection.i32(); val mb = maskSection.i32(); val mr = maskSection.i32()
                        val default = maskSection.u8()
                        val maskFlags = maskSection.u8()
                        require((maskFlags and 0x10) == 0) { "Rasterize feathered/density masks before import" }
                        val maskWidth = mr.toLong() - ml; val maskHeight = mb.toLong() - mt
                        require(maskWidth in 0..4096 && maskHeight in 0..4096) { "Invalid PSD mask bounds" }
                        size(maskWidth.toInt(), maskHeight.toInt())
                        // With flag 0x01 the bounds are shifted by the layer origin, e.g. layer
                        // left 10 and mask left 5 give 15.
                        if ((maskFlags and 0x01) != 0) { ml += left; mt += top }
                        Mask(ml, mt, maskWidth.toInt(), maskHeight.toInt(), default, maskFlags)
                    } else null
                    val blendRanges = extra.section(extra.len())
                    val compositeRange = blendRanges.data(blendRanges.left)
                    // Each 4-byte group must read 0, 0, 255, 255 to count as untouched; warnings
                    // is a set, so repeated hits add the text once.
                    if (compositeRange.isNotEmpty() && compositeRange.indices.any { compositeRange[it].toInt() and 0xFF != if (it % 4 < 2) 0 else 255 }) {
                        warnings += "Blend If ranges are not reproduced; rasterize those effects for an exact match."
                    }
                    val name = run {
                        val start = extra.pos; val nameLength = extra.u8()
                        // The name is padded so the length byte plus text fills a multiple of 4,
                        // e.g. length 5 consumes 6 bytes and then skips 2.
                        val rawName = extra.text(nameLength); extra.skip((4 - ((extra.pos - start) % 4)) % 4)
                        rawName.ifBlank { "Layer ${index + 1}" }
                    }
                    // Fallback identity, replaced by the lyid block when present.
                    val key = "record-$index"
                    val record = Record(
                        left, top, layerWidth.toInt(), layerHeight.toInt(), channelLengths, blendKey, opacity,
                        flags, clipping, name, key, mask = legacyMask, visible = flags and 0x02 == 0,
                    )
                    // Each tagged block needs a 12-byte header: signature, code and length.
                    while (extra.left >= 12) {
                        val signature = extra.text(4)
                        require(signature in setOf("8BIM", "8B64")) { "Invalid PSD layer block" }
                        val code = extra.text(4)
                        val blockLength = extra.len(); val block = extra.section(blockLength)
                        when (code) {
                            "luni" -> {
                                // The count is in UTF-16 units, so the byte need is doubled.
                                val characters = block.len(); require(characters <= 4096 && characters * 2L <= block.left) { "Invalid PSD layer name" }
                                val longName = block.data(characters * 2).toString(Charsets.UTF_16BE)
                                if (longName.isNotBlank()) { record.name = longName }
                            }
                            "lyid" -> if (block.left >= 4) record.key = "layer-${block.i32()}"
                            "lsct", "lsdk" -> if (block.left >= 4) record.section = block.i32()
                            "GdFl", "PtFl", "SoCo", "SoLd", "TySh", "brit", "curv", "levl", "lfx2", "lrFX", "vmsk", "vsms" ->
                                warnings += "Some Photoshop effects, text or vector data use stored pixel previews; check the imported layers."
                        }
                        // Odd-length blocks carry one pad byte that would otherwise misalign the
                        // next header.
                        if (blockLength % 2 != 0 && extra.left > 0) extra.skip(1)
                    }
                    record.name = record.name.take(100)
                    records += record
                }
                for (record in records) {
                    val channels = mutableMapOf<Int, ByteArray>()
                    for ((id, dataLength) in record.channels) {
                        // The section is taken before the empty-layer skip so info stays aligned
                        // with the next channel even for zero-size layers.
                        val channelData = info.section(dataLength)
                        if (record.width == 0 || record.height == 0) continue
                        when {
                            id in -1..2 -> channels[id] = channel(channelData, record.width, record.height)
                            // The user mask plane is decoded at the mask's own size, not the
                            // layer's.
                            id == -2 && record.mask != null -> channels[id] = channel(channelData, record.mask!!.width, record.mask!!.height)
                        }
                    }
                    // Group markers and empty layers keep pixels null and are dropped in the
                    // import loop.
                    if (record.width <= 0 || record.height <= 0 || record.section != 0) continue
                    require((0..2).all(channels::containsKey)) { "Layer '${record.name}' has no RGB raster preview" }
                    val red = channels.getValue(0); val green = channels.getValue(1); val blue = channels.getValue(2)
                    val alpha = channels[-1]; val user = channels[-2]; val mask = record.mask
                    // Alpha and mask are combined into ARGB, e.g. alpha 200 and mask 128 give
                    // 200*128/255 = 100; an inverted mask turns 128 into 127 and gives 99.
                    record.pixels = IntArray(record.width * record.height) { index ->
                        var alphaValue = alpha?.get(index)?.toInt()?.and(255) ?: 255
                        // Flag bit 2 set leaves the mask unapplied.
                        if (mask != null && user != null && mask.flags and 2 == 0) {
                            val absoluteX = record.left + index % record.width
                            val absoluteY = record.top + index / record.width
                            val maskX = absoluteX - mask.left
                            val maskY = absoluteY - mask.top
                            // Pixels outside the mask rectangle take the mask's default value.
                            var maskValue = if (maskX !in 0 until mask.width || maskY !in 0 until mask.height) mask.default
                            else user[maskY * mask.width + maskX].toInt() and 255
                            if (mask.flags and 4 != 0) maskValue = 255 - maskValue
                            alphaValue = alphaValue * maskValue / 255
                        }
                        (alphaValue shl 24) or (red[index].toInt() and 255 shl 16) or
                            (green[index].toInt() and 255 shl 8) or (blue[index].toInt() and 255)
                    }
                }
            }
        }
        /**
         * With no layer records, the merged image after the layer section is imported as a single
         * layer.
         */
        if (records.isEmpty()) {
            require(channelCount in 3..4) { "Flattened PSD needs RGB or RGBA channels" }
            val compression = root.u16()
            val planes = Array(channelCount) { ByteArray(size(width, height)) }
            when (compression) {
                0 -> for (plane in planes) root.data(plane.size).copyInto(plane)
                1 -> {
                    // All row byte counts for every channel come first, then the row data channel
                    // by channel.
                    val lengths = IntArray(channelCount * height) { root.u16() }
                    for (ch in 0 until channelCount) {
                        val encoded = ByteArrayOutputStream()
                        // Each channel is rebuilt as a standalone stream with compression code 1
                        // and its own row counts, so channel() can decode it unchanged.
                        DataOutputStream(encoded).also { stream ->
                            stream.writeShort(1)
                            for (row in 0 until height) stream.writeShort(lengths[ch * height + row])
                            for (row in 0 until height) stream.write(root.data(lengths[ch * height + row]))
                        }
                        planes[ch] = channel(Reader(encoded.toByteArray()), width, height)
                    }
                }
                else -> error("Flattened PSD supports raw/RLE compression")
            }
            val pixels = IntArray(size(width, height)) { index ->
                val a = if (channelCount == 4) planes[3][index].toInt() and 255 else 255
                (a shl 24) or (planes[0][index].toInt() and 255 shl 16) or
                    (planes[1][index].toInt() and 255 shl 8) or (planes[2][index].toInt() and 255)
            }
            return Document(width, height, listOf(Raster("Image", "merged", 0, 0, width, height, pixels, true, 1f, PuppetBlend2D.Normal, null)), listOf("This PSD contains only a merged image, so it imports as one layer.") + warnings)
        }

        /**
         * In record order a section value of 3 opens a group and 1 or 2 closes it; the stack pairs
         * nested groups.
         */
        val groupStarts = mutableListOf<Int>()
        for (index in records.indices) {
            val record = records[index]
            when (record.section) {
                3 -> groupStarts += index
                1, 2 -> {
                    require(groupStarts.isNotEmpty()) { "Unbalanced PSD group" }
                    val start = groupStarts.removeAt(groupStarts.lastIndex)
                    // A visible group may carry a mask only if that mask is disabled by flag bit
                    // 2.
                    require(!(record.visible && record.mask != null) || record.mask!!.flags and 2 != 0) { "Rasterize masked PSD groups before import" }
                    // A visible group must be fully opaque and either pass-through or normal with
                    // only normal raster members, since the group itself is flattened away.
                    require(!record.visible || (record.opacity == 255 && when (record.blend) {
                        "pass" -> true
                        "norm" -> records.subList(start + 1, index).all { it.blend == "norm" || it.section != 0 }
                        else -> false
                    })) { "Rasterize isolated/transparent PSD groups before import" }
                    // Members inherit the group's hidden state and get its name prefixed; nested
                    // groups prefix again when their outer group closes.
                    for (child in start + 1 until index) {
                        records[child].visible = records[child].visible && record.visible
                        records[child].path = "${record.name} / ${records[child].path}"
                    }
                }
            }
        }
        require(groupStarts.isEmpty()) { "Unbalanced PSD group" }
        val imported = mutableListOf<Raster>(); val bases = mutableMapOf<String, String>(); val keys = linkedSetOf<String>()
        for (record in records) {
            // Records without pixels, such as group markers and empty layers, are skipped here.
            val source = record.pixels ?: continue
            // The layer rectangle is cut to the canvas; layers entirely outside are dropped.
            val left = max(0, record.left); val top = max(0, record.top)
            val right = min(width, record.left + record.width); val bottom = min(height, record.top + record.height)
            if (right <= left || bottom <= top) continue
            val blend = when (record.blend) {
                "norm" -> PuppetBlend2D.Normal; "mul " -> PuppetBlend2D.Multiply; "scrn" -> PuppetBlend2D.Screen
                "lddg" -> PuppetBlend2D.Add
                else -> error("Rasterize unsupported PSD blend '${record.blend}' before import")
            }
            // lyid keys are used as-is; otherwise the path and name form the key, so duplicate
            // names in one group fail below.
            val key = (if (record.key.startsWith("layer-")) record.key else "${record.path}${record.name}").take(160)
            require(keys.add(key)) { "Give duplicate PSD layers unique names before import" }
            // A clipped layer clips to the last imported unclipped layer in the same path.
            val clip = if (record.clipped) bases[record.path] ?: error("PSD clipping base is missing") else null
            if (!record.clipped) bases[record.path] = key
            val croppedWidth = right - left; val croppedHeight = bottom - top
            // Cropping copies from the source offset, e.g. layer left -10 and width 30 on a
            // 100-wide canvas keep 20 columns starting at source x 10.
            val pixels = if (croppedWidth == record.width && croppedHeight == record.height) source else IntArray(croppedWidth * croppedHeight) { index ->
                val x = left - record.left + index % croppedWidth; val y = top - record.top + index / croppedWidth
                source[y * record.width + x]
            }
            imported += Raster((record.path + record.name).take(120), key.take(160), left, top, croppedWidth, croppedHeight, pixels, record.visible, record.opacity / 255f, blend, clip)
        }
        require(imported.size in 1..64) { "PSD needs 1–64 raster layers" }
        return Document(width, height, imported, warnings.toList())
    }

    /**
     * Returns width*height after bounding each side to 4096 and the area to MAX_PIXELS; the Long
     * product keeps the check from overflowing.
     */
    private fun size(width: Int, height: Int): Int {
        require(width in 0..4096 && height in 0..4096 && width.toLong() * height <= MAX_PIXELS) { "PSD layer exceeds mobile memory limits" }
        return width * height
    }

    /**
     * Decodes one channel whose first two bytes select raw, RLE or zlib data, and yields exactly
     * width*height bytes or throws.
     */
    private fun channel(source: Reader, width: Int, height: Int): ByteArray {
        val output = ByteArray(size(width, height))
        val compression = source.u16()
        when (compression) {
            0 -> {
                source.need(output.size)
                source.data(output.size).copyInto(output)
            }
            1 -> {
                // RLE lists every row's byte length before the row data.
                val lengths = IntArray(height) { source.u16() }
                for (y in 0 until height) {
                    val encoded = source.section(lengths[y]); var x = 0
                    while (encoded.left > 0) {
                        // Signed op: 2 copies 3 literal bytes, -3 repeats the next byte 4 times,
                        // and -128 matches neither branch and is skipped.
                        val op = encoded.u8().toByte().toInt()
                        when {
                            op in 0..127 -> {
                                require(x + op + 1 <= width) { "Invalid PSD RLE row" }
                                encoded.data(op + 1).copyInto(output, y * width + x); x += op + 1
                            }
                            op in -127..-1 -> {
                                val count = 1 - op; require(x + count <= width) { "Invalid PSD RLE repeat" }
                                val value = encoded.u8().toByte(); repeat(count) { output[y * width + x++] = value }
                            }
                        }
                    }
                    // Each row must decode to exactly width bytes.
                    require(x == width) { "Incomplete PSD RLE row" }
                }
            }
            2, 3 -> {
                val inflater = Inflater()
                try {
                    // The zlib stream is taken to run to the end of the section.
                    inflater.setInput(source.data(source.left)); var written = 0
                    while (written < output.size && !inflater.finished()) {
                        val count = inflater.inflate(output, written, output.size - written)
                        // A zero return means the inflater needs more input or a dictionary;
                        // failing here avoids an endless loop.
                        require(count > 0) { "Invalid PSD ZIP channel" }; written += count
                    }
                    require(written == output.size && inflater.finished()) { "PSD ZIP channel size mismatch" }
                } finally { inflater.end() }
                if (compression == 3) {
                    // Prediction adds each byte to its left neighbour with byte wraparound, e.g.
                    // 10, 5, 250 becomes 10, 15, 9.
                    for (y in 0 until height) for (x in 1 until width) output[y * width + x] = (output[y * width + x] + output[y * width + x - 1]).toByte()
                }
            }
            else -> error("Unsupported PSD compression $compression")
        }
        return output
    }

    private data class Mask(val left: Int, val top: Int, val width: Int, val height: Int, val default: Int, val flags: Int)

    /**
     * Name, key, section, visibility, path and pixels are rewritten by the tagged blocks, channel
     * decoding and group passes.
     */
    private data class Record(
        val left: Int, val top: Int, val width: Int, val height: Int,
        val channels: List<Pair<Int, Int>>, val blend: String, val opacity: Int, val flags: Int,
        val clipped: Boolean, var name: String, var key: String, var section: Int = 0,
        var mask: Mask? = null, var visible: Boolean = true, var path: String = "",
        var pixels: IntArray? = null,
    )

    /**
     * A bounded view over a shared array; every read checks against end, not the array size.
     */
    private class Reader(val bytes: ByteArray, var pos: Int = 0, val end: Int = bytes.size) {
        val left get() = end - pos
        /**
         * The bound is written as pos <= end - count so a large count cannot overflow pos + count.
         */
        fun need(count: Int) { require(count >= 0 && pos <= end - count) { "Truncated or invalid PSD section" } }
        fun u8(): Int { need(1); return bytes[pos++].toInt() and 255 }
        fun u16(): Int = (u8() shl 8) or u8()
        fun i16(): Int = u16().toShort().toInt()
        fun i32(): Int = (u8() shl 24) or (u8() shl 16) or (u8() shl 8) or u8()
        /**
         * Lengths with the top bit set read as negative and are rejected.
         */
        fun len(): Int = i32().also { require(it >= 0) { "PSD section too large" } }
        fun skip(count: Int) { need(count); pos += count }
        fun data(count: Int): ByteArray { need(count); return bytes.copyOfRange(pos, pos + count).also { pos += count } }
        fun text(count: Int): String = String(data(count), Charsets.ISO_8859_1)
        /**
         * Returns a child view over the next count bytes and advances past them, so the parent
         * resumes after the block however much the child reads.
         */
        fun section(count: Int): Reader { need(count); return Reader(bytes, pos, pos + count).also { pos += count } }
    }
}
