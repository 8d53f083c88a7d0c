/*
 * Defines the two Studio palettes and the Lexend type scale, and ZenvetoTheme applies them to a
 * composable tree. ZenvetoTheme picks one palette from the dark flag, builds a Material3 color
 * scheme from that same palette, and publishes the palette through LocalStudio around a
 * MaterialTheme. Content can then read either the Studio colors or the Material colors, and both
 * agree. Code that reads LocalStudio outside ZenvetoTheme gets DarkStudio, the local's default.
 */
package app.zenveto.studio.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import app.zenveto.studio.R

/**
 * The DARK theme. All values are opaque (alpha-explicit).
 */
val DarkStudio =
    Studio(
        bg = Color(0xFF0E0C14),
        chrome = Color(0xFF17141F),
        panel = Color(0xFF1D1927),
        raised = Color(0xFF29243A),
        line = Color(0xFF363047),
        fg = Color(0xFFF5F2FB),
        fg2 = Color(0xFFC3BBD4),
        muted = Color(0xFF968EA9),
        work = Color(0xFF0A0910),
        create = Color(0xFFA08AFF),
        edit = Color(0xFF3FCBFF),
        animate = Color(0xFFFF63B2),
        warn = Color(0xFFFFC46B),
    )

/**
 * The LIGHT theme — light surfaces with dark ink. All values are opaque (alpha-explicit).
 */
val LightStudio =
    Studio(
        bg = Color(0xFFE7E3EF),
        chrome = Color(0xFFF7F5FB),
        panel = Color(0xFFFFFFFF),
        raised = Color(0xFFEEEAF6),
        line = Color(0xFFD8D1E5),
        fg = Color(0xFF1C1727),
        fg2 = Color(0xFF4B4360),
        muted = Color(0xFF6A6280),
        work = Color(0xFFD9D4E3),
        create = Color(0xFF6A47E6),
        edit = Color(0xFF0A86B8),
        animate = Color(0xFFCF2C80),
        warn = Color(0xFF9A5B00),
    )

/** The active Studio palette, provided by [ZenvetoTheme]; defaults to [DarkStudio]. */
val LocalStudio = staticCompositionLocalOf { DarkStudio }

/**
 * Lexend, bundled under res/font as four static weight instances.
 */
val Lexend = FontFamily(
    Font(R.font.lexend_regular, FontWeight.Normal),
    Font(R.font.lexend_medium, FontWeight.Medium),
    Font(R.font.lexend_semibold, FontWeight.SemiBold),
    Font(R.font.lexend_bold, FontWeight.Bold),
)

/** The global Lexend restyle: every M3 type
 *  role keeps the default scale and paragraph behavior — only the family swaps. */
private fun studioTypography(): Typography {
    // The default Typography supplies the stock sizes, weights, line heights and letter spacing.
    // Each role below copies its style and changes only fontFamily, so the scale stays the
    // Material default.
    val d = Typography()
    // All fifteen roles are set explicitly, because a role left out would fall back to the default
    // family rather than Lexend.
    return Typography(
        displayLarge = d.displayLarge.copy(fontFamily = Lexend),
        displayMedium = d.displayMedium.copy(fontFamily = Lexend),
        displaySmall = d.displaySmall.copy(fontFamily = Lexend),
        headlineLarge = d.headlineLarge.copy(fontFamily = Lexend),
        headlineMedium = d.headlineMedium.copy(fontFamily = Lexend),
        headlineSmall = d.headlineSmall.copy(fontFamily = Lexend),
        titleLarge = d.titleLarge.copy(fontFamily = Lexend),
        titleMedium = d.titleMedium.copy(fontFamily = Lexend),
        titleSmall = d.titleSmall.copy(fontFamily = Lexend),
        bodyLarge = d.bodyLarge.copy(fontFamily = Lexend),
        bodyMedium = d.bodyMedium.copy(fontFamily = Lexend),
        bodySmall = d.bodySmall.copy(fontFamily = Lexend),
        labelLarge = d.labelLarge.copy(fontFamily = Lexend),
        labelMedium = d.labelMedium.copy(fontFamily = Lexend),
        labelSmall = d.labelSmall.copy(fontFamily = Lexend),
    )
}

/** Material3 wrapper — provides the Studio palette + a Material color scheme for M3 primitives. */
@Composable
fun ZenvetoTheme(dark: Boolean, content: @Composable () -> Unit) {
    // The whole palette is chosen at once, so surface, text and accent colors never mix between
    // the two themes.
    val s = if (dark) DarkStudio else LightStudio
    // Both branches map the same five palette fields. Only the builder differs, and it fills the
    // remaining Material roles from its own dark or light defaults.
    val scheme =
        if (dark) {
            // For example, with dark = true, primary is 0xFFA08AFF and surface is 0xFF1D1927.
            darkColorScheme(
                primary = s.create,
                background = s.chrome,
                onBackground = s.fg,
                surface = s.panel,
                onSurface = s.fg,
            )
        } else {
            lightColorScheme(
                primary = s.create,
                background = s.chrome,
                onBackground = s.fg,
                surface = s.panel,
                onSurface = s.fg,
            )
        }
    // LocalStudio is a static composition local, so changing dark replaces the provided value and
    // recomposes the whole content subtree, not just the readers. The provider wraps MaterialTheme
    // so that content sees both.
    CompositionLocalProvider(LocalStudio provides s) {
        // studioTypography() builds a fresh Typography on each recomposition of this function, and
        // content is passed through unchanged.
        MaterialTheme(colorScheme = scheme, typography = studioTypography(), content = content)
    }
}
