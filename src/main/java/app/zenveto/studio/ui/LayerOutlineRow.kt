package app.zenveto.studio.ui

import app.zenveto.core.doc.SceneNode

/** One row of the layer outline. */
data class LayerOutlineRow(
    val node: SceneNode,
    val depth: Int,
    val hasChildren: Boolean,
    val expanded: Boolean,
)
