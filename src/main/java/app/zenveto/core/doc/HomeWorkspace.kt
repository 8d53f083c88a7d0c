package app.zenveto.core.doc

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Properties

/**
 * Local, user-facing home workspace metadata: records where projects are shown in
 * the app and how the home shell is configured.
 */
class HomeWorkspace(private val dir: File) {
    /**
     * Stored by name, so renaming an entry sends existing projects to Drawings.
     */
    enum class HomeSpace { Drawings, Elements, Animation, Tween, Inspo, Rigging, Animation3D }

    private val file = File(dir, FILE_NAME)

    init {
        dir.mkdirs()
    }

    /** True once a project has been sorted into any gallery. */
    fun hasCategory(projectId: String): Boolean = read().containsKey("category.${safe(projectId)}")
    /** Artist name shown in the welcome. Falls back to a default name when blank; capped at 24 characters. */
    fun artistName69(): String = read().getProperty("artist_name", "Mira").trim().take(24).ifBlank { "Mira" }
    fun setArtistName69(name: String) { val p = read(); p.setProperty("artist_name", name.trim().take(24).ifBlank { "Mira" }); write(p) }

    /** Advances the welcome's art style (0 the first time) and returns the new index in [0, count). */
    fun nextArtStyle69(count: Int): Int {
        require(count > 0)
        val p = read()
        // A missing or out-of-range stored index counts as -1. With count 3, stored 2 gives 0 and
        // nothing stored gives 0.
        val last = p.getProperty("welcome_style")?.toIntOrNull()?.takeIf { it in 0 until count } ?: -1
        val next = (last + 1) % count
        p.setProperty("welcome_style", next.toString())
        write(p)
        return next
    }

    /** Explicit thumbnail order for a gallery (project ids). */
    fun galleryOrder(space: HomeSpace): List<String> =
        read().getProperty("gallery_order.${space.name}").orEmpty().split(',').filter { it.isNotEmpty() }

    fun setGalleryOrder(space: HomeSpace, ids: List<String>) {
        // Ids must already be safe, which also rules out commas that would split the comma-joined
        // list.
        require(ids.all { it.isNotEmpty() && safe(it) == it })
        val p = read(); p.setProperty("gallery_order.${space.name}", ids.joinToString(",")); write(p)
    }

    /** Whether the frames/lineage border shows on project thumbnails (default on). */
    fun galleryFrames(): Boolean = read().getProperty("gallery_frames") != "false"
    fun setGalleryFrames(on: Boolean) { val p = read(); p.setProperty("gallery_frames", on.toString()); write(p) }

    /** Dark home shell preference (default off). */
    fun darkHome(): Boolean = read().getProperty("dark_home") == "true"
    fun setDarkHome(on: Boolean) { val p = read(); p.setProperty("dark_home", on.toString()); write(p) }

    /** Motion on/off (default on). */
    fun motion(): Boolean = read().getProperty("motion") != "false"
    fun setMotion(on: Boolean) { val p = read(); p.setProperty("motion", on.toString()); write(p) }

    /** The file-manager section a project was last placed into. */
    fun category(projectId: String): HomeSpace =
        read().getProperty("category.${safe(projectId)}")
            ?.let { runCatching { HomeSpace.valueOf(it) }.getOrDefault(HomeSpace.Drawings) }// Unknown value — keep it visible in the default area.
            ?: HomeSpace.Drawings

    fun assign(projectId: String, space: HomeSpace) {
        // Only already-safe ids are accepted, so two different ids cannot share one category key.
        require(safe(projectId) == projectId) { "unsafe project id" }
        require(space != HomeSpace.Inspo) { "Inspo is a reference, not a home" }
        val p = read(); p.setProperty("category.${safe(projectId)}", space.name); write(p)
    }

    /** Active built-in shell palette (0-5). Invalid/missing values fall back to 0. */
    fun palette(): Int = read().getProperty("palette")?.toIntOrNull()?.takeIf { it in 0 until 6 } ?: 0

    fun setPalette(index: Int) {
        require(index in 0 until 6) { "palette index out of range" }
        val p = read(); p.setProperty("palette", index.toString()); write(p)
    }

    /**
     * Unknown saved names fall back to Original instead of throwing.
     */
    fun menuTheme(): MenuTheme = read().getProperty("menu_theme")?.let { saved ->
        MenuTheme.entries.find { it.name == saved }
    } ?: MenuTheme.Original

    fun setMenuTheme(theme: MenuTheme) { val p = read(); p.setProperty("menu_theme", theme.name); write(p) }

    fun restoreThemeDefaultsOnce() {
        val p = read()
        val marker = "theme_defaults_restored"
        if (p.getProperty(marker) == "true") return
        // Clears every theme's appearance keys. The marker limits this to once per file.
        p.stringPropertyNames().filter { it.startsWith("appearance.") }.forEach(p::remove)
        p.setProperty(marker, "true")
        write(p)
    }

    fun appearanceColours(theme: MenuTheme = MenuTheme.Original): Map<AppearanceColour, Long> {
        val p = read()
        return AppearanceColour.entries.mapNotNull { part ->
            val keys = if (theme == MenuTheme.Original)
                // Original also falls back to the light/dark keys. The first value in the opaque
                // range wins, and parts with none are left out.
                sequenceOf(appearanceKey(theme, part), "appearance.light.${part.name}", "appearance.dark.${part.name}")
            else sequenceOf(appearanceKey(theme, part))
            keys.mapNotNull { key -> p.getProperty(key)?.toLongOrNull() }
                .firstOrNull { it in 0xFF000000L..0xFFFFFFFFL }?.let { part to it }
        }.toMap()
    }

    fun setAppearanceColour(part: AppearanceColour, argb: Long, theme: MenuTheme = MenuTheme.Original) {
        // Alpha is forced opaque: 0x123456 is stored as decimal 4279383126 (0xFF123456), inside
        // the range the reader accepts.
        val p = read(); p.setProperty(appearanceKey(theme, part), (argb and 0x00FFFFFF or 0xFF000000).toString()); write(p)
    }

    private fun appearanceKey(theme: MenuTheme, part: AppearanceColour): String =
        if (theme == MenuTheme.Original) "appearance.${part.name}" else "appearance.${theme.name}.${part.name}"

    private fun read(): Properties {
        val p = Properties()
        if (!file.exists()) return p
        // A missing or unparsable file reads as empty, so getters return defaults and the next
        // setter rewrites the file from that empty set.
        return try { file.inputStream().use { p.load(it) }; p } catch (_: Exception) { Properties() }
    }

    private fun write(p: Properties) {
        // The temp file sits in the same directory so the move stays on one filesystem. It relies
        // on init having created the directory.
        val tmp = Files.createTempFile(dir.toPath(), ".home-workspace.", ".tmp")
        try {
            val bytes = ByteArrayOutputStream().also { p.store(it, "Zenveto home workspace") }.toByteArray()
            // Synced before the move so the new bytes are on disk before they replace the old
            // file.
            FileOutputStream(tmp.toFile()).use { it.write(bytes); it.fd.sync() }
            try {
                Files.move(tmp, file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
            } catch (_: AtomicMoveNotSupportedException) {
                Files.move(tmp, file.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
        } finally { Files.deleteIfExists(tmp) }
    }

    /**
     * Maps characters outside [A-Za-z0-9_-] to '_', e.g. "a.b" becomes "a_b"; an empty id becomes
     * "_".
     */
    private fun safe(id: String): String = id.replace(Regex("[^A-Za-z0-9_-]"), "_").ifEmpty { "_" }

    enum class MenuTheme { Original, Forest, Ocean, JapaneseInk, FrutigerAero, Gyaru }

    /** Named chrome colours. Empty keeps that group's theme default. */
    enum class AppearanceColour { Waves, Stars, Buttons }

    companion object { const val FILE_NAME = "home-workspace.properties" }
}
