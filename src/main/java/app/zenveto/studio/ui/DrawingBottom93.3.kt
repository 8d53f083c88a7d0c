package app.zenveto.studio.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import app.zenveto.core.geom.Vec2

import kotlin.math.roundToInt

private val drawingControlsHeight93: Dp = 58.dp

/**
 * Bottom slider row of the drawing tools.
 */
@Composable
fun DrawingControls93(vm: EditorViewModel, lang: String, modifier: Modifier = Modifier, backdropOffset98: Vec2 = Vec2.ZERO) {
    val studio = LocalStudio.current
    /* White slider controls unless the home toolbar is dark; null keeps the slider's default colours. */
    val ctrlCast = if (vm.darkHome69) null else Color.White
    // In focus mode the strip paints bare, without the toolbar backdrop.
    val pane = if (vm.focus) Modifier
        else Modifier.toolbarBackdrop98(vm, backdropOffset98, studio.work, ToolbarBackdrop98.tint(studio.panel, vm.darkHome69))
    Row(
        modifier.fillMaxWidth().height(drawingControlsHeight93).then(pane).padding(horizontal = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Pixel tools edit their own brush settings; other tools edit stroke width and colour alpha.
        if (vm.isPixelTool74()) {
            val pixelSettings = vm.activePixelSettings74()
            // Each change re-reads the active settings, so the copy starts from the current values
            // rather than those captured when this row was composed.
            BottomSlider93(
                drawingControls93T(lang, "Tool size", "Taille de l’outil", "Tamaño de herramienta"),
                pixelSettings.size.toFloat(),
                4f..256f,
                1f,
                "px",
                true,
                Modifier.weight(1f),
                trackCast = ctrlCast,
            ) { vm.updatePixelSettings74(vm.activePixelSettings74().copy(size = it.toDouble())) }
            BottomSlider93(
                drawingControls93T(lang, "Strength", "Intensité", "Intensidad"),
                (pixelSettings.strength * 100).toFloat(),
                0f..100f,
                1f,
                "%",
                true,
                Modifier.weight(1f),
                trackCast = ctrlCast,
            ) {
                // Strength is kept as a 0..1 fraction; the slider shows it as 0..100%.
                vm.updatePixelSettings74(vm.activePixelSettings74().copy(strength = it / 100.0))
            }
        } else {
            // While the stroke eraser is active, this slider edits the eraser size instead of the
            // stroke width.
            BottomSlider93(
                drawingControls93T(lang, "Brush size", "Taille du pinceau", "Tamaño del pincel"),
                if (vm.strokeEraser68) vm.eraserSize71.toFloat() else vm.outlineWidth.toFloat(),
                1f..100f,
                1f,
                "px",
                true,
                Modifier.weight(1f),
                trackCast = ctrlCast,
            ) {
                if (vm.strokeEraser68) vm.eraserSize71 = it else vm.drawingWidth68(it)
            }
            // Alpha byte as a percentage, e.g. 0x80 gives 128 * 100 / 255 ≈ 50.2%; the eraser
            // always shows 100%.
            val opacity = if (vm.strokeEraser68) 100f else ((vm.targetColour() shr 24).toInt() and 0xff) * 100f / 255f
            BottomSlider93(
                drawingControls93T(lang, "Brush opacity", "Opacité du pinceau", "Opacidad del pincel"),
                opacity,
                1f..100f,
                1f,
                "%",
                // The eraser has no opacity to edit.
                !vm.strokeEraser68,
                Modifier.weight(1f),
                trackCast = ctrlCast,
            ) {
                // Replace the alpha byte of the target colour, keeping its RGB.
                val alpha = (255 * it / 100).roundToInt()
                // The mask keeps the RGB bytes and the new alpha fills the top byte; `and` and
                // `or` apply left to right. At 50%, 127.5 rounds to 128 (0x80). Because the range
                // starts at 1%, alpha is never below 3.
                vm.drawingColour68(vm.targetColour() and 0x00ff_ffffL or (alpha.toLong() shl 24))
            }
        }
    }
}

private fun drawingControls93T(lang: String, en: String, fr: String, es: String): String = starText(lang, en, fr, es)
