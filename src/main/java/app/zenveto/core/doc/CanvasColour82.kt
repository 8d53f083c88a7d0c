package app.zenveto.core.doc

import kotlinx.serialization.Serializable

/** Serializable whole-canvas colour modes. */
@Serializable
enum class CanvasColour82 { Colour, Grayscale, BlackWhite }
