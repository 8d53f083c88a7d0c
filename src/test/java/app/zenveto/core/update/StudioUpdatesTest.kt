/*
 * Checks StudioUpdates. latest reads a JSON release manifest and picks the newest build that
 * matches the package name, fits the device SDK and is on an allowed channel. verify checks a
 * downloaded file against its release's byte count and SHA-256 hex digest, throwing
 * IllegalArgumentException on either mismatch.
 */
package app.zenveto.core.update

import java.io.File
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class StudioUpdatesTest {
    private val manifest = """{"releases":[
        {"packageName":"app.zenveto.studio","version":"1.1","build":11,"channel":"stable","minSdk":26,"url":"https://h/11.apk","bytes":1,"sha256":"a"},
        {"packageName":"app.zenveto.studio","version":"1.3","build":13,"channel":"stable","minSdk":34,"url":"https://h/13.apk","bytes":1,"sha256":"a"},
        {"packageName":"app.zenveto.studio","version":"1.2b","build":12,"channel":"beta","minSdk":26,"url":"https://h/12.apk","bytes":1,"sha256":"a"},
        {"packageName":"app.other","version":"9","build":99,"channel":"stable","minSdk":1,"url":"https://h/99.apk","bytes":1,"sha256":"a"}]}"""

    @Test fun latestPicksNewestForPackageSdkAndChannel() {
        // At SDK 30 without beta, build 13 needs SDK 34 and build 12 is beta, which leaves 11.
        assertEquals(11, StudioUpdates.latest(manifest, "app.zenveto.studio", 30, false)?.build)
        // Allowing beta lets build 12 beat 11.
        assertEquals(12, StudioUpdates.latest(manifest, "app.zenveto.studio", 30, true)?.build)
        // At SDK 34 build 13 qualifies and is the highest for this package; build 99 belongs to
        // another package.
        assertEquals(13, StudioUpdates.latest(manifest, "app.zenveto.studio", 34, true)?.build)
        // Every release for this package needs SDK 26 or more.
        assertNull(StudioUpdates.latest(manifest, "app.zenveto.studio", 25, true))
    }

    @Test fun verifyRejectsWrongSizeOrHash() {
        val file = File.createTempFile("update", ".apk").apply { writeBytes(ByteArray(100) { it.toByte() }) }
        // Lowercase hex of the file's SHA-256, two digits per byte.
        val hash = MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }
        val release = StudioRelease("app.zenveto.studio", "1", 1, "stable", 26, "https://h/1.apk", 100, hash)
        // Matching size and hash throw nothing.
        StudioUpdates.verify(file, release)
        assertThrows(IllegalArgumentException::class.java) { StudioUpdates.verify(file, release.copy(bytes = 101)) }
        // Same size, altered digest.
        assertThrows(IllegalArgumentException::class.java) { StudioUpdates.verify(file, release.copy(sha256 = hash.reversed())) }
    }
}
