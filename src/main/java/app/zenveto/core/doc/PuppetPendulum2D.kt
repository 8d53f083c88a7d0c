/*
 * Serializable pendulum settings: mass, stiffness and damping, each with a default.
 */
package app.zenveto.core.doc

import kotlinx.serialization.Serializable

@Serializable
data class PuppetPendulum2D(
    val mass: Float = 1f,
    val stiffness: Float = 80f,
    val damping: Float = 12f,
)
