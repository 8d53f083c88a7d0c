package app.zenveto.core.doc

import kotlinx.serialization.Serializable

/** 2D puppet layer / cut-out. */
@Serializable
data class PuppetPart2D(
    val id: String,
    val name: String,
    /** Key of the cut-out texture. */
    val texture: String,
    // Static quad placement.
    val left: Float = 0f,
    val top: Float = 0f,
    val width: Float = 1f,
    val height: Float = 1f,
    val visible: Boolean = true,
    val locked: Boolean = false,
    val opacity: Float = 1f,
    val blend: PuppetBlend2D = PuppetBlend2D.Normal,
    /** Id of the part this one is clipped to (null = none). */
    val clipToId: String? = null,
    /** Id of the deformer applied to this part (null = none). */
    val deformerId: String? = null,
    /** Key of the source the cut-out was taken from. */
    val sourceKey: String = "",
)
