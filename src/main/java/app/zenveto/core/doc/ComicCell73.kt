/*
 * Serializable panel record holding an id, a bounding rectangle and an optional outline point
 * list.
 */
package app.zenveto.core.doc

import app.zenveto.core.geom.Rect
import app.zenveto.core.geom.Vec2
import kotlinx.serialization.Serializable

@Serializable
data class ComicCell73(
    val id: String,
    val bounds: Rect,
    val outline: List<Vec2> = emptyList(),
)
