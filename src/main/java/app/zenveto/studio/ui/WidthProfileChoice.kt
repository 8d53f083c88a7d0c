/*
 * Shows a button whose icon previews a width preset. A fixed two-anchor open curve is passed
 * through the preset and Construction.build. Each resulting contour is flattened to points and
 * filled with a gradient in a 64 dp canvas. The preview geometry is rebuilt only when the preset
 * changes.
 */
package app.zenveto.studio.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.unit.dp

import app.zenveto.core.construct.Construction
import app.zenveto.core.construct.ConstructionSpec
import app.zenveto.core.construct.WidthPreset
import app.zenveto.core.geom.Vec2
import app.zenveto.core.path.Anchor
import app.zenveto.core.path.Contour
import app.zenveto.core.path.IdGen

@Composable
fun WidthProfileChoice(label: String, preset: WidthPreset, onClick: () -> Unit) {
    val preview = remember(preset) {
        // Anchors at x 10 and 90 and y 22 and 42 leave room inside the 110×70 box that the drawing
        // code scales from.
        val contour = Contour("preview", listOf(
            Anchor("a", Vec2(10.0, 42.0), outH = Vec2(30.0, -45.0)),
            Anchor("b", Vec2(90.0, 22.0), inH = Vec2(-30.0, 35.0)),
        ), closed = false)
        // Yields one point list per built contour.
        Construction.build(preset.apply(ConstructionSpec(contour, 20.0)), IdGen()).contours.map { it.flatten(0.3) }
    }
    ArtControl(label, onClick = onClick, selected = false, modifier = Modifier.width(86.dp)) {
        Canvas(Modifier.size(64.dp)) {
            val path = Path().apply {
                // Even-odd filling makes a contour nested inside another show as a hole rather
                // than solid.
                fillType = PathFillType.EvenOdd
                preview.forEach { points ->
                    if (points.isEmpty()) return@forEach
                    // x is scaled by width/110 and y by height/70, so preview point (55, 35) lands
                    // at the canvas centre.
                    moveTo((points.first().x / 110.0 * size.width).toFloat(), (points.first().y / 70.0 * size.height).toFloat())
                    points.drop(1).forEach { lineTo((it.x / 110.0 * size.width).toFloat(), (it.y / 70.0 * size.height).toFloat()) }
                    // Each point list is closed so it fills as a shape.
                    close()
                }
            }
            drawPath(path, Brush.linearGradient(listOf(Color(0xFF55D8FF), Color(0xFFA966FF), Color(0xFFFF73BD))))
        }
    }
}
