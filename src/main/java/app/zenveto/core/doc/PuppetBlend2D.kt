/*
 * Declares four serializable blend modes, stored by name when serialized.
 */
package app.zenveto.core.doc

import kotlinx.serialization.Serializable

@Serializable
enum class PuppetBlend2D { Normal, Multiply, Screen, Add }
