package app.zenveto.studio.ui

import app.zenveto.core.doc.CanvasPreset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The view model on the real application and its filesDir, as the gallery drives it. */
@RunWith(RobolectricTestRunner::class)
class EditorViewModelTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test fun newProjectOpensTheEditorAndStaysInTheLibrary() {
        val vm = EditorViewModel(app)
        vm.newProject("Sky", CanvasPreset.Square)
        assertEquals(Screen.Editor, vm.screen)
        assertEquals(1080.0, vm.doc.artboard.width, 0.0)
        vm.closeProject()
        assertEquals(Screen.Gallery, vm.screen)
        assertTrue(vm.projects.any { it.id == vm.doc.id && it.name == "Sky" })
        // A new view model (the next start) reads the same library.
        assertTrue(EditorViewModel(app).projects.any { it.name == "Sky" })
    }
}
