/*
 * Walks UpdateActivity from the first check to the install step, with UpdateFixture supplying the
 * server and the installed package info. The empty compose rule finds the activity's content once
 * ActivityScenario launches it. The toggles are picked by position. After the first is tapped the
 * stable build is listed. The second turns automatic updates off, which is checked in the
 * official-updates preferences. The install is confirmed by the intent Robolectric records: a VIEW
 * of the APK through a content Uri.
 */
package app.zenveto.studio

import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** UpdateActivity against the stand-in server: check, beta and automatic switches, download, install. */
@RunWith(RobolectricTestRunner::class)
class UpdateActivityTest {
    /**
     * An empty rule sets no content of its own, so the launched activity's composition is the one
     * under test.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    private fun waitFor(text: String) =
        rule.waitUntil(20_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test fun checkSwitchDownloadAndInstallHandsTheApkToTheInstaller() {
        UpdateFixture.install(app)
        // Allows package installs so that the install path goes on to start the installer.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        ActivityScenario.launch(UpdateActivity::class.java).use {
            waitFor("A newer compatible build is available.")
            rule.onNodeWithText("Installed: 1.0 · 1").assertExists()
            // Before the switch, the beta 13 release is listed with its size in MB.
            rule.onNodeWithText("BETA · 1.3-beta · 13 · 0.3 MB").assertExists()
            rule.onAllNodes(isToggleable())[0].performClick()
            waitFor("STABLE · 1.2 · 12 · 0.2 MB")
            rule.onAllNodes(isToggleable())[1].performClick()
            // The preference falls back to true when unset, so reading false shows that the switch
            // wrote it.
            assertFalse(app.getSharedPreferences("official-updates", Context.MODE_PRIVATE).getBoolean("automatic", true))
            rule.onNodeWithText("Download update").performClick()
            waitFor("Install update")
            rule.onNodeWithText("Install update").performClick()
            // The install step verifies again off the main thread before it starts the installer.
            val end = System.currentTimeMillis() + 10_000
            // Polls for up to 10 s, letting Compose idle between checks, until an activity start
            // has been recorded.
            while (shadowOf(app).peekNextStartedActivity() == null && System.currentTimeMillis() < end) { Thread.sleep(20); rule.waitForIdle() }
            val intent = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals("application/vnd.android.package-archive", intent.type)
            // The APK is handed over through a content Uri for stable build 12, the release listed
            // after the switch, not as a file path.
            assertEquals("content://app.zenveto.studio.files/updates/zenveto-12.apk", intent.data.toString())
        }
    }
}
