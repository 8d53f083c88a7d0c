package app.zenveto.studio.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

import app.zenveto.core.doc.HomeWorkspace

val LocalJournalDark69 = staticCompositionLocalOf { false }
/** True where drawing settings panels sit on a dark ground and draw their ink white. */
val LocalWhiteDrawingSettings = staticCompositionLocalOf { false }
val LocalStarAccent68 = staticCompositionLocalOf { Color(0xFFCC0202) }
val StarOrange = Color(0xFFF5A15D)

// White ink when either the white drawing settings or the dark journal is active.
val StarInk: Color
    @Composable get() {
        val dark = LocalWhiteDrawingSettings.current || LocalJournalDark69.current
        return if (dark) Color.White else Color(0xFF302344)
    }
val StarPurple: Color
    @Composable get() = LocalStarAccent68.current

fun spaceTitle(space: HomeWorkspace.HomeSpace, l: String): String = when (space) {
    HomeWorkspace.HomeSpace.Drawings -> starText(l, "Masterpieces", "Chefs-d’œuvre", "Obras maestras")
    HomeWorkspace.HomeSpace.Elements -> starText(l, "Elements", "Éléments", "Elementos")
    HomeWorkspace.HomeSpace.Animation -> starText(l, "Animations", "Animations", "Animaciones")
    HomeWorkspace.HomeSpace.Tween -> starText(l, "Puppet", "Marionnette", "Marioneta")
    // These two titles are the same in every language, so l is ignored.
    HomeWorkspace.HomeSpace.Inspo -> "Inspo"
    HomeWorkspace.HomeSpace.Rigging -> "Rigging"
    HomeWorkspace.HomeSpace.Animation3D -> starText(l, "3D Animation", "Animation 3D", "Animación 3D")
}

fun spaceIcon(s: HomeWorkspace.HomeSpace): ImageVector = when (s) {
    HomeWorkspace.HomeSpace.Drawings -> CyIcons.Pen
    HomeWorkspace.HomeSpace.Elements -> CyIcons.Star
    HomeWorkspace.HomeSpace.Animation -> CyIcons.Frames
    HomeWorkspace.HomeSpace.Tween -> CyIcons.Motion
    HomeWorkspace.HomeSpace.Inspo -> CyIcons.Image
    HomeWorkspace.HomeSpace.Rigging -> CyIcons.Points
    HomeWorkspace.HomeSpace.Animation3D -> CyIcons.MeshForm
}

/**
 * The dark home takes precedence over menuTheme. Themes not listed get the near-white default.
 */
fun EditorViewModel.homeBackgroundColour(): Color = if (darkHome69) DarkStudio.bg
    else when (menuTheme) {
        HomeWorkspace.MenuTheme.Forest -> Color(0xFFF4F0E1)
        HomeWorkspace.MenuTheme.Ocean -> Color(0xFFEBD8B6)
        HomeWorkspace.MenuTheme.JapaneseInk -> Color(0xFFF4EBDD)
        HomeWorkspace.MenuTheme.Gyaru -> Color(0xFFFFE1EE)
        else -> Color(0xFFFFFDFB)
    }

@Composable
fun StarIcon68(label: String, icon: ImageVector, selected: Boolean = false, enabled: Boolean = true, modifier: Modifier = Modifier.size(48.dp), iconTint: Color? = null, selectedIconTint: Color? = null, onClick: () -> Unit) {
    IconLabel(label) {
        Box(
            modifier.clickable(enabled = enabled, onClickLabel = label, onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            // When selected, a null selectedIconTint does not fall back to iconTint, so the icon
            // goes untinted.
            val tint = if (selected) selectedIconTint else iconTint
            // A null tint becomes Color.Unspecified, which makes Icon draw the vector in its own
            // colours instead of tinting it.
            Icon(icon, label, Modifier.size(34.dp), tint = tint ?: Color.Unspecified)
        }
    }
}
