package app.zenveto.studio.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun InspectorHeaderAction(
    label: String, caption: String, artId: String, onClick: () -> Unit
) {
    // Fixed 64dp width keeps header actions the same width.
    ArtControl(
        label = label,
        modifier = Modifier.width(64.dp),
        drawBackground = false,
        drawBorder = false,
        onClick = onClick
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            ArtImage(artId, Modifier.size(28.dp))
            // Caption stays on one 12sp line, ending in an ellipsis, so every header action has
            // the same height.
            Text(caption, color = LocalStudio.current.fg2, fontSize = 10.sp,
                maxLines = 1, textAlign = TextAlign.Center, overflow = TextOverflow.Ellipsis,
                lineHeight = 12.sp)
        }
    }
}

/**
 * captionLabel defaults to label, so pass it only when the visible caption should differ from the
 * label given to ArtControl.
 */
@Composable
private fun CompactArtAction(
    label: String,
    artId: String,
    enabled: Boolean = true,
    selected: Boolean = false,
    modifier: Modifier = Modifier,
    captionLabel: String = label,
    onClick: () -> Unit
) {
    ArtControl(
        label = label,
        modifier = modifier.width(60.dp),
        enabled = enabled,
        selected = selected,
        drawBackground = false,
        drawBorder = false,
        onClick = onClick
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            ArtImage(artId, Modifier.size(26.dp), enabled = enabled)
            // Caption may wrap to two 11sp lines (22sp tall) inside the fixed 60dp width; longer
            // text ends in an ellipsis.
            Text(
                captionLabel,
                color = LocalStudio.current.fg2,
                fontSize = 9.sp,
                maxLines = 2,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                lineHeight = 11.sp
            )
        }
    }
}
