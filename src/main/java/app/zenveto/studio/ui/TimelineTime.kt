/*
 * Turns microsecond timeline positions into short labels, truncating to the shown unit rather than
 * rounding.
 */
package app.zenveto.studio.ui

import java.util.Locale

/** Compact time label: "s.t", "m:ss" or "h:mm:ss"; negative times count as zero. */
fun compactTimelineTime(timeUs: Long): String {
    val ms = timeUs.coerceAtLeast(0L) / 1_000L
    val seconds = ms / 1_000L
    // For example, 75,250,000 µs gives 75 seconds and 2 tenths, which is shown as 1:15.
    val tenths = (ms % 1_000L) / 100L
    if (seconds < 60L) return String.format(Locale.ROOT, "%d.%d", seconds, tenths)
    val minutes = seconds / 60L
    val remainingSeconds = seconds % 60L
    if (minutes < 60L) return String.format(Locale.ROOT, "%d:%02d", minutes, remainingSeconds)
    val hours = minutes / 60L
    val remainingMinutes = minutes % 60L
    return String.format(Locale.ROOT, "%d:%02d:%02d", hours, remainingMinutes, remainingSeconds)
}
