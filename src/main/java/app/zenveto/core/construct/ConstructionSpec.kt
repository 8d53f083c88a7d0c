package app.zenveto.core.construct

import app.zenveto.core.path.Contour
import kotlinx.serialization.Serializable

/**
 * Parameters for generating an outline: a [centreline] swept by a varying-width rule.
 *
 * The width is [width], varied along the centreline by [stations] and tapered at either end by
 * [taperStart] and [taperEnd]. The ends are finished with [startCap] and [endCap], corners with
 * [join]. Every property except [centreline] and [width] has a default, which is also used when
 * the property is absent from serialized data.
 */
@Serializable
data class ConstructionSpec(
    val centreline: Contour,
    val width: Double,
    val stations: List<WidthStation> = emptyList(),
    val taperStart: Double = 0.0,
    val taperEnd: Double = 0.0,
    val startCap: Cap = Cap.Round,
    val endCap: Cap = Cap.Round,
    val join: Join = Join.Round,
    val offset: Double = 0.0,
    val symmetric: Boolean = true,
    val rightRatio: Double = 1.0,
)
