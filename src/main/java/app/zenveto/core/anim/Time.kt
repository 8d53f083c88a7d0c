package app.zenveto.core.anim

/**
 * Animation time unit: **microseconds**.
 */
object Time {
    /** Microseconds per second. */
    const val SECOND = 1_000_000L

    /**
     * seconds(1.5) gives 1_500_000; sub-microsecond fractions round to nearest.
     */
    fun seconds(s: Double): Long = Math.round(s * SECOND)
    fun toSeconds(us: Long): Double = us.toDouble() / SECOND

    /** Frame index → timestamp at [fps] (rounded to the nearest µs). */
    fun frameTime(frame: Long, fps: Int): Long = Math.round(frame.toDouble() * SECOND / fps)
}
