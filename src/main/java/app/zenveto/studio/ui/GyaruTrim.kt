/*
 * Adds a background modifier that paints, in order, a vertical tint gradient darkening toward the
 * middle, a zebra or leopard pattern, a two-layer rounded border and a charm near a top corner.
 * Later layers cover earlier ones, so this order decides what shows. The charm helper builds one
 * path, a star or a heart, and paints it in four passes.
 */
package app.zenveto.studio.ui

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

val GyaruLacquer = Color(0xFF160D16)

fun Modifier.gyaruTrim(tint: Color, print: GyaruPrint): Modifier = drawBehind {
    val chrome = Color(0xFFC9C2CD)
    drawRect(Brush.verticalGradient(listOf(tint, lerp(tint, GyaruLacquer, .26f), tint)))
    when (print) {
        GyaruPrint.Zebra -> {
            val pitch = 23.dp.toPx()
            // Starting two pitches left covers the left edge, since each stripe leans right by two
            // pitches from top to bottom.
            var x = -2
            while (x <= (size.width / pitch).toInt()) {
                val start = x * pitch
                val stripe = Path().apply {
                    moveTo(start, 0f)
                    cubicTo(start + pitch, size.height * .25f, start - pitch, size.height * .61f, start + 2f * pitch, size.height)
                    lineTo(start + 2.56f * pitch, size.height)
                    cubicTo(start - .30f * pitch, size.height * .61f, start + 1.64f * pitch, size.height * .25f, start + .48f * pitch, 0f)
                    close()
                }
                drawPath(stripe, GyaruLacquer)
                x++
            }
        }
        GyaruPrint.Leopard -> {
            val pitch = 12.dp.toPx()
            for (row in 0..(size.height / pitch).toInt()) {
                for (column in 0..(size.width / pitch).toInt()) {
                    // Odd rows shift by 0.48 pitch and the column modulo three nudges each spot
                    // down, breaking up the grid.
                    val offset = if (row % 2 == 0) .20f else .68f
                    val x = (column + offset) * pitch
                    val y = (row + .35f + ((column % 3) * 0.11f)) * pitch
                    val spot = Size(pitch * .61f, pitch * .52f)
                    val rotation = ((row + column) % 8) * 36f
                    // The 258 degree sweep leaves an open gap, and the start angle steps 36
                    // degrees per cell, repeating every eight.
                    drawArc(
                        GyaruLacquer,
                        startAngle = rotation,
                        sweepAngle = 258f,
                        useCenter = false,
                        Offset(x, y),
                        spot,
                        style = Stroke(1.8.dp.toPx()),
                    )
                    drawCircle(GyaruLacquer.copy(alpha = .65f), .8.dp.toPx(), Offset(x + spot.width / 2f, y + spot.height / 2f))
                }
            }
        }
    }
    val inset = 2.dp.toPx()
    val radius = CornerRadius(13.dp.toPx())
    // A stroke is centred on its path, so a 4 dp stroke on a rectangle inset 2 dp reaches the
    // bounds; the thin chrome line then runs down its middle.
    drawRoundRect(GyaruLacquer, Offset(inset, inset), Size(size.width - inset * 2f, size.height - inset * 2f), radius, style = Stroke(inset * 2f))
    drawRoundRect(
        Brush.verticalGradient(listOf(chrome, GyaruLacquer, chrome)),
        Offset(inset, inset),
        Size(size.width - inset * 2f, size.height - inset * 2f),
        radius,
        style = Stroke(.8.dp.toPx()),
    )
    // Zebra puts the charm 20 dp from the left edge, Leopard 20 dp from the right.
    val x = if (print == GyaruPrint.Zebra) 20.dp.toPx() else size.width - 20.dp.toPx()
    drawGyaruCharm(Offset(x, 11.dp.toPx()), 8.dp.toPx(), print, chrome)
}

// Zebra gets a five-pointed star, Leopard a heart.
private fun DrawScope.drawGyaruCharm(center: Offset, radius: Float, print: GyaruPrint, chrome: Color) {
    val x = center.x
    val y = center.y
    val charm = Path()
    if (print == GyaruPrint.Zebra) {
        // Ten vertices alternate between full and 0.47 radius every 36 degrees, starting straight
        // up.
        repeat(10) { index ->
            val angle = PI * index / 5.0 - PI / 2.0
            val current = radius * if (index % 2 == 0) 1f else .47f
            val point = center + Offset(cos(angle).toFloat() * current, sin(angle).toFloat() * current)
            if (index == 0) charm.moveTo(point.x, point.y) else charm.lineTo(point.x, point.y)
        }
    } else {
        // Starts at the bottom tip and curves up each side to the notch 0.43 radius above the
        // centre.
        charm.moveTo(x, y + radius)
        charm.cubicTo(x - radius * 1.9f, y - radius * .15f, x - radius * .72f, y - radius * 1.48f, x, y - radius * .43f)
        charm.cubicTo(x + radius * .72f, y - radius * 1.48f, x + radius * 1.9f, y - radius * .15f, x, y + radius)
    }
    charm.close()
    // The dark stroke comes first so the fill covers its inner half, leaving the outer half as a
    // rim.
    drawPath(charm, GyaruLacquer, style = Stroke(2.6.dp.toPx()))
    drawPath(
        charm,
        Brush.verticalGradient(listOf(Color.White, GyaruLacquer, chrome, Color.White), startY = y - radius, endY = y + radius),
    )
    drawPath(charm, chrome, style = Stroke(.8.dp.toPx()))
    // A small highlight up and left of centre.
    drawCircle(Color.White, radius * .17f, center - Offset(radius * .16f, radius * .18f))
}
