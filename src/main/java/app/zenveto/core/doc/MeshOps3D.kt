/*
 * Builds primitive meshes (cube, plane, cylinder, cone, sphere) and derives new meshes from
 * existing ones by extruding, insetting, subdividing, smoothing, triangulating, flipping,
 * mirroring, deleting faces and transforming vertices. Faces are lists of vertex indices, and
 * every edge lookup uses sorted index pairs to match the keys produced by Mesh3D.edges().
 * Extrusion and inset both compute new outline positions and hand them to the shared rim helper.
 * Smoothing runs subdivide first, then overwrites positions in the same order subdivide lays out
 * vertices: originals, edge midpoints, face centres.
 */
package app.zenveto.core.doc

import kotlin.math.PI
import kotlin.math.absoluteValue
import kotlin.math.cos
import kotlin.math.sin

/** 3D mesh primitives and editing operations; every result is validated with [Mesh3D.checked]. */
object MeshOps3D {
    /**
     * Only the top face moves with height, so the bottom stays at y = -1: height 1.0 gives top =
     * 1.0 (a 2x2x2 cube), and height 0.5 gives top = 0.0.
     */
    fun cube(height: Double = 1.0): Mesh3D {
        require(height.isFinite() && height in 0.25..2.0)
        val top = -1 + 2 * height
        // Vertices 0 to 3 lie at z = -1 and 4 to 7 at z = 1; each face lists its corners in a
        // fixed winding order.
        return Mesh3D(listOf(V3(-1.0,-1.0,-1.0), V3(1.0,-1.0,-1.0), V3(1.0,top,-1.0), V3(-1.0,top,-1.0),
            V3(-1.0,-1.0,1.0), V3(1.0,-1.0,1.0), V3(1.0,top,1.0), V3(-1.0,top,1.0)),
            listOf(listOf(0,3,2,1), listOf(4,5,6,7), listOf(0,1,5,4), listOf(3,7,6,2), listOf(0,4,7,3), listOf(1,2,6,5))).checked()
    }

    /**
     * A single 2x2 quad lying in the y = 0 plane.
     */
    fun plane(): Mesh3D =
        Mesh3D(listOf(V3(-1.0,0.0,-1.0), V3(-1.0,0.0,1.0), V3(1.0,0.0,1.0), V3(1.0,0.0,-1.0)),
            listOf(listOf(0,1,2,3))).checked()

    fun cylinder(segments: Int = 16): Mesh3D {
        require(segments in 3..128)
        // Ring 0 (y = -1) takes indices 0 until segments, and ring 1 (y = 1) takes segments until
        // 2 * segments.
        val vertices = (0..1).flatMap { ring ->
            (0 until segments).map { segment -> val angle = 2 * PI * segment / segments; V3(cos(angle), if (ring == 0) -1.0 else 1.0, sin(angle)) }
        }
        val sides = (0 until segments).map { segment ->
            val next = (segment + 1) % segments
            // The modulo closes the loop: with 4 segments, segment 3 gives the quad [3, 7, 4, 0].
            listOf(segment, segment + segments, next + segments, next)
        }
        // The top cap is reversed so the two caps wind in opposite directions when seen along Y.
        val faces = sides + listOf((0 until segments).toList(), (segments until 2 * segments).toList().reversed())
        return Mesh3D(vertices, faces).checked()
    }

    fun cone(segments: Int = 16): Mesh3D {
        require(segments in 3..128)
        val ring = (0 until segments).map { segment -> val angle = 2 * PI * segment / segments; V3(cos(angle), -1.0, sin(angle)) }
        // The apex is appended after the ring, so its index equals segments.
        val vertices = ring + V3(0.0,1.0,0.0)
        // Each side triangle joins a ring vertex, the apex and the next ring vertex, wrapping at
        // the last segment.
        val sides = (0 until segments).map { segment -> listOf(segment, segments, (segment + 1) % segments) }
        return Mesh3D(vertices, sides + listOf((0 until segments).toList())).checked()
    }

    fun sphere(segments: Int = 16, rings: Int = 8): Mesh3D {
        require(segments in 3..128 && rings in 2..64)
        val v = mutableListOf(V3(0.0,1.0,0.0))
        // Latitudes run from PI/rings to PI*(rings-1)/rings, so the poles are left out here and
        // added separately.
        for (ring in 1 until rings) for (segment in 0 until segments) {
            val latitude = PI * ring / rings; val longitude = 2 * PI * segment / segments
            v += V3(sin(latitude) * cos(longitude), cos(latitude), sin(latitude) * sin(longitude))
        }
        // The south pole follows rings-1 latitude rings: 16 segments and 8 rings give bottom = 1 +
        // 7 * 16 = 113.
        val bottom = v.size; v += V3(0.0,-1.0,0.0)
        val faces = mutableListOf<List<Int>>()
        // The north pole (index 0) fans out to the first ring as triangles.
        for (segment in 0 until segments) faces += listOf(0, 1 + (segment + 1) % segments, 1 + segment)
        // There are rings-2 quad bands between neighbouring latitude rings; with rings = 2 this
        // loop does nothing.
        for (ring in 0 until rings - 2) for (segment in 0 until segments) {
            val a = 1 + ring * segments; val b = a + segments; val next = (segment + 1) % segments
            faces += listOf(a + segment, a + next, b + next, b + segment)
        }
        // This is the first index of the last latitude ring, which the south pole fans into; rings
        // = 2 gives 1.
        val lastRing = 1 + (rings - 2) * segments
        for (segment in 0 until segments) faces += listOf(bottom, lastRing + segment, lastRing + (segment + 1) % segments)
        return Mesh3D(v, faces).checked()
    }

    /**
     * Sums all points and scales by 1/size; an empty list is rejected.
     */
    private fun centroid(points: List<V3>): V3 { require(points.isNotEmpty()); return points.reduce { a,b -> a + b } * (1.0 / points.size) }

    /** Replaces [face] with a copy at [positions] and joins the old outline to it with quad walls. */
    private fun rim(mesh: Mesh3D, face: Int, positions: List<V3>): Mesh3D {
        mesh.checked(); require(face in mesh.faces.indices); val old = mesh.faces[face]; require(positions.size == old.size)
        // The new vertices are appended, so their indices start at the old vertex count.
        val inner = positions.indices.map { mesh.vertices.size + it }
        // Each outline edge becomes one wall quad running from the old edge to the matching new
        // edge.
        val walls = old.indices.map { index -> val next = (index+1) % old.size; listOf(old[index], old[next], inner[next], inner[index]) }
        // The new outline keeps the replaced face's index, and the walls are appended after all
        // existing faces.
        return Mesh3D(mesh.vertices + positions, mesh.faces.mapIndexed { index, current -> if (index == face) inner else current } + walls).checked()
    }

    fun extrudeFace(mesh: Mesh3D, face: Int, distance: Double): Mesh3D {
        mesh.checked(); require(face in mesh.faces.indices && distance.isFinite() && distance.absoluteValue <= 1000.0)
        // A near-zero distance returns the input unchanged instead of creating zero-height walls.
        if (distance.absoluteValue < 1e-9) return mesh
        val points = mesh.faces[face].map { mesh.vertices[it] }
        var normal = V3(0.0,0.0,0.0)
        // Sums the cross products of the fan triangles from points[0] to get the face normal; n
        // points give n-2 triangles, so a quad adds two.
        repeat(points.lastIndex - 1) { index -> normal += (points[index+1] - points[0]).cross(points[index+2] - points[0]) }
        normal = normal.normalized()
        // Every vertex moves by the same offset along the normal, so a negative distance pushes
        // the face inward.
        return rim(mesh, face, points.map { it + normal * distance })
    }

    fun insetFace(mesh: Mesh3D, face: Int, amount: Double): Mesh3D {
        mesh.checked(); require(face in mesh.faces.indices && amount.isFinite() && amount in 0.0..1000.0)
        if (amount < 1e-9) return mesh
        val points = mesh.faces[face].map { mesh.vertices[it] }
        var normal = V3(0.0,0.0,0.0)
        repeat(points.lastIndex - 1) { index -> normal += (points[index+1] - points[0]).cross(points[index+2] - points[0]) }
        normal = normal.normalized()
        // Every corner must lie within 1e-6 of the plane through points[0].
        require(points.all { (it - points[0]).dot(normal).absoluteValue < 1e-6 }) { "Inset requires a planar face" }
        val directions = points.indices.map { index -> (points[(index + 1) % points.size] - points[index]).normalized() }
        // The face counts as convex when each turn between consecutive edge directions points
        // along the normal.
        require(directions.indices.all { index -> directions[index].cross(directions[(index + 1) % points.size]).dot(normal) >= -1e-9 }) { "Inset requires a convex face" }
        // normal × direction gives, for each edge, a unit vector pointing into the face.
        val inwardNormals = directions.map { normal.cross(it) }
        val positions = points.indices.map { index ->
            val before = inwardNormals[(index + points.size - 1) % points.size]
            val after = inwardNormals[index]; val denominator = 1.0 + before.dot(after)
            // Near zero when the two adjacent edges fold back onto each other (before ≈ -after).
            require(denominator > 1e-8)
            // Scaling by amount / (1 + before·after) puts the new corner exactly amount away from
            // both adjacent edges; at a square corner before·after = 0, so the corner moves amount
            // along each inward normal.
            points[index] + (before + after) * (amount / denominator)
        }
        // Each new corner must still lie on the inner side of every original edge.
        require(positions.all { point -> points.indices.all { index -> (point - points[index]).dot(inwardNormals[index]) >= -1e-8 } }) { "Inset is too large for this face" }
        // Each new edge must keep its original direction; a reversed edge means the inset outline
        // has flipped over.
        require(positions.indices.all { (positions[(it + 1) % positions.size] - positions[it]).dot(directions[it]) > 1e-8 }) { "Inset crosses itself" }
        return rim(mesh, face, positions)
    }

    /** Splits every face into quads; new vertices are laid out as originals, edge midpoints, then face centres. */
    fun subdivide(mesh: Mesh3D): Mesh3D {
        // Caps the vertex count at 20,000 and the total number of face corners at 40,000.
        mesh.checked(); require(mesh.vertices.size + mesh.edges().size + mesh.faces.size <= 20_000 && mesh.faces.sumOf { it.size } <= 40_000) { "Mesh limit reached" }
        val vertices = mesh.vertices.toMutableList(); val midpoints = linkedMapOf<List<Int>, Int>()
        // Midpoint indices follow the order of mesh.edges(), which subdivisionSurface relies on.
        for (edge in mesh.edges()) { midpoints[edge] = vertices.size; vertices += (mesh.vertices[edge[0]] + mesh.vertices[edge[1]]) * 0.5 }
        val faces = mutableListOf<List<Int>>()
        mesh.faces.forEach { face ->
            val centre = vertices.size; vertices += centroid(face.map { mesh.vertices[it] })
            face.indices.forEach { index ->
                val previous = face[(index - 1 + face.size) % face.size]; val current = face[index]; val next = face[(index + 1) % face.size]
                // Each corner becomes one quad: the corner, the midpoint of its outgoing edge, the
                // face centre and the midpoint of its incoming edge, so an n-gon yields n quads.
                faces += listOf(current, midpoints.getValue(listOf(current, next).sorted()), centre, midpoints.getValue(listOf(previous, current).sorted()))
            }
        }
        return Mesh3D(vertices, faces).checked()
    }

    /** Catmull-Clark style smoothing on top of [subdivide]'s topology. */
    fun subdivisionSurface(mesh: Mesh3D): Mesh3D {
        mesh.checked(); val edges = mesh.edges(); val edgeFaces = edges.associateWith { mutableListOf<Int>() }
        // Records every face that uses each edge; the pair is sorted to match the keys from
        // edges().
        mesh.faces.forEachIndexed { face, vertices -> vertices.indices.forEach { index -> edgeFaces.getValue(listOf(vertices[index], vertices[(index+1)%vertices.size]).sorted()) += face } }
        // Rejects edges shared by more than two faces.
        require(edgeFaces.values.all { it.size <= 2 }) { "Subdivision requires manifold edges" }
        val faceCentres = mesh.faces.map { face -> centroid(face.map { mesh.vertices[it] }) }
        val subdivided = subdivide(mesh)
        val vertexFaces = mesh.vertices.indices.map { vertex -> mesh.faces.indices.filter { mesh.faces[it].contains(vertex) } }
        val vertexEdges = mesh.vertices.indices.map { vertex -> edges.filter { vertex in it } }
        val base = mesh.vertices.mapIndexed { vertex, point ->
            val incidentEdges = vertexEdges[vertex]; val boundary = incidentEdges.filter { edgeFaces.getValue(it).size == 1 }.map { mesh.vertices[it.first { other -> other != vertex }] }
            // A vertex with exactly two boundary edges moves to (6p + n1 + n2) / 8. Other boundary
            // counts and isolated vertices stay put, and interior vertices use (F + 2R + (n-3)P) /
            // n, where n is the number of incident edges.
            if (boundary.size == 2) (point * 6.0 + boundary[0] + boundary[1]) * 0.125 else if (boundary.isNotEmpty() || incidentEdges.isEmpty()) point else {
                val valence = incidentEdges.size.toDouble(); val faceAverage = centroid(vertexFaces[vertex].map { faceCentres[it] })
                val edgeAverage = centroid(incidentEdges.map { (mesh.vertices[it[0]] + mesh.vertices[it[1]]) * 0.5 })
                (faceAverage + edgeAverage * 2.0 + point * (valence - 3.0)) * (1.0 / valence)
            }
        }
        // An interior edge point averages the two endpoints with the two adjacent face centres; a
        // boundary edge keeps its midpoint.
        val edgeVertices = edges.map { edge -> val adjacent = edgeFaces.getValue(edge); if (adjacent.size == 2) (mesh.vertices[edge[0]] + mesh.vertices[edge[1]] + faceCentres[adjacent[0]] + faceCentres[adjacent[1]]) * 0.25 else (mesh.vertices[edge[0]] + mesh.vertices[edge[1]]) * 0.5 }
        // Keeps subdivide's faces and replaces only the positions, which line up because both use
        // the order originals, edges, face centres.
        return subdivided.copy(vertices = base + edgeVertices + faceCentres).checked()
    }

    fun triangulate(mesh: Mesh3D): Mesh3D =
        mesh.copy(faces = mesh.faces.flatMap { face -> (1 until face.lastIndex).map { listOf(face[0], face[it], face[it+1]) } }, faceColours = emptyList()).checked()

    /**
     * Reversing the corner order flips the winding and therefore the normal of each face.
     */
    fun flipNormals(mesh: Mesh3D): Mesh3D = mesh.copy(faces = mesh.faces.map { it.reversed() }).checked()

    fun mirror(mesh: Mesh3D, axis: Int): Mesh3D {
        mesh.checked(); require(axis in 0..2)
        val mirroredVertices = mesh.vertices.map { point -> when (axis) { 0 -> point.copy(x = -point.x); 1 -> point.copy(y = -point.y) ; else -> point.copy(z = -point.z) } }
        val offset = mesh.vertices.size
        // Mirrored faces are reversed because the reflection inverts winding. Vertices lying on
        // the mirror plane are duplicated rather than shared.
        return Mesh3D(mesh.vertices + mirroredVertices, mesh.faces + mesh.faces.map { face -> face.reversed().map { it + offset } }).checked()
    }

    /**
     * Vertices are kept; the face colours are filtered by the same index so they stay aligned with
     * the faces.
     */
    fun deleteFace(mesh: Mesh3D, face: Int): Mesh3D { require(face in mesh.faces.indices); return mesh.copy(faces = mesh.faces.filterIndexed { index, _ -> index != face }, faceColours = mesh.faceColours.filterIndexed { index, _ -> index != face }).checked() }

    fun transform(mesh: Mesh3D, selection: Set<Int>?, translation: V3 = V3(0.0,0.0,0.0), rotation: V3 = V3(0.0,0.0,0.0), scale: V3 = V3(1.0,1.0,1.0)): Mesh3D {
        // A null selection means every vertex.
        mesh.checked(); val selected = selection ?: mesh.vertices.indices.toSet(); require(selected.all { it in mesh.vertices.indices })
        require(listOf(translation, rotation, scale).all { value -> listOf(value.x, value.y, value.z).all { it.isFinite() && it.absoluteValue <= 1_000_000.0 } })
        // Each scale component must be nonzero so selected vertices cannot collapse onto the
        // centroid.
        require(scale.x.absoluteValue > 1e-6 && scale.y.absoluteValue > 1e-6 && scale.z.absoluteValue > 1e-6)
        if (selected.isEmpty()) return mesh
        // Rotation is given in degrees and converted to radians.
        val centre = centroid(selected.map { mesh.vertices[it] }); val radians = Triple(rotation.x * PI / 180, rotation.y * PI / 180, rotation.z * PI / 180)
        val vertices = mesh.vertices.mapIndexed { index, point ->
            if (index !in selected) point else {
                // Scale, then rotate about X, Y and Z (degrees), all relative to the selection's centroid.
                var current = point - centre
                current = V3(current.x * scale.x, current.y * scale.y, current.z * scale.z)
                current = V3(current.x, current.y * cos(radians.first) - current.z * sin(radians.first), current.y * sin(radians.first) + current.z * cos(radians.first))
                current = V3(current.x * cos(radians.second) + current.z * sin(radians.second), current.y, -current.x * sin(radians.second) + current.z * cos(radians.second))
                // For example, 90° about Z maps the offset (1,0,0) to (0,1,0); the translation is
                // added after the centroid is restored.
                current = V3(current.x * cos(radians.third) - current.y * sin(radians.third), current.x * sin(radians.third) + current.y * cos(radians.third), current.z)
                current + centre + translation
            }
        }
        return mesh.copy(vertices = vertices).checked()
    }

}
