/*
 * Draws a full-width row of colour choices, one equal-width selectable cell per entry, and passes
 * a tapped entry's ARGB value to the callback. Selection is not stored here. A cell counts as
 * chosen only when its value equals the passed-in current value, so the caller must feed the new
 * value back for the ring to move.
 */
package app.zenveto.studio.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

@Composable
fun ColourSwatches78(
    current: Long,
    choices: List<Pair<String, Long>>,
    set: (Long) -> Unit
) {
    // Theme colours are keys of the remembered draw lambda, so a theme change redraws the
    // swatches.
    val outline = MaterialTheme.colorScheme.onSurface
    val ring = MaterialTheme.colorScheme.primary
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Selection compares values, not positions, so duplicate values both show as selected when
        // they match.
        for ((name, argb) in choices) {
            // Remembering the handler keeps one onClick instance across recompositions while the
            // value and callback stay unchanged.
            val click = remember(argb, set) { { set(argb) } }
            val desc: SemanticsPropertyReceiver.() -> Unit = remember(name) { { contentDescription = name } }
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(48.dp)
                    .selectable(
                        selected = current == argb,
                        onClick = click,
                        role = Role.RadioButton
                    )
                    .semantics(false, desc),
                contentAlignment = Alignment.Center
            ) {
                val draw: DrawScope.() -> Unit = remember(argb, outline, ring, current) {
                    {
                        // In the 30dp canvas this gives a radius of about 11.1dp, leaving room for
                        // the 14.4dp selection ring.
                        val r = size.minDimension * 0.37f
                        // A fully transparent choice is drawn as white with a diagonal strike-through
                        val isNone = ((argb ushr 24) and 0xFFL) == 0L
                        // For example, 0x00FFFFFF has a zero alpha byte and is painted white,
                        // while 0xFF2060A0 is painted as given.
                        drawCircle(color = if (isNone) Color.White else Color(argb), radius = r)
                        drawCircle(color = outline.copy(alpha = 0.55f), radius = r, style = Stroke(width = 1.dp.toPx()))
                        if (isNone) {
                            // The ends sit 0.7 of the radius along each axis, so the diagonal
                            // stays just inside the circle.
                            drawLine(
                                color = Color(0xFFC43D53),
                                start = Offset(center.x - r * 0.7f, center.y + r * 0.7f),
                                end = Offset(center.x + r * 0.7f, center.y - r * 0.7f),
                                strokeWidth = 2.dp.toPx()
                            )
                        }
                        if (current == argb) {
                            drawCircle(
                                color = ring,
                                radius = size.minDimension * 0.48f,
                                style = Stroke(width = 2.dp.toPx())
                            )
                        }
                    }
                }
                Canvas(modifier = Modifier.size(30.dp), onDraw = draw)
            }
        }
    }
}
