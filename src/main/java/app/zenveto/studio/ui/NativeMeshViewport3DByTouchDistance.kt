package app.zenveto.studio.ui

import androidx.compose.ui.geometry.Offset

// Orders point indices by their distance from the touch position.
class NativeMeshViewport3DByTouchDistance(
  private val points: List<Offset>,
  private val touch: Offset,
) : Comparator<Int> {
  public override fun compare(a: Int, b: Int): Int {
    // Indices must be valid in points. Equal distances return 0, leaving the tie to a following
    // comparator.
    return compareValues((points[a] - touch).getDistance(), (points[b] - touch).getDistance())
  }
}
