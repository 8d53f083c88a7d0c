/*
 * Resizes either the blend menu or the layers panel by dragging, depending on which one blendMenu
 * says is open. On drag start, the chosen width is first clamped to the available width. Each move
 * then subtracts the pointer delta from the width and height and clamps both into ranges that
 * shrink with the available space.
 */
package app.zenveto.studio.ui

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

internal suspend fun PointerInputScope.detectBlendResize(blendMenu: MutableState<Boolean>, availableWidth: Float, blendWidth: MutableState<Dp>, layersWidth: MutableState<Dp>, availableHeight: Float, blendListHeight: MutableState<Dp>, layersBodyHeight: MutableState<Dp>) = detectDragGestures(
            onDragStart = {
                if (blendMenu.value) blendWidth.value = minOf(blendWidth.value, availableWidth.dp)
                else layersWidth.value = minOf(layersWidth.value, availableWidth.dp)
            },
        ) { change, drag ->
            change.consume()
            val dx = drag.x.toDp(); val dy = drag.y.toDp()
            if (blendMenu.value) {
                val max = minOf(340.dp, availableWidth.dp); val min = minOf(190.dp, max)
                // Subtracting dx means dragging left widens the panel: at 300dp, a dx of -20dp
                // gives 320dp, which is within 190..340.
                blendWidth.value = (blendWidth.value - dx).coerceIn(min, max)
                // For example, an availableHeight of 300 gives 174dp, 600 is capped at 300dp, and
                // 150 is raised to 64dp.
                val maxList = (availableHeight.dp - 126.dp).coerceIn(64.dp, 300.dp)
                // The stored height is capped to maxList before the delta is applied, so a stale
                // taller value left from a larger window never counts.
                blendListHeight.value = (minOf(blendListHeight.value, maxList) - dy).coerceIn(64.dp, maxList)
            } else {
                val max = minOf(420.dp, availableWidth.dp); val min = minOf(240.dp, max)
                layersWidth.value = (layersWidth.value - dx).coerceIn(min, max)
                val maxBody = (availableHeight.dp - 104.dp).coerceIn(150.dp, 380.dp)
                layersBodyHeight.value = (minOf(layersBodyHeight.value, maxBody) - dy).coerceIn(150.dp, maxBody)
            }
        }
