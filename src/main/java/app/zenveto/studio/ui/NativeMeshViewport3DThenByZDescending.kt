package app.zenveto.studio.ui

import app.zenveto.core.doc.V3

// Breaks ties of the previous comparator by vertex depth, largest z first.
class NativeMeshViewport3DThenByZDescending(
  private val previous: Comparator<Int>,
  private val vertices: List<V3>,
) : Comparator<Int> {
  public override fun compare(p1: Int, p2: Int): Int {
    var previousCompare: Int = previous.compare(p1, p2)
    if (previousCompare == 0) {
      // p2 is compared before p1, so among equally distant indices the larger z sorts first.
      previousCompare = compareValues(vertices[p2].z, vertices[p1].z)
    }
    return previousCompare
  }
}
