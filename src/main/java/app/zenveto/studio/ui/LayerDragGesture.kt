package app.zenveto.studio.ui

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

// Drags the layer window within the given limits; a drag that actually moved it
// marks the window as moved once the gesture ends.
internal suspend fun PointerInputScope.layerDragGesture(
    hasMoved: MutableState<Boolean>,
    position: MutableState<Offset>,
    leftLimit: Float,
    topLimit: Float,
    bounded: (leftLimit: Float, topLimit: Float, offset: Offset) -> Offset
) {
    // Reset at each drag start, so hasMoved is set only by a gesture whose bounded position
    // changed; dragging against a limit does not set it.
    var movedInGesture = false
    // Both positions are bounded before comparing, so pulling a stored position back inside the
    // limits does not count as movement.
    detectDragGestures(
        onDragStart = { movedInGesture = false },
        onDragEnd = { if (movedInGesture) hasMoved.value = true },
        onDrag = { change, dragAmount ->
            change.consume()
            val previous = bounded(leftLimit, topLimit, position.value)
            val next = bounded(leftLimit, topLimit, previous + dragAmount)
            if (previous != next) movedInGesture = true
            position.value = next
        }
    )
}
