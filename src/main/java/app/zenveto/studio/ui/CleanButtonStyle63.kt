/*
 * Supplies the button-art style setting to the studio UI and paints two kinds of art by hand on a
 * Canvas. The current style and a callback that changes it travel through two static composition
 * locals. The picker reads both, calls the callback when a choice is clicked, and gives each
 * preview tile its own style. A decoder turns a saved style name into a style, falling back on a
 * legacy flag. The sheet-cropping art and the flag painter each scale and center their drawing in
 * the canvas and draw at lower alpha when disabled.
 */
package app.zenveto.studio.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zenveto.studio.R
import kotlin.math.min

val LocalButtonArtStyle63 = staticCompositionLocalOf { ButtonArtStyle63.Classic }
/**
 * The default callback does nothing, so without a provider a click in the picker changes nothing.
 */
val LocalButtonArtStyleChange63 = staticCompositionLocalOf<(ButtonArtStyle63) -> Unit> { {} }

/**
 * A saved name must match an entry name exactly, so "Clean" gives Clean but "clean" gives Classic.
 * The legacy flag is read only when nothing was saved, so null with legacyClean true gives Clean.
 */
fun decodeButtonStyle64(saved: String?, legacyClean: Boolean): ButtonArtStyle63 = saved?.let { value ->
    ButtonArtStyle63.entries.firstOrNull { it.name == value } ?: ButtonArtStyle63.Classic
} ?: if (legacyClean) ButtonArtStyle63.Clean else ButtonArtStyle63.Classic

@Composable fun CleanArt63(cell: CleanCell63, modifier: Modifier, enabled: Boolean) {
    val image = painterResource(cell.sheet)
    Canvas(modifier) {
        // Fits the cell by the smaller ratio, then shrinks it to 94 percent. For a 100x50 canvas
        // and a 40x40 cell the scale is 1.25 * .94 = 1.175, so a 47x47 cell sits at x 26.5, y 1.5.
        val scale = min(size.width / cell.width, size.height / cell.height) * .94f
        val x = (size.width - cell.width * scale) / 2f
        val y = (size.height - cell.height * scale) / 2f
        clipRect(x, y, x + cell.width * scale, y + cell.height * scale) {
            // Shift the sheet so only this cell lands inside the clip.
            withTransform({
                // The translate and scale together map the sheet point (left, top) onto (x, y), so
                // the cell's corner meets the clip corner.
                translate(x - cell.left * scale, y - cell.top * scale)
                scale(scale, scale, pivot = Offset.Zero)
            }) {
                with(image) {
                    // The whole sheet is drawn in sheet units, and the clip hides everything
                    // outside this cell.
                    draw(Size(cell.sheetWidth.toFloat(), cell.sheetHeight.toFloat()), alpha = if (enabled) 1f else .36f)
                }
            }
        }
    }
}

@Composable fun ButtonStylePicker63() {
    val current = LocalButtonArtStyle63.current
    val change = LocalButtonArtStyleChange63.current
    Text(stringResource(R.string.caption_button_style63), color = LocalStudio.current.fg, fontSize = 13.sp)
    Flow {
        listOf(
            Triple(ButtonArtStyle63.Classic, R.string.caption_button_classic63, "colour"),
            Triple(ButtonArtStyle63.Clean, R.string.caption_button_clean63, "tool_points"),
            Triple(ButtonArtStyle63.Professional, R.string.caption_button_professional63, "tool_points"),
        ).forEach { (style, label, art) ->
            ArtControl(stringResource(label), Modifier.width(112.dp), selected = current == style,
                onClick = { change(style) }) {
                // The style is overridden only inside this tile, so each tile can differ from the
                // current selection.
                CompositionLocalProvider(LocalButtonArtStyle63 provides style) {
                    ArtImage(art, Modifier.size(36.dp))
                }
            }
        }
    }
}

@Composable fun CleanLanguageFlag63(tag: String, modifier: Modifier, enabled: Boolean) {
    Canvas(modifier) {
        val w = size.width * .86f
        // The flag's width is 86 percent of the canvas width, its height is two-thirds of that
        // width, and it is centered on both axes.
        val h = w * 2f / 3f
        val x = (size.width - w) / 2f
        val y = (size.height - h) / 2f
        val alpha = if (enabled) 1f else .36f
        fun color(hex: Long) = Color(hex).copy(alpha = alpha)
        clipRect(x, y, x + w, y + h) {
            // Only "fr" and "es" have their own designs, and any other tag, including an empty
            // one, draws the crossed design below.
            when (tag) {
                "fr" -> {
                    drawRect(color(0xFF2351A2), Offset(x, y), Size(w / 3f, h))
                    drawRect(color(0xFFFAFAFA), Offset(x + w / 3f, y), Size(w / 3f, h))
                    drawRect(color(0xFFEE4550), Offset(x + 2f * w / 3f, y), Size(w / 3f, h))
                }
                "es" -> {
                    drawRect(color(0xFFC72537), Offset(x, y), Size(w, h))
                    // This band is half the height and starts a quarter down, which leaves
                    // quarter-height red bands above and below it.
                    drawRect(color(0xFFFFCF45), Offset(x, y + h / 4f), Size(w, h / 2f))
                }
                else -> {
                    drawRect(color(0xFF263B81), Offset(x, y), Size(w, h))
                    drawLine(color(0xFFFAFAFA), Offset(x, y), Offset(x + w, y + h), h * .24f)
                    drawLine(color(0xFFFAFAFA), Offset(x + w, y), Offset(x, y + h), h * .24f)
                    // Paint order matters here: the thin red diagonals go over the wide white
                    // ones, and the rectangles below go over both.
                    drawLine(color(0xFFDF3A49), Offset(x, y), Offset(x + w, y + h), h * .09f)
                    drawLine(color(0xFFDF3A49), Offset(x + w, y), Offset(x, y + h), h * .09f)
                    drawRect(color(0xFFFAFAFA), Offset(x + w * .39f, y), Size(w * .22f, h))
                    drawRect(color(0xFFFAFAFA), Offset(x, y + h * .34f), Size(w, h * .32f))
                    // Both red bars are centered on their white bars: .445 + .11 / 2 and .39 + .22
                    // / 2 both equal .5.
                    drawRect(color(0xFFDF3A49), Offset(x + w * .445f, y), Size(w * .11f, h))
                    drawRect(color(0xFFDF3A49), Offset(x, y + h * .415f), Size(w, h * .17f))
                }
            }
        }
    }
}
