/*
 * Draws one of several small geometry-tool icons on a Compose Canvas, choosing the drawing by the
 * id string. Ids starting with "op_" show a boolean path operation, ids starting with "cap_" show
 * a stroke cap, and any other id draws a three-sided outline. All drawing uses a 32-unit grid that
 * is scaled and centred to fit the canvas, and a disabled icon draws every colour at 36% alpha.
 */
package app.zenveto.studio.ui

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform

/**
 * An id outside this set still draws: it falls through to the outline branch and is drawn as an
 * open shape.
 */
val professionalGeometryIds64 = setOf(
    "open_shape", "close_shape", "cap_flat", "cap_round", "cap_square",
    "op_union", "op_subtract", "op_intersect",
)

@Composable
fun ProfessionalGeometry64(id: String, modifier: Modifier, enabled: Boolean) {
    Canvas(modifier) {
        // One grid unit in pixels, taken from the shorter side; for a 64x48 canvas s is 1.5, so
        // the 48x48 grid is shifted 8 px right by the translate below.
        val s = minOf(size.width, size.height) / 32f
        val ink = Color(0xFF111923).copy(alpha = if (enabled) 1f else .36f)
        val paper = Color(0xFFF7FAFF).copy(alpha = if (enabled) 1f else .36f)
        val accent = Color(if (id.startsWith("op_")) 0xFFFFBB37 else 0xFF28D5E7)
            .copy(alpha = if (enabled) 1f else .36f)
        // Icons are drawn on a 32x32 grid, centred and scaled to fit the canvas.
        withTransform({
            translate((size.width - 32f * s) / 2f, (size.height - 32f * s) / 2f)
            scale(s, s, pivot = Offset.Zero)
        }) {
            if (id.startsWith("op_")) {
                val a = Path().apply { addOval(Rect(3f, 5f, 23f, 25f)) }
                val b = Path().apply { addRect(Rect(12f, 11f, 29f, 28f)) }
                // Every "op_" id other than union and subtract, including "op_intersect", gives
                // Intersect.
                val op = when (id) {
                    "op_union" -> PathOperation.Union
                    "op_subtract" -> PathOperation.Difference
                    else -> PathOperation.Intersect
                }
                // Difference keeps the part of oval a that lies outside rectangle b.
                val out = Path.combine(op, a, b)
                drawPath(out, accent)
                // The wide ink stroke goes first so the narrower paper stroke stays visible on top
                // as an inner line.
                drawPath(out, ink, style = Stroke(2.4f))
                drawPath(out, paper, style = Stroke(.7f))
            } else if (id.startsWith("cap_")) {
                val cap = when (id) {
                    "cap_round" -> StrokeCap.Round
                    "cap_square" -> StrokeCap.Square
                    else -> StrokeCap.Butt
                }
                // The bar ends at x=24, where the accent marker sits; Round and Square caps extend
                // 5 units, half the width, past the marker, while Butt stops on it.
                drawLine(ink, Offset(6f, 16f), Offset(24f, 16f), 10f, cap = cap)
                drawLine(paper, Offset(6f, 16f), Offset(24f, 16f), 6.5f, cap = cap)
                drawLine(accent, Offset(24f, 7f), Offset(24f, 25f), 1.4f, cap = StrokeCap.Butt)
            } else {
                val outline = Path().apply {
                    moveTo(6f, 25f); lineTo(6f, 7f); lineTo(26f, 7f); lineTo(26f, 25f)
                    // Closing adds the bottom edge from (26,25) back to (6,25); otherwise both
                    // bottom ends stay open.
                    if (id == "close_shape") close()
                }
                drawPath(outline, ink, style = Stroke(4.2f, cap = StrokeCap.Round))
                drawPath(outline, paper, style = Stroke(2.2f, cap = StrokeCap.Round))
                // Dots mark the two bottom endpoints, which touch only when the shape is closed.
                listOf(6f, 26f).forEach {
                    drawCircle(ink, 3f, Offset(it, 25f))
                    drawCircle(accent, 1.8f, Offset(it, 25f))
                }
            }
        }
    }
}
