/*
 * Serializable record of a float value with lists of deformer and part deltas, both defaulting to
 * empty when omitted.
 */
package app.zenveto.core.doc

import kotlinx.serialization.Serializable

@Serializable
data class PuppetKeyform2D(
    val value: Float,
    val deformers: List<PuppetDeformerDelta2D> = emptyList(),
    val parts: List<PuppetPartDelta2D> = emptyList(),
)
