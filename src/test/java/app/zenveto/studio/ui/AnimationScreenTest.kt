/*
 * Drives animation features of EditorScreen through its tags and content descriptions, then checks
 * the EditorViewModel state behind them. Each test builds a fresh view model with a Square project
 * and shows it in a bare compose rule. Some steps call the view model directly, such as drawing
 * the square with pointer events, while the feature under test is reached by tapping the UI.
 * View-model times are in microseconds, so seek(500_000) is half a second; the compose main clock,
 * which drives playback, counts milliseconds.
 */
package app.zenveto.studio.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import app.zenveto.core.anim.Easing
import app.zenveto.core.anim.EasingKind
import app.zenveto.core.anim.MotionPreset
import app.zenveto.core.doc.CanvasPreset
import app.zenveto.core.geom.Vec2
import app.zenveto.studio.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Animation jobs (issue 10) driven through the editor screen: frames panel, timeline, playback, easing, presets. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class AnimationScreenTest {
    @get:Rule val compose = createComposeRule()
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Creates the view model outside any activity and passes it to EditorScreen with empty
     * callbacks and English, so the test holds the very instance the screen edits.
     */
    private fun editor(): EditorViewModel {
        val vm = EditorViewModel(app).apply { newProject("Anim", CanvasPreset.Square) }
        compose.setContent { EditorScreen(vm, {}, {}, "en") }
        compose.waitForIdle()
        return vm
    }

    /**
     * Scrolls first so that a control past the panel's visible edge comes into view before the
     * click.
     */
    private fun tap(tag: String) { compose.onNodeWithTag(tag).performScrollTo().performClick(); compose.waitForIdle() }

    /** The animation dock's control for [tool]: Animate mode, the tool and its panel. */
    private fun dock(tool: Tool) {
        // Several nodes can share the tool's label, so the first match is taken.
        compose.onAllNodesWithContentDescription(app.getString(tool.label)).onFirst().performClick()
        compose.waitForIdle()
    }

    /** A 100×100 rectangle, selected. */
    private fun square(vm: EditorViewModel): String {
        vm.chooseTool(Tool.Shapes)
        vm.pointerDown(Vec2(20.0, 20.0), 0, 1f)
        // Twelve moves at 16 ms steps along the diagonal from (20,20) to (120,120); e.g. i = 6
        // gives (70,70).
        for (i in 1..12) vm.pointerMove(Vec2(20.0 + i * 100 / 12.0, 20.0 + i * 100 / 12.0), i * 16L, 1f)
        vm.pointerUp(Vec2(120.0, 120.0), 220, 1f)
        // single() fails unless the drawn rectangle is the only selected item.
        return vm.selection.single()
    }

    /**
     * Seeks first, because the selection's bounds follow the current time.
     */
    private fun centre(vm: EditorViewModel, t: Long): Vec2 { vm.seek(t); return vm.selectionBounds().center }

    @Test fun framesPanelAddsOrdersDeletesTogglesOnionAndSetsFps() {
        val vm = editor()
        dock(Tool.Frames)
        tap("frames_new")
        // Draws a stroke onto the new frame through raw pointer events.
        vm.pointerDown(Vec2(30.0, 30.0), 0, 1f); vm.pointerMove(Vec2(90.0, 70.0), 16, 1f); vm.pointerUp(Vec2(90.0, 70.0), 32, 1f)
        tap("frame_duplicate"); tap("frame_add"); tap("hold_n")
        // After duplicate, add and hold_n the three frames hold 1, 1 and 2; frame_earlier then
        // moves the held frame one place back.
        assertEquals(listOf(1, 1, 2), vm.selectedFrames()!!.frames.map { it.hold })
        tap("frame_earlier")
        assertEquals(listOf(1, 2, 1), vm.selectedFrames()!!.frames.map { it.hold })
        tap("frame_delete")
        // Deleting leaves two frames, each with one item of content.
        assertEquals(listOf(1, 1), vm.selectedFrames()!!.frames.map { it.content.size })
        assertTrue(vm.onionSkin)
        tap("onion_skin")
        assertFalse(vm.onionSkin)
        // SetProgress sets the fps slider straight to 4, with no drag needed.
        compose.onNodeWithTag("frame_rate").performScrollTo().performSemanticsAction(SemanticsActions.SetProgress) { it(4f) }
        compose.waitForIdle()
        val seq = vm.selectedFrames()!!
        assertEquals(4.0, seq.fps, 0.0)
        // At 4 fps the second frame starts at 0.25 s; the scene shows its stroke there.
        vm.seek(300_000)
        // The scene must contain the node of the second frame's first stroke.
        assertTrue(vm.scene().items.any { it.nodeId == seq.frames[1].content[0].id })
    }

    @Test fun draggingOnTheTimelineScrubs() {
        val vm = editor()
        compose.onNodeWithContentDescription(app.getString(R.string.mode_animate)).performClick()
        compose.waitForIdle()
        // Drags from 10% to 50% of the track's width at a fixed height of 8 px.
        compose.onNodeWithContentDescription(app.getString(R.string.timeline_tracks)).performTouchInput {
            down(Offset(width * 0.1f, 8f)); moveTo(Offset(width * 0.3f, 8f)); moveTo(Offset(width * 0.5f, 8f)); up()
        }
        compose.waitForIdle()
        // The playhead must land at half the duration within 2%; e.g. a 4 s animation allows 2 s ±
        // 80 ms.
        assertEquals(vm.doc.animation.durationUs / 2.0, vm.timeUs.toDouble(), vm.doc.animation.durationUs * 0.02)
    }

    @Test fun playPauseAndLoopRunOnTheFrameClock() {
        val vm = editor()
        // With autoAdvance off, time moves only on advanceTimeBy, so the playhead can be checked
        // at exact moments.
        compose.mainClock.autoAdvance = false
        compose.onNodeWithContentDescription(app.getString(R.string.play)).performClick()
        compose.mainClock.advanceTimeBy(1_000)
        assertTrue(vm.playing)
        // 1 000 ms of clock should give about 1 000 000 µs, within 50 ms.
        assertEquals(1_000_000.0, vm.timeUs.toDouble(), 50_000.0)
        // A whole duration later the playhead has looped round to the same place.
        compose.mainClock.advanceTimeBy(vm.doc.animation.durationUs / 1_000)
        assertTrue(vm.playing)
        assertEquals(1_000_000.0, vm.timeUs.toDouble(), 80_000.0)
        compose.onNodeWithContentDescription(app.getString(R.string.pause)).performClick()
        compose.mainClock.advanceTimeBy(500)
        // Captured after the pause has taken effect; another 500 ms must leave it unchanged.
        val paused = vm.timeUs
        assertFalse(vm.playing)
        compose.mainClock.advanceTimeBy(500)
        assertEquals(paused, vm.timeUs)
    }

    @Test fun easingPickedInTheKeysOptionsShapesTheMotion() {
        val vm = editor()
        val id = square(vm)
        vm.switchMode(Mode.Animate)
        vm.chooseTool(Tool.Keys)
        val c0 = centre(vm, 0)
        vm.seek(1_000_000)
        // Dragging the square 100 px to the right at 1 s adds a key there beside the one at 0.
        vm.pointerDown(c0, 0, 1f); vm.pointerMove(c0 + Vec2(50.0, 0.0), 16, 1f); vm.pointerMove(c0 + Vec2(100.0, 0.0), 32, 1f); vm.pointerUp(c0 + Vec2(100.0, 0.0), 48, 1f)
        assertEquals(listOf(0L, 1_000_000L), vm.keyTimes(id))
        vm.seek(0)
        compose.waitForIdle()
        // ease_in is tapped with the playhead back at 0.
        tap("ease_in")
        // Halfway through in time, the x offset must be 100 times the EaseIn value at 0.5 rather
        // than a straight 50.
        assertEquals(c0.x + 100 * Easing(EasingKind.EaseIn).apply(0.5), centre(vm, 500_000).x, 0.01)
    }

    @Test fun motionPresetFromTheToolPanelMovesTheObject() {
        val vm = editor()
        val id = square(vm)
        dock(Tool.Motion)
        // Selects the square alone before the preset is applied to it.
        vm.selectOnly(id)
        compose.waitForIdle()
        tap("preset_toss")
        val e = vm.doc.animation.effects.single()
        assertEquals(MotionPreset.Toss, e.preset)
        // The preset's motion is written into tracks, whose ids the effect lists.
        assertTrue(e.bakedTrackIds.isNotEmpty())
        val start = centre(vm, 0)
        // At 0.5 s the centre must be more than 10 px from where it starts.
        assertTrue(centre(vm, 500_000).distanceTo(start) > 10.0)
        vm.undo()
        // One undo removes the whole preset effect.
        assertTrue(vm.doc.animation.effects.isEmpty())
    }
}
