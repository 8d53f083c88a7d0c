package app.zenveto.studio.ui

import androidx.compose.ui.graphics.Color

/**
 * A Studio palette: the surface and text colors plus the context accents
 * (WORK/CREATE/EDIT/ANIMATE) and a warning color.
 */
data class Studio(
    val bg: Color,
    val chrome: Color,
    val panel: Color,
    val raised: Color,
    val line: Color,
    val fg: Color,
    val fg2: Color,
    val muted: Color,
    val work: Color,
    val create: Color,
    val edit: Color,
    val animate: Color,
    val warn: Color,
)
