/*
 * Serializable choice of sans, serif or mono text fonts.
 */
package app.zenveto.core.doc

import kotlinx.serialization.Serializable

@Serializable enum class TextFont73 { Sans, Serif, Mono }
