/*
 * Holds one serializable 2D puppet physics group; missing inputs and pendulums default to one
 * default element each, but outputs has no default and must always be supplied.
 */
package app.zenveto.core.doc

import kotlinx.serialization.Serializable

@Serializable
data class PuppetPhysicsGroup2D(
    val id: String,
    val name: String,
    val inputs: List<PuppetPhysicsInput2D> = listOf(PuppetPhysicsInput2D()),
    val outputs: List<PuppetPhysicsOutput2D>,
    val pendulums: List<PuppetPendulum2D> = listOf(PuppetPendulum2D()),
    val gravity: Float = 0f,
    val enabled: Boolean = true,
)
