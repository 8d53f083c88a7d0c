/*
 * Handles presses and drags on the colour wheel. A gesture is followed only if it starts inside
 * the hue ring band or the inner square, and that choice stays fixed for the whole drag. Each
 * event for that pointer updates the colour through colourWheel94Apply. A normal end calls
 * onFinish, while cancellation passes the earlier colour to onCancel and rethrows.
 */
package app.zenveto.studio.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import java.util.concurrent.CancellationException
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.min

internal suspend fun PointerInputScope.colourWheel94PointerInput(
    onFinish: () -> Unit,
    onCancel: (Long) -> Unit,
    latestColour: State<Long>,
    hsv: MutableState<ColourMath94.Hsv>,
    onColour: (Long) -> Unit,
) {
    awaitEachGesture {
        val down = awaitFirstDown()
        val center = Offset(size.width / 2f, size.height / 2f)
        // The geometry is recomputed for each gesture from the current size; for example, 400x400
        // gives an outer radius of 176 and a ring width of 34, so the ring band spans distances
        // 142 to 210 and the square half-side is 90.88.
        val outerRadius = min(size.width, size.height) * 0.44f
        val ringWidth = min(size.width, size.height) * 0.085f
        val squareRadius = (outerRadius - ringWidth) * 0.64f
        val distance = (down.position - center).getDistance()
        val insideX = abs(down.position.x - center.x) <= squareRadius
        val insideY = abs(down.position.y - center.y) <= squareRadius
        val inRing =
            distance >= outerRadius - ringWidth &&
                distance <= outerRadius + ringWidth
        val inSquare = insideX && insideY
        // A down outside both regions is left unconsumed, and this gesture ends without any
        // change.
        if (!inRing && !inSquare) return@awaitEachGesture
        // This is the colour before any edit, which is handed to onCancel if the gesture is
        // cancelled.
        val before = latestColour.value

        // The ring sets the hue; the inner square sets saturation (x) and value (y).
        fun pick(p: Offset) {
            if (inRing) {
                val angle = atan2(p.y - center.y, p.x - center.x)
                val hue = ((angle * 180f / PI.toFloat()) + 360f) % 360f
                colourWheel94Apply(
                    latestColour = latestColour,
                    hsv = hsv,
                    onColour = onColour,
                    value = hsv.value.copy(
                        hue = hue,
                    ),
                )
            } else {
                // x maps across the square to saturation, with the left edge giving 0, the centre
                // 0.5 and the right edge 1; points past the edges are clamped.
                val sat = ((p.x - center.x + squareRadius) / (2f * squareRadius)).coerceIn(
                    0f,
                    1f,
                )
                // y is inverted, so the top edge gives value 1 and the bottom edge gives 0.
                val value = (1f - ((p.y - center.y + squareRadius) / (2f * squareRadius)))
                    .coerceIn(0f, 1f)
                colourWheel94Apply(
                    latestColour = latestColour,
                    hsv = hsv,
                    onColour = onColour,
                    value = hsv.value.copy(
                        saturation = sat,
                        value = value,
                    ),
                )
            }
        }
        try {
            pick(down.position)
            down.consume()
            while (true) {
                val event = awaitPointerEvent()
                // Tracking stops once an event no longer reports the original pointer.
                val change = event.changes.firstOrNull { it.id == down.id } ?: break
                pick(change.position)
                change.consume()
                // The release position has already been applied by pick before the loop exits.
                if (!change.pressed) {
                    break
                }
            }
            onFinish()
        } catch (e: CancellationException) {
            onCancel(before)
            throw e
        }
    }
}
