/*
 * Immutable, serializable scene node that pairs path geometry with style, a role, an
 * export-visibility flag and an optional origin, plus the shared base fields from SceneNode. Edits
 * go through withBase, which returns a copy rather than mutating the node.
 */
package app.zenveto.core.doc

import app.zenveto.core.geom.Transform
import app.zenveto.core.path.PathGeometry
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Under polymorphic SceneNode serialization, "path" is the type discriminator written for this
 * class.
 */
@Serializable
@SerialName("path")
public data class PathNode(
    override val id: String,
    override val name: String,
    public val geometry: PathGeometry,
    public val style: Style = Style(),
    public val role: PathRole = PathRole.Artwork,
    /** Om denne vises i resultatfeltet ved eksport. Default: kun tegning. */
    public val showInExport: Boolean = role == PathRole.Artwork,
    public val origin: PathOrigin? = null,
    override val transform: Transform = Transform.IDENTITY,
    override val visible: Boolean = true,
    override val locked: Boolean = false,
    override val opacity: Double = 1.0,
) : SceneNode() {
    /**
     * The copy replaces only the five base fields. Geometry, style, role, origin and showInExport
     * carry over unchanged. showInExport is not re-derived from role here, because its default
     * applies only at construction.
     */
    override fun withBase(
        transform: Transform,
        name: String,
        visible: Boolean,
        locked: Boolean,
        opacity: Double,
    ): PathNode =
        copy(name = name, transform = transform, visible = visible, locked = locked, opacity = opacity)
}
