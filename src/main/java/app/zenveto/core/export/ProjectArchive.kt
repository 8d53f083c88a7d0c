package app.zenveto.core.export

import app.zenveto.core.doc.Asset
import app.zenveto.core.doc.Document
import app.zenveto.core.doc.ProjectCodec
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/**
 * `.cyrinkzip`: a project document plus the asset files it uses, so the media
 * travels with the project.
 *
 * On reading, every asset whose manifest `sha256` is set is checked against
 * its bytes; an asset that fails the check is not moved into the asset store.
 */
object ProjectArchive {

    const val PROJECT = "project.zenveto"
    const val ASSETS = "assets/"
    const val EXT = ".cyrinkzip"

    /** How many assets `write` put in, and which it left out. An empty list means the archive is complete. */
    data class Written(val assets: Int, val missing: List<Asset>)

    sealed class Read {
        data class Ok(val doc: Document, val files: Map<String, File>) : Read()
        data class Refused(val reason: String) : Read()
    }

    /**
     * [fileOf] supplies the bytes for each asset; an asset with no file is left
     * out of the archive and listed in [Written.missing]. Returns what went in so
     * the caller can tell "saved everything" from "saved the project but only
     * some media".
     */
    fun write(doc: Document, fileOf: (Asset) -> File?, target: File, cancel: CancelSignal = CancelSignal()): Written =
        ExportRun.toFile(target) { tmp ->
            // The project document is written first, then the assets.
            val missing = mutableListOf<Asset>()
            var n = 0
            ZipOutputStream(tmp.outputStream().buffered()).use { zip ->
                zip.putNextEntry(ZipEntry(PROJECT))
                zip.write(ProjectCodec.encode(doc).toByteArray())
                zip.closeEntry()
                for (a in doc.assets) {
                    // This is checked only between assets, never during one copy.
                    cancel.check()
                    // A directory or a nonexistent path counts as missing.
                    val f = fileOf(a)?.takeIf { it.isFile }
                    if (f == null) { missing += a; continue }
                    zip.putNextEntry(ZipEntry(ASSETS + entryName(a)))
                    f.inputStream().use { it.copyTo(zip) }
                    zip.closeEntry()
                    n++
                }
                Written(n, missing)
            }
        }

    /**
     * Unpacks into a `.import-<time>` staging dir under [assetDir], then moves
     * each asset whose hash checks out into [assetDir] under its stored name.
     * The staging dir is always removed afterwards.
     */
    fun read(input: InputStream, assetDir: File): Read {
        assetDir.mkdirs()
        // Staging sits inside assetDir so the move into the store is a rename within the same
        // directory tree.
        val staging = File(assetDir, ".import-${System.nanoTime()}").apply { mkdirs() }
        val raw = HashMap<String, File>()
        return try {
            val zip = ZipInputStream(input.buffered())
            try {
                var docText: String? = null
                while (true) {
                    val e = zip.nextEntry ?: break
                    val name = e.name
                    if (e.isDirectory) continue
                    when {
                        name == PROJECT -> docText = readLimited(zip).toString(Charsets.UTF_8)
                        name.startsWith(ASSETS) -> {
                            val leaf = name.removePrefix(ASSETS)
                            // Only plain file names: a `../` in the archive
                            // must not land outside the staging dir.
                            if (leaf.isEmpty() || leaf.contains('/') || leaf.contains('\\') || leaf.startsWith(".")) continue
                            val f = File(staging, leaf)
                            f.outputStream().use { copyLimited(zip, it) }
                            // A repeated entry name overwrites the earlier file, and a repeated
                            // project entry likewise replaces docText.
                            raw[leaf] = f
                        }
                    }
                }
                // Returning here still runs both finally blocks.
                val text = docText ?: return Read.Refused("no project inside")
                when (val r = ProjectCodec.decode(text)) {
                    is ProjectCodec.DecodeResult.Ok -> {
                        val doc = r.doc
                        // An asset that is absent or fails its hash check is
                        // kept unchanged and gets no file.
                        val files = HashMap<String, File>()
                        val assets = doc.assets.map { a ->
                            val f = raw[entryName(a)] ?: return@map a
                            val actual = sha256(f)
                            // An empty manifest hash means the bytes are taken unchecked. The
                            // computed hash is lowercase hex, so an uppercase manifest hash fails
                            // here.
                            if (a.sha256.isNotEmpty() && actual != a.sha256) return@map a
                            // Into the asset store under the sha256-addressed name.
                            val named = a.copy(sha256 = actual)
                            val dest = File(assetDir, storedName(named))
                            // With the hash filled in, storedName is always the digest, so an
                            // existing file already holds these bytes and the staged copy is left
                            // for deletion. If the rename fails, the asset keeps its hash but gets
                            // no file.
                            if (dest.exists() || f.renameTo(dest)) files[a.id] = dest
                            named
                        }
                        Read.Ok(doc.copy(assets = assets), files)
                    }
                    is ProjectCodec.DecodeResult.NewerFormat -> Read.Refused("made by a newer Zenveto")
                    is ProjectCodec.DecodeResult.NotAProject -> Read.Refused("not a Zenveto project")
                }
            } finally {
                // Closing the ZipInputStream also closes input.
                zip.close()
            }
        } catch (e: IOException) {
            Read.Refused("damaged archive")
        } catch (e: IllegalStateException) {
            Read.Refused(e.message ?: "damaged archive")
        } finally {
            // This removes whatever was not moved out: failed hash checks, failed renames and
            // entries no asset names.
            staging.deleteRecursively()
        }
    }

    /** The entry name an asset is stored under: the id, safe for a path. */
    fun entryName(a: Asset): String = safe(a.id) + extension(a.fileName)

    /** The name the asset store keys files by: the sha256 if valid, else the safe id. */
    fun storedName(a: Asset): String =
        (a.sha256.takeIf { it.matches(SHA) } ?: safe(a.id)) + extension(a.fileName)

    private fun extension(name: String): String {
        val ext = name.substringAfterLast('.', "")
        // "clip.MP4" gives ".MP4", while "a.tar.gz" gives ".gz" and "noext" gives "".
        return if (ext.isEmpty() || ext.length > 8 || ext.any { !it.isLetterOrDigit() }) "" else ".$ext"
    }

    /**
     * "img/1.png" becomes "img_1_png", and "" becomes "_".
     */
    private fun safe(s: String): String = s.replace(Regex("[^A-Za-z0-9_-]"), "_").ifEmpty { "_" }

    fun sha256(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { s ->
            val buf = ByteArray(1 shl 16)
            while (true) { val n = s.read(buf); if (n < 0) break; md.update(buf, 0, n) }
        }
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    private val SHA = Regex("[0-9a-f]{64}")

    /** No entry may be larger than this. */
    private const val MAX_ENTRY = 200L * 1024 * 1024

    private fun readLimited(zip: ZipInputStream): ByteArray =
        ByteArrayOutputStream().also { copyLimited(zip, it) }.toByteArray()

    private fun copyLimited(zip: ZipInputStream, out: OutputStream) {
        val buf = ByteArray(1 shl 16)
        var total = 0L
        while (true) {
            val n = zip.read(buf)
            if (n < 0) break
            total += n
            // Checked before writing, so at most MAX_ENTRY bytes (209,715,200) reach the output.
            // The IllegalStateException becomes Refused("file too large").
            if (total > MAX_ENTRY) error("file too large")
            out.write(buf, 0, n)
        }
    }
}
