/*
 * Tests StudioUpdateModel's check and download against the HTTPS update server that UpdateFixture
 * starts once and points the app at before each test. Model work runs off the main thread, so
 * await polls busy while draining the Robolectric main looper, then drains it once more so that
 * anything posted to the main thread is run. The server offers stable build 12 and beta build 13.
 * Tests change the installed build, the served file or the manifest URL to reach each status.
 */
package app.zenveto.studio

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** App updates against the stand-in server (stubs/update-server), started here on loopback. */
@RunWith(RobolectricTestRunner::class)
class StudioUpdateModelTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The directory the model downloads into and prunes; tests plant files here and inspect them.
     */
    private val updates = File(app.cacheDir, "updates")

    /**
     * Runs before every test, so each one starts with the manifest property and the package info
     * set afresh.
     */
    @Before fun setUp() = UpdateFixture.install(app)

    /**
     * Gives up after 20 s instead of hanging; a timed-out await then fails on the next assertion.
     */
    private fun StudioUpdateModel.await() = apply {
        val end = System.currentTimeMillis() + 20_000
        // Idling the main looper runs work the model posts there, and the 10 ms sleep lets
        // background threads move on.
        while (busy && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun checkFindsUpdateAndDismissedNoticeStaysHidden() {
        // With no channel set, check reports build 13, the beta one.
        val model = StudioUpdateModel(app).apply { check() }.await()
        assertEquals("available", model.status)
        assertEquals(13, model.release?.build)
        assertTrue(model.showNotice)
        model.dismissNotice()
        // A new model still hides the notice, so the dismissal outlives the instance that recorded
        // it.
        val again = StudioUpdateModel(app).apply { check() }.await()
        assertEquals(13, again.release?.build)
        assertFalse(again.showNotice)
    }

    @Test fun releaseNotAboveTheInstalledBuildIsNotOffered() {
        // Raises the installed build to 12, equal to the stable release.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).longVersionCode = 12
        val model = StudioUpdateModel(app).apply { setBeta(false) }.await()
        assertEquals(12, model.release?.build)
        // 12 is not above 12, so the status is current and no notice shows.
        assertEquals("current", model.status)
        assertFalse(model.showNotice)
        // Nothing is offered, so download leaves the status at current.
        model.download()
        assertEquals("current", model.status)
        // Switching back to beta brings build 13, which is above 12, and the model becomes
        // available.
        model.setBeta(true)
        assertEquals("available", model.await().status)
        assertEquals(13, model.release?.build)
    }

    @Test fun nonOkAnswerAndRedirectFailTheCheck() {
        for (path in listOf("/releases/missing.json", "/releases/latest.json")) {
            // Keeps the server origin and swaps only the path; one path is expected to draw a
            // non-OK answer and the other a redirect, and both must end in failed.
            System.setProperty("zenveto.update.manifest", server.manifest.substringBefore("/releases/") + path)
            assertEquals("failed", StudioUpdateModel(app).apply { check() }.await().status)
        }
    }

    @Test fun downloadVerifiesAndWritesApkAndCheckRemovesOldOnes() {
        updates.mkdirs()
        // Plants three old APKs; after check only zenveto-7.apk remains, so builds 0 and 1 are
        // removed and 7 is kept.
        for (build in listOf(0, 1, 7)) File(updates, "zenveto-$build.apk").writeText("old")
        val model = StudioUpdateModel(app).apply { check() }.await()
        assertEquals(listOf("zenveto-7.apk"), updates.list()!!.sorted())
        model.download()
        model.await()
        assertEquals("ready", model.status)
        assertEquals(100, model.downloadPercent)
        assertEquals(File(updates, "zenveto-13.apk"), model.readyFile)
        // The downloaded bytes must equal the beta file the server holds.
        assertEquals(server.beta.readBytes().toList(), model.readyFile!!.readBytes().toList())
        // Download adds zenveto-13.apk beside the kept build 7.
        assertEquals(listOf("zenveto-13.apk", "zenveto-7.apk"), updates.list()!!.sorted())
    }

    @Test fun tamperedOrOversizedDownloadFailsAndLeavesNoFile() {
        val original = server.stable.readBytes()
        try {
            // Two bad bodies: one with its first byte changed, which keeps the size, and one with
            // an extra byte appended, which keeps the original bytes but grows the size by one.
            for (served in listOf(original.copyOf().also { it[0] = (it[0] + 1).toByte() }, original + 1)) {
                server.stable.writeBytes(served)
                val model = StudioUpdateModel(app).apply { setBeta(false) }.await()
                assertEquals(12, model.release?.build)
                model.download()
                assertEquals("failed", model.await().status)
                // A failed download must leave no partial or finished file in updates.
                assertTrue(updates.list().isNullOrEmpty())
            }
        } finally {
            // Restores the shared server's file, which later tests in the same JVM still read.
            server.stable.writeBytes(original)
        }
    }

    private val server get() = UpdateFixture.server
}
