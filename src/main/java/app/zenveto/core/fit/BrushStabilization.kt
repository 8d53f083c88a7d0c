/*
 * Smooths positions by pulling each sample toward a target, more with higher lag and, while
 * drawing, with pen speed. After mode waits for a complete stroke, runs a forward and a backward
 * pass and averages them, cancelling the one-way lag.
 */
package app.zenveto.core.fit

import kotlin.math.abs

/** Stroke stabilization, applied while drawing or, with [after], once the stroke is complete. */
data class BrushStabilization(
    val after: Boolean = false,
    val constant: Int = 0,
    val fast: Int = 0,
    val legacy: Boolean = false,
    val afterStrength: Int = 0,
) {
    fun apply(raw: RawStroke, zoom: Double, complete: Boolean): RawStroke {
        val lag = if (after) afterStrength else constant
        val speed = if (after) 0 else fast
        if (raw.samples.size < 3 || (after && !complete)) return raw
        if (lag == 0 && speed == 0) return raw
        val samples = raw.samples
        val forward = applySmooth(complete, zoom, lag, speed, samples)
        if (!after) return RawStroke(forward)
        val reversed = applySmooth(complete, zoom, lag, speed, samples.asReversed()).asReversed()
        return RawStroke(forward.zip(reversed).map { (a, b) -> a.copy(x = (a.x + b.x) / 2, y = (a.y + b.y) / 2) })
    }

    private fun applySmooth(
        complete: Boolean, zoom: Double, lag: Int, speed: Int, input: List<StrokeSample>,
    ): List<StrokeSample> {
        var smoothed = input.first()
        return input.mapIndexed { index, sample ->
            val current = if (index == 0 || (complete && index == input.lastIndex)) {
                sample
            } else {
                val previous = input[index - 1]
                val dt = abs(sample.timeMs - previous.timeMs).coerceAtLeast(1).toDouble()
                // Zoomed distance per millisecond, halved and capped at 1.
                val signalSpeed = (sample.p.distanceTo(previous.p) * zoom / dt / 2.0).coerceIn(0.0, 1.0)
                // Example: lag 40, speed 60 and signalSpeed 0.5 give 70/200 = 0.35; the 0.94 cap
                // keeps 6% of each raw position.
                val amount = ((lag + speed * signalSpeed) / 200.0).coerceIn(0.0, 0.94)
                // Legacy live mode pulls toward the raw previous sample instead of the smoothed
                // one.
                val target = if (legacy && !after) previous else smoothed
                sample.copy(
                    x = sample.x + (target.x - sample.x) * amount,
                    y = sample.y + (target.y - sample.y) * amount,
                )
            }
            smoothed = current
            current
        }
    }
}
