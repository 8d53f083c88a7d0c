/*
 * Serializable enum, Drawing or Animation, which kotlinx.serialization writes and reads by
 * constant name.
 */
package app.zenveto.core.doc

import kotlinx.serialization.Serializable

@Serializable
enum class ProjectIntent { Drawing, Animation }
