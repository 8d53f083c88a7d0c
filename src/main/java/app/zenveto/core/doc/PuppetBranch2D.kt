/*
 * Bundles a root id with its deformer nodes and their deformer tracks.
 */
package app.zenveto.core.doc

data class PuppetBranch2D(
  val rootId: String,
  val nodes: List<PuppetDeformer2D>,
  val tracks: List<PuppetDeformerTrack2D>,
)
