/*
 * Converts between 3D mesh coordinates and 2D screen positions, and finds which mesh surface lies
 * under a screen point. A camera rotates world points about a target by yaw and then pitch. It
 * then scales them into the canvas with pan offsets, and unproject reverses this for a given
 * camera-space depth. Surface picking projects every vertex, tests the point against each
 * triangle, and unprojects the largest depth it finds. The ray wrapper turns that result into a
 * hit with a normal.
 */
package app.zenveto.studio.ui

import androidx.compose.ui.geometry.Offset
import app.zenveto.core.doc.Mesh3D
import app.zenveto.core.doc.MeshModel3D
import app.zenveto.core.doc.V3
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

internal class MeshCamera3D(
    val yaw: Float,
    val pitch: Float,
    val zoom: Float,
    val width: Float,
    val height: Float,
    val panX: Float = 0f,
    val panY: Float = 0f,
    val target: V3 = V3(0.0, 0.0, 0.0),
) {
    /**
     * Pixels per world unit, taken from the shorter side: an 800 by 1000 view at zoom 1 gives 800
     * * 0.19 = 152.
     */
    val scale = min(width, height) * 0.19f * zoom

    // Rotates a world point around the target by yaw, then pitch.
    fun camera(point: V3): V3 {
        // Subtracting the target makes the rotation pivot around it; unproject adds it back.
        val translated = point - target
        val yawX = translated.x * cos(yaw) - translated.z * sin(yaw)
        val yawZ = translated.x * sin(yaw) + translated.z * cos(yaw)
        return V3(
            x = yawX,
            y = translated.y * cos(pitch) - yawZ * sin(pitch),
            z = translated.y * sin(pitch) + yawZ * cos(pitch),
        )
    }

    /**
     * Orthographic projection that drops z; screen y is negated because canvas y grows downward,
     * and pan is a fraction of the view size.
     */
    fun point(p: V3): Offset =
        Offset(width / 2f + panX * width + (p.x * scale).toFloat(), height / 2f + panY * height - (p.y * scale).toFloat())

    /**
     * Undoes pan and scale, then applies the reverse pitch and yaw rotations; depth supplies the
     * camera z that projection dropped.
     */
    fun unproject(point: Offset, depth: Double): V3 {
        val cx = (point.x - width / 2f - panX * width) / scale
        val cyv = -(point.y - height / 2f - panY * height) / scale
        val wy = cyv * cos(pitch) + depth * sin(pitch)
        val wz = -cyv * sin(pitch) + depth * cos(pitch)
        return V3(cx * cos(yaw) + wz * sin(yaw), wy, -cx * sin(yaw) + wz * cos(yaw)) + target
    }

    // Finds the frontmost mesh surface under a screen point using barycentric tests on fan-triangulated faces.
    fun surface(point: Offset, mesh: Mesh3D): Pair<V3, Double>? {
        val cam = mesh.vertices.map { camera(it) }
        val screen = cam.map { this.point(it) }
        var bestDepth = Double.NEGATIVE_INFINITY
        mesh.faces.forEach { face ->
            for (i in 1 until face.lastIndex) {
                val ia = face[0]
                val ib = face[i]
                val ic = face[i + 1]
                val denom = (screen[ib].y - screen[ic].y) * (screen[ia].x - screen[ic].x) +
                           (screen[ic].x - screen[ib].x) * (screen[ia].y - screen[ic].y)

                // Triangles with near-zero screen area are skipped so the weights never divide by
                // zero.
                if (abs(denom) < 0.00000001) continue

                val wa = ((screen[ib].y - screen[ic].y) * (point.x - screen[ic].x) +
                         (screen[ic].x - screen[ib].x) * (point.y - screen[ic].y)) / denom
                val wb = ((screen[ic].y - screen[ia].y) * (point.x - screen[ic].x) +
                         (screen[ia].x - screen[ic].x) * (point.y - screen[ic].y)) / denom
                val wc = 1f - wa - wb
                // All weights non-negative means the point is inside the triangle or on its edge.
                if (wa >= 0 && wb >= 0 && wc >= 0) {
                    // The interpolated camera z is kept only if larger, so the largest z counts as
                    // frontmost.
                    bestDepth = maxOf(bestDepth, wa * cam[ia].z + wb * cam[ib].z + wc * cam[ic].z)
                }
            }
        }
        // With no triangle hit, the depth stays negative infinity and the result is null.
        return bestDepth.takeIf { it.isFinite() }?.let { unproject(point, it) to it }
    }
}

/** A surface hit: the world point, with the direction toward the viewer as its normal. */
internal class MeshHit3D(val point: V3, val normal: V3)

/** The view ray through a screen position; hits gives the frontmost surface of a model under it. */
internal class MeshRay3D(private val position: Offset, private val camera: MeshCamera3D) {
    /**
     * The normal is the difference of two unprojections one depth unit apart, so it is the same
     * camera z direction for every hit.
     */
    fun hits(model: MeshModel3D): MeshHit3D? = camera.surface(position, model.mesh)?.let { (point, depth) ->
        MeshHit3D(point, (camera.unproject(position, depth + 1.0) - point).normalized())
    }
}

internal fun cameraRay(position: Offset, camera: MeshCamera3D) = MeshRay3D(position, camera)
