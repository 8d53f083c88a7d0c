/*
 * Shows the editor's drawing surface and routes touch and stylus input into the view model. A
 * Compose Canvas draws the work background and then the document under the view matrix. Editing
 * overlays are drawn on top in screen pixels, but only while playback is stopped. A pointer-input
 * loop turns each gesture into one of two things: calls to pointerDown, pointerMove and pointerUp
 * in document coordinates, or view transforms for two or more fingers. The overlay helpers at the
 * end all share one Paint and one scratch Path, so each helper sets style, colour, width and dash
 * before it draws.
 */
package app.zenveto.studio.ui

import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateRotation
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntSize
import androidx.compose.runtime.Composable

import app.zenveto.core.bool.BooleanOutcome
import app.zenveto.core.doc.PathNode
import app.zenveto.core.doc.PathOrigin
import app.zenveto.core.doc.find
import app.zenveto.core.geom.Affine
import app.zenveto.core.geom.Rect
import app.zenveto.core.geom.Vec2
import app.zenveto.core.path.Contour
import app.zenveto.core.path.PathGeometry

/**
 *  The drawing canvas. Renders the document through [SceneRenderer], draws the editing overlays on top
 *  while stopped, and turns pointer gestures into document-space calls on the view model.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun CanvasView(vm: EditorViewModel, modifier: Modifier = Modifier, inspectorInset: Boolean = false) {
    // Holds the last size reported by onSizeChanged, so the effect below can lay out again without
    // waiting for a new measurement. It resets to zero when the view model instance changes.
    var measured by remember(vm) { mutableStateOf(IntSize.Zero) }
    // Re-layout when the document or the inspector inset changes, using the last measured size.
    LaunchedEffect(vm.doc.id, inspectorInset) {
        // Before the first measurement the size is zero, so the effect skips the call; the first
        // layout then comes from onSizeChanged.
        if (measured.width > 0 && measured.height > 0) {
            vm.layoutCanvas(measured.width.toFloat(), measured.height.toFloat(), inspectorInset)
        }
    }
    // Reused live-stroke path, updated from the live points as they arrive.
    val livePath = remember(vm) { LiveStrokePath() }
    // Theme colours are turned into ARGB ints once per composition, because android.graphics.Paint
    // takes Int colours rather than Compose Color.
    val s = LocalStudio.current
    val createColor = s.create.toArgb()
    val editColor = s.edit.toArgb()
    val animColor = s.animate.toArgb()
    val workBg = s.work.toArgb()
    val warnColor = s.warn.toArgb()

    Canvas(
        modifier = modifier
            .clipToBounds()
            .onSizeChanged { measured = it; vm.layoutCanvas(it.width.toFloat(), it.height.toFloat(), inspectorInset) }
            .pointerInput(vm) {
                // One gesture per first contact. A stylus or eraser contact owns the stroke and takes
                // over from any finger gesture; fingers draw only when finger drawing is on. Two or
                // more fingers pan, zoom and rotate the view instead.
                awaitEachGesture {
                    // With requireUnconsumed = false, a gesture starts even when another modifier
                    // has already consumed the down event.
                    val first = awaitFirstDown(requireUnconsumed = false)
                    var lastPos = first.position
                    // penId names the pointer that owns the stroke. penMode records whether that
                    // owner is a stylus or eraser.
                    var penId = first.id
                    var penMode = isPen(first.type)
                    // one is true while this gesture is feeding a stroke to the view model. A
                    // finger only starts one when fingerDrawing is on.
                    var one = if (penMode) true else vm.fingerDrawing
                    var moved = false
                    // The first point goes to the view model in document coordinates, together
                    // with its timestamp and pressure.
                    if (one) vm.pointerDown(docPoint(vm, first.position), first.uptimeMillis, first.pressure)
                    first.consume()
                    try {
                    while (true) {
                        val event = awaitPointerEvent()
                        val fingers = event.changes.filter { it.pressed }
                        val pen = fingers.firstOrNull { isPen(it.type) }
                        // This switch happens only when a pen shows up and no pen stroke is
                        // running. A pen pressing again after its own stroke ended (penMode true,
                        // one false) also starts a new stroke here.
                        if (pen != null && !(penMode && one)) {
                            // A pen arriving mid-gesture: drop what was in progress and start the pen stroke.
                            if (one) vm.cancelGesture()
                            penMode = true
                            one = true
                            moved = false
                            penId = pen.id
                            vm.pointerDown(docPoint(vm, pen.position), pen.uptimeMillis, pen.pressure)
                        }
                        // The pointer that owns the stroke, tracked by id.
                        val streamed = event.changes.firstOrNull { it.id == penId }
                        // In pen mode, extra fingers never pan or zoom. The loop only streams the
                        // pen, and it ends once nothing is pressed.
                        if (penMode) {
                            if (one && streamed != null) {
                                if (streamed.pressed) {
                                    // Historical samples are replayed before the current position,
                                    // so a fast stroke keeps every point the system batched into
                                    // this event. Each sample uses the current event's pressure.
                                    for (h in streamed.historical) vm.pointerMove(docPoint(vm, h.position), h.uptimeMillis, streamed.pressure)
                                    vm.pointerMove(docPoint(vm, streamed.position), streamed.uptimeMillis, streamed.pressure)
                                } else {
                                    // The pen lifted, so the stroke is finished normally. Clearing
                                    // one keeps the finally block from cancelling it.
                                    vm.pointerUp(docPoint(vm, streamed.position), streamed.uptimeMillis, streamed.pressure)
                                    one = false
                                }
                            }
                            event.changes.forEach { it.consume() }  // a resting palm must not scroll
                            // fingers holds every pressed pointer, pens included. So this waits
                            // for all contacts to lift, a resting palm as well.
                            if (fingers.isEmpty()) break
                            continue
                        }
                        // Every finger has lifted. If a stroke is still open, it gets its closing
                        // pointerUp here, even for a tap that never moved.
                        if (fingers.isEmpty()) {
                            if (one && !moved) {
                                // When the owner is missing from the event, the last known
                                // position is used, and the timestamp and pressure go through as
                                // null.
                                vm.pointerUp(docPoint(vm, streamed?.position ?: lastPos), streamed?.uptimeMillis, streamed?.pressure)
                            }
                            one = false
                            break
                        }
                        // The first multi-finger event cancels any open stroke and sets moved.
                        // Because the single-finger branch needs !moved, dropping back to one
                        // finger after a pinch draws nothing until every contact lifts.
                        if (fingers.size >= 2) {    // pan / zoom / rotate the view
                            if (!moved) { vm.cancelGesture(); one = false; moved = true }
                            // Each event sends incremental pan, zoom and rotation around the
                            // current centroid. Rotation comes in degrees and is passed on in
                            // radians, so 90° becomes about 1.571.
                            val centroid = event.calculateCentroid(useCurrent = true)
                            val pan = event.calculatePan()
                            vm.transformView(pan.x, pan.y, event.calculateZoom(),
                                centroid.x, centroid.y,
                                Math.toRadians(event.calculateRotation().toDouble()).toFloat())
                            event.changes.forEach { it.consume() }
                        } else if (!moved && one) {
                            if (streamed != null && streamed.pressed) {
                                for (h in streamed.historical) vm.pointerMove(docPoint(vm, h.position), h.uptimeMillis, streamed.pressure)
                                vm.pointerMove(docPoint(vm, streamed.position), streamed.uptimeMillis, streamed.pressure)
                                lastPos = streamed.position
                                streamed.consume()
                            } else {
                                // The owning pointer lifted while another finger stays down: end the stroke.
                                vm.pointerUp(docPoint(vm, streamed?.position ?: lastPos), streamed?.uptimeMillis, streamed?.pressure)
                                one = false
                            }
                        }
                    }
                    } finally {
                        // Leaving the gesture with a stroke still open cancels it.
                        if (one) vm.cancelGesture()
                    }
                }
            }
    ) {
        // The viewport, document and scene are read fresh on every draw pass. The scene's world
        // map gives each node id its document-space matrix.
        val v = vm.viewport
        val doc = vm.doc
        val scene = vm.scene()
        val view = v.matrix()
        // The native android.graphics.Canvas lets the shared Paint, DashPathEffect and Path
        // objects be used directly.
        val nc = drawContext.canvas.nativeCanvas
        nc.drawColor(workBg)                       // work area
        // Artboard edge and the document, drawn in document space under the view transform.
        nc.save()
        // From here until restore, drawing is in document units. Widths meant in screen pixels are
        // therefore divided by v.scale: at scale 4, 2f / 4 = 0.5 units, which shows as 2 px.
        nc.concat(SceneRenderer.matrix(view))
        strokePaint.style = Paint.Style.STROKE; strokePaint.color = 0x33000000.toInt()   // page edges
        strokePaint.strokeWidth = 2f / v.scale; strokePaint.pathEffect = null
        nc.drawRect(0f, 0f, doc.artboard.width.toFloat(), doc.artboard.height.toFloat(), strokePaint)
        // The document is drawn over the artboard edge. The renderer receives the stopped/playing
        // state and the animate colour.
        SceneRenderer.draw(nc, doc, scene, !vm.playing, animColor)
        // Onion skin: the previous frame's paths as a faint ghost. Not shown while playing.
        if (!vm.playing && vm.tool == Tool.Frames && vm.onionSkin) {
            // The ghost is the frame just before the current one. At index 0, getOrNull(-1)
            // returns null and nothing is drawn.
            vm.selectedFrames()?.let { seq ->
                val i = vm.currentFrameIndex(seq)
                seq.frames.getOrNull(i - 1)?.let { prev ->
                    val world = scene.world[seq.id] ?: Affine.IDENTITY
                    for (n in prev.content) {
                        // Each path in the previous frame is placed by combining the sequence's
                        // world matrix with the node's own transform matrix.
                        if (n is PathNode) strokeGeometry(nc, n.geometry.transformed(world * n.transform.matrix()),
                            0x55FF63B2, 3f / v.scale, null)
                    }
                }
            }
        }
        // Compare with the original: the raw samples of a drawn path as a thin line in the warn colour.
        // Stopped only.
        vm.compareId?.takeIf { !vm.playing }?.let { src ->
            ((doc.find(src) as? PathNode)?.origin as? PathOrigin.Drawn)
                ?.raw?.samples?.let { samples ->
                val world = scene.world[src] ?: Affine.IDENTITY
                val rp = Path()
                samples.forEachIndexed { i, sm ->
                    val lp = world.apply(sm.p)
                    if (i == 0) rp.moveTo(lp.x.toFloat(), lp.y.toFloat()) else rp.lineTo(lp.x.toFloat(), lp.y.toFloat())
                }
                strokePaint.style = Paint.Style.STROKE; strokePaint.color = warnColor
                strokePaint.strokeWidth = 2f / v.scale; strokePaint.pathEffect = null
                nc.drawPath(rp, strokePaint)
            }
        }
        // Everything after restore is drawn in screen pixels. Sizes there are scaled by density d,
        // so they are given in dp.
        nc.restore()

        if (!vm.playing) {
            val c = drawContext.canvas.nativeCanvas
            val d = density

            // Boolean preview: the combined outline, dashed.
            if (vm.tool == Tool.Combine) {
                (vm.combinePreview() as? BooleanOutcome.Shape)?.let { strokeGeometry(c, it.geometry.transformed(view), editColor, 2.5f * d, floatArrayOf(8 * d, 6 * d)) }
            }
            // Path cut: the surviving part dashed in the edit colour, the removed part in the warn colour.
            vm.pathCut?.let { cut ->
                cut.preview?.let { strokeGeometry(c, it.transformed(view), editColor, 2.5f * d, floatArrayOf(7 * d, 5 * d)) }
                // The removed part is drawn wider than the preview, 4 dp against 2.5 dp.
                cut.removed?.let { strokeGeometry(c, it.transformed(view), warnColor, 4f * d, floatArrayOf(8 * d, 5 * d)) }
            }
            // Ghost poses: dashed outlines in a translucent animate colour.
            for (g in vm.ghostPoses()) strokeGeometry(c, g.transformed(view), (animColor and 0xFFFFFF) or 0x66000000, 1.5f * d, floatArrayOf(4 * d, 4 * d))
            // Recording ring.
            if (vm.recording) {
                // The rectangle is inset by 2 dp. A 4 dp stroke centred on that edge therefore
                // ends exactly at the view bounds and is not clipped.
                strokePaint.style = Paint.Style.STROKE; strokePaint.color = 0xFFE5484D.toInt(); strokePaint.strokeWidth = 4 * d
                strokePaint.pathEffect = null
                c.drawRect(2 * d, 2 * d, size.width - 2 * d, size.height - 2 * d, strokePaint)
            }
            // Snap guides: the alignment lines a move snapped onto.
            for (g in vm.snapGuides) {
                // A vertical guide keeps x fixed at g.at and runs y from g.from to g.to. A
                // horizontal guide swaps the two axes.
                val a = screen(v, if (g.vertical) Vec2(g.at, g.from) else Vec2(g.from, g.at))
                val b = screen(v, if (g.vertical) Vec2(g.at, g.to) else Vec2(g.to, g.at))
                strokePaint.style = Paint.Style.STROKE; strokePaint.color = warnColor
                strokePaint.strokeWidth = 1.2f * d; strokePaint.pathEffect = null
                c.drawLine(a.x.toFloat(), a.y.toFloat(), b.x.toFloat(), b.y.toFloat(), strokePaint)
            }
            // Selection: dashed bounds; with Select, Arrange and Keys also corner and side handles, the
            // rotate grip and the pivot. The Points tool draws its own overlay instead.
            if (vm.tool != Tool.Points && vm.selection.isNotEmpty()) {
                // An empty bounds box draws nothing, even when the selection is not empty.
                vm.selectionBounds().let { box ->
                    if (!box.isEmpty) {
                        strokePaint.style = Paint.Style.STROKE; strokePaint.color = editColor
                        strokePaint.strokeWidth = 1.5f * d; strokePaint.pathEffect = DashPathEffect(floatArrayOf(6 * d, 4 * d), 0f)
                        // The four corners are mapped one at a time and joined as a polygon. Under
                        // a rotated view the box therefore shows as a rotated quad, not an
                        // axis-aligned rect.
                        val hull = corners(box).map { screen(v, it) }
                        // The dash is cleared at once, because the handles drawn next share this
                        // paint and must be solid.
                        c.drawPath(polygon(hull), strokePaint); strokePaint.pathEffect = null
                        if (vm.tool == Tool.Select || vm.tool == Tool.Arrange || vm.tool == Tool.Keys) {
                            for (cn in corners(box)) { val q = screen(v, cn); handle(c, q.x.toFloat(), q.y.toFloat(), editColor, d, square = true) }
                            for (sh in vm.sideHandles(box)) { val q = screen(v, sh.at); bar(c, q.x.toFloat(), q.y.toFloat(), editColor, d) }
                            // The rotate grip: a stalk above the top middle with a round knob.
                            val topMid = screen(v, Vec2(box.center.x, box.minY))
                            // The knob sits 36 / scale document units above the top edge. At scale
                            // 2, that is 18 units.
                            val knob = screen(v, Vec2(box.center.x, box.minY - 36 / v.scale))
                            strokePaint.style = Paint.Style.STROKE; strokePaint.color = editColor; strokePaint.strokeWidth = 1.5f * d
                            c.drawLine(topMid.x.toFloat(), topMid.y.toFloat(), knob.x.toFloat(), knob.y.toFloat(), strokePaint)
                            handle(c, knob.x.toFloat(), knob.y.toFloat(), editColor, d, square = false)
                            // The rotate arc over the knob, with an arrowhead at its end.
                            val rx = knob.x.toFloat()
                            val ry = knob.y.toFloat()
                            strokePaint.style = Paint.Style.STROKE; strokePaint.color = editColor; strokePaint.strokeWidth = 1.5f * d
                            // A small hand-drawn arrow icon in dp offsets around the knob centre:
                            // a cubic arc, then two strokes for the arrowhead. It is drawn after
                            // the knob so it lies on top.
                            val arc = Path().apply {
                                moveTo(rx - 4 * d, 2 * d + ry)
                                cubicTo(rx - 7 * d, ry - 5 * d, rx + 6 * d, ry - 7 * d, rx + 4 * d, ry + 2 * d)
                                lineTo(1 * d + rx, ry)
                                moveTo(4 * d + rx, 2 * d + ry)
                                lineTo(6 * d + rx, ry - 1 * d)
                            }
                            c.drawPath(arc, strokePaint)
                            // The pivot is drawn only when the view model reports one, in the warn
                            // colour.
                            vm.pivotPoint()?.let { pvt ->
                                val q = screen(v, pvt)
                                pivot(c, q.x.toFloat(), q.y.toFloat(), warnColor, d)
                            }
                        }
                    }
                }
            }
            // Construct overlay: the dashed centreline and a diamond per station handle, the active one filled.
            if (vm.tool == Tool.Construct) vm.constructionTarget()?.let { ctor ->
                scene.world[ctor.id]?.let { world ->
                    strokeGeometry(c, PathGeometry.of(ctor.spec.centreline).transformed(view * world),
                        createColor, 1.5f * d, floatArrayOf(6 * d, 5 * d))
                    // A null active index leaves every diamond hollow. Otherwise only the handle
                    // at that position in stationHandles is filled.
                    val active = vm.activeStationIndex()
                    for ((i, h) in vm.stationHandles().withIndex()) {
                        val q = screen(v, h)
                        diamond(c, q.x.toFloat(), q.y.toFloat(), createColor, d, active != null && i == active)
                    }
                }
            }
            // Points overlay: the target's outline and the anchors of each contour.
            if (vm.tool == Tool.Points) vm.pointsTarget()?.let { node ->
                vm.pointsGeometry(node)?.let { g ->
                    strokeGeometry(c, g.transformed(view), editColor, 1.5f * d, null)
                    // vm.joinFrom marks which anchor gets the join ring. Here handles show only
                    // for anchors listed in activeAnchors.
                    for (contour in g.contours) drawPoints(c, contour, vm, editColor, d, joining = vm.joinFrom, showHandlesOf = null)
                }
            }
            // Pen overlay: the draft contour, with a close ring on the first anchor when it can close.
            vm.penDraft?.let { draft ->
                strokeGeometry(c, PathGeometry.of(draft).transformed(view), createColor, 2.5f * d, null)
                // The draft's last anchor always shows its handles, even when it is not among the
                // active anchors.
                drawPoints(c, draft, vm, createColor, d, joining = null, showHandlesOf = draft.anchors.lastOrNull()?.id)
                if (vm.penCanClose()) {
                    val q = screen(v, draft.anchors.first().p)
                    strokePaint.style = Paint.Style.STROKE; strokePaint.color = createColor; strokePaint.strokeWidth = 2f * d
                    c.drawCircle(q.x.toFloat(), q.y.toFloat(), 14 * d, strokePaint)
                }
            }
            // Transient strokes and the shape preview, clipped to the artboard.
            c.save()
            // The artboard is clipped as a screen-space quad of its four corners, so the clip
            // follows view rotation. The clip covers only the live stroke and the shape preview,
            // up to the matching restore.
            val pageRect = Rect(0.0, 0.0, doc.artboard.width, doc.artboard.height)
            c.clipPath(polygon(corners(pageRect).map { screen(v, it) }))
            // Live stroke, drawn in document space; Construct shows its stroke width at reduced alpha.
            val live = vm.livePoints
            // A single point has no segment to stroke, so at least two points are needed.
            if (live.size > 1) {
                strokePaint.style = Paint.Style.STROKE; strokePaint.pathEffect = null
                strokePaint.color = if (vm.tool == Tool.Motion) animColor else createColor
                // Construct draws at alpha 90 of 255 with its width in document units. Other tools
                // use 3 dp, converted below.
                strokePaint.strokeWidth = if (vm.tool == Tool.Construct) vm.constructWidth.toFloat() else 3f * d
                strokePaint.alpha = if (vm.tool == Tool.Construct) 90 else 255
                // Screen-pixel widths cancel the view scale the concat below applies; the construct
                // width is already in document units.
                if (vm.tool != Tool.Construct) strokePaint.strokeWidth /= v.scale
                c.save(); c.concat(SceneRenderer.matrix(view))
                // LiveStrokePath is updated with the current points and stroke id, and the
                // returned path is drawn under the view matrix.
                c.drawPath(livePath.update(live, vm.liveStrokeId), strokePaint)
                c.restore()
                // Alpha is put back to full here. Otherwise the next user of the shared paint
                // would inherit 90 if it sets only style and width.
                strokePaint.alpha = 255
            }
            vm.shapePreview?.let { g ->
                strokeGeometry(c, PathGeometry.of(g).transformed(view), createColor, 2f * d, floatArrayOf(8 * d, 6 * d))
            }
            c.restore()
            // Marquee and lasso, in screen space.
            vm.marquee?.let { rect ->
                val q = polygon(corners(rect).map { screen(v, it) })
                // The fill keeps the edit colour's RGB with alpha 0x22, then the same quad is
                // stroked solid on top.
                strokePaint.style = Paint.Style.FILL; strokePaint.color = (editColor and 0x00FFFFFF) or 0x22000000
                c.drawPath(q, strokePaint)
                strokePaint.style = Paint.Style.STROKE; strokePaint.color = editColor; strokePaint.strokeWidth = 1.5f * d
                c.drawPath(q, strokePaint)
            }
            // The points are closed into a loop, so the last lasso point joins the first. The
            // outline is dashed, and the dash is cleared afterwards for the shared paint.
            vm.lassoPoints.takeIf { it.size > 1 }?.let { pts ->
                val b = polyline(pts.map { screen(v, it) }, close = true)
                strokePaint.style = Paint.Style.FILL; strokePaint.color = (editColor and 0x00FFFFFF) or 0x22000000
                c.drawPath(b, strokePaint)
                strokePaint.style = Paint.Style.STROKE; strokePaint.color = editColor; strokePaint.strokeWidth = 1.5f * d
                strokePaint.pathEffect = DashPathEffect(floatArrayOf(6 * d, 4 * d), 0f)
                c.drawPath(b, strokePaint); strokePaint.pathEffect = null
            }
        }
    }
}

// ── drawing helpers ──

private fun screen(v: Viewport, p: Vec2): Vec2 = v.toScreen(p)
/**
 * Each call runs the full toScreen transform and keeps one axis. Callers needing both x and y of
 * one point transform it twice.
 */
private fun screenX(v: Viewport, p: Vec2): Float = v.toScreen(p).x.toFloat()
private fun screenY(v: Viewport, p: Vec2): Float = v.toScreen(p).y.toFloat()
/**
 * Converts a pointer position in view pixels to document coordinates through the current viewport.
 */
private fun docPoint(vm: EditorViewModel, position: Offset): Vec2 = vm.viewport.toDoc(position.x, position.y)
/**
 * An eraser contact counts as a pen, so it also owns the stroke and stops palm scrolling.
 */
private fun isPen(type: PointerType) = type == PointerType.Stylus || type == PointerType.Eraser
// The curve handles worth showing for an anchor: zero-length handles and the outer handles at the
// ends of an open contour are skipped.
fun visibleCurveHandles(c: Contour, index: Int): List<Vec2> {
    // For an open contour of three anchors: index 0 can show only its out handle, index 2 only its
    // in handle, and index 1 both. A closed contour allows both at every index, and a handle with
    // zero offset is always left out.
    val a = c.anchors[index]
    return buildList {
        if ((c.closed || index > 0) && !a.inH.isZero()) add(a.inAbs)
        if ((c.closed || index < c.anchors.lastIndex) && !a.outH.isZero()) add(a.outAbs)
    }
}

// Shared paint and scratch path for all overlay drawing.
private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG)
/**
 * Scratch path that strokeGeometry hands to SceneRenderer.toPath on every call. Its contents are
 * valid only until the next strokeGeometry call.
 */
private val tmpPath = android.graphics.Path()

/**
 * The corners run in order around the rectangle, so joining them in sequence traces its edge,
 * never a crossed shape.
 */
private fun corners(r: Rect): List<Vec2> = listOf(Vec2(r.minX, r.minY), Vec2(r.maxX, r.minY), Vec2(r.maxX, r.maxY), Vec2(r.minX, r.maxY))

private fun polygon(pts: List<Vec2>): android.graphics.Path = polyline(pts, close = true)
/**
 * The first point starts the path with moveTo and each later point adds a line. An empty list adds
 * no segments.
 */
private fun polyline(pts: List<Vec2>, close: Boolean): android.graphics.Path = android.graphics.Path().apply {
    pts.forEachIndexed { i, q -> if (i == 0) moveTo(q.x.toFloat(), q.y.toFloat()) else lineTo(q.x.toFloat(), q.y.toFloat()) }
    if (close) close()
}

/**
 * The dash is set per call and cleared afterwards, so a dashed overlay never leaks into the next
 * draw with the shared paint.
 */
private fun strokeGeometry(canvas: Canvas, g: PathGeometry, color: Int, width: Float, dash: FloatArray?) {
    SceneRenderer.toPath(g, tmpPath)                  // the renderer's path builder
    strokePaint.style = Paint.Style.STROKE; strokePaint.color = color; strokePaint.strokeWidth = width
    strokePaint.pathEffect = dash?.let { DashPathEffect(it, 0f) }
    canvas.drawPath(tmpPath, strokePaint)
    strokePaint.pathEffect = null
}

/**
 * A white fill is drawn first and a 2 px coloured outline over it. square picks a 12 px box or a
 * circle of radius 6 px, scaled by px.
 */
private fun handle(canvas: Canvas, x: Float, y: Float, color: Int, px: Float, square: Boolean) {
    val r = 6f * px
    strokePaint.pathEffect = null; strokePaint.style = Paint.Style.FILL; strokePaint.color = 0xFFFFFFFF.toInt()
    if (square) canvas.drawRect(x - r, y - r, x + r, y + r, strokePaint) else canvas.drawCircle(x, y, r, strokePaint)
    strokePaint.style = Paint.Style.STROKE; strokePaint.color = color; strokePaint.strokeWidth = 2f * px
    if (square) canvas.drawRect(x - r, y - r, x + r, y + r, strokePaint) else canvas.drawCircle(x, y, r, strokePaint)
}

/**
 * Draws a white-filled circle of radius 5 px with a coloured outline, scaled by px.
 */
private fun bar(canvas: Canvas, x: Float, y: Float, color: Int, px: Float) {
    val r = 5f * px
    strokePaint.pathEffect = null; strokePaint.style = Paint.Style.FILL; strokePaint.color = 0xFFFFFFFF.toInt()
    canvas.drawCircle(x, y, r, strokePaint)
    strokePaint.style = Paint.Style.STROKE; strokePaint.color = color; strokePaint.strokeWidth = 2f * px
    canvas.drawCircle(x, y, r, strokePaint)
}

/**
 * Points lie 8 px from the centre on each axis. The active diamond is filled in the colour, and an
 * inactive one is filled white; both get the coloured outline.
 */
private fun diamond(canvas: Canvas, x: Float, y: Float, color: Int, px: Float, active: Boolean) {
    val r = 8f * px
    val p = android.graphics.Path().apply {
        moveTo(x, y - r); lineTo(x + r, y); lineTo(x, y + r); lineTo(x - r, y); close()
    }
    strokePaint.pathEffect = null; strokePaint.style = Paint.Style.FILL; strokePaint.color = if (active) color else 0xFFFFFFFF.toInt()
    canvas.drawPath(p, strokePaint)
    strokePaint.style = Paint.Style.STROKE; strokePaint.color = color; strokePaint.strokeWidth = 2f * px
    canvas.drawPath(p, strokePaint)
}

/**
 * Crosshair arms reach 14 px from the centre, past the 9 px ring, so the cross sticks out beyond
 * the circle.
 */
private fun pivot(canvas: Canvas, x: Float, y: Float, color: Int, px: Float) {
    strokePaint.pathEffect = null; strokePaint.style = Paint.Style.STROKE; strokePaint.color = color; strokePaint.strokeWidth = 2f * px
    canvas.drawCircle(x, y, 9f * px, strokePaint)
    canvas.drawLine(x - 14 * px, y, x + 14 * px, y, strokePaint)
    canvas.drawLine(x, y - 14 * px, x, y + 14 * px, strokePaint)
}

/**
 * For each anchor, in order: an optional join ring, then the curve handles if the anchor is
 * active, then the anchor marker. Later anchors draw over earlier ones.
 */
private fun drawPoints(canvas: Canvas, c: Contour, vm: EditorViewModel, color: Int, px: Float, joining: String?, showHandlesOf: String?) {
    val v = vm.viewport
    c.anchors.forEachIndexed { i, a ->
        val active = a.id in vm.activeAnchors || a.id == showHandlesOf
        if (a.id == joining) {  // join target: a ring around the anchor
            strokePaint.style = Paint.Style.STROKE; strokePaint.color = color; strokePaint.strokeWidth = 2f * px
            canvas.drawCircle(screenX(v, a.p), screenY(v, a.p), 15 * px, strokePaint)
        }
        if (active) {
            strokePaint.style = Paint.Style.STROKE; strokePaint.color = color; strokePaint.strokeWidth = 1.2f * px
            visibleCurveHandles(c, i).forEach { h ->
                canvas.drawLine(screenX(v, a.p), screenY(v, a.p), screenX(v, h), screenY(v, h), strokePaint)
                strokePaint.style = Paint.Style.FILL; strokePaint.color = 0xFFFFFFFF.toInt()
                canvas.drawCircle(screenX(v, h), screenY(v, h), 6f * px, strokePaint)
                strokePaint.style = Paint.Style.STROKE; strokePaint.color = color; strokePaint.strokeWidth = 2f * px
                canvas.drawCircle(screenX(v, h), screenY(v, h), 6f * px, strokePaint)
            }
        }
        // Inactive anchors crowded by a neighbour on screen draw as small dots.
        val crowded = c.anchors.any { it.id != a.id && screen(v, it.p).distanceTo(screen(v, a.p)) < 20f * px }
        if (!active && crowded) {
            strokePaint.style = Paint.Style.FILL; strokePaint.color = color
            canvas.drawCircle(screenX(v, a.p), screenY(v, a.p), 2.5f * px, strokePaint)
        } else {
            // Active squares have a half-size of 7 px and inactive ones 5.5 px. An active anchor
            // is never drawn as a dot.
            val r = if (active) 7f * px else 5.5f * px
            if (active) {  // white halo behind an active anchor
                // A 5 px white stroke is drawn under the filled square. It leaves a light border
                // outside the coloured outline.
                strokePaint.style = Paint.Style.STROKE; strokePaint.color = 0xFFFFFFFF.toInt(); strokePaint.strokeWidth = 5f * px
                canvas.drawRect(screenX(v, a.p) - r, screenY(v, a.p) - r, screenX(v, a.p) + r, screenY(v, a.p) + r, strokePaint)
            }
            strokePaint.style = Paint.Style.FILL; strokePaint.color = if (active) color else 0xFFFFFFFF.toInt()
            canvas.drawRect(screenX(v, a.p) - r, screenY(v, a.p) - r, screenX(v, a.p) + r, screenY(v, a.p) + r, strokePaint)
            strokePaint.style = Paint.Style.STROKE; strokePaint.color = color; strokePaint.strokeWidth = 2f * px
            canvas.drawRect(screenX(v, a.p) - r, screenY(v, a.p) - r, screenX(v, a.p) + r, screenY(v, a.p) + r, strokePaint)
        }
    }
}
