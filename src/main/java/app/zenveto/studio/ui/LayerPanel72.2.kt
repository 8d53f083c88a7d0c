package app.zenveto.studio.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Floating layers window: draggable by its header, resizable from the corner handle once moved,
// with the layers panel as its body.
@Composable
private fun LayerWindowContent98(
    s: Studio,
    lang: String,
    title: String,
    vm: EditorViewModel,
    hasMoved: MutableState<Boolean>,
    position: MutableState<androidx.compose.ui.geometry.Offset>,
    layersWidth: MutableState<Dp>,
    layersBodyHeight: MutableState<Dp>,
    blendMenu: MutableState<Boolean>,
    blendWidth: MutableState<Dp>,
    blendListHeight: MutableState<Dp>,
    windowShape: RoundedCornerShape,
    onClose: () -> Unit
) {
    // This stays zero until the first layout reports, so the limits start at the full container
    // size.
    val panelSize = remember { mutableStateOf(IntSize.Zero) }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val w = maxWidth
        val h = maxHeight
        val panelPx = panelSize.value
        // The window is anchored bottom-end, so its offset can only be zero or negative. The limit
        // is the panel size minus the container size. For example, a 310 px panel in a 1080 px
        // area gives -770, so x stays within [-770, 0]. A panel as large as the area gives 0,
        // which pins it.
        val maxLeftPx = (panelPx.width - constraints.maxWidth).coerceAtMost(0).toFloat()
        val maxUpPx = (panelPx.height - constraints.maxHeight).coerceAtMost(0).toFloat()

        // Keeps the window offset inside the available area.
        fun bounded(o: Offset) = Offset(o.x.coerceIn(maxLeftPx, 0f), o.y.coerceIn(maxUpPx, 0f))

        val layersFixedWidth = 310.dp
        val blendFixedWidth = 232.dp
        val panelWidth = if (blendMenu.value) {
            if (hasMoved.value) blendWidth.value else blendFixedWidth
        } else {
            if (hasMoved.value) layersWidth.value else layersFixedWidth
        }
        Column(
            Modifier
                .align(Alignment.BottomEnd)
                .offset { val p = bounded(position.value); IntOffset(p.x.toInt(), p.y.toInt()) }
                .widthIn(max = panelWidth)
                .fillMaxWidth()
                .onSizeChanged { panelSize.value = it }
                .clip(windowShape)
                .background(s.panel.copy(alpha = .84f))
                .border(1.dp, s.line, windowShape),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
        ) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .height(28.dp)
                    .background(s.raised.copy(alpha = .82f))
                    .padding(start = 6.dp, end = 0.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Resizing is offered only once the window has been moved. Before that, the fixed
                // widths apply.
                if (hasMoved.value) {
                    val resizeLabel = starText(lang, "Resize Layers window", "Redimensionner les calques", "Cambiar tamaño de capas")
                    LayerTooltip98(resizeLabel) {
                        Box(
                            Modifier
                                .size(36.dp, 28.dp)
                                .semantics(mergeDescendants = false) { contentDescription = resizeLabel }
                                .pointerInput(blendMenu.value, w, h) {
                                    detectDragGestures(
                                        onDrag = { _, d ->
                                            if (blendMenu.value) {
                                                // The handle sits at the window's top-left corner,
                                                // opposite the bottom-end anchor, so the drag delta
                                                // is subtracted. Dragging 10 px left grows the width
                                                // by 10 px.
                                                blendWidth.value = (blendWidth.value - d.x.toDp()).coerceIn(180.dp, w * .96f)
                                                blendListHeight.value = (blendListHeight.value - d.y.toDp()).coerceIn(72.dp, h * .58f)
                                            } else {
                                                layersWidth.value = (layersWidth.value - d.x.toDp()).coerceIn(220.dp, w * .96f)
                                                layersBodyHeight.value = (layersBodyHeight.value - d.y.toDp()).coerceIn(70.dp, h * .72f)
                                            }
                                        }
                                    )
                                },
                            contentAlignment = Alignment.Center
                        ) { Text("⤢", color = s.fg, fontSize = 18.sp) }
                    }
                }
                Box(
                    Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .pointerInput(maxLeftPx, maxUpPx) {
                            detectDragGestures(
                                onDrag = { _, d ->
                                    hasMoved.value = true
                                    position.value = bounded(androidx.compose.ui.geometry.Offset(position.value.x + d.x, position.value.y + d.y))
                                }
                            )
                        },
                    contentAlignment = Alignment.CenterStart
                ) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(title, color = s.fg, fontSize = 12.sp)
                        Box(Modifier.size(24.dp, 3.dp).background(s.fg2, RoundedCornerShape(2.dp)))
                    }
                }
                val closeLabel = starText(lang, "Close", "Fermer", "Cerrar")
                LayerTooltip98(closeLabel) { IconButton(onClose, Modifier.semantics(mergeDescendants = false) { contentDescription = closeLabel }) { Text("×", color = s.fg, fontSize = 18.sp) } }
            }
            Box(Modifier.padding(4.dp), contentAlignment = Alignment.TopStart) { LayerPanel72(vm, lang, blendMenu, layersBodyHeight.value, blendListHeight.value) }
        }
    }
}
