package app.zenveto.studio.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.zenveto.core.doc.allNodes
import app.zenveto.studio.R

// Dock with the animate-mode toggle and the animation tools; tapping the active tool opens "more".
@Composable
private fun AnimationDock(vm: EditorViewModel, compact: Boolean = false) {
    val s = LocalStudio.current
    // Scrolls horizontally so extra tools stay reachable when the row is narrower than its
    // content.
    Row(
        Modifier.fillMaxWidth().background(s.chrome).hairline(s.line, false)
            .horizontalScroll(rememberScrollState()).padding(horizontal = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally), verticalAlignment = Alignment.CenterVertically,
    ) {
        if (compact) {
            CompactArtAction(stringResource(R.string.mode_animate), "mode_animate", selected = vm.mode == Mode.Animate) {
                // This toggles between Animate and Create, so a second tap leaves Animate mode.
                vm.switchMode(if (vm.mode == Mode.Animate) Mode.Create else Mode.Animate)
            }
            // A tool shows as selected only while in Animate mode, even if vm.tool already equals
            // it. The Frames tool takes its caption from dock_frames instead of its own label.
            vm.toolsFor(Mode.Animate).forEach { t ->
                CompactArtAction(stringResource(t.label), "tool_" + t.name.lowercase(), selected = vm.mode == Mode.Animate && vm.tool == t, captionLabel = stringResource(if (t == Tool.Frames) R.string.dock_frames else t.label)) {
                    // Tapping the tool that is already active in Animate mode opens "more"; any
                    // other tap switches to Animate first, then picks the tool and shows its
                    // panel.
                    if (vm.mode == Mode.Animate && vm.tool == t) vm.openMore() else {
                        vm.switchMode(Mode.Animate); vm.chooseTool(t); vm.setPanel(Panel.Tool)
                    }
                }
            }
        } else {
            ArtControl(stringResource(R.string.mode_animate), selected = vm.mode == Mode.Animate, onClick = {
                vm.switchMode(if (vm.mode == Mode.Animate) Mode.Create else Mode.Animate)
            }) { ArtImage("mode_animate", Modifier.size(40.dp)) }
            vm.toolsFor(Mode.Animate).forEach { t ->
                ArtControl(label = stringResource(t.label), selected = vm.mode == Mode.Animate && vm.tool == t, caption = stringResource(if (t == Tool.Frames) R.string.dock_frames else t.label), onClick = {
                    if (vm.mode == Mode.Animate && vm.tool == t) vm.openMore() else {
                        vm.switchMode(Mode.Animate); vm.chooseTool(t); vm.setPanel(Panel.Tool)
                    }
                }) { ArtImage("tool_" + t.name.lowercase(), Modifier.size(40.dp), contentDescription = toolIcon(t)) }
            }
        }
    }
}
// ---- Layers ---------------------------------------------------------------

@Composable
private fun LayerInspector(vm: EditorViewModel, expanded: Boolean = false, onExpand: (() -> Unit)? = null, compact: Boolean = false, onClose: () -> Unit) {
    // Compact layout drops the subtitle. Otherwise the count walks every node in the document on
    // each recomposition.
    InspectorFrame(stringResource(R.string.layers), if (compact) null else stringResource(R.string.layers_count, allNodes(vm.doc).count()), expanded = expanded, onExpand = onExpand, onClose = onClose) {
        LayersPanel(vm, compact = compact)
    }
}
