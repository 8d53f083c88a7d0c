package app.zenveto.studio.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

@Composable
fun Pill(
    label: String,
    icon: ImageVector?,
    modifier: Modifier = Modifier,
    artId: String,
    onClick: () -> Unit,
) {
    ArtControl(
        label,
        modifier,
        onClick = onClick,
    ) {
        // Falls back to the "more" icon when no vector is given.
        ArtImage(artId, Modifier.size(40.dp), fallback = icon ?: CyIcons.More)
    }
}

@Composable
fun FloatingSheet(
    modifier: Modifier,
    content: @Composable () -> Unit,
) {
    val s = LocalStudio.current
    // Shadow comes before clip so it draws outside the clipped area; clip precedes background so
    // the panel fill gets the 22dp rounded corners, and the border reuses that shape so its
    // outline matches.
    Box(
        modifier
            .shadow(16.dp, RoundedCornerShape(22.dp))
            .clip(RoundedCornerShape(22.dp))
            .background(s.panel)
            .border(1.dp, s.line, RoundedCornerShape(22.dp)),
    ) { content() }
}
