/*
 * Tests Sound's timing, clamping and mixing. clip starts at 1 s, skips the first 0.2 s of its
 * source and lasts 2 s.
 */
package app.zenveto.core.audio

import app.zenveto.core.doc.AudioClip
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SoundTest {
    private val clip = AudioClip("c", "a", "Pop", startUs = 1_000_000, trimInUs = 200_000, durationUs = 2_000_000)

    @Test fun clipPlaysItsTrimmedSourceFromItsStart() {
        assertNull(Sound.sourceAt(clip, 999_999))
        assertEquals(200_000L, Sound.sourceAt(clip, 1_000_000))
        // endUs is exclusive, and a muted clip plays nothing.
        assertNull(Sound.sourceAt(clip, Sound.endUs(clip)))
        assertNull(Sound.sourceAt(clip.copy(muted = true), 1_500_000))
        // For these values, clamp moves a negative start to 0, clears trimOutUs and caps volume at
        // 1.0.
        val fixed = Sound.clamp(clip.copy(startUs = -5, trimOutUs = 2_000_000, volume = 3.0))
        assertEquals(Triple(0L, null, 1.0), Triple(fixed.startUs, fixed.trimOutUs, fixed.volume))
    }

    @Test fun mixPlacesTheClipAtItsStartAndSaturates() {
        val pcm = Pcm(ShortArray(100) { 30_000 }, rate = 100, channels = 1)
        val c = AudioClip("c", "a", "Tone", startUs = 500_000, durationUs = pcm.durationUs)
        // One second of mono 30_000 samples, mixed twice from 0.5 s into 2 s of stereo at 100 Hz:
        // 200 frames × 2 = 400 shorts.
        val out = Sound.mix(listOf(c to pcm, c to pcm), durationUs = 2_000_000, rate = 100, channels = 2)
        assertEquals(400, out.size)
        assertEquals(0, out[2 * 49].toInt())
        // Frame 100 is at 1.0 s, inside both copies: 30_000 + 30_000 saturates at 32767 on each
        // channel. Frame 160 is at 1.6 s, after the clips end at 1.5 s.
        assertEquals(32767, out[2 * 100].toInt())
        assertEquals(out[2 * 100], out[2 * 100 + 1])
        assertEquals(0, out[2 * 160].toInt())
    }
}
