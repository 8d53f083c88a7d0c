/*
 * Warps a source bitmap onto an output bitmap, either through one four-corner matrix or through a
 * grid of control points turned into a triangle mesh. perspectiveMatrix builds the matrix that
 * renderPerspective draws with, while renderMesh samples the grid through point and interpolate.
 * Both renderers clear the output first and take filtering and tiling from PerspectiveOptions.
 */
package app.zenveto.studio.ui

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.Shader
import app.zenveto.core.geom.Vec2
import kotlin.math.abs

fun perspectiveMatrix(width: Int, height: Int, quad: List<Vec2>, projective: Boolean): Matrix? {
    if (quad.size != 4 || quad.any { !it.x.isFinite() || !it.y.isFinite() }) return null
    // Every pair of consecutive edges must turn with a cross product above 1e-4, so only convex
    // quads wound in that one direction pass.
    if (quad.indices.any { ((quad[(it + 1) % 4] - quad[it]).cross(quad[(it + 2) % 4] - quad[(it + 1) % 4])) <= 1e-4 }) return null
    val src = floatArrayOf(0f, 0f, width.toFloat(), 0f, width.toFloat(), height.toFloat(), 0f, height.toFloat())
    val dst = quad.flatMap { listOf(it.x.toFloat(), it.y.toFloat()) }.toFloatArray()
    // quad follows the src corner order; when projective is false, only its first three points set
    // an affine map.
    return Matrix().takeIf { it.setPolyToPoly(src, 0, dst, 0, if (projective) 4 else 3) }
}

fun renderPerspective(source: Bitmap, output: Bitmap, matrix: Matrix, options: PerspectiveOptions) {
    val canvas = Canvas(output)
    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { isFilterBitmap = options.interpolate }
    if (options.repeat == PerspectiveRepeat.Off) {
        canvas.drawBitmap(source, matrix, paint)
        return
    }
    val w = source.width.toFloat()
    val h = source.height.toFloat()
    // Scaling by 1/repeat in source space shrinks the tiles: repeatX 2 with width 100 gives
    // 50-unit tiles, and phaseX 25 shifts them 25 units.
    val scale = Matrix().apply {
        setScale(1f / options.repeatX, 1f / options.repeatY)
        postTranslate(options.phaseX * w / 100f, options.phaseY * h / 100f)
    }
    paint.shader = BitmapShader(source, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT).apply {
        setLocalMatrix(Matrix().apply { setConcat(matrix, scale) })
    }
    val clip = when (options.repeat) {
        PerspectiveRepeat.Inner -> floatArrayOf(0f, 0f, w, 0f, w, h, 0f, h)
        // Horizon keeps a strip as tall as the source, spanning x from -16w to 17w.
        PerspectiveRepeat.Horizon -> floatArrayOf(-16f * w, 0f, 17f * w, 0f, 17f * w, h, -16f * w, h)
        PerspectiveRepeat.Full -> null
        PerspectiveRepeat.Off -> null
    }
    if (clip != null) {
        matrix.mapPoints(clip)
        // A projective matrix can send these far points to infinity; then nothing is drawn onto
        // the cleared output.
        if (clip.any { !it.isFinite() }) return
        canvas.clipPath(Path().apply {
            moveTo(clip[0], clip[1])
            listOf(clip[2] to clip[3], clip[4] to clip[5], clip[6] to clip[7]).forEach { (x, y) -> lineTo(x, y) }
            close()
        })
    }
    canvas.drawRect(0f, 0f, output.width.toFloat(), output.height.toFloat(), paint)
}

fun renderMesh(source: Bitmap, output: Bitmap, points: List<Vec2>, mesh: MeshOptions, options: PerspectiveOptions) {
    val canvas = Canvas(output)
    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
    // Nonzero smoothness splits each cell 4×4 so the curves show; at zero, vertices sit exactly on
    // the control points.
    val upsample = if (mesh.smoothness == 0) 1 else 4
    val cols = mesh.columns * upsample
    val rows = mesh.rows * upsample
    val vertices = FloatArray((cols + 1) * (rows + 1) * 2)
    val textures = vertices.copyOf()
    for (y in 0..rows) for (x in 0..cols) {
        // The far edge is clamped into the last cell with local 1: columns 3, upsample 4 and x 12
        // give c 2.
        val c = (x / upsample).coerceAtMost(mesh.columns - 1)
        val r = (y / upsample).coerceAtMost(mesh.rows - 1)
        val local = x / upsample.toDouble() - c
        val band = y / upsample.toDouble() - r
        fun across(row: Int): Vec2 = interpolate(mesh, point(mesh, points, c - 1, row), point(mesh, points, c, row), point(mesh, points, c + 1, row), point(mesh, points, c + 2, row), local)
        val p = interpolate(mesh, across(r - 1), across(r), across(r + 1), across(r + 2), band)
        val i = ((y * (cols + 1) + x) * 2)
        vertices[i] = p.x.toFloat()
        vertices[i + 1] = p.y.toFloat()
        val offsetX = if (options.repeat == PerspectiveRepeat.Off) 0f else options.phaseX / 100f
        val offsetY = if (options.repeat == PerspectiveRepeat.Off) 0f else options.phaseY / 100f
        val scaleX = if (options.repeat == PerspectiveRepeat.Off) 1f else options.repeatX
        val scaleY = if (options.repeat == PerspectiveRepeat.Off) 1f else options.repeatY
        // This is the grid fraction minus the phase fraction, in source pixels, times the repeat
        // count, so repeatX 2 samples the source twice across the grid.
        textures[i] = (x.toFloat() / cols - offsetX) * source.width * scaleX
        textures[i + 1] = (y.toFloat() / rows - offsetY) * source.height * scaleY
    }
    val indices = ShortArray(cols * rows * 6)
    var at = 0
    for (order in 0 until cols * rows) {
        // drawOrder 1 emits cells first to last and any other value reverses them, which decides
        // which triangles lie on top where the mesh folds.
        val cell = if (mesh.drawOrder == 1) order else cols * rows - 1 - order
        val left = cell / cols
        val right = cell % cols
        // left is the row and right the column; top is the upper-left vertex and rim the one below
        // it, giving two triangles per cell.
        val top = left * (cols + 1) + right
        val rim = top + cols + 1
        val values = intArrayOf(top, top + 1, rim, top + 1, rim + 1, rim)
        for (value in values) indices[at++] = value.toShort()
    }
    val tile = if (options.repeat == PerspectiveRepeat.Off) Shader.TileMode.CLAMP else Shader.TileMode.REPEAT
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        isFilterBitmap = options.interpolate
        shader = BitmapShader(source, tile, tile)
    }
    canvas.drawVertices(Canvas.VertexMode.TRIANGLES, vertices.size, vertices, 0, textures, 0, null, 0, indices, 0, indices.size, paint)
}

// Points outside the grid are extrapolated linearly from the nearest edge.
private fun point(mesh: MeshOptions, points: List<Vec2>, x: Int, y: Int): Vec2 {
    val cx = x.coerceIn(0, mesh.columns)
    val cy = y.coerceIn(0, mesh.rows)
    val value = points[cy * (mesh.columns + 1) + cx]
    // At an edge the neighbour is taken inward so the step points outward; for example, point (-1,
    // 0) is points[0] plus points[0] minus points[1].
    val leftX = if (cx == 0) 1 else cx - 1
    val topY = if (cy == 0) 1 else cy - 1
    val horizontal = value - points[cy * (mesh.columns + 1) + leftX]
    val vertical = value - points[topY * (mesh.columns + 1) + cx]
    return value + horizontal * abs(x - cx).toDouble() + vertical * abs(y - cy).toDouble()
}

// Blends linear and Catmull-Rom interpolation between b and c by the mesh smoothness.
private fun interpolate(mesh: MeshOptions, a: Vec2, b: Vec2, c: Vec2, d: Vec2, t: Double): Vec2 {
    val linear = b + (c - b) * t
    val curve = b + ((c - a) * t +
        (a * 2.0 - b * 5.0 + c * 4.0 - d) * (t * t) +
        (d - a + (b - c) * 3.0) * (t * t * t)) * 0.5
    // smoothness 0 gives the linear point and 100 gives pure Catmull-Rom, which still hits b at t
    // 0 and c at t 1.
    return linear + (curve - linear) * (mesh.smoothness / 100.0)
}
