/*
 * Serializable choice of standard, rounded or bevel text borders.
 */
package app.zenveto.core.doc

import kotlinx.serialization.Serializable

@Serializable enum class TextBorder87 { Standard, Rounded, Bevel }
