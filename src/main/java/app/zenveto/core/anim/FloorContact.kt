/*
 * Serializable floor settings for distance, restitution and friction, with defaults.
 */
package app.zenveto.core.anim

import kotlinx.serialization.Serializable

@Serializable
data class FloorContact(
    val distance: Double = 160.0,
    val restitution: Double = 0.6,
    val friction: Double = 0.2
)
