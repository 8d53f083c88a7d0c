package app.zenveto.studio.ui

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable

// Wraps the content in a plain tooltip showing the given label, styled from the studio theme.
@Composable
@OptIn(ExperimentalMaterial3Api::class)
private fun LayerTooltip98(label: String, content: @Composable () -> Unit) {
    // Colors come from the studio theme provided through composition, so the tooltip follows
    // whichever theme an enclosing provider supplies.
    val studio = LocalStudio.current
    TooltipBox(
        positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
        tooltip = {
            PlainTooltip(containerColor = studio.raised, contentColor = studio.fg) {
                // The label is rendered exactly as passed, without truncation or formatting.
                Text(label)
            }
        },
        state = rememberTooltipState(),
        content = content,
    )
}
