package app.zenveto.core.construct

import kotlinx.serialization.Serializable

/** Corner join style. */
@Serializable
enum class Join { Round, Miter, Bevel }
