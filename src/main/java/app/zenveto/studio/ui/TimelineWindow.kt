package app.zenveto.studio.ui

import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * A zoomed view into the timeline. Keeping the span at least one guarantees that a narrow
 * window can never invert or collapse the scrub mapping.
 */
data class TimelineWindow(val start: Long, val span: Long) {
    val end: Long get() = start + span

    fun timeAt(fraction: Double): Long {
        if (!fraction.isFinite()) return start
        // A fraction outside 0..1 is clamped, so the result always lies in [start, end]. NaN or
        // infinity maps to start.
        val offset = (span * fraction.coerceIn(0.0, 1.0)).toLong().coerceIn(0L, span)
        return start + offset
    }

    companion object {
        fun of(duration: Long, zoom: Int, start: Long): TimelineWindow {
            val d = duration.coerceAtLeast(1)
            // Zoom is clamped to 1..16. For example, duration 1000 at zoom 4 gives span 250, and
            // start is clamped to 0..750.
            val span = (d / zoom.coerceIn(1, 16)).coerceAtLeast(1)
            return TimelineWindow(start.coerceIn(0, d - span), span)
        }
    }
}

/**
 * Advances [time] by a non-negative [delta], wrapping within [start, end); the end itself is
 * never returned.
 */
fun advanceLoop(time: Long, delta: Long, start: Long, end: Long): Long {
    val span = (end - start).coerceAtLeast(1)
    val local = (time - start).coerceIn(0, span - 1)
    val step = delta.coerceAtLeast(0) % span
    // Wraps without computing local + step, so that sum cannot overflow. For example, span 10,
    // local 8, step 5 gives 3.
    val next = if (local >= span - step) local - (span - step) else local + step
    return start + next
}
