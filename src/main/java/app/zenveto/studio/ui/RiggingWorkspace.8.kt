package app.zenveto.studio.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp

import app.zenveto.core.doc.RiggingCatalog2D

// Maps a localized palette tab title to the catalog entries of its group.
private fun paletteControls(tab: String): List<RiggingCatalog2D.Entry> = when (tab) {
    "Parameters", "Param\u00e8tres" , "Par\u00e1metros" ->
        RiggingCatalog2D.entries.filter { it.group == "Parameter Palette" }
    "Deformers", "Parts", "Project", "D\u00e9formateurs" , "Projet" , "Proyecto" ,
    "Deformadores" , "Partes" , "Pi\u00e8ces" ->
        RiggingCatalog2D.entries.filter { it.group == "Parts & Deformer Palettes" }
    "Inspector", "Tool Details", "D\u00e9tails de l'outil" ,
    "Detalles de la herramienta" , "Inspecteur" ->
        RiggingCatalog2D.entries.filter { it.group == "Inspector & Tool Details" }
    "Timeline", "Chronologie" , "L\u00ednea de tiempo" , "Scene", "Sc\u00e8ne" ,
    "Escena" ->
        RiggingCatalog2D.entries.filter { it.group == "Timeline & Animation" }
    else -> emptyList()
}

@Composable
private fun RiggingStage(message: String, modifier: Modifier, showGrid: Boolean = true) {
    val colors = LocalStudio.current
    Box(modifier.background(colors.work), contentAlignment = Alignment.Center) {
        Canvas(modifier = Modifier.fillMaxSize(),
            onDraw = grid@{
                // Skipping the grid still leaves the work-colored background and the message.
                if (!showGrid) return@grid
                // The step is converted at the current density, so the grid keeps a 32 dp pitch on
                // every screen.
                val step = 32.dp.toPx()
                val line = colors.line.copy(alpha = 0.35f)
                // Grid lines are aligned to the canvas center.
                var x = center.x % step
                while (x < size.width) {
                    drawLine(
                        color = line,
                        start = Offset(x, 0f),
                        end = Offset(x, size.height),
                    )
                    x += step
                }
                var y = center.y % step
                while (y < size.height) {
                    drawLine(
                        color = line,
                        start = Offset(0f, y),
                        end = Offset(size.width, y),
                    )
                    y += step
                }
            },
        )
        Text(
            message,
            modifier = Modifier.padding(12.dp).background(colors.work).padding(8.dp),
            color = MaterialTheme.colorScheme.onSurface,
        )
    }
}
