package app.zenveto.studio.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zenveto.studio.R

// Inspector panel with a title row, header actions and a scrollable body.
@Composable
fun InspectorFrame(
    title: String,
    subtitle: String?,
    onClose: (() -> Unit)?,
    expanded: Boolean = false,
    collapsed: Boolean = false,
    onExpand: (() -> Unit)? = null,
    onCollapse: (() -> Unit)? = null,
    body: @Composable () -> Unit,
) {
    val s = LocalStudio.current
    Column {
        // Fixed inspector header, outside the scrolling body.
        Row(Modifier.fillMaxWidth().heightIn(min = 56.dp)
            .hairline(s.line, true)
            .padding(start = 16.dp, top = 6.dp, end = 6.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // Weight 1 takes all leftover width, pushing the actions to the end; the one-line
            // ellipsized title gives way before any button does.
            Column(Modifier.weight(1f)) {
                Text(title, color = s.fg, fontSize = 16.sp, fontWeight = FontWeight.Bold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // The expand action is shown only when a handler is given and the pane is open,
            // because a collapsed pane has no body to enlarge.
            if (onExpand != null && !collapsed)
                InspectorHeaderAction(
                    label = stringResource(if (expanded) R.string.panel_reduce else R.string.panel_expand),
                    caption = stringResource(if (expanded) R.string.reduce_short else R.string.expand_short),
                    artId = if (expanded) "panel_reduce" else "panel_expand",
                    onClick = onExpand,
                )
            if (onCollapse != null) {
                // The arrow points up to reopen a collapsed pane and down to collapse an open one.
                BarButton(if (collapsed) CyIcons.up else CyIcons.down,
                    stringResource(if (collapsed) R.string.panel_reopen else R.string.panel_collapse),
                    false, artId = if (collapsed) "panel_reopen" else "panel_collapse",
                    onClick = onCollapse)
            }
            if (onClose != null)
                // Close uses the same string as both label and caption.
                InspectorHeaderAction(
                    label = stringResource(R.string.close),
                    caption = stringResource(R.string.close),
                    artId = "close",
                    onClick = onClose,
                )
        }

        // A collapsed pane keeps only the header strip; no body, remembered
        // scroll state or footer stays composed.
        if (!collapsed) {
            // Keyed by the title, so the scroll position starts fresh for each panel.
            key(title) {
                val scroll = rememberScrollState()
                // fill = false lets the body shrink to its content yet never grow past the room
                // left, so the header and the hint row below stay on screen while only this column
                // scrolls.
                Column(Modifier.weight(1f, fill = false).verticalScroll(scroll)
                    .padding(horizontal = 16.dp, vertical = 12.dp)) {
                    // The optional subtitle scrolls with the body.
                    if (subtitle != null)
                        Text(subtitle, color = s.fg2, fontSize = 12.5.sp, lineHeight = 16.sp,
                            modifier = Modifier.padding(bottom = 8.dp))
                    body()
                }
                // Hint shown while more content lies below.
                if (scroll.canScrollForward) Text(
                    stringResource(R.string.panel_scroll_hint), color = s.fg2, fontSize = 11.sp,
                    modifier = Modifier.fillMaxWidth().background(s.raised)
                        .padding(horizontal = 16.dp, vertical = 2.dp),
                )
            }
        }
    }
}
