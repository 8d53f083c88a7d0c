package app.zenveto.core.anim

import kotlinx.serialization.Serializable

/** Semantic presets of the Motion-65 builder. */
@Serializable
enum class MotionPreset { Forces, Toss, Float, Swing, Wobble, Overshoot }
