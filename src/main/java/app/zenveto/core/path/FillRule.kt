package app.zenveto.core.path

import kotlinx.serialization.Serializable

/** How interior is decided for self-intersecting/compound contours. */
@Serializable enum class FillRule { NonZero, EvenOdd }
