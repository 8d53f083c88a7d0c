/*
 * Turns pointer gestures on the track into timeline edits: a press picks a target, the loop
 * follows that pointer while it stays down, and release commits. A key hit starts a key drag, a
 * sound hit with the sound tool starts a clip drag, and anything else seeks, scrubbing as the
 * pointer moves. dragging and dragTo hold the drag in progress, and dragging is cleared after each
 * gesture.
 */
package app.zenveto.studio.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.abs

internal suspend fun PointerInputScope.trackTimelineGestures(
    model: EditorViewModel,
    laneTop: Dp,
    laneHeight: Dp,
    visibleLanes: List<Lane>,
    duration: Long,
    dragging: MutableState<Pair<Lane, Long>?>,
    dragTo: MutableState<Long>,
) {
    awaitEachGesture {
        // Converts an x position on the track into a timeline time
        fun timeAt(x: Float) = timelineTimeAt(x, size.width.toFloat(), 10.dp.toPx(), duration)

        val down = awaitFirstDown()
        model.beginTimelineInteraction()
        val laneIndex = timelineLaneAt(down.position.y, laneTop.toPx(), laneHeight.toPx(), 4.dp.toPx())
        val keyLane = visibleLanes.getOrNull(laneIndex)?.takeIf { it.keyTarget != null }
        // Nearest key to the press, only if it lies within 16.dp of it
        val hitKey = keyLane?.keys?.minByOrNull { abs(it - timeAt(down.position.x)) }
            ?.takeIf { abs((it - timeAt(down.position.x)).toFloat()) / duration * size.width < 16.dp.toPx() }
        val sound = visibleLanes.getOrNull(laneIndex)?.takeIf {
            it.sound != null && timeAt(down.position.x) in it.startUs..it.endUs
        }
        // A key hit wins over a sound, so where both match, the key drags.
        if (keyLane != null && hitKey != null) { dragging.value = keyLane to hitKey; dragTo.value = hitKey }
        else if (sound != null && model.tool == Tool.Sound) { dragging.value = sound to sound.startUs; dragTo.value = sound.startUs; model.selectSound(sound.sound!!.id) }
        else model.seekFromTimeline(timeAt(down.position.x))
        val grabAt = timeAt(down.position.x)
        var moved = false
        while (true) {
            val event = awaitPointerEvent()
            // A missing pointer ends the gesture just as a release does.
            val change = event.changes.firstOrNull { it.id == down.id } ?: break
            if (!change.pressed) break
            // Past 6.dp from the press the gesture counts as moved, even if the pointer comes
            // back.
            if (abs(change.position.x - down.position.x) > 6.dp.toPx()) moved = true
            // Clip moves are relative: a sound starting at 2,000,000 grabbed at 2,500,000 and
            // dragged to 1,000,000 gives 500,000; dragged to 0 it would be -500,000, which is
            // clamped to 0.
            dragging.value?.let { (lane, origin) ->
                dragTo.value = if (lane.sound != null) (origin + timeAt(change.position.x) - grabAt).coerceAtLeast(0L) else timeAt(change.position.x)
            } ?: model.seekFromTimeline(timeAt(change.position.x))
            change.consume()
        }
        // Pointer released or lost: a move commits the drag, a plain tap selects or seeks
        dragging.value?.let { (lane, origin) ->
            if (lane.sound != null) { if (moved) model.moveClip(lane.sound.id, dragTo.value) else model.seekFromTimeline(grabAt) }
            else {
                // A moved key is selected at its origin time, then moved from origin to dragTo.
                if (moved) { model.selectKey(lane.keyTarget!!, origin); model.moveKeys(lane.keyTarget, origin, dragTo.value) }
                else model.selectKey(lane.keyTarget!!, origin)
            }
        }
        dragging.value = null
    }
}
