package app.zenveto.studio.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

// Shear icon drawn on a 36-unit grid; dimmed when disabled.
@Composable
private fun ShearArt62(enabled: Boolean) {
    val s = LocalStudio.current
    Canvas(Modifier.size(36.dp)) {
        // At 2× density, 72px gives k = 2.
        val k = size.minDimension / 36f
        val alpha = if (enabled) 1f else .35f
        val parallelogram = Path().apply {
            moveTo(4f * k, 30f * k)
            lineTo(25f * k, 30f * k)
            lineTo(32f * k, 6f * k)
            lineTo(11f * k, 6f * k)
            close()
        }
        // Faint outline of the unsheared rectangle, sharing the parallelogram's base 4–25 and
        // height 6–30, so the 7-unit shift of the top edge reads as shear.
        drawRect(s.fg2.copy(alpha * .3f), Offset(4f * k, 6f * k), Size(21f * k, 24f * k), style = Stroke(1f * k))
        drawPath(parallelogram, Brush.linearGradient(listOf(Color(0xFFA78BFA).copy(alpha), Color(0xFF6D28D9).copy(alpha * .6f))))
        drawPath(parallelogram, s.fg.copy(alpha), style = Stroke(1.3f * k))
        // Handles must match the path's four corners; keep both lists in sync.
        listOf(4f to 30f, 25f to 30f, 32f to 6f, 11f to 6f).forEach { (x, y) ->
            drawCircle(s.edit.copy(alpha), 2f * k, Offset(x * k, y * k))
        }
    }
}
