/*
 * Lets the user edit a selected 2D puppet deformer on the canvas, and draws the handles for that
 * editing. A Compose pointer modifier maps each touch into texture pixels and hit-tests it against
 * the warp control points, the pivot, a rotation handle and the deformer's bounds. While the
 * finger moves, it sends edited copies of the deformer to the runtime through previewDeformer. The
 * drawing routine places its handles with the same formulas (controlPoint, pivot plus translation,
 * and a handle at 0.12 of the width along the angle), so what is drawn lines up with what can be
 * hit.
 */
package app.zenveto.studio.ui

import android.graphics.Canvas
import android.graphics.Paint
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import app.zenveto.core.doc.PuppetDeformer2D
import app.zenveto.core.doc.PuppetDeformerKind2D
import app.zenveto.core.doc.PuppetDeforming2D
import app.zenveto.core.doc.PuppetMeshEditing2D
import app.zenveto.core.doc.PuppetRig2D
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin

/**
 * Grid index maps to column index % (columns+1) and row index / (columns+1); with 2 columns, index
 * 4 is column 1, row 1. The pixel point is first displaced by the rig's mesh edit, then by this
 * deformer prepared alone with parentId cleared.
 */
private fun controlPoint(rig: PuppetRig2D, n: PuppetDeformer2D, index: Int, w: Int, h: Int): FloatArray {
    val warp = n.warp
    val u = n.left + n.width * (index % (warp.columns + 1)) / warp.columns
    val v = n.top + n.height * (index / (warp.columns + 1)) / warp.rows
    val point = floatArrayOf(u * w, v * h)
    PuppetMeshEditing2D.displace(rig.meshEdit, u, v, w.toFloat(), h.toFloat(), point, 0)
    PuppetDeforming2D.prepare(listOf(n.copy(parentId = null))).forEach { it.apply(point, 0, u, v, w.toFloat(), h.toFloat()) }
    return point
}

/**
 * Fit-to-view scale is the smaller axis ratio times zoom; a 1000x500 view over a 500x500 texture
 * gives min(2, 1) = 1 before zoom.
 */
private fun PointerInputScope.deformScale(width: Int, height: Int, r: PuppetRuntime): Float =
    min(size.width / width.toFloat(), size.height / height.toFloat()) * r.zoom

/**
 * Undoes the centred letterboxed placement by removing the margin and dividing by the scale; flip
 * mirrors x about the texture width.
 */
private fun PointerInputScope.deformTexture(width: Int, height: Int, r: PuppetRuntime, p: Offset): Offset {
    val s = deformScale(width, height, r)
    var x = (p.x - (size.width - width * s) / 2f) / s
    val y = (p.y - (size.height - height * s) / 2f) / s
    if (r.flip) x = width - x
    return Offset(x, y)
}

@Composable
fun puppetDeformerDrag(r: PuppetRuntime, width: Int, height: Int): Modifier {
    // The hit radius is set in dp and converted to texture units in onDragStart by dividing by the
    // current scale.
    val hit = with(LocalDensity.current) { 26.dp.toPx() }
    // These keys restart the gesture block whenever editing state, generation, zoom, flip or size
    // change, so the captured values stay current.
    return Modifier.pointerInput(r.deformerEditing, r.generation, r.zoom, r.flip, width, height) {
        if (!r.deformerEditing) return@pointerInput
        // -99: nothing, -3: whole deformer, -2: rotation handle, -1: pivot, >= 0: warp control point
        var selected = -99
        // Holds the deformer as it was at drag start, so a cancelled drag can restore it.
        var before: PuppetDeformer2D? = null
        detectDragGestures(
            onDragStart = { p ->
                val n = r.selectedDeformer ?: return@detectDragGestures
                before = n
                selected = -99
                val q = deformTexture(width, height, r, p)
                val radius = hit / deformScale(width, height, r)
                var best = radius * radius
                fun consider(x: Float, y: Float, id: Int) {
                    // Squared distances are compared with the squared radius. Because a later
                    // candidate must be strictly closer, ties keep the earlier id: warp points,
                    // then pivot, then rotation handle.
                    val d = (q.x - x).pow(2) + (q.y - y).pow(2)
                    if (d < best) { best = d; selected = id }
                }
                if (n.kind == PuppetDeformerKind2D.Warp)
                    repeat((n.warp.columns + 1) * (n.warp.rows + 1)) { i ->
                        val u = n.left + n.width * (i % (n.warp.columns + 1)) / n.warp.columns
                        val v = n.top + n.height * (i / (n.warp.columns + 1)) / n.warp.rows
                        // Only points with influence above 0.01 can be picked, which matches the
                        // filled dots drawn and the guard in the move branch.
                        if (PuppetDeforming2D.influence(n, u, v) > 0.01f) {
                            val point = controlPoint(r.rig, n, i, width, height)
                            consider(point[0], point[1], i)
                        }
                    }
                val px = (n.pivotX + n.translationX) * width
                val py = (n.pivotY + n.translationY) * height
                if (!r.animationMode && !r.keyformEditing) consider(px, py, -1)
                val angle = n.angle * PI / 180
                consider(px + cos(angle).toFloat() * width * 0.12f, py + sin(angle).toFloat() * width * 0.12f, -2)
                if (selected == -99 && q.x / width in n.left..n.left + n.width &&
                    q.y / height in n.top..n.top + n.height) selected = -3
                r.deformerPoint = selected
            },
            onDragEnd = { selected = -99; r.deformerPoint = -1 },
            onDragCancel = {
                before?.let(r::previewDeformer)
                selected = -99
                r.deformerPoint = -1
            },
        ) { change, amount ->
            val n = r.selectedDeformer ?: return@detectDragGestures
            // A drag that hit nothing is ignored and left unconsumed for other handlers.
            if (selected == -99) return@detectDragGestures
            change.consume()
            val s = deformScale(width, height, r)
            // Screen pixels divided by the scale become texture pixels; x is negated under flip
            // because the display is mirrored.
            val dx = amount.x / s * (if (r.flip) -1f else 1f)
            val dy = amount.y / s
            when (selected) {
                -3 -> r.previewDeformer(n.copy(
                    translationX = (n.translationX + dx / width).coerceIn(-0.5f, 0.5f),
                    translationY = (n.translationY + dy / height).coerceIn(-0.5f, 0.5f),
                ))
                -2 -> {
                    val q = deformTexture(width, height, r, change.position)
                    val px = (n.pivotX + n.translationX) * width
                    val py = (n.pivotY + n.translationY) * height
                    // Angle from pivot to finger in degrees; atan2 already yields values within
                    // -180..180.
                    r.previewDeformer(n.copy(angle = (atan2(q.y - py, q.x - px) * 180f / PI.toFloat())
                        .coerceIn(-180f, 180f)))
                }
                -1 -> r.previewDeformer(n.copy(
                    pivotX = (n.pivotX + dx / width).coerceIn(0f, 1f),
                    pivotY = (n.pivotY + dy / height).coerceIn(0f, 1f),
                ))
                else -> {
                    val warp = n.warp
                    val u = n.left + n.width * (selected % (warp.columns + 1)) / warp.columns
                    val v = n.top + n.height * (selected / (warp.columns + 1)) / warp.rows
                    val weight = PuppetDeforming2D.influence(n, u, v)
                    if (weight > 0.01f) {
                        val angle = n.angle * PI / 180
                        val c = cos(angle).toFloat()
                        val sn = sin(angle).toFloat()
                        // The delta is rotated by the negative angle into the deformer's frame,
                        // then its scale is undone. It is normalised by the deformer's pixel size
                        // and divided by weight, so weaker points get larger offsets; a weight of
                        // 0.5 doubles it.
                        val localX = (dx * c + dy * sn) / n.scaleX / (width * n.width * weight)
                        val localY = (-dx * sn + dy * c) / n.scaleY / (height * n.height * weight)
                        r.previewDeformer(n.copy(warp = PuppetMeshEditing2D.move(warp, selected, localX, localY)))
                    }
                }
            }
        }
    }
}

/**
 * Stroke width and radii are divided by scale so they keep a fixed on-screen size when the canvas
 * is drawn at that scale.
 */
fun drawPuppetDeformerControls(c: Canvas, rig: PuppetRig2D, w: Int, h: Int, scale: Float,
    colour: Int, n: PuppetDeformer2D?, selected: Int, radiusPx: Float) {
    if (n == null) return
    val p = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply { color = colour; style = Paint.Style.STROKE; strokeWidth = 1.5f / scale }
    c.drawRect(w * n.left, h * n.top, w * (n.left + n.width), h * (n.top + n.height), p)
    if (n.kind == PuppetDeformerKind2D.Warp) {
        val warp = n.warp
        // Each point's right and down neighbours are recomputed through controlPoint, so interior
        // points are evaluated up to three times per draw.
        for (j in 0..warp.rows) for (i in 0..warp.columns) {
            val id = j * (warp.columns + 1) + i
            val point = controlPoint(rig, n, id, w, h)
            if (i < warp.columns) { val right = controlPoint(rig, n, id + 1, w, h); c.drawLine(point[0], point[1], right[0], right[1], p) }
            if (j < warp.rows) { val down = controlPoint(rig, n, id + warp.columns + 1, w, h); c.drawLine(point[0], point[1], down[0], down[1], p) }
            // Selectable points are drawn filled and the rest outlined; the selected index is
            // drawn white.
            p.style = if (PuppetDeforming2D.influence(n, n.left + n.width * i / warp.columns,
                n.top + n.height * j / warp.rows) > 0.01f) Paint.Style.FILL else Paint.Style.STROKE
            p.color = if (id == selected) 0xFFFFFFFF.toInt() else colour
            c.drawCircle(point[0], point[1], radiusPx / scale, p)
            // Resets the paint so the next grid lines and the pivot handles use the base colour
            // and stroke.
            p.color = colour
            p.style = Paint.Style.STROKE
        }
    }
    val x = (n.pivotX + n.translationX) * w
    val y = (n.pivotY + n.translationY) * h
    val angle = n.angle * PI / 180
    val ax = x + cos(angle).toFloat() * w * 0.12f
    val ay = y + sin(angle).toFloat() * w * 0.12f
    // The pivot circle is 1.4 times the size of the other handles, which sets it apart from the
    // rotation handle at the end of the line.
    c.drawCircle(x, y, radiusPx * 1.4f / scale, p)
    c.drawLine(x, y, ax, ay, p)
    c.drawCircle(ax, ay, radiusPx / scale, p)
}
