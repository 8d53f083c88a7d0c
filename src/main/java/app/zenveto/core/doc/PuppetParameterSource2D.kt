/*
 * Serializable enum of eight constants, which kotlinx serialization encodes by name by default.
 */
package app.zenveto.core.doc

import kotlinx.serialization.Serializable

@Serializable
enum class PuppetParameterSource2D { Manual, HeadX, HeadY, HeadZ, LeftEye, RightEye, MouthOpen, Smile }
