package app.zenveto.studio.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

@Composable
fun LayerWindow98(
    vm: EditorViewModel,
    lang: String,
    title: String,
    modifier: Modifier,
    onClose: () -> Unit
) {
    // The window theme is the inverse of vm.darkHome69: darkTheme is true exactly when that flag
    // is false.
    DrawingSettingsTheme(darkTheme = !vm.darkHome69) {
        LayerWindowContent98(vm, lang, title, modifier, onClose)
    }
}

@Composable
private fun LayerWindowContent98(
    vm: EditorViewModel,
    lang: String,
    title: String,
    modifier: Modifier,
    onClose: () -> Unit
) {
    val s = LocalStudio.current
    val blendMenu = remember { mutableStateOf(false) }
    val windowShape = RoundedCornerShape(14.dp)
    // Window position, measured size and sizes of the resizable sections
    val position = remember { mutableStateOf(Offset.Zero) }
    val panelSize = remember { mutableStateOf(IntSize.Zero) }
    val hasMoved = remember { mutableStateOf(false) }
    val layersWidth = remember { mutableStateOf(264.dp) }
    val blendWidth = remember { mutableStateOf(208.dp) }
    val layersBodyHeight = remember { mutableStateOf(220.dp) }
    val blendListHeight = remember { mutableStateOf(108.dp) }
    
    // Passing this scope lets the content read the maxWidth and maxHeight this box receives under
    // modifier.
    BoxWithConstraints(
        modifier = modifier
    ) {
        layerWindowContent98Lambda22(
            blendMenu = blendMenu,
            windowShape = windowShape,
            studio = s,
            panelSizeState = panelSize,
            hasMovedState = hasMoved,
            blendWidthState = blendWidth,
            layersWidthState = layersWidth,
            positionState = position,
            lang = lang,
            blendListHeightState = blendListHeight,
            layersBodyHeightState = layersBodyHeight,
            title = title,
            onClose = onClose,
            vm = vm,
            scope = this
        )
    }
}
