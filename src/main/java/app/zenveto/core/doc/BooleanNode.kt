/*
 * Defines a serializable scene node, written with the type tag "boolean", that pairs a boolean
 * operation with its child nodes. Both overrides return modified copies and never mutate the node.
 */
package app.zenveto.core.doc

import app.zenveto.core.bool.BooleanOp
import app.zenveto.core.geom.Transform
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A boolean node: an [op] applied over its [children].
 */
@Serializable
@SerialName("boolean")
public data class BooleanNode(
    override val id: String,
    override val name: String,
    val op: BooleanOp,
    override val children: List<SceneNode>,
    val style: Style = Style(Paint.BLACK, null),
    override val transform: Transform = Transform.IDENTITY,
    override val visible: Boolean = true,
    override val locked: Boolean = false,
    override val opacity: Double = 1.0,
) : SceneNode() {
    /**
     * Replaces only the shared base properties; id, op, children and style carry over unchanged.
     */
    override fun withBase(
        transform: Transform,
        name: String,
        visible: Boolean,
        locked: Boolean,
        opacity: Double,
    ): BooleanNode = copy(transform = transform, name = name, visible = visible, locked = locked, opacity = opacity)

    /**
     * The node has a single child list, so f is applied exactly once.
     */
    override fun mapChildLists(f: (List<SceneNode>) -> List<SceneNode>): BooleanNode = copy(children = f(children))
}
