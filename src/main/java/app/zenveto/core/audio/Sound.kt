package app.zenveto.core.audio

import app.zenveto.core.doc.Asset
import app.zenveto.core.doc.AudioClip
import app.zenveto.core.doc.Document
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Audio arrangement. A soundtrack is a set of independent clips laid on a rail and
 * mixed into one interleaved track.
 *
 * [Sound] answers geometry questions such as where a clip lies, how long it really is
 * once trimmed, and what source position plays at a given instant. It knows nothing
 * about decoding or the audio device. Decoded sources are handed in through [mix], so
 * every question here stays a pure function of the document.
 */
object Sound {

    /** Unity gain; the upper bound for a clip's level. Content does not boost past it. */
    const val MAX_VOLUME = 1.0

    /** Shortest audible extent of a clip after trimming, in microseconds (one tenth of a second). */
    const val MIN_LENGTH_US = 100_000L

    /** Fade applied at each end of a placed clip to keep cuts from clicking. */
    private const val FADE_US = 4_000L

    /** Trim-out resolved against the source, defaulting to the full source. */
    fun trimOut(c: AudioClip): Long = (c.trimOutUs ?: c.durationUs).coerceIn(0L, c.durationUs)

    /** How long the clip actually plays once trimmed. */
    fun length(c: AudioClip): Long = max(0L, trimOut(c) - c.trimInUs)

    /** Timeline instant at which the clip stops. */
    fun endUs(c: AudioClip): Long = c.startUs + length(c)

    /**
     * Source position that should be heard at [t], or null when the clip is silent at
     * that instant. Silence covers mute, zero volume, and positions outside the trimmed
     * span, so the mixer can ask every clip uniformly.
     */
    fun sourceAt(c: AudioClip, t: Long): Long? {
        if (c.muted || c.volume <= 0.0) return null
        val local = t - c.startUs
        // The span is half-open, so the instant at endUs is already silent.
        if (local < 0 || local >= length(c)) return null
        return c.trimInUs + local
    }

    /**
     * Bring a clip back into a legal shape after any edit: trim points inside the
     * source, a span no shorter than [MIN_LENGTH_US], a start no earlier than zero and
     * a volume inside `[0, 1]`. A trim-out that lands at the source end is stored as
     * null so a clip means "to the end" rather than recording today's duration.
     */
    fun clamp(c: AudioClip): AudioClip {
        // A source shorter than MIN_LENGTH_US is treated as that long, so the ranges below never
        // invert. For example, 60_000 becomes 100_000, trim-out lands at 100_000 and is stored as
        // null.
        val dur = max(c.durationUs, MIN_LENGTH_US)
        // The in point leaves room for at least MIN_LENGTH_US after it.
        val inPt = c.trimInUs.coerceIn(0L, dur - MIN_LENGTH_US)
        val outPt = (c.trimOutUs ?: dur).coerceIn(inPt + MIN_LENGTH_US, dur)
        return c.copy(
            startUs = c.startUs.coerceAtLeast(0L),
            trimInUs = inPt,
            trimOutUs = if (outPt >= c.durationUs) null else outPt,
            volume = c.volume.coerceIn(0.0, 1.0),
        )
    }

    /**
     * Render [durationUs] of audio as interleaved 16-bit samples. Each clip is read from
     * its decoded [Pcm] by linear resampling, limited to its own trim window, and added
     * into the mix bed.
     *
     * A short fade of [FADE_US] is applied at each side of a placed clip so that a cut
     * does not drop abruptly to or from silence and click.
     */
    fun mix(
        clips: List<Pair<AudioClip, Pcm>>,
        durationUs: Long,
        rate: Int = 44_100,
        channels: Int = 2,
    ): ShortArray {
        val frames = (rate * durationUs / 1_000_000L).toInt()
        val acc = FloatArray(frames * channels)
        for ((c, pcm) in clips) {
            if (c.muted || c.volume <= 0.0 || pcm.frames == 0) continue
            // A clip starting at 500_000 µs at 44_100 Hz begins at frame 22_050.
            val first = max(0L, c.startUs * rate / 1_000_000L).toInt()
            val last = min(frames.toLong(), endUs(c) * rate / 1_000_000L).toInt()
            // At 44_100 Hz this is 176.4 frames. The floor of one keeps the ramp's divisor nonzero
            // at very low rates.
            val fadeFrames = max(1.0, rate * FADE_US / 1_000_000.0)
            for (i in first until last) {
                // The time is truncated to whole microseconds. sourceAt below also enforces the
                // trim window per frame.
                val t = i * 1_000_000L / rate
                val srcUs = sourceAt(c, t) ?: continue
                val pos = srcUs * pcm.rate / 1_000_000.0
                val k = floor(pos).toInt()
                // Decoded data may end before the clip's declared length, and those frames stay
                // silent.
                if (k >= pcm.frames) continue
                val f = (pos - k).toFloat()
                // The distance is counted to the nearer end of the placed span. The +1 keeps the
                // outermost frame from being fully silent.
                val edge = min(i - first, (last - 1) - i)
                val gain = (c.volume * min(1.0, (edge + 1) / fadeFrames)).toFloat()
                for (ch in 0 until channels) {
                    // A mono source feeds every output channel, and source channels beyond the
                    // output count are ignored.
                    val sc = min(ch, pcm.channels - 1)
                    val a = pcm.samples[k * pcm.channels + sc]
                    // The final source frame interpolates with itself.
                    val b = if (k + 1 < pcm.frames) pcm.samples[(k + 1) * pcm.channels + sc] else a
                    acc[i * channels + ch] += (a + (b - a) * f) * gain
                }
            }
        }
        // Overlapping clips sum in float and saturate here rather than wrapping.
        return ShortArray(acc.size) { acc[it].roundToInt().coerceIn(-32768, 32767).toShort() }
    }

    /**
     * Peak amplitude per bucket as an integer in `[0, 100]`, for drawing a clip as a
     * waveform on the rail.
     */
    fun peaks(pcm: Pcm, buckets: Int): List<Int> {
        if (pcm.frames == 0 || buckets <= 0) return emptyList()
        return (0 until buckets).map { b ->
            val from = (b.toLong() * pcm.frames / buckets).toInt()
            // Each bucket spans at least one frame, so with more buckets than frames some frames
            // repeat.
            val to = max(from + 1, ((b + 1).toLong() * pcm.frames / buckets).toInt())
            var peak = 0
            for (j in from * pcm.channels until min(to * pcm.channels, pcm.samples.size)) {
                // -32768 gives 32768, which still rounds to 100.
                peak = max(peak, abs(pcm.samples[j].toInt()))
            }
            (peak * 100 + 16383) / 32767 // 32767 maps to 100, then round instead of truncating
        }
    }

    /**
     * Add a clip referencing [asset], registering the asset once even when the same file
     * is used by several clips.
     */
    fun add(doc: Document, clip: AudioClip, asset: Asset): Document {
        val audio = doc.audio + clamp(clip)
        // This keeps one entry per asset id, with the newer one placed last.
        val assets = doc.assets.filterNot { it.id == asset.id } + asset
        return doc.copy(audio = audio, assets = assets)
    }

    /**
     * Point an existing clip at [asset] in place, keeping its timeline position. Trim
     * is reset and the waveform replaced for the new source. Audio assets that no clip
     * references any more are dropped.
     */
    fun replace(
        doc: Document,
        clipId: String,
        asset: Asset,
        name: String,
        durationUs: Long,
        waveform: List<Int>,
    ): Document {
        // An unknown clip id leaves the document unchanged.
        val old = doc.audio.firstOrNull { it.id == clipId } ?: return doc
        val clip = clamp(
            old.copy(
                assetId = asset.id,
                name = name,
                trimInUs = 0L,
                trimOutUs = null,
                durationUs = durationUs,
                waveform = waveform,
            ),
        )
        val audio = doc.audio.map { if (it.id == clipId) clip else it }
        val assets = doc.assets.filterNot { it.id == asset.id } + asset
        return dropUnused(doc.copy(audio = audio, assets = assets))
    }

    /**
     * The edited clip is clamped, and an unknown id changes nothing.
     */
    fun update(doc: Document, clipId: String, f: (AudioClip) -> AudioClip): Document =
        doc.copy(audio = doc.audio.map { if (it.id == clipId) clamp(f(it)) else it })

    /** Remove a clip and, if nothing else plays the source, its asset. */
    fun remove(doc: Document, clipId: String): Document =
        dropUnused(doc.copy(audio = doc.audio.filterNot { it.id == clipId }))

    private fun dropUnused(doc: Document): Document {
        val used = doc.audio.mapTo(HashSet()) { it.assetId }
        // Only audio/ assets are pruned, and all other assets are kept.
        val assets = doc.assets.filter { !it.mime.startsWith("audio/") || it.id in used }
        return doc.copy(assets = assets)
    }
}
