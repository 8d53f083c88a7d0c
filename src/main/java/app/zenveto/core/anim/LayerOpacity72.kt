/*
 * Holds a layer's id with its opacity, blend mode and clipping flag.
 */
package app.zenveto.core.anim

import app.zenveto.core.doc.LayerBlend

data class LayerOpacity72(
    val id: String,
    val opacity: Double,
    val blend: LayerBlend = LayerBlend.Normal,
    val clipped: Boolean = false
)
