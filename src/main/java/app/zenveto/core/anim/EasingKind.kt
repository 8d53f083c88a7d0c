package app.zenveto.core.anim

import kotlinx.serialization.Serializable

/** Easing curve family; [Bezier] uses the control points of its [Easing]. */
@Serializable
enum class EasingKind { Linear, EaseIn, EaseOut, EaseInOut, Bezier }
