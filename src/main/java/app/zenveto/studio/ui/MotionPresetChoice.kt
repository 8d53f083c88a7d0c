/*
 * Draws a small icon that previews a motion preset inside a selectable ArtControl tile. The draw
 * lambda is remembered per preset and handed to a 54dp Canvas. Each preset branch either adds
 * segments to one shared Path or draws shapes directly. After the branch, the path is stroked with
 * a gradient, and presets outside the excluded list also get a dot at the curve's end. All
 * coordinates are percentages of the canvas, converted by a local helper at draw time.
 */
package app.zenveto.studio.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

import app.zenveto.core.anim.MotionPreset

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.sin

@Composable
fun MotionPresetChoice(
    label: String,
    p: MotionPreset,
    selected: Boolean,
    onClick: () -> Unit,
) {
    ArtControl(
        label = label,
        modifier = Modifier.width(76.dp),
        selected = selected,
        caption = false,
        onClick = onClick,
    ) {
        // The lambda is rebuilt only when the preset changes. Canvas size is read inside pct on
        // every draw, so a resize needs no new key.
        val onDraw = remember<DrawScope.() -> Unit>(p) {
            {
                val stroke = Brush.linearGradient(
                    listOf(Color(0xFF55D8FF), Color(0xFFAC6AFF), Color(0xFFFF73BD)),
                )
                // Maps coordinates given in percent of the canvas onto its actual size.
                fun pct(x: Double, y: Double): Offset = Offset(
                    (x / 100.0 * size.width).toFloat(),
                    (y / 100.0 * size.height).toFloat(),
                )

                val path = Path()
                // Curves are sampled at t = i/60, giving 60 straight segments from t = 0 to t = 1.
                val steps = 60
                when (p) {
                    // The loop starts at 1 because moveTo has already placed t = 0. The arc runs
                    // from x 10 to 90, and y goes 78 → 20 at t = 0.5 (78 − 58), then back to 78.
                    MotionPreset.Toss -> {
                        val start = pct(10.0, 78.0)
                        path.moveTo(start.x, start.y)
                        for (i in 1..steps) {
                            val t = i.toDouble() / steps
                            val point = pct(10 + 80 * t, 78 - 58 * sin(PI * t))
                            path.lineTo(point.x, point.y)
                        }
                    }
                    MotionPreset.Float -> {
                        for (i in 0..steps) {
                            val t = i.toDouble() / steps
                            // sin(3πt) makes one and a half waves, and screen y grows downward. So
                            // y is 72 at t = 1/6, 28 at t = 0.5, and 50 at t = 1.
                            val point = pct(12 + 76 * t, 50 + 22 * sin(PI * t * 3))
                            if (i == 0) path.moveTo(point.x, point.y) else path.lineTo(point.x, point.y)
                        }
                    }
                    MotionPreset.Overshoot -> {
                        for (i in 0..steps) {
                            val t = i.toDouble() / steps
                            val x = 8 + 84 * t
                            // A damped cosine. At t = 0, y = 75. Near t ≈ 0.29, cos ≈ −1 and exp ≈
                            // 0.24, so y ≈ 19, overshooting past the target. By t = 1 the damping
                            // has nearly vanished, so y ≈ 30.
                            val y = 75 - 45 * (1 - exp(-5 * t) * cos(11 * t))
                            val point = pct(x, y)
                            if (i == 0) path.moveTo(point.x, point.y) else path.lineTo(point.x, point.y)
                        }
                    }
                    // Two rightward arrows (tips at x 72, y 28 and 48) and one downward arrow (tip
                    // at 48, 90). The path stays empty here, so the later drawPath adds nothing.
                    MotionPreset.Forces -> {
                        listOf(28.0, 48.0).forEach { lineY ->
                            drawLine(Color(0xFF76CFFF), pct(12.0, lineY), pct(72.0, lineY), strokeWidth = 3.dp.toPx())
                            drawLine(Color(0xFFB391FF), pct(62.0, lineY - 8.0), pct(72.0, lineY), strokeWidth = 3.dp.toPx())
                            drawLine(Color(0xFFB391FF), pct(62.0, lineY + 8.0), pct(72.0, lineY), strokeWidth = 3.dp.toPx())
                        }
                        drawLine(Color(0xFFEE8BD7), pct(48.0, 62.0), pct(48.0, 90.0), strokeWidth = 3.dp.toPx())
                        drawLine(Color(0xFFEE8BD7), pct(39.0, 81.0), pct(48.0, 90.0), strokeWidth = 3.dp.toPx())
                        drawLine(Color(0xFFEE8BD7), pct(57.0, 81.0), pct(48.0, 90.0), strokeWidth = 3.dp.toPx())
                    }
                    // A pendulum rod from the pivot to the bob. The quadratic swing arc's lowest
                    // point is 0.25·68 + 0.5·92 + 0.25·68 = 80.
                    MotionPreset.Swing -> {
                        val pivot = pct(50.0, 12.0)
                        val endPoint = pct(74.0, 63.0)
                        drawLine(Color(0xFF80D7FF), pivot, endPoint, strokeWidth = 3.dp.toPx())
                        val start = pct(16.0, 68.0)
                        path.moveTo(start.x, start.y)
                        path.quadraticTo(pct(50.0, 92.0).x, pct(50.0, 92.0).y, pct(84.0, 68.0).x, pct(84.0, 68.0).y)
                        // The bob is a filled circle, because drawCircle is given no style.
                        drawCircle(stroke, radius = 9.dp.toPx(), center = endPoint)
                    }
                    MotionPreset.Wobble -> {
                        // A square outline at 52% of each side, starting at 24%, so it spans
                        // 24–76.
                        val sq = 0.52f
                        drawRoundRect(
                            brush = stroke,
                            topLeft = pct(24.0, 24.0),
                            size = androidx.compose.ui.geometry.Size(size.width * sq, size.height * sq),
                            cornerRadius = CornerRadius(8.dp.toPx()),
                            style = Stroke(4.dp.toPx()),
                        )
                        val start = pct(5.0, 60.0)
                        path.moveTo(start.x, start.y)
                        // A small bump left of the square, from x 5 to 18, peaking at y 50.
                        path.quadraticTo(pct(12.0, 40.0).x, pct(12.0, 40.0).y, pct(18.0, 60.0).x, pct(18.0, 60.0).y)
                    }
                }
                drawPath(path, stroke, style = Stroke(3.dp.toPx(), cap = StrokeCap.Round))
                // The dot marks the settled end of each curve. The else point (92, 30) matches
                // where Overshoot ends at t = 1.
                if (p !in listOf(MotionPreset.Forces, MotionPreset.Swing, MotionPreset.Wobble)) {
                    val dot = when (p) {
                        MotionPreset.Toss -> pct(90.0, 78.0)
                        MotionPreset.Float -> pct(88.0, 50.0)
                        else -> pct(92.0, 30.0)
                    }
                    drawCircle(stroke, radius = 6.dp.toPx(), center = dot)
                }
            }
        }
        Canvas(Modifier.size(54.dp), onDraw = onDraw)
    }
}
