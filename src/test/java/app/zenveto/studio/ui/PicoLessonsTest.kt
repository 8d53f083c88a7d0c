/*
 * Exercises the guided-lesson flow with a real EditorViewModel and a content block that routes
 * like the app: in the editor only the coach is shown, and only during a lesson; an open learning
 * screen shows PicoLearningScreen; otherwise a lazy column holds the gallery's learning entry. The
 * routing reads vm state, so taps that change screen, learningOpen or the lesson recompose into
 * the next screen. Progress lives in JSON files under filesDir/learning, which tests seed or break
 * directly and then reread through a new view model. The second class runs the same route from
 * MainActivity.
 */
package app.zenveto.studio.ui

import android.app.Application
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.unit.dp
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import app.zenveto.core.learn.Adventure
import app.zenveto.core.learn.LessonProgress
import app.zenveto.core.learn.LessonProgressStore
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Guided lessons through the real view model and the lesson screens: the gallery's learning card,
 * the learning screen and the editor's coach, placed as the gallery and the editor place them.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w420dp-h900dp")
class PicoLessonsTest {
    @get:Rule val rule = createComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val pico = Adventure.Pico.lessons
    private lateinit var vm: EditorViewModel

    /**
     * Must run before any helper; it creates vm and sets the content, which can be done only once
     * per test.
     */
    private fun start() {
        vm = EditorViewModel(app)
        rule.setContent {
            when {
                // Outside a lesson, the editor branch composes nothing.
                vm.screen == Screen.Editor -> if (vm.inPicoLesson) PicoCoach(vm, "en", 180.dp)
                vm.learningOpen -> PicoLearningScreen(vm, "en")
                else -> androidx.compose.foundation.lazy.LazyColumn { item { PicoLearningEntry(vm, "en") } }
            }
        }
    }

    private fun openLearning() {
        // The only node with a scroll-to-index action is the current lazy list, here the gallery
        // column holding the card.
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Guided lessons"))
        rule.onNodeWithText("Guided lessons").performClick()
    }

    private fun openLesson(index: Int) {
        openLearning()
        // After openLearning, the lazy list found is the learning screen's lesson list.
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(pico[index].title.en))
        rule.onNodeWithText(pico[index].title.en).performClick()
        rule.waitForIdle()
    }

    /** Scrolls the coach to one of its buttons and taps it. */
    private fun tapCoach(label: String) {
        // The coach's scrollable column is found by its vertical scroll range, and scrolled until
        // the button is composed and visible.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)).performScrollToNode(hasContentDescription(label))
        rule.onNodeWithContentDescription(label).performClick()
    }

    @Test fun learningScreenOpensFromTheGalleryAndGoesBack() {
        start()
        openLearning()
        rule.onNodeWithText("Choose a story").assertExists()
        rule.onNodeWithContentDescription("Back to projects").performClick()
        rule.onNodeWithText("Choose a story").assertDoesNotExist()
        assertFalse(vm.learningOpen)
    }

    @Test fun choosingAnAdventureShowsItsLessonsAndStoredProgress() {
        // Seeds Zipp's stored progress at step 2 with steps 0 and 1 completed, before the view
        // model reads it.
        LessonProgressStore(File(app.filesDir, "learning/zipp.json")).save(LessonProgress("", 2, setOf(0, 1)))
        start()
        openLearning()
        rule.onNodeWithText("Lilia & Zipp").performScrollTo().performClick()
        assertEquals(Adventure.Zipp, vm.adventure)
        // Two completed steps show as 2 done and 20 points.
        rule.onNodeWithText("2 of ${Adventure.Zipp.lessons.size} steps done · 20 points").assertExists()
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(Adventure.Zipp.lessons[2].title.en))
        // The stored step index 2 is shown 1-based as "Step 3".
        rule.onNodeWithText("Step 3 · you are here").assertExists()
    }

    @Test fun openingALessonOpensItsDrawingWithTheCoach() {
        start()
        openLesson(2)
        assertEquals(Screen.Editor, vm.screen)
        assertTrue(vm.inPicoLesson)
        rule.onNodeWithText(pico[2].title.en).assertExists()
        rule.onNodeWithText(pico[2].recipe.en).assertExists()
    }

    @Test fun coachFoldsAndExpands() {
        start()
        openLesson(0)
        rule.onNodeWithContentDescription("Fold the lesson").performClick()
        rule.onNodeWithText(pico[0].recipe.en).assertDoesNotExist()
        rule.onNodeWithContentDescription("Show the lesson").performClick()
        rule.onNodeWithText(pico[0].recipe.en).assertExists()
    }

    @Test fun visualExampleOpensAndBackClosesIt() {
        start()
        openLesson(1)
        tapCoach("Visual example")
        // The demo state holds the index of the lesson that opened it.
        assertEquals(1, vm.lessonDemo)
        // back returns true when it handles the press itself, here by closing the demo; it runs on
        // the idle UI thread.
        rule.runOnIdle { assertTrue(vm.back()) }
        assertEquals(null, vm.lessonDemo)
    }

    @Test fun finishedStepIsStoredAndThereAfterARestart() {
        start()
        openLesson(0)
        tapCoach("I did it")
        // Finishing step 0 moves the coach to step index 1, shown as "Step 2".
        rule.onNodeWithText("Step 2 of ${pico.size} · YoYo & Pico").assertExists()
        // A fresh view model rereads the file, so the progress must already be on disk.
        val restarted = EditorViewModel(app).lessonProgress
        assertEquals(setOf(0), restarted.completed)
        assertEquals(1, restarted.step)
    }

    @Test fun progressFileThatCannotBeReadOrWrittenShowsTheLessonError() {
        // Writing a file inside learning/pico.json makes that path a folder, so the progress file
        // cannot be read or written.
        File(app.filesDir, "learning/pico.json/x").apply { parentFile!!.mkdirs() }.writeText("a folder, not a file")
        start()
        openLesson(1)
        rule.onNodeWithText("Lesson progress could not be saved or opened.").assertExists()
        // With the error, the lesson does not open and the screen stays on the gallery.
        assertEquals(Screen.Gallery, vm.screen)
    }
}

/** The lesson jobs from the app's start: the gallery's learning card, a lesson in the editor with its coach. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class PicoLessonsFromStartTest {
    /**
     * Launches the real MainActivity, so the gallery and its routing are the app's own.
     */
    @get:Rule val rule = androidx.compose.ui.test.junit4.createAndroidComposeRule<app.zenveto.studio.MainActivity>()
    /**
     * Fetches the view model scoped to the running activity, reading it on each access.
     */
    private val vm get() = androidx.lifecycle.ViewModelProvider(rule.activity)[EditorViewModel::class.java]
    private val pico = Adventure.Pico.lessons

    @Test fun galleryLearningCardOpensALessonInTheEditorWithTheCoach() {
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Guided lessons"))
        rule.onNodeWithText("Guided lessons").performClick()
        rule.onNodeWithText("Choose a story").assertExists()
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(pico[1].title.en))
        rule.onNodeWithText(pico[1].title.en).performClick()
        // Waits up to 10 seconds for the lesson to open the editor.
        rule.waitUntil(10_000) { rule.runOnIdle { vm.screen == Screen.Editor } }
        assertTrue(vm.inPicoLesson)
        rule.onNodeWithText(pico[1].recipe.en).assertExists()
    }
}
