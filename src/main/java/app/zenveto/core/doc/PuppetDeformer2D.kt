package app.zenveto.core.doc

import kotlinx.serialization.Serializable

/**
 * One deformer node: normalized bounds, a warp surface and a 2D transform around a pivot.
 */
@Serializable
data class PuppetDeformer2D @JvmOverloads constructor(
  val id: String,
  val name: String,
  val kind: PuppetDeformerKind2D = PuppetDeformerKind2D.Warp,
  val left: Float = 0f,
  val top: Float = 0f,
  val width: Float = 1f,
  val height: Float = 0.34f,
  val pivotX: Float = 0.5f,
  val pivotY: Float = 0.27f,
  val angle: Float = 0f,
  val translationX: Float = 0f,
  val translationY: Float = 0f,
  val enabled: Boolean = true,
  val warp: PuppetMeshEdit2D = PuppetMeshEdit2D(2, 2),
  /** Id of the parent deformer, or null when this node has none. */
  val parentId: String? = null,
  val scaleX: Float = 1f,
  val scaleY: Float = 1f,
)
