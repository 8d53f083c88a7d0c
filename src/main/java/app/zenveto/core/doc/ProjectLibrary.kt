package app.zenveto.core.doc

import app.zenveto.core.export.ProjectArchive
import java.io.File
import java.io.IOException
import java.io.InputStream

/**
 * The on-device API over the `.zenveto` directory: one file per document, named by its stable id.
 *
 * Anything that pulls bytes in from outside funnels through here: [importAsset] streams a picked file into
 * the content-addressed asset store, counting bytes as it goes and refusing more than the caller's cap.
 * This class depends on no UI framework; it is plain file I/O.
 *
 * Files the codec can't read are moved to [recovered], never deleted. [delete] parks a project in `trash/`
 * rather than destroying it, [restore] brings it back, and [emptyTrash] empties it.
 */
class ProjectLibrary(
  private val dir: File,
  private val clock: () -> Long = System::currentTimeMillis,
) {
  private val trash = File(dir, "trash")
  private val recovered = File(dir, "recovered")

  // The content-addressed asset store: each asset is stored under a name derived from its bytes' SHA-256,
  // so re-picking the same file costs no extra disk.
  val assetDir = File(dir, "assets")

  // Disambiguates ids and probe files created within the same clock tick.
  private var counter = 0

  init { dir.mkdirs() }

  /** One directory entry, preview-safe. [doc] is null when the file can't be opened (see [problem]). */
  data class Entry(
    val id: String,
    val name: String,
    val modifiedMs: Long,
    val doc: Document?,
    val problem: Problem? = null,
  )

  /** Why an [Entry] is inert. [NewerVersion]: written by a newer format version — recognized and refused,
   *  never silently treated as empty or migrated (the file itself is left untouched on disk). */
  enum class Problem { NewerVersion }

  /** Thrown when an imported stream exceeds its byte cap. */
  class TooLarge : IOException("too big")

  /**
   * Any character outside A-Z, a-z, 0-9, '_' and '-' becomes '_', so "a b.c" maps to "a_b_c".
   * Distinct ids differing only in such characters share one file, and an empty id maps to "_".
   */
  private fun safe(id: String) = id.replace(Regex("[^A-Za-z0-9_-]"), "_").ifEmpty { "_" }
  fun fileOf(id: String) = File(dir, "${safe(id)}$EXT")

  /** The library, newest first. Preview-safe by construction: a newer-format file yields an inert
   *  [Entry] (surfaced, not opened); an unreadable file is moved to [recovered] and skipped — so one bad
   *  file can't block the rest. */
  fun list(): List<Entry> {
    // Dotfiles are excluded, and trash/ and recovered/ are directories, so only top-level project
    // files are listed.
    val files = dir.listFiles { f -> f.isFile && f.name.endsWith(EXT) && !f.name.startsWith(".") } ?: return emptyList()
    return files.mapNotNull { f ->
      val key = f.name.removeSuffix(EXT)
      // runCatching turns an exception while reading into NotAProject, so a file that throws is
      // set aside like one that decodes badly.
      when (val r = runCatching { ProjectCodec.load(f) }
        .getOrElse { ProjectCodec.DecodeResult.NotAProject(it.message ?: "io") }) {
        is ProjectCodec.DecodeResult.Ok -> Entry(key, r.doc.name, f.lastModified(), withId(r.doc, key))
        is ProjectCodec.DecodeResult.NewerFormat ->
          Entry(key, key, f.lastModified(), doc = null, problem = Problem.NewerVersion)
        is ProjectCodec.DecodeResult.NotAProject -> { setAside(f); null }
      }
    }.sortedWith(compareByDescending<Entry> { it.modifiedMs }.thenBy { it.id })
  }

  /**
   * The outcome of opening one project file: [Ok] with the document, [Missing] when the file is gone, or
   * [Unreadable] when it exists but can't be opened (e.g. a newer format).
   */
  sealed class Opened {
    data class Ok(val doc: Document) : Opened()
    object Missing : Opened()
    data class Unreadable(val reason: String) : Opened()
  }

  /** Loads a project by id. An unreadable file is set aside (never deleted) and reported, not served. */
  fun load(id: String): Opened {
    val f = fileOf(id)
    if (!f.exists()) return Opened.Missing
    // A newer-format file stays where it is; only a file that isn't a project is moved.
    return when (val r = ProjectCodec.load(f)) {
      is ProjectCodec.DecodeResult.Ok -> Opened.Ok(withId(r.doc, safe(id)))
      is ProjectCodec.DecodeResult.NewerFormat -> Opened.Unreadable("newer format ${r.version}")
      is ProjectCodec.DecodeResult.NotAProject -> { setAside(f); Opened.Unreadable(r.message) }
    }
  }

  /** The canonical file behind a stored [Asset] — what strokes read at draw time. */
  fun assetFile(a: Asset) = File(assetDir, ProjectArchive.storedName(a))

  /**
   * Streams [input] into the content-addressed store and returns an [Asset] the placed image can reference
   * from a page. Throws [TooLarge] when the stream exceeds [maxBytes].
   *
   * Bytes are written with a running count and the read aborts the moment the cap is crossed, so an
   * oversized source fails *mid-stream* rather than landing on internal storage and being rejected after.
   * The destination is derived from the content hash, so a file that was already imported is never
   * written twice.
   */
  fun importAsset(
    id: String,
    input: InputStream,
    mime: String,
    fileName: String,
    maxBytes: Long = Long.MAX_VALUE,
  ): Asset = importAsset(id, input, mime, fileName, maxBytes) { _, _ -> }.first

  /**
   * Streams [input] once, hands the asset and the temporary file holding its bytes to [read], and only
   * *then* moves the file into the store — so a derived version can be produced from the bytes on disk
   * before the asset becomes canonical.
   */
  fun <T> importAsset(
    id: String,
    input: InputStream,
    mime: String,
    fileName: String,
    maxBytes: Long,
    read: (Asset, File) -> T,
  ): Pair<Asset, T> {
    assetDir.mkdirs()
    // The leading dot and the counter keep two imports in the same clock tick from sharing a
    // temporary file.
    val probe = File(assetDir, ".in-${clock()}-${counter++}")
    try {
      var total = 0L
      probe.outputStream().use { out ->
        val buf = ByteArray(64 * 1024)
        while (true) {
          val n = input.read(buf)
          if (n < 0) break
          total += n
          // The check comes before the write. With maxBytes 100, a 100-byte stream passes and a
          // 101-byte one fails, and the chunk that crosses the cap is never written.
          if (total > maxBytes) throw TooLarge()
          out.write(buf, 0, n)
        }
      }
      val sha = ProjectArchive.sha256(probe)
      val asset = Asset(id, mime, sha, total, fileName)
      // This runs before the rename, so if it throws, the finally block discards the probe and
      // nothing reaches the store.
      val result = read(asset, probe)
      val target = assetFile(asset)
      // Content-addressed: a repeat import is the same asset, not a second file.
      if (!target.exists() && !probe.renameTo(target)) error("could not store $fileName")
      return asset to result
    } finally {
      probe.delete() // on success rename already moved it; otherwise discard the leftover or partial copy
    }
  }

  /** Deletes every stored asset no document references — the library GC. It only runs on a
   *  fully-readable library; a leftover orphan is harmless and re-collected next pass. */
  fun removeUnusedAssets() {
    // This listing runs first because it moves unreadable files into recovered/, so the check
    // below sees any it just found.
    val entries = list()
    // A project set aside in `recovered/` was unreadable, not deleted, and may reference assets we can
    // no longer see — so its absence from this listing proves nothing. Skip the sweep while any such
    // file is present.
    if (recovered.listFiles()?.any { it.isFile } == true) return
    // A newer-format entry carries no doc, so its assets are unknown. This early return is also
    // what makes the `!!` below hold.
    if (entries.any { it.doc == null }) return
    // A trashed project can still be restored, so its assets stay live. If any trashed file can't be
    // read, its assets are unknown and the sweep is skipped.
    val trashedEntries = trashed()
    if (trash.listFiles { f -> f.isFile && f.name.endsWith(EXT) }.orEmpty().size != trashedEntries.size) return
    // Compare by stored file name, the same derivation assetFile uses, so every referenced file
    // survives.
    val live = (entries + trashedEntries).flatMap { it.doc!!.assets }.map { assetFile(it).name }.toSet()
    assetDir.listFiles()?.forEach { f -> if (f.isFile && f.name !in live) f.delete() }
  }

  /**
   * Reads a shareable archive into the library as a *copy* under a fresh project id, so it can never
   * clobber (or be confused with) an existing library file. Assets are read into [assetDir].
   */
  fun importArchive(input: InputStream): ProjectArchive.Read =
    when (val r = ProjectArchive.read(input, assetDir)) {
      is ProjectArchive.Read.Ok -> r.copy(doc = addCopyOf(r.doc))
      else -> r
    }

  fun save(doc: Document): Unit = ProjectCodec.saveAtomically(doc, fileOf(doc.id))

  /** Creates a project with a fresh id and persists it. */
  fun create(name: String, artboard: Artboard = Artboard(), intent: ProjectIntent = ProjectIntent.Drawing): Document {
    val doc = Document(id = newId(), name = name, intent = intent, artboard = artboard)
    save(doc)
    return doc
  }

  /** Persists [template] under a NEW id (a copy) — never reuses a dragged-in file's id. */
  fun addCopyOf(template: Document, name: String = template.name): Document {
    val doc = template.copy(id = newId(), name = name)
    save(doc)
    return doc
  }

  /** Copies an existing project under a new id with a new [name]; null if [id] isn't found/readable. */
  fun duplicate(id: String, name: String): Document? = (load(id) as? Opened.Ok)?.let { addCopyOf(it.doc, name) }

  /** Renames a project. The id is unchanged; blank names are ignored. */
  fun rename(id: String, name: String): Document? = (load(id) as? Opened.Ok)?.let { d ->
    d.doc.copy(name = name.trim().ifEmpty { d.doc.name }).also { save(it) }
  }

  /** Moves a project to the Trash — recoverable, never destroyed here. Returns false if not found. */
  fun delete(id: String): Boolean {
    val f = fileOf(id); if (!f.exists()) return false
    // A previously trashed file with the same name is dropped first, because File.renameTo onto an
    // existing file is not guaranteed to succeed.
    trash.mkdirs(); val t = File(trash, f.name); t.delete()
    return f.renameTo(t)
  }

  /** Restores a trashed project. Returns false if it isn't in the Trash or a live one shadows it. */
  fun restore(id: String): Boolean {
    val t = File(trash, "${safe(id)}$EXT")
    // A live file blocks the restore, so restoring never overwrites current work.
    return if (t.exists() && !fileOf(id).exists()) t.renameTo(fileOf(id)) else false
  }

  /** The readable projects in the Trash, newest first. */
  fun trashed(): List<Entry> = trash.listFiles { f -> f.isFile && f.name.endsWith(EXT) }.orEmpty().mapNotNull { f ->
    (runCatching { ProjectCodec.load(f) }.getOrNull() as? ProjectCodec.DecodeResult.Ok)?.let { Entry(f.name.removeSuffix(EXT), it.doc.name, f.lastModified(), it.doc) }
  }.sortedByDescending { it.modifiedMs }

  /** Permanently empties the Trash. */
  fun emptyTrash() { trash.listFiles()?.forEach { it.delete() } }

  /** Imports a legacy single-file project (a collision gets a fresh id, never clobbers). */
  fun migrateLegacy(legacy: File) {
    if (!legacy.exists()) return
    // An exception or any non-Ok result, including a newer format, takes the set-aside branch.
    val r = runCatching { ProjectCodec.load(legacy) }.getOrNull()
    if (r is ProjectCodec.DecodeResult.Ok) {
      // A collision is judged by the file the legacy id would map to.
      val doc = if (fileOf(r.doc.id).exists()) r.doc.copy(id = newId()) else r.doc
      save(doc)
      legacy.delete() // removed only AFTER the carried doc is persisted
    } else {
      setAside(legacy) // never delete an unreadable install's only copy
    }
  }

  private fun setAside(f: File) {
    recovered.mkdirs()
    // The timestamp prefix keeps repeated set-asides of the same file name apart.
    f.renameTo(File(recovered, "${clock()}-${f.name}"))
  }

  private fun newId(): String {
    // Clock plus in-memory counter in base 36; the probe skips any id already used by a live or trashed file.
    var candidate: String
    do {
      // For example, clock 1000 is "rs" in base 36 and counter 0 is "0", giving "prs0". Ids use
      // only [a-z0-9], so safe() leaves them unchanged.
      candidate = "p${clock().toString(36)}${(counter++).toString(36)}"
    } while (fileOf(candidate).exists() || File(trash, "$candidate$EXT").exists())
    return candidate
  }

  /**
   * The file name wins over the id stored inside the document, so a file copied in under another
   * name opens, and later saves, under its own name.
   */
  private fun withId(doc: Document, fileId: String) = if (doc.id == fileId) doc else doc.copy(id = fileId)

  companion object { const val EXT = ".zenveto" }
}
