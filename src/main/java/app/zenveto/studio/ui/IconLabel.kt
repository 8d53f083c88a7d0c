/*
 * Shows a plain Material 3 tooltip with a text label over any composable, using colours from the
 * current LocalStudio value, and builds an icon button whose accessibility description is that
 * same label.
 */
package app.zenveto.studio.ui

import androidx.compose.material3.IconButton
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

/**
 * The opt-in is needed because TooltipBox and its tooltip state and position helpers are marked
 * experimental in Material 3.
 */
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
fun IconLabel(label: String, content: @Composable () -> Unit) {
    val s = LocalStudio.current
    TooltipBox(
        positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
        tooltip = { PlainTooltip(containerColor = s.raised, contentColor = s.fg) { Text(label) } },
        state = rememberTooltipState(),
        content = content,
    )
}

@Composable
fun NamedIconButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable () -> Unit,
) = IconLabel(label) {
    // The caller's modifier is kept and extended, so screen readers announce the same text the
    // tooltip displays.
    IconButton(onClick, modifier.semantics { contentDescription = label }, enabled = enabled, content = content)
}
