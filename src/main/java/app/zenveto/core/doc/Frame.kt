package app.zenveto.core.doc

import kotlinx.serialization.Serializable

/**
 * One animation frame: its `id`, its `hold` count and the scene nodes in `content`.
 */
@Serializable
public data class Frame(
    val id: String,
    val hold: Int = 1,
    val content: List<SceneNode> = emptyList(),
)
