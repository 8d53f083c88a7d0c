/*
 * Warp settings; repeat counts and percentage phases apply only when repeat is not Off.
 */
package app.zenveto.studio.ui

data class PerspectiveOptions(
    val projective: Boolean = true,
    val repeat: PerspectiveRepeat = PerspectiveRepeat.Off,
    val repeatX: Float = 1f,
    val repeatY: Float = 1f,
    val phaseX: Float = 0f,
    val phaseY: Float = 0f,
    val interpolate: Boolean = true,
)
