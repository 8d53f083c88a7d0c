/*
 * Defines a serializable scene node, stored under the "construction" type name, that pairs a
 * construction spec and a style with the common base properties; by default it is black, visible,
 * unlocked, fully opaque and untransformed.
 */
package app.zenveto.core.doc

import app.zenveto.core.construct.ConstructionSpec
import app.zenveto.core.geom.Transform
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 动态作图节点，由 [spec] 描述。 */
@Serializable
@SerialName("construction")
data class ConstructionNode(
    override val id: String,
    override val name: String,
    val spec: ConstructionSpec,
    val style: Style = Style(Paint.BLACK, null),
    override val transform: Transform = Transform.IDENTITY,
    override val visible: Boolean = true,
    override val locked: Boolean = false,
    override val opacity: Double = 1.0,
) : SceneNode() {
    /**
     * Returns a copy that replaces only the five shared base properties, so id, spec and style
     * carry over unchanged.
     */
    override fun withBase(
        transform: Transform,
        name: String,
        visible: Boolean,
        locked: Boolean,
        opacity: Double,
    ): ConstructionNode = copy(
        transform = transform,
        name = name,
        visible = visible,
        locked = locked,
        opacity = opacity,
    )
}
