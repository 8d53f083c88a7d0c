/*
 * Serializable enum of Once, Loop and PingPong, which kotlinx.serialization stores by constant
 * name.
 */
package app.zenveto.core.doc

import kotlinx.serialization.Serializable

@Serializable
enum class Playback { Once, Loop, PingPong }
