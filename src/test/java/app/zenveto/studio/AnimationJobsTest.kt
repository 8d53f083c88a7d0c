/*
 * Drives a real EditorViewModel and the core under Robolectric, without any screen. It covers a
 * motion route carrying a drawn square, a sound clip that is imported, moved, trimmed, undone,
 * kept across closing and reopening its project and then played, and an undecodable sound that
 * leaves a message. Sound decoding goes through Robolectric's MediaExtractor, which is handed the
 * samples for a path in advance. Background work is finished by pumping the main looper until the
 * returned Job completes or a deadline passes.
 */
package app.zenveto.studio

import android.media.MediaFormat
import android.os.Looper
import androidx.activity.ComponentActivity
import app.zenveto.core.anim.Easing
import app.zenveto.core.audio.Pcm
import app.zenveto.core.audio.Sound
import app.zenveto.core.doc.CanvasPreset
import app.zenveto.core.geom.Vec2
import app.zenveto.studio.ui.EditorViewModel
import app.zenveto.studio.ui.Mode
import app.zenveto.studio.ui.Tool
import app.zenveto.studio.ui.beginAudioDrag
import app.zenveto.studio.ui.endAudioDrag
import app.zenveto.studio.ui.importSound
import app.zenveto.studio.ui.updateAudioDragTo
import kotlinx.coroutines.Job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import java.io.ByteArrayInputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin

/** Animation jobs of the editor (issue 10), through the real view model and core. */
@RunWith(RobolectricTestRunner::class)
class AnimationJobsTest {
    /**
     * The application context Robolectric provides.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    private fun editor(): EditorViewModel =
        EditorViewModel(app).apply { newProject("Anim", CanvasPreset.Square) }

    /**
     * Sends a down at from, then evenly spaced moves ending on to with timestamps 16 apart, then
     * an up.
     */
    private fun drag(vm: EditorViewModel, from: Vec2, to: Vec2, steps: Int = 12) {
        vm.pointerDown(from, 0, 1f)
        // Worked: with 12 steps, the sixth move is at from + (to − from) × 0.5.
        for (i in 1..steps) vm.pointerMove(from + (to - from) * (i / steps.toDouble()), i * 16L, 1f)
        vm.pointerUp(to, steps * 16L + 16, 1f)
    }

    /** A 100×100 rectangle drawn with the Shapes tool, selected. */
    private fun square(vm: EditorViewModel): String {
        vm.chooseTool(Tool.Shapes)
        drag(vm, Vec2(20.0, 20.0), Vec2(120.0, 120.0))
        return vm.selection.single()
    }

    /**
     * Seeks first, then reads the selection's bounds, so the object must be selected.
     */
    private fun centre(vm: EditorViewModel, t: Long): Vec2 { vm.seek(t); return vm.selectionBounds().center }

    @Test fun routeCarriesTheAttachedObject() {
        val vm = editor()
        val id = square(vm)
        vm.switchMode(Mode.Animate)
        vm.chooseTool(Tool.Motion)
        // A horizontal 300-unit route drawn with the Motion tool attaches to the selected square.
        drag(vm, Vec2(40.0, 200.0), Vec2(340.0, 200.0), steps = 30)
        val a = vm.doc.animation.attachments.single()
        assertEquals(id, a.targetId)
        // Re-selects the square so the centre readings measure it.
        vm.selectOnly(id)
        val start = centre(vm, 0)
        val end = centre(vm, a.durationUs)
        // Over the route's full duration the square travels the route's 300 along x and stays
        // level.
        assertEquals(300.0, end.x - start.x, 3.0)
        assertEquals(0.0, end.y - start.y, 3.0)
        // Stretching the attachment to 4 s puts 1 s at progress 0.25, which is eased before being
        // scaled by 300.
        vm.updateAttachment { it.copy(durationUs = 4_000_000) }
        assertEquals(start.x + 300 * Easing.EASE_IN_OUT.apply(0.25), centre(vm, 1_000_000).x, 3.0)
    }

    /** A mono 16-bit WAV of [samples] at [rate]. */
    private fun wav(file: File, samples: ShortArray, rate: Int): File {
        // A 44-byte RIFF header: the file size less 8, then a 16-byte fmt chunk with format 1
        // (PCM), one channel, byte rate rate × 2, block align 2 and 16 bits, then the data chunk's
        // size and the little-endian samples.
        val b = ByteBuffer.allocate(44 + samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(36 + samples.size * 2).put("WAVEfmt ".toByteArray())
        b.putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
        b.put("data".toByteArray()).putInt(samples.size * 2)
        samples.forEach { b.putShort(it) }
        file.writeBytes(b.array())
        return file
    }

    private fun finish(job: Job) {
        // Sleeping between idles gives background work time to run; the last idle runs callbacks
        // posted as the job finished.
        while (!job.isCompleted) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun soundClipLandsTrimsAndStaysWithTheProject() {
        val vm = editor()
        vm.switchMode(Mode.Animate)
        vm.chooseTool(Tool.Sound)
        // Robolectric's MediaExtractor knows no file formats, so the decoded sound is the WAV's
        // own samples, handed to the import's landing step as the platform decoder would.
        val samples = ShortArray(4000) { (sin(2 * PI * 440 * it / 8000) * 16000).toInt().toShort() }
        val file = wav(File(app.cacheDir, "beep.wav"), samples, 8000)
        val asset = vm.library.importAsset("sound-a", file.inputStream(), "audio/wav", "beep.wav")
        val pcm = Pcm(samples, 8000, 1)
        // Hands the import's landing step a ready result: the stored asset, the samples and 240
        // waveform peaks, as a decode would.
        vm.importSound(Result.success(Triple(asset, pcm, Sound.peaks(pcm, 240))), vm.doc.id, null, "beep")
        val clip = vm.doc.audio.single()
        assertEquals("beep", clip.name)
        assertEquals(500_000L, clip.durationUs)
        assertEquals(240, clip.waveform.size)
        assertEquals(49, clip.waveform.max())
        assertTrue(vm.soundReady(clip))
        // Move the bar to 1 s, then trim its end to 0.3 s of sound: each drag is one step.
        vm.beginAudioDrag(clip.id, 1); vm.updateAudioDragTo(100_000); vm.updateAudioDragTo(1_100_000); vm.endAudioDrag()
        // The second drag uses the end grip, putting the end at 1.3 s and leaving 0.3 s of sound.
        vm.beginAudioDrag(clip.id, 2); vm.updateAudioDragTo(1_300_000); vm.endAudioDrag()
        val moved = vm.doc.audio.single()
        assertEquals(1_000_000L, moved.startUs)
        assertEquals(1_300_000L, Sound.endUs(moved))
        // Worked: at 8 000 samples per second the clip covers samples 8 000 to 10 400. The first
        // second is silent, the middle holds the tone, and everything from 10 400 on is silent
        // again.
        val mix = Sound.mix(listOf(moved to pcm), vm.doc.animation.durationUs, 8000, 1)
        assertTrue(mix.sliceArray(0 until 8000).all { it == 0.toShort() })
        assertTrue(mix.sliceArray(8100 until 10300).any { it > 10000 })
        assertTrue(mix.sliceArray(10400 until mix.size).all { it == 0.toShort() })
        // Undo takes back the whole trim drag, and redo restores it.
        vm.undo()
        assertEquals(null, vm.doc.audio.single().trimOutUs)
        vm.redo()
        // Back to the gallery and in again: the clip and its sound file are kept, and the stored
        // file is decoded again through the platform (MediaExtractor and MediaCodec as Robolectric
        // runs them: the extractor is handed the WAV's samples, the codec passes them through).
        val stored = vm.library.assetFile(vm.doc.assets.single { it.id == clip.assetId })
        assertTrue(stored.isFile)
        val raw = ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN).apply { samples.forEach { putShort(it) } }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(stored.path), MediaFormat.createAudioFormat("audio/raw", 8000, 1), raw.array())
        // A platform with an activity, so reopening decodes the stored file through MediaExtractor
        // and MediaCodec.
        vm.platform = AndroidPlatform(Robolectric.buildActivity(ComponentActivity::class.java).create().get(), vm)
        val id = vm.doc.id
        vm.closeProject()
        // After closing and reopening, the clip must come back unchanged.
        vm.openProject(id)
        assertEquals(listOf(moved), vm.doc.audio)
        val until = System.currentTimeMillis() + 10_000
        // Decoding after reopening runs in the background, so the looper is pumped for up to 10 s
        // until the sound is ready.
        while (!vm.soundReady(moved) && System.currentTimeMillis() < until) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
        val again = vm.soundFor(moved)!!
        assertEquals(8000, again.rate)
        // The decoded samples must match the originals exactly.
        assertTrue(samples.contentEquals(again.samples))
        // Playing hands the mix to the platform's player; going to the background stops it.
        vm.togglePreviewPlayback()
        // While playing, the platform reports a sound position; after the background pause it
        // reports none.
        assertTrue(vm.platform!!.soundPositionUs() != null)
        vm.pauseForBackground()
        assertEquals(null, vm.platform!!.soundPositionUs())
    }

    @Test fun undecodableSoundShowsItsMessage() {
        val vm = editor()
        vm.platform = AndroidPlatform(Robolectric.buildActivity(ComponentActivity::class.java).create().get(), vm)
        // 2 000 counting-up bytes are not a decodable sound; finish waits for the import job to
        // end.
        finish(vm.importSound("noise.mp3", "audio/mpeg", null) { ByteArrayInputStream(ByteArray(2000) { it.toByte() }) })
        assertEquals(R.string.sound_unreadable, vm.message)
        assertTrue(vm.doc.audio.isEmpty())
        // A failed import must not leave the sound tool busy.
        assertFalse(vm.soundBusy)
    }
}
