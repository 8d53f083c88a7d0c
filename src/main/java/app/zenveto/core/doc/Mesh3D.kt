/*
 * Holds a polygon mesh made of vertices, faces given as lists of vertex indices, and optional
 * per-face colours. checked throws on the first broken limit or geometry rule and otherwise
 * returns the same mesh. edges lists the mesh's unique undirected edges.
 */
package app.zenveto.core.doc

import kotlinx.serialization.Serializable
import kotlin.math.abs

@Serializable
data class Mesh3D(
    val vertices: List<V3>,
    val faces: List<List<Int>>,
    val faceColours: List<Long> = emptyList(),
) {
    fun checked(): Mesh3D {
        require(
            faceColours.isEmpty() ||
                faceColours.size == faces.size &&
                faceColours.all { it in 0..0xFFFFFFFFL },
        )
        require(vertices.size <= 20_000 && faces.size <= 40_000) { "Mesh limit reached" }
        require(
            vertices.all { listOf(it.x, it.y, it.z).all(Double::isFinite) && abs(it.x) <= 1e6 && abs(it.y) <= 1e6 && abs(it.z) <= 1e6 },
        ) { "Invalid vertex" }
        faces.forEach { face ->
            require(face.size in 3..256 && face.distinct().size == face.size && face.all { it in vertices.indices }) { "Invalid face" }
            val origin = vertices[face[0]]
            // Fan of cross products from the first vertex; a near-zero result means the face has no area.
            val normal =
                (1 until face.lastIndex).fold(V3(0.0, 0.0, 0.0)) { sum, i ->
                    sum + (vertices[face[i]] - origin).cross(vertices[face[i + 1]] - origin)
                }
            // Collinear points such as (0,0,0), (1,0,0) and (2,0,0) give a zero normal and fail.
            require(normal.dot(normal) > 1e-20) { "Degenerate face" }
        }
        return this
    }

    /**
     * Each side of a face, including the one from last back to first, becomes a sorted pair, so an
     * edge shared by two faces appears once; for example, face [2,0,1] yields [0,1], [0,2] and
     * [1,2].
     */
    fun edges(): List<List<Int>> =
        faces.flatMap { face -> face.indices.map { i -> listOf(face[i], face[(i + 1) % face.size]).sorted() } }
            .distinct()
            .sortedWith(compareBy({ it[0] }, { it[1] }))
}
