package app.zenveto.studio.ui

import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import app.zenveto.core.doc.CanvasPreset
import app.zenveto.core.doc.PathNode
import app.zenveto.core.doc.allNodes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/** Drawing jobs by touch on the real canvas ([CanvasView]) of a new project. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EditorCanvasTest {
    @get:Rule val compose = createComposeRule()

    private fun openCanvas(): EditorViewModel {
        val vm = EditorViewModel(RuntimeEnvironment.getApplication())
        vm.newProject("Test", CanvasPreset.Square)
        compose.setContent { CanvasView(vm, Modifier.size(400.dp).testTag("canvas")) }
        compose.waitForIdle()
        return vm
    }

    private fun paths(vm: EditorViewModel) = vm.doc.allNodes().filterIsInstance<PathNode>().toList()

    /** A finger drag in screen pixels along [points]. */
    private fun drag(vararg points: Offset) {
        compose.onNodeWithTag("canvas").performTouchInput {
            down(points.first())
            for (p in points.drop(1)) moveTo(p)
            up()
        }
        compose.waitForIdle()
    }

    @Test fun freehandStrokeAddsAPathAndUndoRemovesIt() {
        val vm = openCanvas()
        assertEquals(Screen.Editor, vm.screen)
        vm.activateDrawingTool(Tool.Outline)
        drag(*Array(12) { i -> Offset(100f + i * 20f, 150f + (i % 3) * 15f) })
        assertEquals(1, paths(vm).size)
        vm.undo()
        assertTrue(paths(vm).isEmpty())
    }
}
