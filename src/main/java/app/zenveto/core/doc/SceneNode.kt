package app.zenveto.core.doc

import app.zenveto.core.geom.Transform
import kotlinx.serialization.Serializable

/**
 * The scene tree. Common nodes carry their local [transform], editor flags and [opacity].
 */
@Serializable
sealed class SceneNode {
    /**
     * withBase uses these current values as its argument defaults, so a caller that names only one
     * argument, say opacity, leaves the id's node otherwise unchanged in transform, name and
     * flags.
     */
    abstract val id: String
    abstract val name: String
    abstract val transform: Transform
    abstract val visible: Boolean
    abstract val locked: Boolean

    /** Opacity, 1.0 = fully opaque. */
    abstract val opacity: Double

    /** Child nodes. Leaves are childless. */
    open val children: List<SceneNode>
        get() = emptyList()

    /** Same node with each child list transformed; leaves return themselves unchanged. */
    open fun mapChildLists(f: (List<SceneNode>) -> List<SceneNode>): SceneNode = this

    /**
     * Copy of this node with the common state replaced; each node kind keeps its own
     * remaining fields.
     */
    abstract fun withBase(
        transform: Transform = this.transform,
        name: String = this.name,
        visible: Boolean = this.visible,
        locked: Boolean = this.locked,
        opacity: Double = this.opacity,
    ): SceneNode
}
