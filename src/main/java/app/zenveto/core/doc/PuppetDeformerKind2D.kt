/*
 * Serializable choice of deformer kind: Warp or Rotation.
 */
package app.zenveto.core.doc

import kotlinx.serialization.Serializable

@Serializable
enum class PuppetDeformerKind2D {
    Warp,
    Rotation,
}
