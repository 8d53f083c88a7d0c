/*
 * Names the animatable properties as one enum, which kotlinx serialization encodes by constant
 * name.
 */
package app.zenveto.core.anim

import kotlinx.serialization.Serializable

@Serializable
enum class AnimProperty { PositionX, PositionY, Rotation, ScaleX, ScaleY, Opacity, FillColor, Reveal, GuideProgress, StrokeColor }
