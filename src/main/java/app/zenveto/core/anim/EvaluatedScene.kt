package app.zenveto.core.anim

import app.zenveto.core.geom.Affine

/** A document resolved at [timeUs]: the items to draw in paint order and each node's world transform. */
data class EvaluatedScene(
    val timeUs: Long,
    val items: List<RenderItem>,
    val world: Map<String, Affine>,
)
