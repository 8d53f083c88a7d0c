package app.zenveto.studio.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp

// A theme override that tints the whole UI from the home screen's accent, wave and background colours.
@Composable fun RiggingTheme(vm: EditorViewModel, content: @Composable () -> Unit) = StarTheme68(vm) {
    val base = LocalStudio.current
    val accent = homeButtonColour(vm)
    // The wave colour pulled part of the way toward the accent.
    val motif  = lerp(homeWaveColour(vm), accent, 0.4f)
    // The panel surfaces are a grey base tinted by the motif; the lighter grey takes more of the motif.
    // One face for every panel, so nothing competes.
    val base0  = vm.homeBackgroundColour()
    val panel  = if (vm.darkHome69) lerp(Color(0xFF1B1B1B), motif, 0.08f) else lerp(Color(0xFF414141), motif, 0.18f)
    // Share of home background blended into the backdrop. In dark mode that is 88% panel and 12%
    // background.
    val bgMix  = if (vm.darkHome69) 0.12f else 0.22f
    // Arguments are positional, so their order must match the copy parameters. Fields left out
    // keep the surrounding theme's values.
    val studio = base.copy(
        lerp(panel, base0, bgMix), panel, panel,
        lerp(panel, Color.White, 0.09f),
        lerp(panel, Color.White, 0.30f),
        Color.White, Color.White, Color.White.copy(alpha = 0.60f),
        lerp(panel, base0, bgMix),
    )
    // A dark scheme even for the light home, since panels stay grey and text is white. A
    // transparent tint stops elevation recolouring panels.
    val scheme = darkColorScheme(
        primary = accent, onPrimary = homeButtonInk(accent), secondary = accent,
        onSecondary = homeButtonInk(accent), background = studio.bg, onBackground = Color.White,
        surface = studio.panel, onSurface = Color.White, surfaceVariant = studio.raised,
        onSurfaceVariant = Color.White, surfaceTint = Color.Transparent,
        outline = studio.line, outlineVariant = studio.line, surfaceContainer = studio.panel,
        surfaceContainerHigh = studio.raised,
    )
    CompositionLocalProvider(LocalStudio provides studio) {
        // Uncoloured text and icons default to white.
        MaterialTheme(colorScheme = scheme) { androidx.compose.runtime.CompositionLocalProvider(androidx.compose.material3.LocalContentColor provides Color.White, content = content) }
    }
}
