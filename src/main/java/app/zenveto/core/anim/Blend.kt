package app.zenveto.core.anim

import kotlinx.serialization.Serializable

/** blend mode: replace or add */
@Serializable
enum class Blend { Replace, Add }
