/*
 * Scales each sample's pressure by its position along the stroke's arc length: a ramp rises over
 * the first start percent and, once the stroke is complete, falls over the last end percent;
 * positions stay unchanged.
 */
package app.zenveto.core.fit

/** Tapers the pressure at the stroke ends; geometry untouched. */
data class BrushFade(
    val force: Boolean = false,
    val start: Int = 40,
    val end: Int = 40,
    val pointed: Boolean = false,
) {
    fun apply(raw: RawStroke, usesPressure: Boolean, complete: Boolean): RawStroke {
        if (!force || raw.samples.size < 2) return raw
        val distances = ArrayList<Double>(raw.samples.size)
        var total = 0.0
        raw.samples.forEachIndexed { index, sample ->
            if (index > 0) total += sample.p.distanceTo(raw.samples[index - 1].p)
            distances.add(total)
        }
        // All samples coincide, so the ratios would divide by zero.
        if (total <= 0) return raw
        val samples = ArrayList<StrokeSample>(raw.samples.size)
        raw.samples.forEachIndexed { index, sample ->
            val ratio = distances[index] / total
            val startFactor = applyRamp(ratio, start)
            val endFactor = if (complete) applyRamp(1.0 - ratio, end) else 1.0
            val baseFactor = startFactor * endFactor
            val factor = if (pointed) baseFactor * baseFactor else baseFactor
            // Without pressure input the taper alone sets the pressure.
            val pressure = if (usesPressure) sample.pressure else 1f
            samples.add(sample.copy(pressure = (pressure * factor).toFloat()))
        }
        return RawStroke(samples)
    }

    private fun applyRamp(ratio: Double, length: Int): Double {
        if (length == 0) return 1.0
        // Ratio 0.2 with length 40 gives 0.5; from ratio 0.4 on the factor stays 1.
        return (ratio * 100.0 / length).coerceIn(0.0, 1.0)
    }
}
