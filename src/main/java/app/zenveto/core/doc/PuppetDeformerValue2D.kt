/*
 * Holds a serializable copy of a puppet deformer's angle, translation, scale, enabled flag and
 * warp; from reads these out of a PuppetDeformer2D, and apply writes them back.
 */
package app.zenveto.core.doc

import kotlinx.serialization.Serializable

/**
 * With every default, the angle and translation are zero, the scale is one and the deformer is
 * enabled.
 */
@Serializable
data class PuppetDeformerValue2D(
    val angle: Float = 0f,
    val x: Float = 0f,
    val y: Float = 0f,
    val scaleX: Float = 1f,
    val scaleY: Float = 1f,
    val enabled: Boolean = true,
    val warp: PuppetMeshEdit2D = PuppetMeshEdit2D(2, 2),
) {
    /**
     * Built with copy, so any fields of n not held here keep their values from n.
     */
    fun apply(n: PuppetDeformer2D): PuppetDeformer2D = n.copy(
        angle = angle,
        translationX = x,
        translationY = y,
        scaleX = scaleX,
        scaleY = scaleY,
        enabled = enabled,
        warp = warp,
    )

    companion object {
        fun from(n: PuppetDeformer2D): PuppetDeformerValue2D = PuppetDeformerValue2D(
            angle = n.angle,
            x = n.translationX,
            y = n.translationY,
            scaleX = n.scaleX,
            scaleY = n.scaleY,
            enabled = n.enabled,
            warp = n.warp,
        )
    }
}
