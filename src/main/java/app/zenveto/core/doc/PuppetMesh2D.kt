package app.zenveto.core.doc

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Lightweight 2D deformation rig. Control points are a small grid over the painted asset; the
 * built-in face pose is applied on top of it, followed by control-mesh edits and deformers.
 */
object PuppetMesh2D {

    /** Non-finite or wildly out-of-range values sanitize so no NaN/Inf reach the vertices. */
    private fun sanitizeRange(v: Float, lo: Float, hi: Float): Float =
        if (!v.isFinite()) 0f else v.coerceIn(lo, hi)

    /**
     * A non-finite eye value becomes 1 (open), so bad input leaves the eye unsquashed.
     */
    private fun sanitizeEye(v: Float): Float = if (!v.isFinite()) 1f else v.coerceIn(0f, 1f)

    fun sanitize(pose: PuppetPose2D): PuppetPose2D = PuppetPose2D(
        headX = sanitizeRange(pose.headX, -1f, 1f),
        headY = sanitizeRange(pose.headY, -1f, 1f),
        headZ = sanitizeRange(pose.headZ, -1f, 1f),
        leftEye = sanitizeEye(pose.leftEye),
        rightEye = sanitizeEye(pose.rightEye),
        mouthOpen = sanitizeRange(pose.mouthOpen, 0f, 1f),
        smile = sanitizeRange(pose.smile, 0f, 1f),
    )

    /**
     * Vertex positions in world pixels for the rig grid. Layout: (columns+1) x (rows+1), x/y
     * interleaved per vertex. UV range [`u0`,`u0+uw`] x [`v0`,`v0+vh`] maps the texture.
     */
    @JvmOverloads
    fun vertices(
        rig: PuppetRig2D,
        width: Float,
        height: Float,
        u0: Float = 0f,
        v0: Float = 0f,
        uw: Float = 1f,
        vh: Float = 1f,
    ): FloatArray {
        require(u0.isFinite() && v0.isFinite() && uw.isFinite() && vh.isFinite() && uw > 0f && vh > 0f) { "Invalid mesh region" }
        require(rig.columns in 1..128) { "columns out of range" }
        require(rig.rows in 1..128) { "rows out of range" }
        require(width > 0f && width.isFinite()) { "width must be positive finite" }
        require(height > 0f && height.isFinite()) { "height must be positive finite" }
        require(PuppetMeshEditing2D.valid(rig.meshEdit)) { "invalid control mesh" }
        val deformers = PuppetDeforming2D.prepare(rig.deformers)
        val editActive = rig.meshEdit.offsets.isNotEmpty()
        val pose = if (rig.builtinFace) sanitize(rig.pose) else PuppetPose2D()
        val cols = rig.columns
        val rows = rig.rows
        // For example, 4 columns and 6 rows give 5 * 7 * 2 = 70 floats. The 128 caps keep this at
        // most 33282.
        val out = FloatArray((cols + 1) * (rows + 1) * 2)
        // headZ in [-1, 1] maps to at most ±15 degrees of roll (PI/12 rad).
        val angle = pose.headZ * (PI / 12.0)
        val ca = cos(angle).toFloat()
        val sa = sin(angle).toFloat()
        // The head shifts at most 3% of width and 2% of height. For example, width 1000 gives up
        // to 30 px.
        val tx = pose.headX * 0.03f * width
        val ty = pose.headY * 0.02f * height
        var i = 0
        for (row in 0..rows) {
            val v = v0 + (row.toFloat() / rows) * vh
            val py = v * height
            for (col in 0..cols) {
                val u = u0 + (col.toFloat() / cols) * uw
                var x = u * width
                var y = py
                // Keep the mesh perimeter anchored.
                val atMeshEdge = col == 0 || col == cols || row == 0 || row == rows
                if (!atMeshEdge) {
                    // Head pivots around the face center; weight fades with distance.
                    val nx = u - 0.5f
                    val ny = v - 0.18f
                    if (pose.headX != 0f || pose.headY != 0f || pose.headZ != 0f) {
                        // Only the upper part of the grid follows the head.
                        val w = if (v > 0.34f) 0f else (1f - nx * nx / (0.25f * 0.25f) - ny * ny / (0.16f * 0.16f))
                            .coerceAtLeast(0f)
                        if (w > 0f) {
                            val ox = x
                            val oy = y
                            val cx = width * 0.5f
                            val cy = height * 0.27f
                            val px = ox - cx
                            val py = oy - cy
                            val rx = cx + px * ca - py * sa
                            val ry = cy + px * sa + py * ca
                            // Blends toward the rotated and translated point by w. w 1 follows the
                            // head fully, and w 0.5 moves halfway.
                            x = ox + (rx - ox + tx) * w
                            y = oy + (ry - oy + ty) * w
                        }
                    }
                    // Eye squash: vertically compress eye regions for blink.
                    if (pose.leftEye < 1f) {
                        y += eyeYOffset(0.454f, 0.181f, 0.045f, 0.025f, pose.leftEye, u, v, height)
                    }
                    if (pose.rightEye < 1f) {
                        y += eyeYOffset(0.542f, 0.181f, 0.045f, 0.025f, pose.rightEye, u, v, height)
                    }
                    // Mouth: smile widens, open drops the lower lip.
                    if (pose.mouthOpen != 0f || pose.smile != 0f) {
                        val mx = u - 0.5f
                        val my = v - 0.218f
                        val w = ((1f - mx * mx / (0.045f * 0.045f) - my * my / (0.025f * 0.025f))
                            .coerceAtLeast(0f))
                        if (w > 0f) {
                            x += pose.smile * mx * w * 0.2f * width
                            y += (pose.mouthOpen * my * 0.8f - pose.smile * 0.004f) * w * height
                        }
                    }
                }
                out[i] = x
                out[i + 1] = y
                // The control mesh displaces the posed position in place, and deformers then read
                // its result.
                if (editActive) PuppetMeshEditing2D.displace(rig.meshEdit, u, v, width, height, out, i)
                // Deformers apply after the control mesh.
                deformers.forEach { deformer -> deformer.apply(out, i, u, v, width, height) }
                i += 2
            }
        }
        return out
    }

    private fun weight(dx: Float, dy: Float, rx: Float, ry: Float): Float {
        return (1f - dx * dx / (rx * rx) - dy * dy / (ry * ry)).coerceAtLeast(0f)
    }

    private fun eyeYOffset(
        cx: Float,
        cy: Float,
        rx: Float,
        ry: Float,
        open: Float,
        u: Float,
        v: Float,
        height: Float,
    ): Float {
        val dx = u - cx
        val dy = v - cy
        // Tripling and then capping at 1 gives full strength wherever the base weight is at least
        // 1/3, with a falloff only near the rim.
        val w = (weight(dx, dy, rx, ry) * 3f).coerceAtMost(1f)
        if (w <= 0f) return 0f
        // open 1.0 = normal; 0.0 = closed (squash toward eye center).
        val squash = (1f - open) * 0.9f
        // Moves the vertex toward the eye's center row in proportion to dy. With open 0, squash is
        // 0.9, so dy 0.02, w 1 and height 1000 give -18 px.
        return -dy * squash * w * height
    }
}
