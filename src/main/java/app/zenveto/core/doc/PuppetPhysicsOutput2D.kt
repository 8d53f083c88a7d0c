/*
 * Serializable physics output naming a required deformer id; the channel defaults to Angle and the
 * gain to 15.
 */
package app.zenveto.core.doc

import kotlinx.serialization.Serializable

@Serializable
data class PuppetPhysicsOutput2D(
    val deformerId: String,
    val channel: PuppetPhysicsChannel2D = PuppetPhysicsChannel2D.Angle,
    val gain: Float = 15f,
)
