/*
 * Serializable enum, Artwork or MotionGuide, which kotlinx.serialization writes and reads by
 * constant name.
 */
package app.zenveto.core.doc

import kotlinx.serialization.Serializable

@Serializable
enum class PathRole { Artwork, MotionGuide }
