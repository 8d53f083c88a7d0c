package app.zenveto.studio.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import app.zenveto.core.doc.Edits
import app.zenveto.core.doc.FrameSequenceNode
import app.zenveto.core.fit.Assistance
import app.zenveto.core.fit.StrokeSample
import app.zenveto.core.geom.Affine
import app.zenveto.core.geom.Rect
import app.zenveto.core.geom.Vec2
import app.zenveto.core.path.HandleSide
import app.zenveto.core.select.Selection
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

class EditorViewModel(application: Application) : AndroidViewModel(application) {

    private var canvasW = 0f
    private var canvasH = 0f

    /** The tilt the user dialled in, before any snapping, so the finger keeps driving an
     *  already-snapped rotation instead of fighting the snap. */
    private var rawRot = 0f

    /** The framing saved on entering the inset layout, restored on leaving it. */
    private var insetViewport: Viewport? = null
    private var insetCanvasW = 0f
    private var insetCanvasH = 0f
    private var insetRawRot = 0f
    private var wasInset = false

    fun setFps(seq: FrameSequenceNode, fps: Double, live: Boolean) {
        change(live, "Frame rate") { Edits.updateFrames(it, seq.id) { s -> s.copy(fps = fps) } }
    }

    /** Track the canvas size. Entering the inset layout saves the framing and centres the selection;
     *  leaving it restores the saved framing, shifted to the new canvas size. */
    fun layoutCanvas(widthPx: Float, heightPx: Float, inset: Boolean = false) {
        // Ignores unmeasured or collapsed sizes, so the fit scale never divides by zero.
        if (widthPx <= 0f || heightPx <= 0f) return
        val oldW = canvasW
        val oldH = canvasH
        // Returns when neither the size nor the inset mode changed, so repeated layout passes
        // leave the framing alone.
        if (oldW == widthPx && oldH == heightPx && wasInset == inset) return
        // The saved size is the one from before this call; canvasW and canvasH are overwritten
        // just below.
        if (inset && !wasInset) {
            insetViewport = viewport
            insetCanvasW = oldW
            insetCanvasH = oldH
            insetRawRot = rawRot
        }
        val restore = if (!inset && wasInset) insetViewport else null
        val entering = inset && !wasInset
        wasInset = inset
        canvasW = widthPx; canvasH = heightPx
        if (restore != null) {
            // Cleared so a later exit from inset cannot reapply this framing a second time.
            insetViewport = null
            rawRot = insetRawRot
            if (restore.fitted) {
                fitView(widthPx, heightPx)
            } else {
                // Shifted by half the size change so the same document point stays centred; an
                // 800px inset canvas growing to 1000px adds 100 to ox.
                viewport = restore.copy(
                    ox = restore.ox + (widthPx - insetCanvasW) / 2f,
                    oy = restore.oy + (heightPx - insetCanvasH) / 2f,
                )
            }
        } else if (viewport.fitted) {
            fitView(widthPx, heightPx)
        } else if (entering && selection.isNotEmpty()) {
            val bounds = selectionBounds()
            if (!bounds.isEmpty) {
                val p = viewport.toScreen(bounds.center)
                viewport = viewport.copy(
                    ox = viewport.ox + widthPx / 2f - p.x.toFloat(),
                    oy = viewport.oy + heightPx / 2f - p.y.toFloat(),
                )
            }
        } else if (oldW > 0f && oldH > 0f) {
            viewport = viewport.copy(
                ox = viewport.ox + (widthPx - oldW) / 2f,
                oy = viewport.oy + (heightPx - oldH) / 2f,
            )
        }
    }

    /** Fit the artboard to the available canvas, leaving a margin. */
    fun fitView(widthPx: Float, heightPx: Float) {
        canvasW = widthPx; canvasH = heightPx
        val ab = doc.artboard
        // 0.92 leaves a 4% margin on each side; a 1000x800 canvas with a 500x500 artboard gives
        // 1.6 * 0.92 = 1.472, ox 132, oy 32.
        val s = min(widthPx / ab.width, heightPx / ab.height) * 0.92f
        viewport = Viewport((widthPx - ab.width * s) / 2f, (heightPx - ab.height * s) / 2f, s, true)
        rawRot = 0f
    }

    /** Re-fit the artboard to the last measured canvas. A no-op before the canvas has been
     *  measured. */
    fun refit() {
        if (canvasW > 0f) fitView(canvasW, canvasH)
    }

    /** The view's magnification as a percentage of "fit to the canvas" — 100% means the document
     *  fills its window. Expressed against the fit zoom, not scale 1, so the readout reads the
     *  relationship to the document rather than to an absolute pixel density. */
    fun zoomPercent(): Int {
        val ab = doc.artboard
        // Before measurement there is no fit scale to compare against, so it reports 100.
        if (canvasW <= 0f) return 100
        // Uses the same formula as fitView, so a fitted view reads 100% apart from float
        // truncation.
        val fit = min(canvasW / ab.width, canvasH / ab.height) * 0.92f
        return (viewport.scale / fit * 100).toInt()
    }

    /** Apply a two-finger gesture's pan, pinch and twist about the held centre. Rotation snaps to
     *  square angles with a small magnet, but the raw tilt keeps accumulating so the view still
     *  turns smoothly through the snap points. */
    fun transformView(panX: Float, panY: Float, zoom: Float, cx: Float, cy: Float, rotation: Float = 0f) {
        val v = viewport
        val s = (v.scale * zoom).coerceIn(0.05f, 64f)
        // The ratio after clamping, so a clamped pinch does not move the offset further than the
        // scale changed. At scale 60 with zoom 2, s is 64 and k is about 1.067.
        val k = s / v.scale
        rawRot += rotation
        val q = PI.toFloat() / 2f
        val snapped = Math.round(rawRot / q) * q
        // Magnetic rather than quantised: within five degrees of a square angle the view locks to
        // it; any deliberate turn overcomes it and flows past.
        val rot = if (abs(rawRot - snapped) < Math.toRadians(5.0).toFloat()) snapped else rawRot
        // The step is measured from the rotation actually shown, not from rawRot, so entering or
        // leaving a snap turns the view by exactly the visible jump.
        val dr = (rot - v.rot).toDouble()
        // The origin's offset from the held centre is scaled and then rotated about that centre,
        // so the point under the fingers stays put before the pan is added.
        val dx = (v.ox - cx) * k; val dy = (v.oy - cy) * k
        viewport = Viewport(
            cx + (dx * cos(dr) - dy * sin(dr)).toFloat() + panX,
            cy + (dx * sin(dr) + dy * cos(dr)).toFloat() + panY,
            s, false, rot,
        )
    }

    /** The rendered tilt in whole degrees, wrapped to (-180, 180] so 358° reads as -2°. */
    fun rotationDegrees(): Int {
        // Kotlin's % keeps the sign of the dividend, so -190 stays -190 here and the next line
        // wraps it to 170.
        val deg = Math.toDegrees(viewport.rot.toDouble()).roundToInt() % 360
        return if (deg > 180) deg - 360 else if (deg <= -180) deg + 360 else deg
    }

    /** Zoom the view to fill the canvas with the current selection. */
    fun zoomToSelection() {
        if (selection.isEmpty()) return
        focusBounds(selectionBounds())
    }

    /** Zoom the view to fill the canvas with the element being reshaped. */
    fun zoomToPoints() {
        focusBounds((pointsTarget() ?: return).let { pointsGeometry(it)?.bounds() } ?: return)
    }

    /** True when the vector points being reshaped are tighter than the handles can grab
     *  comfortably. */
    fun handlesCrowded(): Boolean =
        pointsGeometry(pointsTarget() ?: return false)?.let { Selection.handlesCrowded(it, tolerance) } ?: false

    /** Frame the view on a doc-space rectangle with a margin, and close any open panel. */
    private fun focusBounds(b: Rect) {
        if (b.isEmpty || canvasW <= 0f || canvasH <= 0f) return
        // Keeps a 40px margin on each side, with at least 40px of usable room. The doc size is
        // floored at 1 so a zero-width or zero-height line still gives a finite scale.
        val scale = min(
            (canvasW - 80f).coerceAtLeast(40f) / b.width.coerceAtLeast(1.0),
            (canvasH - 80f).coerceAtLeast(40f) / b.height.coerceAtLeast(1.0),
        )
        val s = scale.toFloat().coerceIn(0.02f, 32f)
        // Dropping the saved inset framing means leaving the inset layout keeps this focus instead
        // of restoring the old view.
        insetViewport = null
        viewport = Viewport(
            canvasW / 2f - (b.center.x * s).toFloat(),
            canvasH / 2f - (b.center.y * s).toFloat(),
            s,
            false,
        )
        panel = Panel.None
    }

    fun distance(a: Vec2, b: Vec2): Double = hypot(a.x - b.x, a.y - b.y)

    /** The pointer gesture in progress on the canvas. */
    private sealed class Gesture {
        class Anchor(val nodeId: String, val contourId: String, val anchorId: String, val start: Vec2, val toLocal: Affine) : Gesture()
        class Move(val start: Vec2, val ids: List<String>, val bounds: Rect, val targets: List<Rect>) : Gesture()
        class Marquee(val start: Vec2) : Gesture()
        class Lasso(val points: MutableList<Vec2>) : Gesture()
        class Tap(val at: Vec2) : Gesture()
        class Scale(val pivot: Vec2, val start: Vec2, val ids: List<String>) : Gesture()
        class Stretch(val pivot: Vec2, val start: Vec2, val ids: List<String>, val horizontal: Boolean) : Gesture()
        /** Dragging to rotate the selection round its centre. */
        class Rotate(val center: Vec2, val start: Vec2, val ids: List<String>) : Gesture()
        /** Dragging the transform pivot to a new position. */
        class Pivot(val before: Pair<List<String>, Vec2>?) : Gesture()
        class ShapeDrag(val start: Vec2) : Gesture()
        class Station(val nodeId: String, val index: Int, val at: Double, val added: Boolean, val toLocal: Affine) : Gesture()
        class Handle(val nodeId: String, val contourId: String, val anchorId: String, val side: HandleSide, val toLocal: Affine) : Gesture()
        /** Dragging the pen's next handle out from its anchor. */
        class PenPull(val placed: Boolean) : Gesture()
        /** The pen hovering over its own start to close the path. */
        object PenClose : Gesture()
        class Draw(
            val samples: MutableList<StrokeSample>,
            val tool: Tool,
            val parent: String?,
            val frameSeq: String?,
            val zoom: Double,
            val assistance: Assistance,
        ) : Gesture()
    }

    class SideHandle(val at: Vec2, val opposite: Vec2, val horizontal: Boolean)
}
