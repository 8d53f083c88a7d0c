/*
 * Serializable choice of left, center or right text alignment.
 */
package app.zenveto.core.doc

import kotlinx.serialization.Serializable

@Serializable enum class TextAlign73 { Left, Center, Right }
