package app.zenveto.studio.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp

// Keeps a panned offset between the given (negative) lower limits and zero on each axis.
private fun clampOffset(
    minX: Float,
    minY: Float,
    offset: Offset,
): Offset = Offset(
    offset.x.coerceIn(minX, 0f),
    offset.y.coerceIn(minY, 0f),
)

@Composable
private fun LayerWindowCloseButton(
    onClose: () -> Unit,
    closeLabel: String,
    s: Studio,
) {
    // The button is fixed at 28dp around a 16dp icon, leaving 6dp on each side.
    IconButton(
        onClick = onClose,
        modifier = Modifier.size(28.dp),
    ) {
        // closeLabel becomes the icon's spoken description, and the tint follows the studio's
        // foreground colour.
        Icon(
            CyIcons.fullscreen93,
            contentDescription = closeLabel,
            Modifier.size(16.dp),
            tint = s.fg,
        )
    }
}
