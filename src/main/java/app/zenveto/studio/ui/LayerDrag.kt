/*
 * Reorders a layer by long-pressing it and dragging it up or down the list. The start handler
 * decides whether the drag may move the layer and resets the shared distance, started and allowed
 * states. Each move adds up vertical distance and, past a threshold, previews the layer one slot
 * further. End and cancel share a single handler that finishes the gesture only if a move
 * happened.
 */
package app.zenveto.studio.ui

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import app.zenveto.core.doc.SceneNode
import kotlin.math.abs

internal suspend fun PointerInputScope.detectLayerDrag(reorderLabel: String, vm: EditorViewModel, node: SceneNode, hint: MutableState<String?>, distance: MutableState<Float>, started: MutableState<Boolean>, allowed: MutableState<Boolean>, pixels: Float) = detectDragGesturesAfterLongPress(
            onDragStart = layerDragStart(reorderLabel, vm, node, hint, distance, started, allowed),
            onDragEnd = layerDragEnd(vm, started, distance),
            onDragCancel = layerDragCancel(vm, started, distance),
            onDrag = { change, drag ->
                if (allowed.value) {
                    change.consume(); distance.value += drag.y
                    // Move the layer one slot once the drag passes a bit over half a row.
                    val step = pixels * 0.55f
                    if (abs(distance.value) > step) {
                        // Positions are counted in reversed node order, so a downward drag
                        // (positive distance) goes to a higher reversed index, which is an earlier
                        // entry in doc.nodes.
                        val from = vm.doc.nodes.asReversed().indexOfFirst { it.id == node.id }
                        val to = (from + if (distance.value > 0f) 1 else -1).coerceIn(0, vm.doc.nodes.lastIndex)
                        if (to != from) { vm.previewLayerOrder94(node.id, to); started.value = true }
                        // Resetting after each step means a longer drag moves again only after
                        // another full step: with 40px rows, once every 22px.
                        distance.value = 0f
                    }
                }
            },
        )

// A drag moves only an unlocked layer, and only while layer commands are ready; the hint names the gesture.
private fun layerDragStart(reorderLabel: String, vm: EditorViewModel, node: SceneNode, hint: MutableState<String?>, distance: MutableState<Float>, started: MutableState<Boolean>, allowed: MutableState<Boolean>): (Offset) -> Unit = {
    distance.value = 0f
    started.value = false
    allowed.value = !node.locked && vm.layerCommandsReady94()
    if (allowed.value) hint.value = reorderLabel
}

// A drag that moved the layer becomes one undo step.
private fun layerDragEnd(vm: EditorViewModel, started: MutableState<Boolean>, distance: MutableState<Float>): () -> Unit = {
    if (started.value) vm.finishLayerGesture94()
    started.value = false
    distance.value = 0f
}

/**
 * A cancel is handled like an end, so a layer that already moved is still committed.
 */
private fun layerDragCancel(vm: EditorViewModel, started: MutableState<Boolean>, distance: MutableState<Float>): () -> Unit =
    layerDragEnd(vm, started, distance)
