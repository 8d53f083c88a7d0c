package app.zenveto.core.doc

import app.zenveto.core.geom.Transform
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A node that groups [children] under a shared transform, visibility, lock state
 * and opacity.
 */
@Serializable
@SerialName("group")
data class GroupNode(
    override val id: String,
    override val name: String,
    override val children: List<SceneNode>,
    /** true when this group is marked as a layer. */
    val isLayer: Boolean = false,
    override val transform: Transform = Transform.IDENTITY,
    override val visible: Boolean = true,
    override val locked: Boolean = false,
    override val opacity: Double = 1.0,
    /** The layer's own opacity was set, so it is kept when layers are recomposed. */
    val opacityOverride: Boolean = false,
    /** Text block drawn by this group. */
    val text73: TextSpec73? = null,
    /** Comic panel layout of this group. */
    val comicFrames73: ComicFrames73? = null,
    /** How this layer mixes with what lies below it. */
    val layerBlend: LayerBlend = LayerBlend.Normal,
    /** Shown only where the layer directly below has paint. */
    val clipToLayerBelow: Boolean = false,
    /** Painting keeps the layer's existing transparency. */
    val alphaLocked: Boolean = false,
) : SceneNode() {
    /**
     * Only the shared fields are replaced; id, children and isLayer are kept unchanged.
     */
    override fun withBase(
        transform: Transform,
        name: String,
        visible: Boolean,
        locked: Boolean,
        opacity: Double,
    ): GroupNode = copy(
        transform = transform,
        name = name,
        visible = visible,
        locked = locked,
        opacity = opacity,
    )

    /**
     * A group has one child list, so f runs once on it; id, isLayer and the shared fields carry
     * over.
     */
    override fun mapChildLists(f: (List<SceneNode>) -> List<SceneNode>): GroupNode =
        copy(children = f(children))
}
