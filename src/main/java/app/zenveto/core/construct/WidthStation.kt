package app.zenveto.core.construct

import kotlinx.serialization.Serializable

/**
 * A width control point: the multiplier [factor] at position [at] along the host length.
 */
@Serializable
data class WidthStation(val at: Double, val factor: Double)
