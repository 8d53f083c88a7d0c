/*
 * Draws the enabled guide overlays in artboard coordinates from view-model settings: a grid, two
 * manuscript margin rectangles, one drawing ruler and one symmetry ruler. One Paint is reused,
 * with its colour and stroke width reassigned before each section, and widths are divided by the
 * zoom scale so lines keep a fixed on-screen thickness.
 */
package app.zenveto.studio.ui

import android.graphics.Canvas
import android.graphics.Paint
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

fun drawViewGuides(canvas: Canvas, vm: EditorViewModel, scale: Float) {
    // Returns before allocating a Paint when all four guide kinds are off.
    if (!vm.viewGrid && !vm.viewManuscript && vm.viewRuler == DrawingRuler.Off &&
        vm.viewSymmetryRuler == DrawingSymmetryRuler.Off
    ) {
        return
    }
    val width = vm.doc.artboard.width.toFloat()
    val height = vm.doc.artboard.height.toFloat()

    // Keeps guide strokes one screen pixel wide regardless of zoom.
    val line = 1f / scale.coerceAtLeast(0.01f)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = line
    }
    paint.color = 0x804B75B9.toInt()
    if (vm.viewGrid) {
        // The spacing floor limits each direction to about 600 lines; for a 6000-wide artboard
        // with a 5-unit setting, spacing becomes 10.
        val spacing = maxOf(vm.viewGridSpacing, maxOf(width, height) / 600f)
        var x = spacing
        while (x < width) {
            canvas.drawLine(x, 0f, x, height, paint)
            x += spacing
        }
        var y = spacing
        while (y < height) {
            canvas.drawLine(0f, y, width, y, paint)
            y += spacing
        }
    }
    if (vm.viewManuscript) {
        paint.color = 0xC54777ABL.toInt()
        val margin = vm.viewManuscriptMargin
        // The inner rectangle sits 2.5% further in, so with margin 0.05 the edges fall at 5% and
        // 7.5% from each side.
        val work = margin + 0.025f
        canvas.drawRect(width * margin, height * margin, width * (1f - margin), height * (1f - margin), paint)
        canvas.drawRect(width * work, height * work, width * (1f - work), height * (1f - work), paint)
    }

    paint.strokeWidth = line * 1.5f
    val centerX = width / 2f
    val centerY = height / 2f
    paint.color = vm.viewRulerColour.toInt()
    when (vm.viewRuler) {
        DrawingRuler.Off -> Unit
        DrawingRuler.Straight -> {
            canvas.drawLine(0f, centerY, width, centerY, paint)
            val tick = maxOf(32f, width / 400f)
            var x = tick
            while (x < width) {
                canvas.drawLine(x, centerY, x, centerY + line * 6f, paint)
                x += tick
            }
        }
        DrawingRuler.Circle -> canvas.drawCircle(centerX, centerY, minOf(width, height) * 0.32f, paint)
        DrawingRuler.Ellipse -> canvas.drawOval(width * 0.14f, height * 0.25f, width * 0.86f, height * 0.75f, paint)
        // Lines through the centre, each reaching the nearest artboard edge.
        DrawingRuler.Radial -> repeat(8) { index ->
            val angle = Math.PI * index / 8.0
            val cos = cos(angle).toFloat()
            val sin = sin(angle).toFloat()
            // A zero sine or cosine gives an infinite quotient, so minOf picks the other axis. On
            // an 800 by 600 artboard at 45 degrees, reach is min(566, 424) = 424, so the line runs
            // from (100, 0) to (700, 600).
            val reach = minOf(centerX / abs(cos), centerY / abs(sin))
            canvas.drawLine(centerX - cos * reach, centerY - sin * reach, centerX + cos * reach, centerY + sin * reach, paint)
        }
    }

    paint.color = vm.viewSymmetryColour.toInt()
    when (vm.viewSymmetryRuler) {
        DrawingSymmetryRuler.Off -> Unit
        DrawingSymmetryRuler.Mirror -> canvas.drawLine(centerX, 0f, centerX, height, paint)
        DrawingSymmetryRuler.Quadrant -> {
            canvas.drawLine(centerX, 0f, centerX, height, paint)
            canvas.drawLine(0f, centerY, width, centerY, paint)
        }
        DrawingSymmetryRuler.Radial -> repeat(4) { index ->
            val angle = Math.PI * index / 4.0
            val cos = cos(angle).toFloat()
            val sin = sin(angle).toFloat()
            val reach = minOf(centerX / abs(cos), centerY / abs(sin))
            canvas.drawLine(centerX - cos * reach, centerY - sin * reach, centerX + cos * reach, centerY + sin * reach, paint)
        }
        DrawingSymmetryRuler.OnePoint -> {
            canvas.drawLine(0f, centerY, width, centerY, paint)
            // Seven rays from the centre meet the top and bottom edges at sixths of the width,
            // corners included.
            repeat(7) { index ->
                val edgeX = width * index / 6f
                canvas.drawLine(centerX, centerY, edgeX, 0f, paint)
                canvas.drawLine(centerX, centerY, edgeX, height, paint)
            }
            for (fraction in listOf(0.10f, 0.25f, 0.50f, 0.80f)) {
                // Horizontals below the centre with growing gaps; for height 600 they fall at y
                // 330, 375, 450 and 540.
                canvas.drawLine(0f, centerY + centerY * fraction, width, centerY + centerY * fraction, paint)
            }
        }
        DrawingSymmetryRuler.TwoPoint -> {
            canvas.drawLine(0f, centerY, width, centerY, paint)
            repeat(7) { index ->
                val y = height * index / 6f
                // Vanishing points sit at both ends of the horizon, each fanning lines to sixths
                // of the opposite edge.
                canvas.drawLine(0f, centerY, width, y, paint)
                canvas.drawLine(width, centerY, 0f, y, paint)
            }
            for (index in 1..4) {
                val x = width * index / 5f
                canvas.drawLine(x, 0f, x, height, paint)
            }
        }
    }
}
