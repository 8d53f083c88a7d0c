package app.zenveto.core.anim

import app.zenveto.core.doc.RasterNode
import app.zenveto.core.doc.Style
import app.zenveto.core.geom.Affine
import app.zenveto.core.path.PathGeometry

/** One node as the renderer draws it: geometry + style + the world transform to apply. */
data class RenderItem(
    val nodeId: String,
    val geometry: PathGeometry?,
    val style: Style,
    val opacity: Double,
    /** World transform to apply. */
    val world: Affine,
    val isGuide: Boolean = false,
    val raster: RasterNode? = null,
    val emptyBoolean: Boolean = false,
    /** The layers this item is painted in, outermost first. */
    val layers72: List<LayerOpacity72> = emptyList(),
)
