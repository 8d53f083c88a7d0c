/*
 * Runs the whole app under Robolectric with a Compose test rule and checks animation work through
 * the real screen. It covers selecting, moving and deleting keys on the timeline's key lane,
 * importing a sound through the document picker and then moving and trimming its bar, and stopping
 * playback when the activity goes to the background. Tests set up with direct EditorViewModel
 * calls and then use touch input on the timeline track, so pixel positions come from the fixed
 * screen configuration and the at and lane helpers. Each UI action is followed by waitForIdle, so
 * the view model and the composition agree before the next assertion.
 */
package app.zenveto.studio

import android.app.Activity
import android.content.Intent
import android.media.MediaFormat
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import app.zenveto.core.audio.Sound
import app.zenveto.core.doc.CanvasPreset
import app.zenveto.core.geom.Vec2
import app.zenveto.studio.ui.EditorViewModel
import app.zenveto.studio.ui.Mode
import app.zenveto.studio.ui.Tool
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.io.FilterInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin

/** Animation jobs (issue 10) in the running app: the timeline's key lane, sound picked in the editor, the background. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class AnimationAppTest {
    /**
     * Launches MainActivity for each test.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * The activity's own view model, so calls here act on the same state the screen shows.
     */
    private val vm get() = ViewModelProvider(rule.activity)[EditorViewModel::class.java]
    private val track get() = rule.onNodeWithContentDescription(rule.activity.getString(R.string.timeline_tracks))

    /**
     * newProject runs on the UI thread, then the test waits for the screen to settle.
     */
    private fun editor(): EditorViewModel = vm.apply { rule.runOnUiThread { newProject("Anim", CanvasPreset.Square) }; rule.waitForIdle() }

    /**
     * Scrolls the tagged node into view first, so the click lands on a visible node.
     */
    private fun tap(tag: String) { rule.onNodeWithTag(tag).performScrollTo().performClick(); rule.waitForIdle() }

    /** The track's x (px) of time [t] and the y of its first lane, as the timeline lays them out. */
    private fun Int.at(t: Long) = 20f + (this - 40f) * t / vm.doc.animation.durationUs
    private val lane = (32 + 14) * 2f

    @Test fun keyLaneSelectsMovesAndDeletesKeys() {
        val vm = editor()
        vm.chooseTool(Tool.Shapes)
        // Draws a square with the Shapes tool from (20, 20) to (120, 120), as twelve pointer moves
        // between down and up.
        vm.pointerDown(Vec2(20.0, 20.0), 0, 1f)
        for (i in 1..12) vm.pointerMove(Vec2(20.0 + i * 100 / 12.0, 20.0 + i * 100 / 12.0), i * 16L, 1f)
        vm.pointerUp(Vec2(120.0, 120.0), 220, 1f)
        val id = vm.selection.single()
        vm.switchMode(Mode.Animate); vm.chooseTool(Tool.Keys)
        val c = vm.selectionBounds().center
        // At 1 s, dragging the object 100 to the right on the Keys tool records a key there. The
        // delete below leaves a key at 0, so the object also has one there.
        vm.seek(1_000_000)
        vm.pointerDown(c, 0, 1f); vm.pointerMove(c + Vec2(50.0, 0.0), 16, 1f); vm.pointerUp(c + Vec2(100.0, 0.0), 32, 1f)
        // Leaves the object deselected at 3 s on the Select tool, so the tap below must change
        // selection, tool and time.
        vm.deselectObject(); vm.seek(3_000_000); vm.chooseTool(Tool.Select)
        rule.waitForIdle()
        // A tap on the key lane's diamond selects its object on the Keys tool, at that key.
        track.performTouchInput { click(Offset(width.at(1_000_000), lane)) }
        rule.waitForIdle()
        assertEquals(listOf(id), vm.selection)
        assertEquals(Tool.Keys, vm.tool)
        assertEquals(1_000_000L, vm.timeUs)
        // Dragging the diamond moves the key (to the frame grid); the scene follows.
        track.performTouchInput {
            down(Offset(width.at(1_000_000), lane))
            for (i in 1..10) moveTo(Offset(width.at(1_000_000 + i * 100_000L), lane))
            up()
        }
        rule.waitForIdle()
        val moved = vm.keyTimes(id)
        // The key lands near 2 s, snapped to a frame, within the test's tolerance.
        assertEquals(2_000_000.0, moved[1].toDouble(), 42_000.0)
        vm.seek(moved[1] / 2)
        // Halfway in time between the key at 0 and the moved key, the object has covered half of
        // its 100 offset.
        assertEquals(c.x + 50, vm.selectionBounds().center.x, 2.0)
        vm.seek(moved[1])
        rule.waitForIdle()
        // With time on the moved key, delete removes that key and leaves only the one at 0.
        tap("key_delete")
        assertEquals(listOf(0L), vm.keyTimes(id))
    }

    @Test fun soundPickedInTheEditorLandsOnTheTimelineMovesAndTrims() {
        val vm = editor()
        // Several nodes may carry the sound tool's description; the first one is clicked.
        rule.onAllNodesWithContentDescription(rule.activity.getString(R.string.tool_sound)).onFirst().performClick()
        rule.waitForIdle()
        tap("sound_add")
        // A 2 s WAV at 8 kHz. Robolectric's MediaExtractor reads no formats of its own: it is handed
        // the WAV's samples for the file the import streams the pick into, and its codec passes them through.
        val samples = ShortArray(16_000) { (sin(2 * PI * 440 * it / 8000) * 16000).toInt().toShort() }
        val raw = ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN).apply { samples.forEach { putShort(it) } }.array()
        // 44 zero bytes in the header position, followed by the raw little-endian samples.
        val wav = File(rule.activity.cacheDir, "beep.wav").apply { writeBytes(ByteArray(44) + raw) }
        val uri = Uri.fromFile(wav)
        // The content resolver serves the WAV for the picked URI. When a read returns end of
        // stream, the import has copied the whole pick into its ".in-" file in the asset
        // directory, so the samples are registered for that path once the copy is complete.
        shadowOf(rule.activity.contentResolver).registerInputStreamSupplier(uri) {
            object : FilterInputStream(wav.inputStream()) {
                override fun read(b: ByteArray, off: Int, len: Int) = super.read(b, off, len).also { n ->
                    if (n < 0) vm.library.assetDir.listFiles { f -> f.name.startsWith(".in-") }!!.forEach {
                        ShadowMediaExtractor.addTrack(DataSource.toDataSource(it.path), MediaFormat.createAudioFormat("audio/raw", 8000, 1), raw)
                    }
                }
            }
        }
        // The add button must have started the document picker; the test answers it with the WAV's
        // URI.
        val picker = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        rule.runOnUiThread { shadowOf(rule.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri)) }
        // Waits up to 10 s for either a clip or an error message, then requires that no message
        // appeared.
        rule.waitUntil(10_000) { rule.runOnIdle { vm.doc.audio.isNotEmpty() || vm.message != null } }
        assertEquals(null, vm.message)
        val clip = vm.doc.audio.single()
        assertEquals("beep", clip.name)
        // 16 000 samples at 8 000 per second is 2 000 000 µs.
        assertEquals(2_000_000L, clip.durationUs)
        assertTrue(clip.waveform.max() > 40)
        assertTrue(vm.soundReady(clip))
        rule.waitForIdle()
        // The bar on the timeline: dragged by its middle it moves, by its end it trims.
        track.performTouchInput {
            down(Offset(width.at(1_000_000), lane))
            for (i in 1..10) moveTo(Offset(width.at(1_000_000 + i * 100_000L), lane))
            up()
        }
        rule.waitForIdle()
        assertEquals(1_000_000.0, vm.doc.audio.single().startUs.toDouble(), 150_000.0)
        val start = vm.doc.audio.single().startUs
        track.performTouchInput {
            // Grabbing the right end at start + 2 s and pulling it back 0.5 s trims the end to
            // start + 1.5 s.
            down(Offset(width.at(start + 2_000_000), lane))
            for (i in 1..10) moveTo(Offset(width.at(start + 2_000_000 - i * 50_000L), lane))
            up()
        }
        rule.waitForIdle()
        assertEquals(start + 1_500_000.0, Sound.endUs(vm.doc.audio.single()).toDouble(), 30_000.0)
        // One undo takes back the whole trim drag.
        vm.undo()
        assertEquals(null, vm.doc.audio.single().trimOutUs)
    }

    @Test fun playbackStopsWhenTheAppGoesToTheBackground() {
        val vm = editor()
        // Freezes the Compose test clock so frames do not advance while playback is checked.
        rule.mainClock.autoAdvance = false
        rule.onNodeWithContentDescription(rule.activity.getString(R.string.play)).performClick()
        assertTrue(vm.playing)
        // CREATED is the state of an activity sent to the background, and reaching it must stop
        // playback.
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        assertFalse(vm.playing)
    }
}
