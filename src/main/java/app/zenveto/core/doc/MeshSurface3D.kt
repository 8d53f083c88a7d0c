/*
 * Derives per-vertex normals by summing the area-weighted normals of the faces that touch each
 * vertex, then normalizing the sums. It also fits a view: a bounding-box pivot and a zoom chosen
 * so the mesh, rotated by yaw and pitch, fits the viewport.
 */
package app.zenveto.core.doc

import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

object MeshSurface3D {
    data class Fit(val target: V3, val zoom: Float)
    fun normals(mesh: Mesh3D): List<V3> {
        val sums = Array(mesh.vertices.size) { V3(0.0, 0.0, 0.0) }
        mesh.faces.forEach { face ->
            // Area-weighted face normal summed over a fan through the whole ordered polygon.
            val origin = mesh.vertices[face[0]]
            // The fan's cross products add up to twice the polygon's area vector. A triangle gives
            // one term, and a face with fewer than three vertices gives zero.
            val area = (1 until face.lastIndex).fold(V3(0.0, 0.0, 0.0)) { total, i ->
                total + (mesh.vertices[face[i]] - origin).cross(mesh.vertices[face[i + 1]] - origin)
            }
            face.forEach { i -> sums[i] += area }
        }
        return sums.map { it.normalized() }
    }

    fun fit(vertices: List<V3>, yaw: Float, pitch: Float, width: Float, height: Float): Fit {
        require(width > 0f && height > 0f && yaw.isFinite() && pitch.isFinite())
        if (vertices.isEmpty()) return Fit(V3(0.0, 0.0, 0.0), 1f)
        // Pivot on the center of the bounding box.
        val center = V3(
            (vertices.minOf { it.x } + vertices.maxOf { it.x }) * 0.5,
            (vertices.minOf { it.y } + vertices.maxOf { it.y }) * 0.5,
            (vertices.minOf { it.z } + vertices.maxOf { it.z }) * 0.5,
        )
        val rotated = vertices.map { p ->
            val q = p - center
            // Yaw turns points about the y axis, then pitch tilts y; depth is dropped, so only
            // screen x and y are measured.
            val yawX = q.x * cos(yaw) - q.z * sin(yaw)
            val yawZ = q.x * sin(yaw) + q.z * cos(yaw)
            V3(yawX, q.y * cos(pitch) - yawZ * sin(pitch), 0.0)
        }
        // The 0.01 floor keeps the later division finite for flat or single-point meshes.
        val spanX = (rotated.maxOf { it.x } - rotated.minOf { it.x }).coerceAtLeast(0.01)
        val spanY = (rotated.maxOf { it.y } - rotated.minOf { it.y }).coerceAtLeast(0.01)
        // Fit the projected extent into 78% of the width and 68% of the height.
        val unitRadius = min(width, height) * 0.19
        // For 1000×500 the unit radius is 95; spans 2×1 give min(780/190, 340/95) ≈ 3.58.
        val zoom = min(width * 0.78 / (spanX * unitRadius), height * 0.68 / (spanY * unitRadius))
            .toFloat()
            .coerceIn(0.02f, 100f)
        return Fit(center, zoom)
    }
}
