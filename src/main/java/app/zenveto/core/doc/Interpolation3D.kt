/*
 * Defines a two-value interpolation mode enum, serializable through kotlinx.serialization.
 */
package app.zenveto.core.doc

import kotlinx.serialization.Serializable

@Serializable enum class Interpolation3D { Linear, Constant }
