package app.zenveto.studio.ui

import android.app.Application
import androidx.compose.runtime.mutableStateListOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.zenveto.core.export.ProjectArchive
import app.zenveto.core.fit.StrokeSample
import app.zenveto.core.geom.Affine
import app.zenveto.core.geom.Rect
import app.zenveto.core.geom.Vec2
import app.zenveto.core.history.History
import app.zenveto.core.path.IdGen
import app.zenveto.core.path.PathOps
import app.zenveto.core.path.Pen
import app.zenveto.core.select.Selection
import app.zenveto.core.select.Snapping
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.InputStream
import kotlin.coroutines.CoroutineContext
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2

class EditorViewModel(application: Application) : AndroidViewModel(application) {

    // ── document & history ──────────────────────────────────────────────────
    private var history: History

    fun importArchive(open: () -> InputStream): Job =
        viewModelScope.launch(Dispatchers.IO) {
            // Any exception from opening or importing becomes Refused, using its message or "io"
            // when there is none.
            val outcome = runCatching { open().use { library.importArchive(it) } }
                .getOrElse {
                    ProjectArchive.Read.Refused(it.message ?: "io")
                }
            withContext(ui) {
                // When importArchiveResult returns true, the outcome has been handled and nothing
                // needs confirming.
                if (importArchiveResult(outcome, this@EditorViewModel)) return@withContext

                confirming = importing(outcome)
            }
        }

    private val ui: CoroutineContext

    /**
     * The hit tolerance is 22 screen pixels turned into world units, so it stays the same size on
     * screen. At scale 2.0 it is 11 world units.
     */
    private val tolerance: Double get() = 22.0 / viewport.scale

    // ── gesture ─────────────────────────────────────────────────────────────
    private var gesture: Gesture? = null
    private var moved = false
    private var downAt: Vec2

    /** Source points captured for the stroke currently being drawn. */
    val liveBuffer = mutableStateListOf<Vec2>()

    private fun drawGesture(p: Vec2, timeMs: Long, pressure: Float): Gesture? {
        val frames = if (tool == Tool.Frames) selectedFrames()?.id else null
        // The Frames tool starts no gesture while no frame is selected.
        if (tool == Tool.Frames && frames == null) return null
        return Gesture.Draw(
            mutableListOf(StrokeSample(p.x, p.y, timeMs, pressure)),
            tool,
            entered,
            frames,
            viewport.scale,
            assistance,
        )
    }

    fun pointerDown(p: Vec2, timeMs: Long, pressure: Float) {
        if (playing) return
        // While a path cut is pending, a press only updates its preview and starts no gesture.
        pathCut?.let {
            previewPathCut(p)
            return
        }
        downAt = p
        moved = false
        val scene = scene()

        overlap = emptyList()
        gesture = when (tool) {
            Tool.Select, Tool.Arrange, Tool.Keys, Tool.Sound -> selectDown(p, scene)
            Tool.Construct -> stationDown(p, scene) ?: drawGesture(p, timeMs, pressure)
            Tool.Points -> pointsDown(p, scene)
            Tool.Outline, Tool.Motion, Tool.Frames -> drawGesture(p, timeMs, pressure)
            Tool.Shapes -> Gesture.ShapeDrag(p)
            Tool.Pen -> penDown(p)
            Tool.Combine -> Gesture.Tap(p)
        }
        if (gesture is Gesture.Draw) {
            // liveStrokeId changes with each new stroke before the buffer is reset to the first
            // point.
            liveStrokeId++
            liveBuffer.clear()
            liveBuffer.add(p)
        }
    }

    fun pointerMove(p: Vec2, timeMs: Long, pressure: Float) {
        // The distance is measured in world units and multiplied by scale to get screen pixels.
        // Once a drag passes 8 pixels, moved stays true until the next pointerDown.
        if (p.distanceTo(downAt) * viewport.scale > 8.0) moved = true
        when (val g = gesture) {
            is Gesture.Draw -> {
                g.samples.add(StrokeSample(p.x, p.y, timeMs, pressure))
                liveBuffer.add(p)
            }

            is Gesture.Move -> if (moved) {
                var diff = p - g.start
                if (snap && g.targets.isNotEmpty()) {
                    // The snap distance is 8 screen pixels expressed in world units.
                    val r = Snapping.snapMove(g.bounds, diff, g.targets, 8.0 / viewport.scale)
                    diff = r.delta
                    snapGuides = r.guides
                }
                doc = history.preview { worldEdit(it, g.ids, Affine.translate(diff)) }
            }

            is Gesture.Scale -> {
                // The factor is clamped to 0.05–20, so a drag can never flip or collapse the
                // selection.
                val base = g.start - g.pivot
                val now = p - g.pivot
                // A grab too close to the pivot leaves the scale unchanged.
                val factor = if (base.length > 1e-6)
                    (now.length / base.length).coerceIn(0.05, 20.0) else 1.0
                doc = history.preview {
                    worldEdit(it, g.ids, Affine.about(g.pivot, Affine.scale(factor, factor)))
                }
            }

            is Gesture.Stretch -> {
                val f = if (g.horizontal)
                    stretchFactor(g.start.x, p.x, g.pivot.x)
                else stretchFactor(g.start.y, p.y, g.pivot.y)
                doc = history.preview {
                    worldEdit(
                        it, g.ids,
                        Affine.about(g.pivot, Affine.scale(if (g.horizontal) f else 1.0, if (g.horizontal) 1.0 else f)),
                    )
                }
            }

            is Gesture.Station -> if (moved) {
                doc = history.preview { stationEdit(it, g, p) }
            }

            is Gesture.Rotate -> {
                val a0 = atan2(g.start.y - g.center.y, g.start.x - g.center.x)
                val a1 = atan2(p.y - g.center.y, p.x - g.center.x)
                var theta = a1 - a0
                val snap = PI / 4
                // When the angle is within 0.05 rad (about 2.9°) of a multiple of 45°, it snaps to
                // that multiple. For example, 0.80 rad becomes π/4 ≈ 0.785.
                if (abs(theta - Math.round(theta / snap) * snap) < 0.05) theta = Math.round(theta / snap) * snap
                doc = history.preview {
                    worldEdit(it, g.ids, Affine.about(g.center, Affine.rotate(theta)))
                }
            }

            is Gesture.Marquee -> marquee = Rect.EMPTY.include(g.start).include(p)

            is Gesture.Anchor -> if (moved) {
                doc = history.preview { d ->
                    val delta = g.toLocal.applyVector(p - g.start)
                    editContourOf(d, g.nodeId, g.contourId) { c ->
                        PathOps.moveAnchors(c, activeAnchors.ifEmpty { setOf(g.anchorId) }, delta)
                    }
                }
            }

            is Gesture.Handle -> doc = history.preview { d ->
                editContourOf(d, g.nodeId, g.contourId) { c ->
                    val a = c.anchors.first { it.id == g.anchorId }
                    PathOps.setHandle(c, g.anchorId, g.side, g.toLocal.apply(p) - a.p)
                }
            }

            is Gesture.ShapeDrag -> shapePreview = makeShape(g.start, p, IdGen(1, "preview."))

            is Gesture.PenPull -> if (moved) penDraft = penDraft?.let { Pen.pull(it, p, 6.0 / viewport.scale) }

            is Gesture.Lasso -> {
                g.points.add(p)
                lassoPoints = g.points.toList()
            }

            is Gesture.Pivot -> pivotAt = selection to snapPivot(p)

            is Gesture.Tap, is Gesture.PenClose, null -> {}
        }
    }

    /**
     * Finger up. Missing time and pressure are taken from the last captured sample.
     * Unless a stroke being drawn already ends at the release point (or has no samples),
     * the release is applied as a final move first.
     */
    fun pointerUp(p: Vec2, timeMs: Long? = null, pressure: Float? = null) {
        val drawing = gesture as? Gesture.Draw
        val lastPreviousPos = drawing?.samples?.lastOrNull()
        // A non-draw gesture leaves drawing null, so this is false and the release is always
        // replayed as a final move.
        val lastCaptured = drawing != null &&
            (lastPreviousPos == null || (lastPreviousPos.x == p.x && lastPreviousPos.y == p.y))
        if (!lastCaptured) {
            val last = drawing?.samples?.lastOrNull()
            // With no sample to fall back on, the time becomes 1. Otherwise it is one millisecond
            // after the last sample.
            val t = timeMs ?: ((last?.timeMs ?: 0L) + 1)
            val lastPressure = pressure ?: last?.pressure ?: 1.0f
            pointerMove(p, t, lastPressure)
        }

        // The gesture is cleared before dispatch, so a second pointerUp sees null and does
        // nothing.
        val g2 = gesture
        gesture = null
        liveBuffer.clear()

        when (g2) {
            is Gesture.Draw -> finishStroke(g2)

            is Gesture.Move -> {
                snapGuides = emptyList()
                if (moved) {
                    history.commit()
                    refresh()
                    // The pivot follows the moved selection.
                    pivotAt?.let { (ids, at) ->
                        if (ids == g2.ids) {
                            val now = selectionBounds()
                            // The pivot shifts by the same amount as the bounds' min corner. If
                            // the min corner goes from (10,10) to (15,12), the pivot moves by
                            // (5,2). This only happens when the pivot belongs to the same ids.
                            pivotAt = ids to at + Vec2(
                                (now.minX - g2.bounds.minX),
                                (now.minY - g2.bounds.minY)
                            )
                        }
                    }
                } else {
                    // A press without a drag discards the preview and counts as a tap.
                    history.cancel()
                    tapSelect(p)
                }
            }

            is Gesture.Scale, is Gesture.Rotate, is Gesture.Stretch -> {
                history.commit()
                refresh()
            }

            is Gesture.Station -> {
                // An unmoved station that wasn't just added records nothing.
                if (moved || g2.added) history.commit() else history.cancel()
                refresh()
            }

            is Gesture.Marquee -> {
                val sel = marquee
                marquee = null
                if (sel != null && moved) selection = Selection.inRect(doc, scene(), sel, entered)
                else tapSelect(p)
            }

            is Gesture.Lasso -> {
                lassoPoints = emptyList()
                // Fewer than three points enclose no area, so the gesture falls back to a tap.
                if (moved && g2.points.size >= 3) selection = Selection.inLasso(doc, scene(), g2.points, entered)
                else tapSelect(p)
            }

            is Gesture.Anchor -> if (moved) {
                history.commit(); refresh()
            } else history.cancel().also { activeAnchors = setOf(g2.anchorId) }

            is Gesture.Handle -> {
                history.commit()
                refresh()
            }

            is Gesture.PenClose -> finishPen(close = true)

            is Gesture.ShapeDrag -> {
                shapePreview = null
                // A shape is added only after a drag past the 8-pixel threshold.
                if (moved) addShape(g2.start, p)
            }

            is Gesture.Tap -> if (tool == Tool.Combine) toggleSelect(p)

            is Gesture.PenPull, is Gesture.Pivot, null -> {}
        }
    }
}
