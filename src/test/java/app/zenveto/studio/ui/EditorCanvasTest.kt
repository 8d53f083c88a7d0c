/*
 * Runs touch gestures through the real editor screen under Robolectric with native graphics on a
 * fixed phone-sized configuration, then checks the view model's document, selection and viewport.
 * Each test calls openCanvas first, because it creates the project and sets the compose content
 * that every gesture helper targets. Gestures go to the node tagged "canvas" in screen pixels.
 * drag sends down, the moves and up, then waits for idle so the view model has taken the whole
 * gesture before any assertion reads it. paths and centre read the results back from the document
 * and its scene.
 */
package app.zenveto.studio.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performTouchInput
import app.zenveto.core.doc.BooleanNode
import app.zenveto.core.doc.CanvasPreset
import app.zenveto.core.doc.PathNode
import app.zenveto.core.doc.PathOrigin
import app.zenveto.core.doc.allNodes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Drawing jobs by touch on the canvas of a new project's editor, on the README's phone screen; tools chosen on the rail. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class EditorCanvasTest {
    /**
     * The rule owns the composition, and setContent may be called only once per test, so
     * openCanvas is the single place that sets it.
     */
    @get:Rule val compose = createComposeRule()

    private fun openCanvas(): EditorViewModel {
        val vm = EditorViewModel(RuntimeEnvironment.getApplication())
        // The project is created before setContent, so the first composition already shows
        // Screen.Editor rather than the gallery.
        vm.newProject("Test", CanvasPreset.Square)
        compose.setContent { EditorScreen(vm, onExport = vm::openExport, onSetLanguage = {}, currentLang = "en") }
        compose.waitForIdle()
        return vm
    }

    /**
     * Keeps only PathNode entries from allNodes, so boolean results and other node types are not
     * counted.
     */
    private fun paths(vm: EditorViewModel) = vm.doc.allNodes().filterIsInstance<PathNode>().toList()

    /** A finger drag in screen pixels along [points]. */
    private fun drag(points: List<Offset>) {
        // A list with one point sends down and then up with no move, which is how tap works.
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
        compose.onNodeWithTag("canvas").assertIsDisplayed()
        compose.chooseTool(vm, Tool.Outline)
        // Twelve points with x running 100, 120 … 320 and y cycling 150, 165, 180, so the stroke
        // is a short zigzag rather than a straight line.
        drag(List(12) { i -> Offset(100f + i * 20f, 150f + (i % 3) * 15f) })
        assertEquals(1, paths(vm).size)
        // A single undo removes the whole stroke, so the drag is recorded as one undoable step.
        vm.undo()
        assertTrue(paths(vm).isEmpty())
    }

    private fun tap(p: Offset) = drag(listOf(p))

    private fun rect(from: Offset, to: Offset) {
        // The midpoint gives the gesture a move between down and up; for example, (100,100) to
        // (260,220) passes (180,160).
        drag(listOf(from, Offset((from.x + to.x) / 2, (from.y + to.y) / 2), to))
    }

    /** The node's drawn bounds centre, in document units. */
    private fun centre(vm: EditorViewModel, id: String) =
        vm.scene().items.first { it.nodeId == id }.geometry!!.bounds().center

    @Test fun shapeDragAddsAClosedPrimitive() {
        val vm = openCanvas()
        compose.chooseTool(vm, Tool.Shapes)
        vm.shapeKind = ShapeKind.Rect
        rect(Offset(100f, 100f), Offset(260f, 220f))
        val p = paths(vm).single()
        assertTrue(p.origin is PathOrigin.Primitive)
        assertTrue(p.geometry.allClosed)
    }

    @Test fun penPointsCloseOnTheFirstAnchor() {
        val vm = openCanvas()
        compose.chooseTool(vm, Tool.Pen)
        // The fourth tap lands on the first anchor, so it closes the contour instead of adding a
        // point, which leaves three anchors.
        for (p in listOf(Offset(100f, 100f), Offset(300f, 120f), Offset(200f, 300f), Offset(100f, 100f))) tap(p)
        val c = paths(vm).single().geometry.contours.single()
        assertTrue(c.closed)
        assertEquals(3, c.anchors.size)
    }

    @Test fun selectDragMovesTheShape() {
        val vm = openCanvas()
        compose.chooseTool(vm, Tool.Shapes)
        rect(Offset(100f, 100f), Offset(200f, 200f))
        val id = paths(vm).single().id
        val before = centre(vm, id)
        compose.chooseTool(vm, Tool.Select)
        // The finger moves 60 screen pixels right (150 to 210) and none vertically, starting
        // inside the 100–200 square.
        drag(listOf(Offset(150f, 150f), Offset(175f, 150f), Offset(210f, 150f)))
        val moved = centre(vm, id) - before
        // Screen pixels become document units by dividing by the viewport scale, with one screen
        // pixel of slack; at scale 2 the centre moves 30 ± 0.5 units.
        assertEquals(60.0 / vm.viewport.scale, moved.x, 1.0 / vm.viewport.scale)
        assertEquals(0.0, moved.y, 1.0 / vm.viewport.scale)
    }

    @Test fun combineTwoOverlappingShapesMakesABoolean() {
        val vm = openCanvas()
        compose.chooseTool(vm, Tool.Shapes)
        vm.shapeKind = ShapeKind.Rect
        rect(Offset(100f, 100f), Offset(220f, 220f))
        rect(Offset(160f, 160f), Offset(280f, 280f))
        val (first, second) = paths(vm).map { it.id }
        // The shape drawn last stays selected; a tap on the other one adds it.
        compose.chooseTool(vm, Tool.Combine)
        assertEquals(listOf(second), vm.selection)
        // (120,120) lies inside the first square (100–220) but not the second (160–280), so the
        // tap can only add the first.
        tap(Offset(120f, 120f))
        assertEquals(setOf(first, second), vm.selection.toSet())
        vm.applyCombine()
        assertEquals(1, vm.doc.nodes.filterIsInstance<BooleanNode>().size)
    }

    @Test fun twoFingerPinchZoomsTheView() {
        val vm = openCanvas()
        val before = vm.viewport.scale
        compose.onNodeWithTag("canvas").performTouchInput {
            // Two pointers start 100 pixels apart and end 200 apart on the same row, so the spread
            // doubles.
            down(0, Offset(150f, 200f)); down(1, Offset(250f, 200f))
            moveTo(0, Offset(120f, 200f)); moveTo(1, Offset(280f, 200f))
            moveTo(0, Offset(100f, 200f)); moveTo(1, Offset(300f, 200f))
            up(0); up(1)
        }
        compose.waitForIdle()
        // Doubling the spread should raise the scale well past 1.5×, and a two-finger gesture must
        // not leave a path behind.
        assertTrue(vm.viewport.scale > before * 1.5f)
        assertTrue(paths(vm).isEmpty())
        vm.refit()
        // refit brings the scale back to the fitted value it had before the pinch, within 1e-3.
        assertEquals(before, vm.viewport.scale, 1e-3f)
    }
}
