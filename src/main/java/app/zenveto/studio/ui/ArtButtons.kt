package app.zenveto.studio.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

/** Draws the art image looked up for [icon], falling back to the vector itself. */
@Composable
fun ArtGlyph(
    icon: ImageVector,
    modifier: Modifier = Modifier.size(28.dp),
    enabled: Boolean = true,
    selected: Boolean = false, // accepted for call-site parity; not used here
    tint: Color? = null, // accepted for call-site parity; not used here
) {
    // The art id is derived from the vector, so callers cannot choose it. selected and tint never
    // reach the image, so they do not change how the glyph looks.
    ArtImage(glyphArtId(icon), modifier, enabled = enabled, fallback = icon)
}

/**
 * An art-backed control showing the image named by [tag] (falling back to [icon]) with [label].
 */
@Composable
fun ArtButton(
    icon: ImageVector,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    outlined: Boolean = false, // accepted for call-site parity; not used here
    quiet: Boolean = false, // accepted for call-site parity; not used here
    selected: Boolean = false,
    compact: Boolean = false, // accepted for call-site parity; not used here
    label: String,
    tag: String,
    content: @Composable RowScope.() -> Unit = {}, // accepted for call-site parity; not used here
) {
    ArtControl(label, modifier, enabled, selected, onClick = onClick) {
        // The image is always 40dp; the caller's modifier sizes the surrounding control instead.
        // enabled is passed to both the control and the image.
        ArtImage(tag, Modifier.size(40.dp), enabled = enabled, fallback = icon)
    }
}
