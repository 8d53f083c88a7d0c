/*
 * Keeps a per-id history of a document as numbered gzip frames in a directory under root, plus an
 * "info" properties file holding the largest active time seen and a full flag. record appends a
 * frame only when the encoded text differs from the last frame and both limits allow; after a
 * limit is hit, full stays true and no further frames are written.
 */
package app.zenveto.core.doc

import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Locale
import java.util.Properties
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

/** Keeps gzip-compressed snapshots of a document per id, up to a frame count and a total size limit. */
class DrawingJournal69(private val root: File, private val maxFrames: Int = 600, private val maxBytes: Long = 32L shl 20) {
    init {
        require(maxFrames >= 2 && maxBytes > 0)
    }

    data class Info(val activeMs: Long, val frames: Int, val full: Boolean)

    private fun dir(id: String): File {
        /**
         * Only letters, digits, underscore and hyphen are allowed, so an id cannot hold path
         * separators; an empty id also fails.
         */
        require(id.matches(Regex("[A-Za-z0-9_-]+")))
        return File(root, id).apply { mkdirs() }
    }

    @Synchronized fun info(id: String): Info {
        val d = dir(id)
        val p = Properties()
        // A missing or unreadable info file leaves the defaults: activeMs 0 and full false.
        runCatching { File(d, "info").takeIf(File::exists)?.inputStream()?.use(p::load) }
        val f = files(id)
        return Info(p.getProperty("activeMs")?.toLongOrNull()?.coerceAtLeast(0) ?: 0, f.size, p.getProperty("full") == "true")
    }

    @Synchronized fun files(id: String): List<File> =
        dir(id).listFiles { x -> x.name.matches(Regex("[0-9]{6}\\.gz")) }?.sortedBy(File::getName) ?: emptyList()

    @Synchronized @Throws(IOException::class) fun record(doc: Document, activeMs: Long) {
        val d = dir(doc.id)
        val old = info(doc.id)
        val files = files(doc.id)
        val text = ProjectCodec.encode(doc)
        val last = files.lastOrNull()?.let {
            // An unreadable last frame gives null, which never equals the text, so a new frame is
            // written.
            runCatching { GZIPInputStream(it.inputStream()).bufferedReader(Charsets.UTF_8).use(BufferedReader::readText) }.getOrNull()
        }
        var full = old.full
        if (last != text && !full) {
            val bytes = ByteArrayOutputStream().also { o -> GZIPOutputStream(o).use { it.write(text.toByteArray()) } }.toByteArray()
            // With frames totalling 1000 bytes, maxBytes 1200 and a 300-byte new frame, 1300 >
            // 1200 marks the journal full.
            if (files.size < maxFrames && files.sumOf(File::length) + bytes.size <= maxBytes) {
                val t = File(d, "%06d.gz".format(Locale.ROOT, files.size))
                val tmp = File(d, ".frame.tmp")
                try {
                    // Writing a temp file and renaming it keeps partial writes out of the frame
                    // name pattern.
                    tmp.writeBytes(bytes); check(tmp.renameTo(t))
                } finally {
                    tmp.delete()
                }
            } else full = true
        }
        val p = Properties().apply {
            setProperty("activeMs", maxOf(old.activeMs, activeMs).toString())
            setProperty("full", full.toString())
        }
        val tmp = File(d, ".info.tmp")
        try {
            tmp.outputStream().use { p.store(it, null) }
            Files.move(tmp.toPath(), File(d, "info").toPath(), StandardCopyOption.REPLACE_EXISTING)
        } finally {
            tmp.delete()
        }
    }

    /**
     * Returns null if reading or decoding fails, or if decoding gives no Ok result.
     */
    fun frame(file: File): Document? = runCatching {
        ((ProjectCodec.decode(GZIPInputStream(file.inputStream()).bufferedReader(Charsets.UTF_8).use(BufferedReader::readText))) as? ProjectCodec.DecodeResult.Ok)?.doc
    }.getOrNull()
}
