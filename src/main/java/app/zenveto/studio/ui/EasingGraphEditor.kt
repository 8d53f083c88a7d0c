/*
 * Shows and edits the easing curve of the key at the playhead. The composable reads the committed
 * easing and keeps a local draft copy. Drags move the draft's control points, and the canvas
 * redraws from the draft. The view model is written only when a drag ends, and a cancelled drag
 * restores the committed easing. Extension helpers look up the key's easing and commit a Bezier
 * easing, but leave locked nodes untouched.
 */
package app.zenveto.studio.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zenveto.core.anim.Easing
import app.zenveto.core.anim.EasingKind
import app.zenveto.core.anim.Keys
import app.zenveto.core.doc.Tree
import app.zenveto.studio.R
import kotlin.math.max
import kotlin.math.min

@Composable
fun EasingGraphEditor(vm: EditorViewModel) {
    val current = vm.currentKeyEasing() ?: return
    val studio = LocalStudio.current
    // The vertical range always covers -0.5..1.5 and widens to keep control points at least 0.2
    // inside the range. For example, y1 = 1.8 gives maxY = 2.0.
    val minY = min(-0.5, min(current.y1 - 0.2, current.y2 - 0.2))
    val maxY = max(1.5, max(current.y1 + 0.2, current.y2 + 0.2))
    // The draft resets to the committed easing whenever the document, target, key or committed
    // easing changes, so stale edits never carry over.
    var draft by remember(vm.doc.id, vm.keyTarget(), vm.keyAtPlayhead(), current) { mutableStateOf(current) }

    // This is the inverse of normalizedToPoint, with y flipped so higher on screen means larger
    // values. With minY = -0.5 and maxY = 1.5, a touch at the top padding edge gives y = 1.5 and
    // one halfway down gives 0.5. x is clamped to 0..1 and y to -2..3.
    fun PointerInputScope.pointToNormalized(offset: Offset): Pair<Double, Double> {
        val pad = 16.dp.toPx()
        val w = (size.width - pad * 2).coerceAtLeast(1f)
        val h = (size.height - pad * 2).coerceAtLeast(1f)
        val x = ((offset.x - pad) / w).toDouble().coerceIn(0.0, 1.0)
        val y = maxY - ((offset.y - pad) / h).toDouble() * (maxY - minY)
        return x to y.coerceIn(-2.0, 3.0)
    }

    // Uses the same 16dp padding as the draw code, but without the one-pixel floor on width and
    // height.
    fun PointerInputScope.normalizedToPoint(x: Double, y: Double): Offset {
        val pad = 16.dp.toPx()
        val w = size.width - pad * 2
        val h = size.height - pad * 2
        return Offset(
            pad + x.toFloat() * w,
            pad + ((maxY - y) / (maxY - minY)).toFloat() * h,
        )
    }

    val handleExpr = "ease_smooth"
    Hint(R.string.easing_graph_hint)
    Canvas(
        Modifier
            .fillMaxWidth()
            .height(160.dp)
            .clipToBounds()
            .pointerInput(current, vm.keyTarget(), vm.keyAtPlayhead()) {
                // Holds 1 or 2 for the grabbed control point, or -1 when no point is held.
                var drag = -1
                // A drag starts on a Bezier curve only, grabbing the nearer control point when it
                // lies within 28dp. Moves update only the draft; the end commits the draft once; a
                // cancel restores the committed easing.
                detectDragGestures(
                    onDragStart = { pos ->
                        if (draft.kind != EasingKind.Bezier) return@detectDragGestures
                        val cp1 = normalizedToPoint(draft.x1, draft.y1)
                        val cp2 = normalizedToPoint(draft.x2, draft.y2)
                        val d1 = (cp1 - pos).getDistance()
                        val d2 = (cp2 - pos).getDistance()
                        val hit = minOf(d1, d2)
                        drag = if (hit <= 28.dp.toPx()) if (d1 <= d2) 1 else 2 else -1
                    },
                    onDragEnd = {
                        if (drag >= 0) vm.applyBezierEasing(draft.x1, draft.y1, draft.x2, draft.y2)
                        drag = -1
                    },
                    onDragCancel = {
                        draft = current
                        drag = -1
                    },
                    onDrag = { change, _ ->
                        if (drag < 0) return@detectDragGestures
                        val (x, y) = pointToNormalized(change.position)
                        draft = if (drag == 1) draft.copy(x1 = x, y1 = y) else draft.copy(x2 = x, y2 = y)
                        change.consume()
                    },
                )
            },
    ) {
        val pad = 16.dp.toPx()
        val w = (size.width - pad * 2).coerceAtLeast(1f)
        val h = (size.height - pad * 2).coerceAtLeast(1f)
        // Maps curve coordinates to pixels, matching normalizedToPoint so handles line up with
        // touches.
        fun p(x: Double, y: Double) =
            Offset(
                pad + x.toFloat() * w,
                pad + ((maxY - y) / (maxY - minY)).toFloat() * h,
            )
        val grid = studio.line
        // Five lines each way at quarters of 0..1 mark the unit square, even when the y range
        // extends beyond it.
        repeat(5) { i ->
            drawLine(grid, p(i / 4.0, 0.0), p(i / 4.0, 1.0))
            drawLine(grid, p(0.0, i / 4.0), p(1.0, i / 4.0))
        }
        val path = Path()
        // Samples the draft curve at 81 evenly spaced x values, 1/80 apart, from 0 to 1.
        repeat(81) { i ->
            val x = i / 80.0
            val point = p(x, draft.apply(x))
            if (i == 0) path.moveTo(point.x, point.y) else path.lineTo(point.x, point.y)
        }
        drawPath(path, studio.animate, style = Stroke(width = 3.dp.toPx()))
        // Handles are tied to the curve's endpoints: cp1 to (0,0) and cp2 to (1,1).
        if (draft.kind == EasingKind.Bezier) {
            val cp1 = p(draft.x1, draft.y1)
            val cp2 = p(draft.x2, draft.y2)
            drawLine(studio.edit, p(0.0, 0.0), cp1, strokeWidth = 1.5.dp.toPx())
            drawLine(studio.edit, p(1.0, 1.0), cp2, strokeWidth = 1.5.dp.toPx())
            drawCircle(studio.edit, 7.dp.toPx(), cp1)
            drawCircle(studio.create, 7.dp.toPx(), cp2)
        }
    }
    // Non-Bezier easings get a button that switches to a Bezier with both points on the diagonal.
    if (current.kind != EasingKind.Bezier) {
        Action(stringResource(R.string.easing_custom), artName = handleExpr) {
            vm.applyBezierEasing(0.25, 0.25, 0.75, 0.75)
        }
    }
}

/** The easing of the key at the playhead (null without a key there). */
fun EditorViewModel.currentKeyEasing(): Easing? {
    // Returns null when there is no target or no key at the playhead.
    val id = keyTarget() ?: return null
    val t = keyAtPlayhead() ?: return null
    return Keys.easingAt(doc, id, t)
}

/** Gives the key at the playhead a custom curve with control points (x1,y1) and (x2,y2). */
fun EditorViewModel.applyBezierEasing(x1: Double, y1: Double, x2: Double, y2: Double) {
    val id = keyTarget() ?: return
    // Locked nodes are skipped before any key lookup or commit.
    if (Tree.isLocked(doc.nodes, id)) return
    val t = keyAtPlayhead() ?: return
    commit("Key easing") { d -> Keys.setEasingAt(d, id, t, Easing(EasingKind.Bezier, x1, y1, x2, y2)) }
}

/** A hint line of a panel. */
@Composable
fun Hint(text: Int) {
    Text(stringResource(text), color = LocalStudio.current.fg2, fontSize = 13.sp)
}
