/*
 * Launches MainActivity as the app starts, waits for the gallery to settle, writes a PNG of the
 * whole window and prints every text and content description on screen. Native graphics mode makes
 * view.draw render real pixels into the bitmap. The text scan walks the unmerged semantics tree,
 * so labels that merging would fold into a parent are still found, and the assertion needs only
 * three expected strings among them.
 */
package app.zenveto.studio

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The program's start: MainActivity from the app's manifest, a screenshot of what shows
 * (target/screen.png of the app module) and the texts on it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun startShowsTheGallery() {
        rule.waitForIdle()
        // Thumbnails render off the main thread; the shot waits for their spinners to go.
        runCatching {
            rule.waitUntil(20_000) {
                rule.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty()
            }
        }
        val view = rule.activity.window.decorView
        // Sized to the decor view so that the whole window fits in the bitmap.
        val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // Drawing happens on the UI thread, where the view hierarchy may be touched.
        rule.runOnUiThread { view.draw(Canvas(shot)) }
        // The path is relative to the test run's working directory and is made absolute so the
        // printed path can be opened.
        val png = File("target/screen.png").absoluteFile
        png.parentFile?.mkdirs()
        png.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The matcher accepts every node; blank strings and duplicates are dropped after the
        // flatten.
        val texts = rule.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { n ->
                n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                    n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
            }
            .filter { it.isNotBlank() }.distinct()
        println("Screenshot: $png")
        println("Texts on screen:")
        texts.forEach { println("  $it") }
        assertTrue(texts.containsAll(listOf("Zenveto Studio", "New project", "Example project")))
    }
}
