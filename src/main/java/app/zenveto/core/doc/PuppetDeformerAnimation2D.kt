/*
 * Checks, evaluates and records keyframed deformer animation for a list of deformer nodes. The
 * bindings check adds node and grid matching to the standalone valid check, and both evaluate and
 * capture require it to pass. Evaluate swaps each tracked node for its interpolated value, while
 * capture writes the nodes' current state as keys at one frame.
 */
package app.zenveto.core.doc

object PuppetDeformerAnimation2D {
  // Limits track and key counts, requires unique node ids, strictly increasing frames and valid key values.
  fun valid(a: PuppetAnimation2D): Boolean =
    a.deformerTracks.size <= 16 &&
    a.deformerTracks.map { it.nodeId }.distinct().size == a.deformerTracks.size &&
    a.deformerTracks.sumOf { it.keys.size } <= 128 &&
    a.deformerTracks.all { t -> t.nodeId.isNotBlank() && t.nodeId.length <= 80 &&
      t.keys.zipWithNext().all { (p, q) -> p.frame < q.frame } &&
      t.keys.all { it.frame in 0..a.endFrame && PuppetDeforming2D.valid(listOf(it.value.apply(PuppetDeformer2D("v", "Value")))) } }

  fun bindings(a: PuppetAnimation2D, nodes: List<PuppetDeformer2D>): Boolean =
    valid(a) && a.deformerTracks.all { t ->
      val node = nodes.firstOrNull { it.id == t.nodeId }
      node != null && t.keys.all { it.value.warp.columns == node.warp.columns && it.value.warp.rows == node.warp.rows }
    }

  fun evaluate(a: PuppetAnimation2D, frame: Float, nodes: List<PuppetDeformer2D>): List<PuppetDeformer2D> {
    // A non-finite frame or unbound animation throws IllegalArgumentException; passing guarantees
    // strictly increasing key frames, which value relies on.
    require(frame.isFinite() && bindings(a, nodes)) { "Invalid deformer animation" }
    if (a.deformerTracks.isEmpty()) return nodes
    return nodes.map { node ->
      val keys = a.deformerTracks.firstOrNull { it.nodeId == node.id }?.keys.orEmpty()
      // Nodes without a track, or whose track has no keys, pass through unchanged.
      if (keys.isEmpty()) node else value(keys, frame).apply(node)
    }
  }

  // Interpolates between the surrounding keys using the left key's interpolation mode.
  private fun value(keys: List<PuppetDeformerKey2D>, frame: Float): PuppetDeformerValue2D {
    if (frame <= keys.first().frame) return keys.first().value
    if (frame >= keys.last().frame) return keys.last().value
    // Frame lies strictly between the first and last key here, so right is at least 1.
    val right = keys.indexOfFirst { it.frame > frame }
    val left = keys[right - 1]; val next = keys[right]
    if (frame == left.frame.toFloat()) return left.value
    val raw = ((frame - left.frame) / (next.frame - left.frame)).coerceIn(0f, 1f)
    // With keys at 10 and 20, frame 15 gives raw 0.5, and Ease maps raw 0.25 to 0.15625.
    val t = when (left.interpolation) {
      PuppetInterpolation2D.Step -> 0f; PuppetInterpolation2D.InverseStep -> 1f
      PuppetInterpolation2D.Linear -> raw; PuppetInterpolation2D.Ease -> raw * raw * (3 - 2 * raw)
    }
    fun mix(a: Float, b: Float): Float = a + (b - a) * t
    val m = left.value.warp; val n = next.value.warp
    // Offsets are sized from the left key's grid; bindings ensures both keys share columns and
    // rows.
    val offsets = if (m.offsets.isEmpty() && n.offsets.isEmpty()) emptyList() else
      List((m.columns + 1) * (m.rows + 1)) { i ->
        val p = PuppetMeshEditing2D.offset(m, i); val q = PuppetMeshEditing2D.offset(n, i)
        PuppetMeshOffset2D(mix(p.x, q.x), mix(p.y, q.y))
      }
    val p = left.value; val q = next.value
    // Enabled takes the next key's flag only when t reaches 1, as with InverseStep; other warp
    // fields come from the left key.
    return PuppetDeformerValue2D(mix(p.angle, q.angle), mix(p.x, q.x), mix(p.y, q.y), mix(p.scaleX, q.scaleX),
      mix(p.scaleY, q.scaleY), if (t < 1f) p.enabled else q.enabled,
      p.warp.copy(offsets = offsets))
  }

  fun capture(a: PuppetAnimation2D, frame: Int, nodes: List<PuppetDeformer2D>): PuppetAnimation2D {
    // One track is built per given node, so tracks for nodes not in the list are dropped.
    val next = a.copy(deformerTracks = nodes.map { node ->
      val old = a.deformerTracks.firstOrNull { it.nodeId == node.id }?.keys.orEmpty()
      // A key already at this frame is replaced but keeps its interpolation; a new key defaults to
      // Linear.
      val item = PuppetDeformerKey2D(frame, PuppetDeformerValue2D.from(node), old.firstOrNull { it.frame == frame }?.interpolation ?: PuppetInterpolation2D.Linear)
      PuppetDeformerTrack2D(node.id, (old.filterNot { it.frame == frame } + item).sortedBy { it.frame })
    })
    // Going over the track or key limits throws, leaving the input animation as it was.
    require(bindings(next, nodes)) { "Deformer key limit reached" }
    return next
  }
}
