package app.zenveto.core.export

import app.zenveto.core.anim.Time
import kotlin.math.ceil
import kotlin.math.max

/**
 * Frame indexing for exports.
 *
 * Frame i renders at `i / fps` seconds. Frames are the half-open interval
 * `[i/fps, (i+1)/fps)`, so a duration that is an exact multiple of `1/fps`
 * must not produce a trailing frame at exactly `duration_s`.
 */
object Frames {
    /**
     * Number of frames, at least one. Guarded with a small epsilon so a
     * duration built from `k / fps` seconds counts back to exactly `k`
     * (0.3 * 30 never ceils up past 9).
     */
    fun count(durationUs: Long, fps: Int): Int {
        val exact = durationUs.toDouble() * fps / 1_000_000.0
        return max(1, ceil(exact - 1e-9).toInt())
    }

    /** Frame `index`'s timestamp: `index / fps`. */
    fun timeOf(index: Int, fps: Int): Long = Time.frameTime(index.toLong(), fps)

    /**
     * One delay per frame, in centiseconds. The cumulative delays follow the
     * rounded frame times, spreading the rounding error instead of snapping
     * every frame to the nearest centisecond.
     */
    fun gifDelays(count: Int, fps: Int): IntArray {
        val delays = IntArray(count)
        var emitted = 0L
        for (i in 0 until count) {
            val roundedTarget = Math.round((i + 1) * 100.0 / fps)
            val delay = (roundedTarget - emitted).toInt()
            delays[i] = max(2, delay) // at least 2 cs per frame
            emitted += delays[i]
        }
        return delays
    }

    /** `<base>_0001.png` for frame [index] (0-based), zero-padded so lexical
     *  sort == numeric order. */
    fun sequenceName(base: String, index: Int, count: Int): String {
        val digits = max(4, count.toString().length)
        return "${base}_" + (index + 1).toString().padStart(digits, '0') + ".png"
    }
}
