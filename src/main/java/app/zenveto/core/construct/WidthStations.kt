package app.zenveto.core.construct

/**
 * Operations on a strip's width stations. Each returns a **new** [ConstructionSpec] rather
 * than modifying the given one.
 */
object WidthStations {

    /** The largest allowed station factor. */
    const val MAX_FACTOR = 4.0

    /**
     * Add a station at [at]. If no station lies before (or after) it, a station is first added
     * at that end holding the current width there. Returns the new spec and the index of the
     * added station, which is the last one in the list.
     */
    fun add(spec: ConstructionSpec, at: Double): Pair<ConstructionSpec, Int> {
        val u = at.coerceIn(0.0, 1.0)
        val factor = Construction.stationFactor(spec, u)
        val resolved = spec.stations.toMutableList()
        // Hold the ends where they are so this station is purely additive.
        if (u > 1e-6 && resolved.none { it.at < u - 1e-6 }) {
            resolved.add(WidthStation(0.0, Construction.stationFactor(spec, 0.0)))
        }
        // As in the check above, a u within 1e-6 of an end counts as that end, so no second
        // station is added there.
        if (u < 0.999999 && resolved.none { it.at > u + 1e-6 }) {
            resolved.add(WidthStation(1.0, Construction.stationFactor(spec, 1.0)))
        }
        // Appended last so the returned index is lastIndex; the list is not kept sorted by
        // position.
        resolved.add(WidthStation(u, factor))
        return spec.copy(stations = resolved) to resolved.lastIndex
    }

    /** Set the factor of station [index], clamped to `[0, MAX_FACTOR]`. No-op out of range. */
    fun setFactor(spec: ConstructionSpec, index: Int, factor: Double): ConstructionSpec {
        if (index !in spec.stations.indices) return spec
        val updated = spec.stations.toMutableList()
        updated[index] = updated[index].copy(factor = factor.coerceIn(0.0, MAX_FACTOR))
        return spec.copy(stations = updated)
    }

    /** Remove station [index]. No-op out of range. */
    fun remove(spec: ConstructionSpec, index: Int): ConstructionSpec {
        if (index !in spec.stations.indices) return spec
        return spec.copy(stations = spec.stations.filterIndexed { i, _ -> i != index })
    }

    /**
     * The factor that places the strip's edge at [edgeDistance] at position [at], clamped to
     * `[0, MAX_FACTOR]`. `null` when the base width there is degenerate.
     */
    fun factorFor(spec: ConstructionSpec, at: Double, edgeDistance: Double): Double? {
        val base = Construction.baseHalfWidth(spec, at)
        // A near-zero base would make the division below blow up, so callers get null instead.
        if (base < 1e-9) return null
        // Edge distance = offset + factor*base  →  factor = (edgeDistance - offset)/base.
        return ((edgeDistance - spec.offset) / base).coerceIn(0.0, MAX_FACTOR)
    }
}
