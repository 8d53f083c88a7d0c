package app.zenveto.core.fit

import kotlinx.serialization.Serializable

/** Result of shape classification. */
@Serializable
enum class RecognizedKind { None, Circle, Ellipse, Rectangle, Polygon }
