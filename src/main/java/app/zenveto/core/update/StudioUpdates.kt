package app.zenveto.core.update

import java.io.File
import java.security.MessageDigest
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Reads the release manifest and checks downloaded files against it. The manifest is
 * `{"releases": [{"packageName", "version", "build", "channel", "minSdk", "url", "bytes", "sha256"}, ...]}`.
 */
object StudioUpdates {
    @Serializable
    private class Manifest(val releases: List<StudioRelease>)

    private val json = Json { ignoreUnknownKeys = true }

    /** The newest build for this package and SDK; beta channels count only when [includeBeta]. */
    fun latest(text: String, packageName: String, sdk: Int, includeBeta: Boolean): StudioRelease? =
        json.decodeFromString<Manifest>(text).releases
            .filter { it.packageName == packageName && it.minSdk <= sdk && (includeBeta || it.channel == "stable") }
            .maxByOrNull { it.build }

    /** Throws unless [file] has the release's size and SHA-256. */
    fun verify(file: File, release: StudioRelease) {
        require(file.length() == release.bytes) { "Size mismatch" }
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        val hash = digest.digest().joinToString("") { "%02x".format(it) }
        require(hash.equals(release.sha256, ignoreCase = true)) { "SHA-256 mismatch" }
    }
}
