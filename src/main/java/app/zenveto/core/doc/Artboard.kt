/*
 * Serializable artboard size and paper, defaulting to a white 1080 by 1080 square; paper may be
 * null.
 */
package app.zenveto.core.doc

import kotlinx.serialization.Serializable

@Serializable
data class Artboard(
    val width: Double = 1080.0,
    val height: Double = 1080.0,
    val paper: Paint? = Paint.WHITE,
    /** Drawn scaled up without smoothing. */
    val pixelated: Boolean = false,
)
