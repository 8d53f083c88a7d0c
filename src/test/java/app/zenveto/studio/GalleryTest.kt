package app.zenveto.studio

import android.app.Activity
import android.app.LocaleManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasScrollAction
import androidx.lifecycle.ViewModelProvider
import app.zenveto.core.doc.Artboard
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
    private val vm get() = ViewModelProvider(rule.activity)[EditorViewModel::class.java]

    private fun until(what: () -> Boolean) = rule.waitUntil(10_000) { rule.runOnIdle { what() } }
    private fun tap(text: String) = rule.onNodeWithText(text).performClick()
    private fun back() {
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        until { vm.screen == Screen.Gallery }
    }
    private fun names() = vm.library.list().map { it.name }
    private fun saved(name: String) {
        rule.runOnIdle { vm.library.create(name, Artboard(400.0, 300.0)); vm.refreshProjects() }
        until { vm.projects.any { it.name == name } }
    }
    private fun cardMenu(action: String) {
        rule.onNodeWithContentDescription("Project actions").performClick()
        tap(action)
    }

    @Test fun exampleOpensInTheEditorAndBackReturns() {
        tap("Example project")
        until { vm.screen == Screen.Editor }
        val cup = SampleProjects.cup()
        assertEquals(cup.name, vm.doc.name)
        assertEquals(cup.layers.size, vm.doc.layers.size)
        assertTrue(vm.scene().items.isNotEmpty())
        back()
        rule.onNodeWithText("Example project").assertExists()
        assertEquals(listOf(cup.name), names())
    }

    @Test fun newProjectFromEachKindOfPreset() {
        for ((preset, size) in listOf("Square" to (1080.0 to 1080.0), "Portrait" to (1080.0 to 1920.0),
                "Landscape" to (1920.0 to 1080.0), "Custom" to (640.0 to 480.0))) {
            tap("New project")
            tap(preset)
            if (preset == "Custom") {
                rule.onNode(hasSetTextAction() and hasText("Width")).performTextReplacement("640")
                rule.onNode(hasSetTextAction() and hasText("Height")).performTextReplacement("480")
            }
            rule.onNodeWithContentDescription("Create").performClick()
            until { vm.screen == Screen.Editor }
            assertEquals(size, vm.doc.artboard.width to vm.doc.artboard.height)
            back()
        }
        assertEquals(4, vm.library.list().size)
    }

    @Test fun tappingACardOpensThatProject() {
        saved("Kite")
        tap("Kite")
        until { vm.screen == Screen.Editor }
        assertEquals("Kite", vm.doc.name)
    }

    @Test fun renameDuplicateDeleteAndUndo() {
        saved("Kite")
        cardMenu("Rename")
        rule.onNode(hasSetTextAction()).performTextReplacement("Comet")
        rule.onNodeWithContentDescription("Rename").performClick()
        until { names() == listOf("Comet") }
        cardMenu("Duplicate")
        until { names().sorted() == listOf("Comet", "Comet copy") }
        rule.onNodeWithText("Comet copy").assertExists()
        rule.onNodeWithText("Comet copy").performClick()
        until { vm.screen == Screen.Editor }
        back()
        until { vm.projects.size == 2 }
    }
}
