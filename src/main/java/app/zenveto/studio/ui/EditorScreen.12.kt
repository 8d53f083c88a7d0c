package app.zenveto.studio.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.zenveto.core.doc.allNodes
import app.zenveto.studio.R

/**
 * Shows either the layers list or the current tool's panel, passing the expand/collapse flags and
 * callbacks unchanged to InspectorFrame.
 */
@Composable private fun Inspector(vm: EditorViewModel, tabs: Boolean, expanded: Boolean = false, collapsed: Boolean = false, onExpand: (() -> Unit)? = null, onCollapse: (() -> Unit)? = null) {
    val s = LocalStudio.current
    // Any panel value other than Layers falls through to the tool inspector.
    val showLayers = vm.panel == Panel.Layers

    Column {
        // Tool / Layers tab row, shown only when requested.
        if (tabs) {
            Row(Modifier.fillMaxWidth().padding(start = 10.dp, end = 10.dp, top = 8.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                val toolLabel = stringResource(vm.tool.label)
                // The tool tab sets Panel.None because any panel other than Layers shows the tool
                // view. The tag is the lowercased tool name, so Tool.Select gives "tool_select".
                InspectorTab("$toolLabel", !showLayers, "tool_${vm.tool.name.lowercase()}") { vm.panel = Panel.None }
                InspectorTab(stringResource(R.string.layers), showLayers, "layers") { vm.panel = Panel.Layers }
            }
        }
        // With tabs, closing collapses the Inspector (`collapseInspector`); otherwise it just closes the panel.
        val closeInspector: () -> Unit = if (tabs) ({ vm.collapseInspector() }) else ({ vm.panel = Panel.None })
        if (showLayers) {
            val n = allNodes(vm.doc).count()
            InspectorFrame(stringResource(R.string.layers), stringResource(R.string.layers_count, n), closeInspector, expanded, collapsed, onExpand, onCollapse) { LayersPanel(vm) }
        } else {
            val name = stringResource(vm.tool.label)
            // Combine, Select and Points pass a null hint; every other tool must have a toolHint
            // resource.
            val hint = if (vm.tool in listOf(Tool.Combine, Tool.Select, Tool.Points)) null else stringResource(toolHint(vm.tool))
            InspectorFrame(name, hint, closeInspector, expanded, collapsed, onExpand, onCollapse) { ToolPanel(vm) }
        }
    }
}
