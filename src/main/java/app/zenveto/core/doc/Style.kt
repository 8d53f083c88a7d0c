package app.zenveto.core.doc

import kotlinx.serialization.Serializable

/**
 * Fields missing when decoding take these defaults: no fill, black stroke, width 3.
 */
@Serializable
data class Style(
    val fill: Paint? = null,
    val stroke: Paint? = Paint.BLACK,
    val strokeWidth: Double = 3.0
)
