/*
 * Formats microseconds as a compact clock string, clamping negatives to zero and dropping tenths
 * from one minute up.
 */
@file:JvmName("TimelineTimeKt")

package app.zenveto.studio.ui

import java.util.Locale

public fun compactTimelineTime(timeUs: Long): String {
  val totalMs: Long = (timeUs.coerceAtLeast(0L) / 1_000L)
  val totalSeconds: Long = (totalMs / 1_000L)
  // Tenths truncate rather than round, so 1,999,999 us gives "1.9".
  val tenths: Long = ((totalMs % 1_000L) / 100L)
  return when {
    totalSeconds < 60L -> java.lang.String.format(Locale.ROOT, "%d.%d", totalSeconds, tenths)
    // For example, 3,725 s gives "1:02:05".
    totalSeconds / 60L < 60L -> java.lang.String.format(Locale.ROOT,
        "%d:%02d", totalSeconds / 60L, totalSeconds % 60L)
    else -> java.lang.String.format(Locale.ROOT,
        "%d:%02d:%02d", totalSeconds / 3_600L, (totalSeconds / 60L) % 60L, totalSeconds % 60L)
  }
}
