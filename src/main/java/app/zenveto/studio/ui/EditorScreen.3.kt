package app.zenveto.studio.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

private fun topBarHeightOf(topBarHeight: MutableState<Dp>): Dp = topBarHeight.value

private fun setTopBarHeight(topBarHeight: MutableState<Dp>, height: Dp) {
    topBarHeight.value = height
}

private fun optionsExpandedOf(optionsExpanded: MutableState<Boolean>): Boolean = optionsExpanded.value

private fun setOptionsExpanded(optionsExpanded: MutableState<Boolean>, expanded: Boolean) {
    optionsExpanded.value = expanded
}

@Composable
private fun BoxWithConstraintsScope.EditorWorkspace(
    wideLayers: Boolean,
    vm: EditorViewModel,
    sideOptions: Boolean,
    largeText: Boolean,
    optionsExpanded: MutableState<Boolean>,
    studio: Studio,
    size: WindowSize,
    shortWorkspace: Boolean,
    onExport: (String) -> Unit,
    onLanguage: (String) -> Unit,
    currentLanguage: String
) {
    val inspectorOpen = (
        (wideLayers && vm.layersVisible) || (!wideLayers && sideOptions && vm.panel == Panel.Layers)
    )
    // The sheet appears only when docked, and the canvas bar is hidden then so the controls show
    // once.
    val docked = !vm.focus && !sideOptions &&
        (vm.panel == Panel.Layers || vm.panel == Panel.Tool)
    val boundedKeyboard = vm.panel == Panel.Tool && vm.tool == Tool.Keys
    val shapeInspector = vm.panel == Panel.Tool &&
        (vm.tool == Tool.Select || vm.tool == Tool.Points)
    // Ratios use the full outer height, sheet area included, not the canvas height left after the
    // sheet.
    val sheetWorkspaceHeight = maxHeight
    // Expanded sheets take a share of the workspace capped at 420dp; collapsed ones keep a
    // font-scaled minimum but never exceed 68% of the workspace.
    val sheetHeight = if (optionsExpanded.value) {
        val fullRatio = when {
            boundedKeyboard -> 0.78f
            largeText -> 0.72f
            else -> 0.62f
        }
        minOf(420.dp, sheetWorkspaceHeight * fullRatio)
    } else {
        // Font scale is clamped to 1–1.4, so the collapsed minimum stays between 224dp and
        // 313.6dp.
        val compactMinimum = 224.dp * LocalDensity.current.fontScale.coerceIn(1f, 1.4f)
        // In a 600dp workspace with the default ratio, 0.38 gives 228dp, which beats the 224dp
        // minimum.
        val idealCompactHeight = sheetWorkspaceHeight * when {
            boundedKeyboard -> 0.68f
            shapeInspector -> 0.48f
            else -> 0.38f
        }
        // The 68% cap wins over the minimum: at font scale 1.4 in a 400dp workspace, the minimum
        // is 313.6dp but the height is 272dp.
        minOf(sheetWorkspaceHeight * 0.68f, maxOf(compactMinimum, idealCompactHeight))
    }
    Column(Modifier.fillMaxSize()) {
        // weight(1f) gives the canvas whatever height the docked sheet leaves.
        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth().background(studio.work)) {
            WorkspaceCanvas(
                vm,
                showBar = !docked,
                floatingTools = sideOptions,
                useRail = inspectorOpen,
                size = size,
                short = shortWorkspace,
                floatingBars = wideLayers,
                onExport = onExport,
                onLanguage = onLanguage,
                currentLanguage = currentLanguage
            )
        }
        if (docked) {
            FloatingSheet(Modifier.fillMaxWidth().height(sheetHeight)) {
                if (vm.panel == Panel.Layers) {
                    LayerInspector(vm, optionsExpanded.value, { optionsExpanded.value = !optionsExpanded.value }) { vm.closeLayers() }
                } else {
                    Inspector(vm, tabs = false, expanded = optionsExpanded.value, onExpand = { optionsExpanded.value = !optionsExpanded.value })
                }
            }
        }
    }
}
