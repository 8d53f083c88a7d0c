/*
 * Paints a checkerboard behind transparent content, only where the width×height area overlaps the
 * visible rect. The whole overlap gets the base colour first, then cells whose index sum is odd
 * are drawn over it in the second colour, so even cells show the base fill.
 */
package app.zenveto.studio.ui

import android.graphics.Canvas
import android.graphics.Paint

import app.zenveto.core.geom.Rect

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

object Transparency95 {
    fun draw(
        canvas: Canvas,
        width: Double,
        height: Double,
        cell: Double,
        visible: Rect,
        dark: Boolean = false,
    ) {
        // Cells grow so the longer side spans at most 512 of them, and are never under 1 px; e.g.
        // width 4096 with cell 4 gives step 8.
        val step = max(cell, max(width, height) / 512.0).coerceAtLeast(1.0)
        val left = max(0.0, visible.minX)
        val top = max(0.0, visible.minY)
        val right = min(width, visible.maxX)
        val bottom = min(height, visible.maxY)
        // An empty overlap draws nothing.
        if (right <= left || bottom <= top) return
        val paint = Paint(0).apply {
            style = Paint.Style.FILL
            isAntiAlias = false
        }
        canvas.save()
        // Edge cells are drawn whole and can extend past the area; this clip trims them, and the
        // finally block restores the canvas even if drawing throws.
        canvas.clipRect(0f, 0f, width.toFloat(), height.toFloat())
        try {
            paint.color = if (dark) 0xFF555555.toInt() else 0xFFFFFFFF.toInt()
            canvas.drawRect(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat(), paint)
            paint.color = if (dark) 0xFF444444.toInt() else 0xFFEEEEEE.toInt()
            // floor and ceil pick every cell index that touches the overlap.
            for (gy in floor(top / step).toInt() until ceil(bottom / step).toInt()) {
                for (gx in floor(left / step).toInt() until ceil(right / step).toInt()) {
                    if ((gx + gy) % 2 == 0) continue
                    canvas.drawRect((gx * step).toFloat(), (gy * step).toFloat(), ((gx + 1) * step).toFloat(), ((gy + 1) * step).toFloat(), paint)
                }
            }
        } finally {
            canvas.restore()
        }
    }
}
