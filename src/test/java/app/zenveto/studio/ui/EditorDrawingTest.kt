/*
 * Drives drawing tasks end to end on a phone configuration. Tools are picked on the rail through
 * chooseTool, strip and panel buttons are tapped by test tag or content description, and canvas
 * gestures are given in document units that the live viewport turns into screen pixels. editor
 * must run first in every test, because it creates vm and sets the content that each helper reads.
 * Every gesture and tap waits for idle afterwards, so assertions see the document, selection,
 * panel and scene after the UI has handled the input. chooseTool, at the end, is shared with the
 * canvas tests.
 */
package app.zenveto.studio.ui

import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import app.zenveto.core.construct.WidthPreset
import app.zenveto.core.doc.CanvasPreset
import app.zenveto.core.doc.ConstructionNode
import app.zenveto.core.doc.GroupNode
import app.zenveto.core.doc.PathNode
import app.zenveto.core.doc.PathOrigin
import app.zenveto.core.doc.SceneNode
import app.zenveto.core.doc.find
import app.zenveto.core.fit.Assistance
import app.zenveto.core.fit.RecognizedKind
import app.zenveto.core.geom.Rect
import app.zenveto.core.geom.Vec2
import app.zenveto.core.path.Anchor
import app.zenveto.core.path.NodeKind
import app.zenveto.core.select.Selection
import app.zenveto.studio.R
import java.time.Duration
import javax.imageio.ImageIO
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Drawing jobs (issue 9) on the README's phone screen: tools chosen on the rail, touch on the canvas, taps on its strip, rails and panels; export from the menu (issue 11). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class EditorDrawingTest {
    @get:Rule val compose = createComposeRule()
    /**
     * A getter, so each read asks Robolectric for the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Set only by editor; any helper called before it throws UninitializedPropertyAccessException.
     */
    private lateinit var vm: EditorViewModel

    private fun editor() {
        vm = EditorViewModel(app).apply { newProject("Draw", CanvasPreset.Square) }
        compose.setContent { EditorScreen(vm, onExport = vm::openExport, onSetLanguage = {}, currentLang = "en") }
        compose.waitForIdle()
    }

    /**
     * Uses vm.viewport at call time, so the conversion is only correct once the canvas has settled
     * at its current size.
     */
    private fun screen(p: Vec2) = vm.viewport.toScreen(p).let { Offset(it.x.toFloat(), it.y.toFloat()) }

    /** A finger on the canvas through [points] (document units), [steps] moves per leg. */
    private fun drag(vararg points: Vec2, steps: Int = 4) {
        // A panel that opened or closed resizes the canvas and refits the view first.
        compose.waitForIdle()
        // Converted after the wait, so a panel that just resized the canvas does not leave the
        // points aimed at the old view.
        val o = points.map(::screen)
        compose.onNodeWithTag("canvas").performTouchInput {
            down(o[0])
            // Each leg is split into steps equal moves; with steps 4 from (0,0) to (100,0) the
            // finger moves to 25, 50, 75 and 100, and each leg ends exactly on its next point. A
            // single point sends only down and up.
            for (i in 1 until o.size) for (k in 1..steps) moveTo(o[i - 1] + (o[i] - o[i - 1]) * (k / steps.toFloat()))
            up()
        }
        compose.waitForIdle()
    }

    private fun tapAt(x: Double, y: Double) = drag(Vec2(x, y))

    private fun tap(tag: String) {
        // Takes the first node with the tag; failures from performScrollTo are ignored so that
        // nodes outside any scrollable container can still be clicked.
        val node = compose.onAllNodesWithTag(tag).onFirst()
        runCatching { node.performScrollTo() }
        node.performClick(); compose.waitForIdle()
    }

    private fun described(text: String, index: Int = 0) {
        // index chooses among several nodes that share a description, in the order the semantics
        // tree lists them.
        val node = compose.onAllNodesWithContentDescription(text)[index]
        runCatching { node.performScrollTo() }
        node.performClick(); compose.waitForIdle()
    }

    private fun tool(t: Tool) = compose.chooseTool(vm, t)

    /** A shape of [kind] dragged from ([x0],[y0]) to ([x1],[y1]); gives its id. */
    private fun shape(kind: ShapeKind, x0: Double, y0: Double, x1: Double, y1: Double): String {
        tool(Tool.Shapes)
        // The strip tag is built from the lowercased enum name, so ShapeKind.Rect becomes
        // "shape_rect".
        tap("shape_" + kind.name.lowercase())
        drag(Vec2(x0, y0), Vec2(x1, y1))
        // Relies on the new shape being the only selected node after the drag; single throws if
        // the selection is empty or holds more than one node.
        return vm.selection.single()
    }

    /**
     * Throws if the id is no longer in the document.
     */
    private fun node(id: String): SceneNode = vm.doc.find(id)!!
    private fun path(id: String) = node(id) as PathNode
    /**
     * Bounds come from the current scene through Selection.boundsOf, so they reflect transforms
     * applied after drawing.
     */
    private fun bounds(id: String): Rect = Selection.boundsOf(vm.scene(), node(id))
    private fun anchors(id: String): List<Anchor> = path(id).geometry.contours.flatMap { it.anchors }

    private fun loop(cx: Double, cy: Double, r: Double) =
        (0..28).map { i -> val a = 2 * PI * i / 26; Vec2(cx + r * cos(a) * (1 + 0.04 * sin(5 * a)), cy + r * sin(a)) }.toTypedArray()

    @Test fun assistanceLevelsAndShapeKinds() {
        editor()
        tool(Tool.Outline)
        // The assist strip's button switches the view model's assistance level before drawing.
        tap("assist_shapes")
        assertEquals(Assistance.ShapeRecognition, vm.assistance)
        // steps = 1 sends one move per point, so the finger follows the 29 points exactly.
        drag(*loop(300.0, 300.0, 150.0), steps = 1)
        val circle = path(vm.selection.single())
        assertEquals(RecognizedKind.Circle, (circle.origin as PathOrigin.Drawn).recognized)
        assertTrue(circle.geometry.allClosed)
        tap("assist_off")
        // The same loop drawn with assistance off stays as drawn, unrecognised and open.
        drag(*loop(700.0, 300.0, 150.0), steps = 1)
        val raw = path(vm.selection.single())
        assertEquals(RecognizedKind.None, (raw.origin as PathOrigin.Drawn).recognized)
        assertFalse(raw.geometry.allClosed)

        // Ellipse, star and polygon from the Shapes strip, each a closed, filled primitive.
        for ((kind, count) in listOf(ShapeKind.Ellipse to 4, ShapeKind.Star to 10, ShapeKind.Polygon to 6)) {
            // Every primitive is drawn in the same box (200,550)–(400,750), below the two loops.
            val p = path(shape(kind, 200.0, 550.0, 400.0, 750.0))
            assertEquals(kind.name, (p.origin as PathOrigin.Primitive).kind)
            assertEquals(count, p.geometry.contours.single().anchors.size)
            assertNotNull(p.style.fill)
        }
    }

    @Test fun colourRowPaintsFillOutlineWidthAndNoColour() {
        editor()
        val id = shape(ShapeKind.Rect, 300.0, 300.0, 600.0, 600.0)
        // The tool-options button opens Panel.Tool, which holds the paint row and the width
        // slider.
        described(app.getString(R.string.tool_options))
        assertEquals(Panel.Tool, vm.panel)
        // Tapped before any target is chosen, paint_none removes the fill and leaves the stroke.
        tap("paint_none")
        assertNull(path(id).style.fill)
        assertNotNull(path(id).style.stroke)
        // Picking the outline target sends the next swatch to the stroke instead of the fill.
        tap("paint_outline")
        described("#3B82F6")
        // The swatch's six hex digits come back with an opaque alpha byte in front.
        assertEquals(0xFF3B82F6, path(id).style.stroke!!.argb)
        // SetProgress drives the slider's semantics action directly with 30, without a drag; the
        // width must then match within 0.5.
        compose.onNodeWithTag("outline_width").performSemanticsAction(SemanticsActions.SetProgress) { it(30f) }
        compose.waitForIdle()
        assertEquals(30.0, path(id).style.strokeWidth, 0.5)
        tap("paint_fill")
        described("#3DBE6B")
        assertEquals(0xFF3DBE6B, path(id).style.fill!!.argb)
    }

    @Test fun constructRibbonTakesAWidthStation() {
        editor()
        tool(Tool.Construct)
        // A ribbon spine of three points with eight moves per leg, almost level around y 400–410.
        drag(Vec2(200.0, 400.0), Vec2(500.0, 410.0), Vec2(850.0, 400.0), steps = 8)
        val id = vm.selection.single()
        assertTrue(node(id) is ConstructionNode)
        // Height before any width station is added, used as the baseline for the widening check.
        val thin = bounds(id).height
        // A press on the ribbon adds a width station there; dragging across widens it.
        drag(Vec2(520.0, 405.0), Vec2(520.0, 330.0), Vec2(520.0, 280.0))
        val spec = (node(id) as ConstructionNode).spec
        // The new station is the active one, so activeStationIndex must be non-null and point at a
        // factor above 1.5.
        assertTrue(spec.stations[vm.activeStationIndex()!!].factor > 1.5)
        assertTrue(bounds(id).height > thin * 1.5)
        // Removing the active station leaves one fewer station and none of the widened ones.
        tap("remove_width_point")
        val left = (node(id) as ConstructionNode).spec.stations
        assertEquals(spec.stations.size - 1, left.size)
        assertTrue(left.none { it.factor > 1.5 })
        // The tool panel's width presets reshape the selected ribbon.
        tap("more")
        described("Leaf")
        // The expected spec is the core Leaf preset applied to the spec captured after widening.
        assertEquals(WidthPreset.Leaf.apply(spec), (node(id) as ConstructionNode).spec)
    }

    @Test fun selectMarqueeLassoSnapScaleRotateAndPivot() {
        editor()
        val a = shape(ShapeKind.Rect, 200.0, 200.0, 400.0, 400.0)
        val b = shape(ShapeKind.Rect, 600.0, 200.0, 800.0, 400.0)
        tool(Tool.Select)
        // A tap on empty canvas clears the selection.
        tapAt(540.0, 650.0)
        assertTrue(vm.selection.isEmpty())
        // The marquee from (100,100) to (900,480) encloses both squares (x 200–800, y 200–400);
        // the selection lists them in drawing order.
        drag(Vec2(100.0, 100.0), Vec2(500.0, 300.0), Vec2(900.0, 480.0))
        assertEquals(listOf(a, b), vm.selection)
        tapAt(540.0, 650.0)
        tap("select_lasso")
        // A lasso around the 150–450 square encloses only a, and its last point comes back near
        // the first to close the loop.
        drag(Vec2(150.0, 150.0), Vec2(450.0, 150.0), Vec2(450.0, 450.0), Vec2(150.0, 450.0), Vec2(150.0, 170.0))
        assertEquals(listOf(a), vm.selection)

        // Dropped just short of b, a snaps edge to edge.
        val ba = bounds(a); val bb = bounds(b)
        // Moves a right by the gap minus 4 units, 196 here, so it lands 4 units short of b's left
        // edge and snaps flush to it with y unchanged.
        drag(ba.center, ba.center + Vec2(bb.minX - ba.maxX - 4.0, 0.0))
        assertEquals(bb.minX, bounds(a).maxX, 1e-6)
        assertEquals(ba.minY, bounds(a).minY, 1e-6)

        // The top-left corner scales about the opposite one.
        val s0 = bounds(a)
        // Pulling the top-left corner 80 units up and left grows the 200-unit square to about 280,
        // with the right edge held in place.
        drag(Vec2(s0.minX, s0.minY), Vec2(s0.minX - 80.0, s0.minY - 80.0))
        val s1 = bounds(a)
        assertTrue(s1.width > s0.width * 1.3)
        assertEquals(s0.maxX, s1.maxX, 1.0)

        // The handle above the box rotates; near 45° it snaps there.
        val c = s1.center
        // The rotate handle sits 36 screen pixels above the box, so that distance is converted to
        // document units and added to half the box height.
        val r = s1.height / 2 + 36 / vm.viewport.scale
        // Seven points sweep from straight up through a quarter turn times 1.02, about 45.9°, so
        // the release lands just past 45° and snaps back to it.
        drag(*(0..6).map { i -> val t = -PI / 2 + PI / 4 * i / 6 * 1.02; Vec2(c.x + r * cos(t), c.y + r * sin(t)) }.toTypedArray(), steps = 1)
        // This assumes s1 is square: rotated by 45°, a square's bounds are √2 times as wide, so
        // 280 becomes about 396, within 2%.
        assertEquals(s1.width * sqrt(2.0), bounds(a).width, s1.width * 0.02)

        // The pivot starts at the centre and snaps to a corner of the box.
        // The phone's pivot is under the context rail's Centres.
        described(app.getString(R.string.center_title65))
        described(app.getString(R.string.pivot_edit))
        // The last node labelled Close is clicked, so the most recently opened sheet is dismissed
        // before the canvas drag.
        compose.onAllNodesWithContentDescription(app.getString(R.string.close)).onLast().performClick()
        val s2 = bounds(a)
        assertEquals(s2.center, vm.pivotPoint())
        // The pivot is dropped 6 units inside the top-right corner and snaps exactly onto it.
        drag(s2.center, Vec2(s2.maxX - 6.0, s2.minY + 6.0))
        assertEquals(Vec2(s2.maxX, s2.minY), vm.pivotPoint())
    }

    @Test fun overlappingObjectsPickerChoosesTheOneBelow() {
        editor()
        val a = shape(ShapeKind.Rect, 200.0, 200.0, 400.0, 400.0)
        val b = shape(ShapeKind.Rect, 300.0, 300.0, 500.0, 500.0)
        // The layers list is closed so it does not add its own "Rect" rows next to the picker's.
        vm.closeLayers()
        tool(Tool.Select)
        // (350,350) lies inside both squares, so the tap opens the overlap picker, listing the
        // top-most first: b, then a.
        tapAt(350.0, 350.0)
        assertEquals(listOf(b, a), vm.overlap)
        // The second "Rect" entry is a, the one underneath; choosing it selects a and closes the
        // picker.
        compose.onAllNodesWithText("Rect")[1].performClick(); compose.waitForIdle()
        assertEquals(listOf(a), vm.selection)
        assertTrue(vm.overlap.isEmpty())
    }

    @Test fun editPointsMoveAnchorAndHandleSetKindInsertAndDelete() {
        editor()
        val id = shape(ShapeKind.Rect, 200.0, 200.0, 500.0, 500.0)
        tool(Tool.Points)
        // The anchor nearest the bottom-right corner is the one the drag below grabs; its id is
        // kept because its position changes.
        val corner = anchors(id).minBy { it.p.distanceTo(Vec2(500.0, 500.0)) }.id
        drag(Vec2(500.0, 500.0), Vec2(530.0, 520.0), Vec2(560.0, 540.0))
        val moved = anchors(id).first { it.id == corner }
        // The corner follows the finger to (560,540), within one unit.
        assertEquals(560.0, moved.p.x, 1.0); assertEquals(540.0, moved.p.y, 1.0)
        // The point-kind button acts on the anchor just dragged, which stays selected.
        described(app.getString(R.string.point_smooth))
        val smooth = anchors(id).first { it.id == corner }
        assertEquals(NodeKind.Smooth, smooth.kind)
        // Dragging the out-handle by (40,60) changes the handle and leaves the anchor position
        // alone.
        drag(smooth.outAbs, smooth.outAbs + Vec2(20.0, 30.0), smooth.outAbs + Vec2(40.0, 60.0))
        val pulled = anchors(id).first { it.id == corner }
        assertNotEquals(smooth.outH, pulled.outH)
        assertEquals(smooth.p, pulled.p)

        // The context rail arms insertion; a tap on the top edge adds a point there.
        described(app.getString(R.string.point_add_mode))
        // (350,200) is the middle of the top edge, which runs 200–500, so insertion turns four
        // anchors into five.
        tapAt(350.0, 200.0)
        assertEquals(5, anchors(id).size)
        // Delete removes the selected point, the one just inserted, which restores four.
        described(app.getString(R.string.point_delete))
        assertEquals(4, anchors(id).size)
    }

    @Test fun penPlacesPullsAHandleAndFinishesAnOpenPath() {
        editor()
        tool(Tool.Pen)
        // A tap places a corner anchor with no handles.
        tapAt(200.0, 300.0)
        // Pressing at (500,300) places the second anchor, and dragging on to (560,380) pulls a
        // handle 100 units long, so its mirrored in-handle is well over 50.
        drag(Vec2(500.0, 300.0), Vec2(530.0, 340.0), Vec2(560.0, 380.0))
        // done finishes the path open, since no tap returned to the first anchor.
        tap("done")
        val c = path(vm.selection.single()).geometry.contours.single()
        assertFalse(c.closed)
        assertEquals(listOf(200.0, 500.0), c.anchors.map { Math.round(it.p.x).toDouble() })
        // The pulled handle bends the curve into the second point.
        assertTrue(c.anchors[1].inH.length > 50.0)
        described(app.getString(R.string.all_tools))
        assertEquals(Panel.Tools, vm.panel)
    }

    @Test fun trimAndExtendByTappingTheCanvas() {
        editor()
        shape(ShapeKind.Rect, 400.0, 300.0, 600.0, 700.0)
        tool(Tool.Pen)
        // A level line at y 500 from x 200 to 850 crosses the rectangle's left and right edges at
        // x 400 and 600.
        tapAt(200.0, 500.0); tapAt(850.0, 500.0); tap("done")
        val line = vm.selection.single()
        tool(Tool.Points)
        described(app.getString(R.string.path_trim))
        // The trim tap at x 500 falls on the piece between the two crossings; a preview appears
        // before anything is applied.
        tapAt(500.0, 500.0)
        assertNotNull(vm.pathCut!!.preview)
        described(app.getString(R.string.apply))
        assertNull(vm.pathCut)
        // Applying cuts out the middle piece, leaving two contours, 200→400 and 600→850.
        assertEquals(listOf(200.0 to 400.0, 600.0 to 850.0),
            path(line).geometry.contours.map { c -> Math.round(c.anchors.first().p.x).toDouble() to Math.round(c.anchors.last().p.x).toDouble() })

        tool(Tool.Pen)
        tapAt(150.0, 650.0); tapAt(300.0, 650.0); tap("done")
        val short = vm.selection.single()
        tool(Tool.Points)
        // With the Points tool, a tap on the short line's end at (300,650) picks that end for
        // extension.
        tapAt(300.0, 650.0)
        described(app.getString(R.string.path_extend))
        // The target tap at (400,600) lies on the rectangle's left edge at x 400, and the extended
        // end reaches that x.
        tapAt(400.0, 600.0)
        described(app.getString(R.string.apply))
        assertEquals(400.0, anchors(short).maxOf { it.p.x }, 1.0)
    }

    @Test fun arrangeOrderFlipDuplicateGroupLockAndDelete() {
        editor()
        val star = shape(ShapeKind.Star, 200.0, 200.0, 400.0, 400.0)
        val box = shape(ShapeKind.Rect, 500.0, 250.0, 700.0, 450.0)
        vm.selectOnly(star)
        tool(Tool.Arrange)
        tap("bring_forward")
        // The star starts first in the list and moves after the box, so doc.nodes lists the
        // bottom-most node first.
        assertEquals(listOf(box, star), vm.doc.nodes.map { it.id })
        val tip = vm.scene().items.first { it.nodeId == star }.geometry!!.contours[0].anchors[0].p.y
        tap("flip_v")
        val flipped = vm.scene().items.first { it.nodeId == star }.geometry!!.contours[0].anchors[0].p.y
        // A vertical flip mirrors each y inside the bounds: new y = maxY − (old y − minY).
        assertEquals(bounds(star).maxY - (tip - bounds(star).minY), flipped, 1e-6)

        tool(Tool.Select)
        // Duplicate selects the new copy alone, which makes three top-level nodes.
        tap("duplicate")
        val copy = vm.selection.single()
        assertEquals(3, vm.doc.nodes.size)
        val x = bounds(copy).center.x
        vm.selectAllObjects()
        tool(Tool.Arrange)
        described(app.getString(R.string.distribute_h))
        described(app.getString(R.string.align_top))
        tool(Tool.Select)
        // assertNotEquals with a delta of 20 requires the copy's centre to move by more than 20
        // units once the three are distributed.
        assertNotEquals(x, bounds(copy).center.x, 20.0)
        assertEquals(bounds(star).minY, bounds(box).minY, 1e-6)
        vm.selectOnly(copy)
        tap("delete")
        assertNull(vm.doc.find(copy))
        vm.selectAllObjects()
        described(app.getString(R.string.group))
        val group = node(vm.selection.single()) as GroupNode
        // Grouping every top-level node leaves one GroupNode selected that holds the star and the
        // box.
        assertEquals(setOf(star, box), group.children.map { it.id }.toSet())
        described(app.getString(R.string.ungroup))
        assertEquals(setOf(star, box), vm.doc.nodes.map { it.id }.toSet())
        vm.selectOnly(box)
        described(app.getString(R.string.layers))
        // The lock button is matched inside the box's own layer row, since every row has one with
        // the same description.
        compose.onNode(hasContentDescription(app.getString(R.string.lock)) and hasAnyAncestor(hasTestTag("layer_$box"))).performClick()
        described(app.getString(R.string.layers))
        assertTrue(node(box).locked)
        // (600,300) is inside the locked box, yet the tap selects nothing.
        tapAt(600.0, 300.0)
        assertTrue(vm.selection.isEmpty())
    }

    // The layers beside the canvas, with their order buttons, are a wide layout's.
    @Config(qualifiers = "w1280dp-h800dp")
    @Test fun layersPanelHidesReordersAndRenames() {
        editor()
        val a = shape(ShapeKind.Rect, 200.0, 200.0, 400.0, 400.0)
        val b = shape(ShapeKind.Ellipse, 500.0, 200.0, 700.0, 400.0)
        // Wide layouts show the layers beside the canvas from the start; the top bar's Layers hides and shows them.
        described(app.getString(R.string.layers))
        assertFalse(vm.layersVisible)
        described(app.getString(R.string.layers))
        assertTrue(vm.layersVisible)
        // Rows run top-most first: b, then a.
        described("Show or hide", 0)
        assertFalse(node(b).visible)
        // Sending b backward from the top row puts it below a: [b, a], bottom first.
        described(app.getString(R.string.send_backward), 0)
        assertEquals(listOf(b, a), vm.doc.nodes.map { it.id })
        // A tap on the row's name selects it; the rename button appears on the selected row.
        compose.onNodeWithTag("layer_$a").performTouchInput { click(Offset(centerLeft.x + 40f, centerY)) }
        tap("rename_$a")
        compose.onNodeWithTag("rename_field").performTextReplacement("Sun")
        tap("rename_done")
        assertEquals("Sun", node(a).name)
        // Undo and redo from the top bar.
        described(app.getString(R.string.undo))
        assertEquals("Rect", node(a).name)
        described(app.getString(R.string.redo))
        assertEquals("Sun", node(a).name)
    }

    @Test fun documentAutosavesAndIsThereAfterARestart() {
        editor()
        shape(ShapeKind.Star, 300.0, 300.0, 600.0, 600.0)
        val drawn = vm.doc
        // Polls up to 200 times: each pass advances the main looper by 100 ms of virtual time and
        // sleeps 5 ms of real time for work off the main thread, so the autosave has at most 20
        // virtual seconds.
        repeat(200) { if (vm.saveStatus != SaveStatus.Saved) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(5) } }
        assertEquals(SaveStatus.Saved, vm.saveStatus)
        // A new view model reads the saved project from disk by id, the same way a restart would.
        val next = EditorViewModel(app)
        next.openProject(drawn.id)
        assertEquals(drawn.nodes, next.doc.nodes)
    }

    @Test fun menuExportWritesThePngThroughTheSheet() {
        editor()
        shape(ShapeKind.Ellipse, 200.0, 200.0, 800.0, 800.0)
        described(app.getString(R.string.menu))
        compose.onNodeWithText("Zenveto Studio 1.0").assertExists()
        // The PNG entry in the menu opens the export sheet in its Choosing state.
        tap("export_Png")
        assertTrue(vm.export is ExportState.Choosing)
        tap("size_small")
        // The last node labelled Export is the sheet's start button, listed after the top bar's.
        compose.onAllNodesWithContentDescription(app.getString(R.string.export)).onLast().performClick()
        // Pumps the main looper until the export leaves Running.
        while (vm.export is ExportState.Running) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
        compose.waitForIdle()
        val png = ImageIO.read(vm.lastExport!!.file)
        // The small size halves the 1080-unit square artboard to 540 pixels.
        assertEquals(540, png.width); assertEquals(540, png.height)
    }
}

/** A tap on [t]'s button in the editor's rail, unless it is the tool already (a second tap opens its options). */
internal fun ComposeContentTestRule.chooseTool(vm: EditorViewModel, t: Tool) {
    if (vm.tool == t) return
    onAllNodesWithContentDescription(RuntimeEnvironment.getApplication().getString(t.label)).onFirst()
        .performScrollTo().assertIsDisplayed().performClick()
    waitForIdle()
    assertEquals(t, vm.tool)
}
