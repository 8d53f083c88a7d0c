/*
 * Handles one touch gesture on a 3D mesh view, deciding at the first touch whether it sculpts or
 * moves the camera. A sculpt stroke starts only when sculpting is on, enabled and visible, pan
 * mode is off, and the first touch hits the mesh surface. The stroke then stamps along the finger
 * until it lifts or a second finger arrives. Otherwise the drag rotates, pans and zooms the
 * Suite3DView directly. Inputs are read through State holders, so each step uses their latest
 * values.
 */
package app.zenveto.studio.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.positionChanged
import app.zenveto.core.doc.MeshModel3D
import app.zenveto.core.doc.V3

internal suspend fun AwaitPointerEventScope.sculptGesture(
  view: Suite3DView,
  currentSculpt: State<Boolean>,
  currentEnabled: State<Boolean>,
  currentVisible: State<Boolean>,
  currentModel: State<MeshModel3D>,
  startSculpt: State<() -> Unit>,
  brushPoint: MutableState<Offset?>,
  stampSculpt: State<(V3, V3, Double) -> Unit>,
  currentRadius: State<Float>,
  endSculpt: State<(Boolean) -> Unit>,
) {
  val first: PointerInputChange = awaitFirstDown(requireUnconsumed = false)
  // The camera is captured once at touch-down, and every stamp in this gesture is mapped through
  // it.
  val camera: MeshCamera3D = MeshCamera3D(view.yaw, view.pitch, view.zoom,
      size.width.toFloat(), size.height.toFloat(), view.panX, view.panY,
      view.target)
  // Later stamps unproject with this first hit's second value, so the whole stroke reuses it.
  val hit: Pair<V3, Double>? =
      if (currentSculpt.value && currentEnabled.value && currentVisible.value && !view.panMode)
          camera.surface(first.position, currentModel.value.mesh)
      else null
  var sculpting: Boolean = hit != null
  var last: V3? = if (hit != null) hit.first else null
  var lastStamp: Long = first.uptimeMillis
  var travelled: Float = 0.0F
  var navigating: Boolean = false
  try {
    if (sculpting) {
      startSculpt.value.invoke()
      brushPoint.value = first.position
      // The first stamp has a zero delta. The radius is divided by camera.scale, so for example 40
      // / 200 gives 0.2.
      stampSculpt.value.invoke(last!!, V3(0.0, 0.0, 0.0),
          (currentRadius.value / camera.scale).toDouble())
      first.consume()
    }
    while (true) {
      val event: PointerEvent = awaitPointerEvent()
      // A count of 0 means every finger has lifted.
      val down: Int = event.changes.count { it.pressed }
      val panDelta: Offset = event.calculatePan()
      if (sculpting) {
        if (down >= 2) {
          // A second finger cancels the stroke and switches to navigation.
          endSculpt.value.invoke(false)
          sculpting = false
          brushPoint.value = null
          navigating = true
        } else if (down != 0) {
          val change: PointerInputChange = event.changes.first { it.pressed }
          brushPoint.value = change.position
          // Stamp at most once every 16 ms while the finger moves.
          if (change.positionChanged() && change.uptimeMillis - lastStamp >= 16L) {
            val p: V3 = camera.unproject(change.position, hit!!.second)
            // The delta is measured from the previous stamp: last (0,0,0) and p (0.1,0,0) give
            // (0.1,0,0).
            stampSculpt.value.invoke(p, p.minus(last!!),
                (currentRadius.value / camera.scale).toDouble())
            last = p
            lastStamp = change.uptimeMillis
          }
          event.changes.forEach { it.consume() }
        } else {
          endSculpt.value.invoke(true)
          sculpting = false
          brushPoint.value = null
        }
      } else {
        travelled += panDelta.getDistance()
        if (travelled > viewConfiguration.touchSlop || down >= 2) {
          navigating = true
        }
        if (navigating) {
          // With one finger, a 100 px drag turns yaw by 0.8. Pitch is clamped to ±1.55.
          if (down < 2 && !view.panMode) {
            view.yaw = view.yaw + panDelta.x * 0.008F
            view.pitch = (view.pitch + panDelta.y * 0.008F).coerceIn(-1.55F, 1.55F)
          } else {
            // Pan is measured as a fraction of the view, so a 108 px drag across a 1080 px width
            // adds 0.1.
            view.panX = (view.panX + panDelta.x / size.width).coerceIn(-3.0F, 3.0F)
            view.panY = (view.panY + panDelta.y / size.height).coerceIn(-3.0F, 3.0F)
          }
          view.zoom = (view.zoom * event.calculateZoom()).coerceIn(0.02F, 100.0F)
          event.changes.filter { it.positionChanged() }.forEach { it.consume() }
        }
      }
      // The loop ends only once no pointer is pressed.
      if (event.changes.any { it.pressed }) {
        continue
      }
      break
    }
  } finally {
    // This also runs if the coroutine is cancelled mid-stroke, in which case the unfinished stroke
    // is reported as cancelled.
    if (sculpting) {
      endSculpt.value.invoke(false)
    }
    brushPoint.value = null
  }
}
