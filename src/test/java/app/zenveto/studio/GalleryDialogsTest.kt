/*
 * Drives the gallery's dialog flows by tapping the running MainActivity and checks each result in
 * the EditorViewModel's project library, not only on screen. Every helper acts on a node found by
 * its text, content description or tag, and until then polls the view model for the expected
 * state. actions scrolls the gallery list to one card's menu button before tapping it. Each round
 * of the preset test leaves the editor through the back dispatcher and waits for the gallery
 * before it starts the next one.
 */
package app.zenveto.studio

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import app.zenveto.core.doc.Artboard
import app.zenveto.core.doc.CanvasPreset
import app.zenveto.studio.ui.EditorViewModel
import app.zenveto.studio.ui.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The gallery's jobs that go through a dialog with a text field (new project, rename), driven by taps on
 * the running app. They run on a screen narrower than the platform's preferred dialog width (320dp): on a
 * wider one Robolectric measures the dialog window at that width and then at the screen's, so the field
 * relayouts on every pass and the test never idles (a bare BasicTextField in a bare Dialog does the same).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w300dp-h700dp-xhdpi")
class GalleryDialogsTest {
    /**
     * Launches MainActivity afresh for each test; the rule gives both the Compose finders and the
     * activity the view model is read from.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * A getter, not a stored value: it asks the provider on each use and gets the single instance
     * of this class held by the activity's ViewModelStore, and rule.activity is only there once
     * the rule has started.
     */
    private val vm get() = ViewModelProvider(rule.activity)[EditorViewModel::class.java]

    /**
     * Polls for up to 10 s, and runs each check inside runOnIdle so the view model is read only
     * after pending recompositions and main-thread work have settled.
     */
    private fun until(what: () -> Boolean) = rule.waitUntil(10_000) { rule.runOnIdle { what() } }
    private fun tap(text: String) = rule.onNodeWithText(text).performClick()
    /**
     * Sorted so that comparisons ignore the order in which the library lists projects.
     */
    private fun names() = vm.library.list().map { it.name }.sorted()
    /**
     * Finds the editable field that hasText matches by its label and replaces its whole content,
     * so earlier input never mixes in.
     */
    private fun field(label: String, text: String) = rule.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)
    /** Opens the card menu of the project called [name]. */
    private fun actions(name: String) {
        // Matches only the menu button inside the card that shows name, so with several cards the
        // ancestor check picks one of them.
        val button = hasContentDescription("Project actions") and hasAnyAncestor(hasText(name))
        // Scrolls the list, the node with a scroll-to-index action, until the button is on screen,
        // so the click below can reach it.
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(button)
        rule.onNode(button).performClick()
        rule.waitForIdle()
    }

    @Test fun newProjectFromEachKindOfPresetOpensInTheEditor() {
        val before = names()
        // Custom comes last and is the only preset that takes its size from the Width and Height
        // fields.
        listOf(CanvasPreset.Square, CanvasPreset.Portrait, CanvasPreset.Landscape, CanvasPreset.Custom).forEach { preset ->
            tap("New project")
            field("Project name", "Made ${preset.name}")
            // Preset chips are tagged preset_ plus the lowercased enum name, e.g. Landscape gives
            // preset_landscape.
            rule.onNodeWithTag("preset_${preset.name.lowercase()}").performClick()
            if (preset == CanvasPreset.Custom) {
                // With width 5000 the test expects Create to be disabled; replacing it with 640 ×
                // 64 makes the size acceptable again.
                field("Width", "5000")
                rule.onNodeWithContentDescription("Create").assertIsNotEnabled()
                field("Width", "640"); field("Height", "64")
            }
            rule.onNodeWithContentDescription("Create").performClick()
            // Waits for both the editor screen and the new name, so an editor still showing the
            // previous project does not count.
            until { vm.screen == Screen.Editor && vm.doc.name == "Made ${preset.name}" }
            // Custom's expected size is the typed 640 × 64, and every other preset's is its own
            // width and height.
            val size = if (preset == CanvasPreset.Custom) 640.0 to 64.0 else preset.width to preset.height
            assertEquals(size, vm.doc.artboard.width to vm.doc.artboard.height)
            // Back goes through the dispatcher on the UI thread, as a system back press would.
            rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
            until { vm.screen == Screen.Gallery }
        }
        // All four new names must be added to what the library held before, with none of them
        // replacing another.
        assertEquals((before + listOf("Made Square", "Made Portrait", "Made Landscape", "Made Custom")).sorted(), names())
    }

    @Test fun cardMenuRenamesDuplicatesAndDeletesWithUndo() {
        // Creates the project directly in the library on the UI thread, then calls refreshProjects
        // so the gallery lists it.
        rule.runOnUiThread { vm.library.create("Lantern", Artboard(400.0, 300.0)); vm.refreshProjects() }
        actions("Lantern"); tap("Rename")
        field("Project name", "Paper lantern")
        // The dialog's confirm button is found by its content description, Rename, not by the text
        // of the menu item tapped above.
        rule.onNodeWithContentDescription("Rename").performClick()
        rule.onNodeWithText("Paper lantern").assertExists()
        val before = names()
        assertTrue("Paper lantern" in before && "Lantern" !in before)
        // Duplicating is expected to add a project named with a " copy" suffix, e.g. Paper lantern
        // gives Paper lantern copy.
        val withCopy = (before + "Paper lantern copy").sorted()
        actions("Paper lantern"); tap("Duplicate")
        until { names() == withCopy }
        actions("Paper lantern copy"); tap("Delete")
        rule.onNodeWithText("Project deleted").assertExists()
        // Deletion has already taken effect while the Project deleted message is showing, before
        // any undo.
        assertEquals(before, names())
        // Undo brings back the deleted copy, so the list returns to its state after duplicating.
        rule.onNodeWithContentDescription("Undo").performClick()
        until { names() == withCopy }
        rule.onNodeWithText("Paper lantern copy").assertExists()
    }
}
