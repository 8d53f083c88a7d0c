package app.zenveto.studio.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.zenveto.studio.R

/**
 * The canvas area of the editor: the drawing canvas with its floaters, the menu and the all-tools
 * sheets over it, and the options strip under it when [showBar]. [floatingBars] floats the strip
 * over the canvas instead of docking it; [useRail] tells the canvas an inspector sits beside it.
 */
@Composable
fun WorkspaceCanvas(
    vm: EditorViewModel,
    showBar: Boolean,
    floatingTools: Boolean,
    useRail: Boolean,
    size: WindowSize,
    short: Boolean,
    floatingBars: Boolean,
    onExport: (ExportKind) -> Unit,
    onLanguage: (String) -> Unit,
    currentLanguage: String,
) {
    val bar = showBar && !vm.focus
    Column(Modifier.fillMaxSize()) {
        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
            CanvasView(vm, Modifier.fillMaxSize().testTag("canvas"), inspectorInset = useRail)
            CanvasFloaters(vm)
            // The short layout shows the menu from the editor's box instead.
            if (!short && !vm.focus && vm.panel == Panel.Menu) FloatingSheet(
                Modifier.align(Alignment.TopEnd).padding(8.dp).widthIn(max = 340.dp).fillMaxWidth().heightIn(max = maxHeight - 16.dp)
            ) { InspectorFrame(stringResource(R.string.menu), null, { vm.panel = Panel.None }) { MenuPanel(vm, onExport, onLanguage, currentLanguage) } }
            if (!vm.focus && vm.panel == Panel.Tools) FloatingSheet(
                Modifier.align(if (floatingTools) Alignment.TopEnd else Alignment.TopStart).padding(8.dp).widthIn(max = 340.dp).fillMaxWidth().heightIn(max = maxHeight - 16.dp)
            ) { InspectorFrame(stringResource(R.string.all_tools), null, { vm.panel = Panel.None }) { ToolPicker(vm) } }
            if (bar && floatingBars) FloatingSheet(Modifier.align(Alignment.BottomCenter).padding(8.dp).widthIn(max = 720.dp)) {
                OptionsStrip(vm, compact = size == WindowSize.Compact)
            }
        }
        if (bar && !floatingBars) Box(Modifier.fillMaxWidth()) { OptionsStrip(vm, compact = size == WindowSize.Compact) }
    }
}
