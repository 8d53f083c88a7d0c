/*
 * Exercises gallery jobs on a running MainActivity: opening the example, switching language,
 * importing archives and opening a saved project. Results are read from the activity's
 * EditorViewModel and its library. importArchive goes through the real activity-result path: it
 * taps the menu item, takes the request Robolectric recorded and answers it with a file Uri, so
 * the app receives the file as a picker result. saved writes a project into the library and waits
 * until its name is on screen before a test taps it.
 */
package app.zenveto.studio

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import app.zenveto.core.doc.Artboard
import app.zenveto.core.doc.ProjectLibrary
import app.zenveto.core.export.ProjectArchive
import app.zenveto.core.sample.SampleProjects
import app.zenveto.studio.ui.EditorViewModel
import app.zenveto.studio.ui.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/** The gallery's jobs, driven by taps on the running app, with the projects under its filesDir. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class GalleryTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Looked up on each use from the activity's ViewModelStore, so every call gives the same
     * instance while the activity lives.
     */
    private val vm get() = ViewModelProvider(rule.activity)[EditorViewModel::class.java]

    /**
     * Waits up to 10 s and checks the condition only when Compose and the main thread are idle.
     */
    private fun until(what: () -> Boolean) = rule.waitUntil(10_000) { rule.runOnIdle { what() } }
    private fun tap(text: String) = rule.onNodeWithText(text).performClick()
    /**
     * Presses back as the system would, then waits until the gallery is showing again.
     */
    private fun back() {
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        until { vm.screen == Screen.Gallery }
    }
    private fun names() = vm.library.list().map { it.name }.sorted()
    /**
     * Creates the project and refreshes the list on the UI thread; it returns the created document
     * so tests can compare its id and artboard.
     */
    private fun saved(name: String) = rule.runOnUiThread {
        vm.library.create(name, Artboard(400.0, 300.0)).also { vm.refreshProjects() }
    }.also { rule.waitUntil(10_000) { rule.onAllNodes(hasText(name)).fetchSemanticsNodes().isNotEmpty() } }
    /** Opens the gallery menu's archive item and answers the picker with [file]. */
    private fun importArchive(file: File) {
        rule.onNodeWithContentDescription("Menu").performClick()
        tap("Open archive")
        // Robolectric records activities started for a result instead of showing them; the next
        // one is the picker that the menu item launched.
        val shadow = shadowOf(rule.activity)
        val request = shadow.nextStartedActivityForResult
        // Answering with RESULT_OK and a file Uri hands the archive to the app's result callback,
        // as a document picker would.
        rule.runOnUiThread { shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file))) }
    }

    @Test fun exampleOpensInTheEditorAndBackReturns() {
        val before = names()
        tap("Example project")
        until { vm.screen == Screen.Editor }
        // The sample built here is compared with what the editor loaded, by name and node count.
        val cup = SampleProjects.cup()
        assertEquals(cup.name, vm.doc.name)
        assertEquals(cup.nodes.size, vm.doc.nodes.size)
        // A non-empty scene means the loaded nodes produced items to draw.
        assertTrue(rule.runOnIdle { vm.scene().items.isNotEmpty() })
        back()
        rule.onNodeWithText("Example project").assertExists()
        // Opening the example adds it to the library under the sample's name.
        assertEquals((before + cup.name).sorted(), names())
    }

    @Test fun switchingToFrenchShowsFrenchLabels() {
        rule.onNodeWithContentDescription("Menu").performClick()
        tap("Français")
        // AppLanguage.current must report fr right after the tap, before any restart.
        assertEquals("fr", AppLanguage.current(rule.activity))
        // The system restarts the activity in the new language; here the test does it.
        RuntimeEnvironment.setQualifiers("+fr")
        rule.activityRule.scenario.recreate()
        rule.onNodeWithText("Projets").assertExists()
        rule.onNodeWithText("Nouveau projet").assertExists()
    }

    @Test fun importsAnArchiveWrittenByTheAppsExport() {
        val ctx = RuntimeEnvironment.getApplication()
        // A second library under the cache dir, apart from the one the gallery lists, makes a
        // project the gallery has never held.
        val elsewhere = ProjectLibrary(File(ctx.cacheDir, "elsewhere"))
        val doc = elsewhere.create("Shared kite", Artboard(300.0, 200.0))
        val archive = File(ctx.cacheDir, "kite.cyrinkzip")
        // The archive is written by the same ProjectArchive code, with asset files looked up in
        // the other library.
        ProjectArchive.write(doc, elsewhere::assetFile, archive)
        val before = names()
        importArchive(archive)
        // The imported project opens in the editor and stands in the library the gallery lists.
        // (The way back to the gallery is exampleOpensInTheEditorAndBackReturns's.)
        until { vm.screen == Screen.Editor && vm.doc.name == "Shared kite" }
        assertEquals((before + "Shared kite").sorted(), names())
    }

    @Test fun anUnreadableArchiveShowsTheMessage() {
        val junk = File(RuntimeEnvironment.getApplication().cacheDir, "junk.cyrinkzip").apply { writeText("not a zip") }
        val before = names()
        importArchive(junk)
        // The error text can appear only after the picker result is processed, so the test polls
        // the node tree instead of asserting at once.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("This project archive can't be read.")).fetchSemanticsNodes().isNotEmpty() }
        // A failed import leaves the library unchanged.
        assertEquals(before, names())
    }

    @Test fun tappingASavedProjectOpensIt() {
        val doc = saved("Harbour")
        rule.onNodeWithText("Harbour").performClick()
        until { vm.screen == Screen.Editor }
        // The opened document must be the saved one by id, with its 400 × 300 artboard.
        assertEquals(doc.id, vm.doc.id)
        assertEquals(doc.artboard, vm.doc.artboard)
    }
}
