package app.zenveto.studio.ui

import app.zenveto.studio.R
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// ─────────────────────────── Drawing tool rail ───────────────────────────

@Composable
private fun DrawingRail(vm: EditorViewModel, width: Dp, compact: Boolean = false) {
    val s = LocalStudio.current
    Column(
        Modifier
            .width(width)
            .fillMaxHeight()
            .background(s.chrome)
            .padding(vertical = 4.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Only the tool list scrolls. The weight(1f) lets it take the leftover height, so the All
        // tools control below stays pinned at the bottom of the rail.
        Column(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            val railTools = listOf(
                Tool.Select, Tool.Points, Tool.Outline, Tool.Pen,
                Tool.Construct, Tool.Shapes, Tool.Combine, Tool.Arrange,
            )
            for (t in railTools) {
                // remember here is keyed by call position in the loop, so each requester stays
                // tied to its tool only while railTools keeps a fixed order and length.
                val requester = remember { BringIntoViewRequester() }
                val selected = vm.tool == t
                // Select and Outline use dedicated short rail captions. Every other tool reuses
                // its full label.
                val shortLabel = stringResource(
                    when (t) {
                        Tool.Select -> R.string.rail_select
                        Tool.Outline -> R.string.rail_freehand
                        else -> t.label
                    }
                )
                // Wait one frame before scrolling the selected tool into view.
                LaunchedEffect(selected) {
                    // The effect restarts whenever selection flips, but it scrolls only when this
                    // tool becomes selected, not when it is deselected.
                    if (selected) {
                        // Suspending until the next frame lets this pass's layout, including the
                        // options entry added under the selected tool, be placed before scrolling,
                        // so bringIntoView measures the final position.
                        withFrameNanos { }
                        requester.bringIntoView()
                    }
                }
                if (compact) {
                    val label = stringResource(t.label)
                    CompactArtAction(
                        label = label,
                        artId = "tool_${t.name.lowercase()}",
                        selected = selected,
                        modifier = Modifier.bringIntoViewRequester(requester),
                        captionLabel = shortLabel,
                        onClick = { vm.activateDrawingTool(t) },
                    )
                } else {
                    val label = stringResource(t.label)
                    // The control is inset 4dp from the rail width, e.g. a 72dp rail gives 68dp
                    // controls.
                    val railModifier = Modifier.width(width - 4.dp).bringIntoViewRequester(requester)
                    ArtControl(
                        label = label,
                        modifier = railModifier,
                        selected = selected,
                        captionLabel = shortLabel,
                        onClick = { vm.activateDrawingTool(t) },
                    ) {
                        ArtImage("tool_${t.name.lowercase()}", Modifier.size(44.dp), false, toolIcon(t))
                    }
                }
                // The options entry is emitted right after the selected tool, so at most one
                // appears and it sits directly beneath that tool.
                if (selected && compact) {
                    val label = stringResource(R.string.tool_options)
                    CompactArtAction(
                        label = label,
                        artId = "more",
                        selected = vm.panel == Panel.Tool,
                        onClick = { vm.openMore() },
                    )
                }
                if (selected && !compact) {
                    val label = stringResource(R.string.tool_options)
                    val railModifier = Modifier.width(width - 4.dp)
                    ArtControl(
                        label = label,
                        modifier = railModifier,
                        selected = vm.panel == Panel.Tool,
                        onClick = { vm.openMore() },
                    ) {
                        Box(Modifier.fillMaxSize())
                    }
                }
            }
        }
        if (compact) {
            val label = stringResource(R.string.all_tools)
            CompactArtAction(
                label = label,
                artId = "all_tools",
                selected = vm.panel == Panel.Tools,
                captionLabel = stringResource(R.string.rail_tools),
                onClick = { vm.panel = if (vm.panel == Panel.Tools) Panel.None else Panel.Tools },
            )
        } else {
            val label = stringResource(R.string.all_tools)
            val railModifier = Modifier.width(width - 4.dp)
            ArtControl(
                label = label,
                modifier = railModifier,
                selected = vm.panel == Panel.Tools,
                captionLabel = stringResource(R.string.rail_tools),
                onClick = { vm.panel = if (vm.panel == Panel.Tools) Panel.None else Panel.Tools },
            ) {
                Box(Modifier.fillMaxSize())
            }
        }
    }
}
