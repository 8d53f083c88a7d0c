/*
 * Three serializable channels, one angle and two translation axes; kotlinx serializes enums by
 * constant name, so renaming one changes stored data.
 */
package app.zenveto.core.doc

import kotlinx.serialization.Serializable

@Serializable
enum class PuppetPhysicsChannel2D {
    Angle,
    TranslationX,
    TranslationY,
}
