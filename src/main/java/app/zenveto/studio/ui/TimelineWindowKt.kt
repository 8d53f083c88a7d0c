@file:JvmName("TimelineWindowKt")

package app.zenveto.studio.ui

// Moves time forward by delta, wrapping around within [start, end).
public fun advanceLoop(
  time: Long,
  delta: Long,
  start: Long,
  end: Long,
): Long {
  val span: Long = (end - start).coerceAtLeast(1L)
  val relative: Long = (time - start).coerceIn(0L, span - 1L)
  val step: Long = (delta.coerceAtLeast(0L) % span)
  // Example: start 0, end 10, time 8, delta 5 gives 3. A negative delta counts as 0.
  val next: Long = if (relative >= span - step) {
    relative - (span - step)
  } else {
    relative + step
  }
  return start + next
}
