package app.zenveto.core.doc

import app.zenveto.core.geom.Transform
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Raster node: a bitmap of [widthPx] × [heightPx] pixels positioned via [transform]. The pixels
 * are referenced by [assetId] rather than stored in the node. [reference] flags the raster as
 * reference art.
 */
@Serializable
@SerialName("raster")
data class RasterNode(
    override val id: String,
    override val name: String,
    val assetId: String,
    val widthPx: Int,
    val heightPx: Int,
    val reference: Boolean = false,
    override val transform: Transform = Transform.IDENTITY,
    override val visible: Boolean = true,
    override val locked: Boolean = false,
    override val opacity: Double = 1.0,
) : SceneNode() {
    /**
     * Only the five common fields change here. copy keeps assetId, widthPx, heightPx and
     * reference, so edits made through withBase never swap the bitmap or alter its pixel size.
     */
    override fun withBase(
        transform: Transform,
        name: String,
        visible: Boolean,
        locked: Boolean,
        opacity: Double,
    ) = copy(transform = transform, name = name, visible = visible, locked = locked, opacity = opacity)
}
