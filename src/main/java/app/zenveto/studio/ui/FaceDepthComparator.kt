package app.zenveto.studio.ui

import app.zenveto.core.doc.Mesh3D
import app.zenveto.core.doc.V3
import kotlin.comparisons.compareValues

/** Painter ordering: faces ascending by the average z of their vertices. */
private class FaceDepthComparator(private val mesh: Mesh3D, private val v: List<V3>) : Comparator<Int> {
    /**
     * Arguments are indices into mesh.faces, and each face's entries index into v.
     */
    override fun compare(a: Int, b: Int): Int {
        // Mean z, e.g. vertex depths 1, 2 and 6 give 3; it is recomputed on every comparison.
        val da = mesh.faces[a].sumOf { v[it].z } / mesh.faces[a].size
        val db = mesh.faces[b].sumOf { v[it].z } / mesh.faces[b].size
        return compareValues(da, db)
    }
}
