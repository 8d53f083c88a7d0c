/*
 * Serializable physics input: a source (HeadX by default), an optional parameter id, and a weight
 * that defaults to 1.
 */
package app.zenveto.core.doc

import kotlinx.serialization.Serializable

@Serializable
data class PuppetPhysicsInput2D(
    val source: PuppetParameterSource2D = PuppetParameterSource2D.HeadX,
    val parameterId: String? = null,
    val weight: Float = 1f,
)
