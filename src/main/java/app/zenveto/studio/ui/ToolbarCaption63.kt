/*
 * Renders a one-line, centred caption at the largest of four font sizes whose measured width fits
 * its container. ToolbarCaption63 works out the usable width and builds a measuring function for
 * the label, then passes both to toolbarCaptionSize63, which tries sizes from largest to smallest.
 */
package app.zenveto.studio.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

fun toolbarCaptionSize63(
    available: Float,
    measure: (Float) -> Float,
): Float {
    // Sizes are in descending order, so the first that fits is the biggest; e.g. with 76 px
    // available, 9 sp measuring 80 px and 8.5 sp measuring 74 px, 8.5 is chosen.
    val sizes = listOf(9f, 8.5f, 8f, 7.5f)
    // When no size fits, the smallest is used anyway and the text stays on a single unwrapped
    // line.
    return sizes.firstOrNull { measure(it) <= available } ?: 7.5f
}

@Composable
fun ToolbarCaption63(label: String) {
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // The 4 dp taken off matches the 2 dp horizontal padding on each side of the Text below,
        // so measurement and layout agree on width.
        val availablePx = with(density) { maxWidth.toPx() - 4.dp.toPx() }
        // Keyed on measurer and label, so the lambda is rebuilt only when these change; it
        // measures unwrapped text in the same font family as the Text.
        val measure = remember(measurer, label) {
            { size: Float ->
                measurer.measure(
                    text = label,
                    style = TextStyle(fontSize = size.sp, fontFamily = Lexend),
                    softWrap = false,
                ).size.width.toFloat()
            }
        }
        Text(
            label,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 2.dp),
            color = LocalStudio.current.fg2,
            fontSize = toolbarCaptionSize63(availablePx, measure).sp,
            fontFamily = Lexend,
            textAlign = TextAlign.Center,
            lineHeight = 11.sp,
            softWrap = false,
            maxLines = 1,
        )
    }
}
