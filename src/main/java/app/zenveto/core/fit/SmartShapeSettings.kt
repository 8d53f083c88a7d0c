package app.zenveto.core.fit

import app.zenveto.core.path.IdGen
import app.zenveto.core.path.Primitives
import kotlin.math.abs

data class SmartShapeSettings(
    val delay: Float = 0.5f,
    val curveStrength: Int = 25,
    val polylineStrength: Int = 50,
    val priorities: Map<SmartShapeKind, Int> = emptyMap(), // missing kinds get priority 100
) {
    fun priority(kind: SmartShapeKind) = priorities[kind] ?: 100

    /**
     * Fits a released stroke to a smart shape once the pen has held still at
     * the stroke's end for at least `delay` seconds.
     *
     * Null when there was no motion, the hold was too short or no shape is
     * accepted.
     */
    fun fit(raw: RawStroke, releaseMs: Long?, zoom: Double, ids: IdGen): CleanupResult? {
        if (raw.samples.isEmpty()) return null
        val releasePoint = raw.samples.last()
        // A sample counts as movement when it lies more than 3 screen pixels from the release
        // point. The last sample is never such a sample, so the index + 1 below stays in range.
        val lastMoveIndex = raw.samples.indexOfLast { it.p.distanceTo(releasePoint.p) * zoom > 3.0 }
        if (lastMoveIndex < 0 || releaseMs == null ||
            releaseMs - raw.samples[lastMoveIndex + 1].timeMs < delay * 1000
        ) return null
        val result = StrokeCleaner.clean(
            raw, ids, CleanupOptions(Assistance.ShapeRecognition, zoom),
        ) ?: return null
        when (result.recognized) {
            RecognizedKind.Rectangle -> return result.takeIf { fitAccepts(SmartShapeKind.Rectangle, it.confidence) }
            RecognizedKind.Circle -> return result.takeIf { fitAccepts(SmartShapeKind.Circle, it.confidence) }
            RecognizedKind.Ellipse -> return result.takeIf { fitAccepts(SmartShapeKind.Ellipse, it.confidence) }
            RecognizedKind.Polygon -> return result.takeIf { fitAccepts(SmartShapeKind.Polygon, it.confidence) }
            RecognizedKind.None -> Unit
        }
        // A closed contour that matched no shape gets no line or curve fallback.
        if (result.contour.closed) return null
        // Straight line from the first to the last sample.
        val firstPoint = raw.samples.first().p
        val direction = releasePoint.p - firstPoint
        val length = direction.length
        if (length * zoom < 8.0) return null
        // Largest distance of any sample from the first-to-last chord; the seed term is the first
        // sample, which is always 0.
        val maxDeviation = raw.samples.drop(1).fold(
            abs((raw.samples.first().p - firstPoint).cross(direction)) / length,
        ) { acc, sample -> maxOf(acc, abs((sample.p - firstPoint).cross(direction)) / length) }
        // Length 100 with deviation 5 gives confidence 0.8. Separately, the deviation must stay
        // under 9% of the length.
        val lineConfidence = (1.0 - maxDeviation * 4.0 / length).coerceIn(0.0, 1.0)
        if (maxDeviation / length < 0.09 && fitAccepts(SmartShapeKind.Line, lineConfidence)) {
            return result.copy(
                contour = Primitives.polyline(listOf(firstPoint, releasePoint.p), false, ids),
            )
        }
        // Bezier or Polyline fallback, depending on detected corners.
        val corners = result.cornerCount > 0
        val kind = if (corners) SmartShapeKind.Polyline else SmartShapeKind.Bezier
        // The fallback uses a fixed confidence of 0.8, so it needs a priority of at least 69.
        if (!fitAccepts(kind, 0.8)) return null
        val strength = if (corners) polylineStrength else curveStrength
        // A strength of 0 disables this fallback kind.
        if (strength == 0) return null
        val smoothed = BrushStabilization(
            after = true, afterStrength = strength,
        ).apply(raw, zoom, complete = true)
        val fitted = StrokeCleaner.clean(
            smoothed, ids, CleanupOptions(Assistance.GentleCleanup, zoom, true),
        ) ?: return null
        // Polylines keep only the fitted anchor points.
        return if (corners) {
            fitted.copy(contour = Primitives.polyline(fitted.contour.anchors.map { it.p }, false, ids))
        } else fitted
    }

    /** Accepted when the priority-weighted confidence reaches 0.55; priority 0 disables the kind. */
    private fun fitAccepts(kind: SmartShapeKind, confidence: Double): Boolean {
        val priority = priority(kind)
        // Priority 100 with confidence 0.6 scores 0.6 and passes. Priority 50 can reach at most
        // 0.5 and never passes.
        return priority > 0 && priority * confidence / 100.0 >= 0.55
    }
}
