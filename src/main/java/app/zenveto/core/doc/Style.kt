package app.zenveto.core.doc

import app.zenveto.core.path.PathGeometry
import kotlinx.serialization.Serializable

/**
 * Fields missing when decoding take these defaults: no fill, black stroke, width 3, round brush
 * without pressure or preset, no alpha lock and no paint clip.
 */
@Serializable
data class Style(
    val fill: Paint? = null,
    val stroke: Paint? = Paint.BLACK,
    val strokeWidth: Double = 3.0,
    val brush: BrushKind71 = BrushKind71.Round,
    val pressure: Boolean = false,
    val brushPresetId: String? = null,
    val preserveLayerAlpha: Boolean = false,
    val paintClip73: PathGeometry? = null,
)
