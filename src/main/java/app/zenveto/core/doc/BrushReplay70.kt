/*
 * Replays the strokes that one drawing-journal step added, growing them from their recorded raw
 * samples. strokes picks the new drawn paths in drawing order, and frame gives each an equal share
 * of progress 0..1, cutting the stroke in progress with prefix before rebuilding its outline.
 * durationMs sums clamped capture times so a caller can map elapsed time to progress, and segment
 * loads the before/after pair the other methods take.
 */
package app.zenveto.core.doc

import app.zenveto.core.fit.Assistance
import app.zenveto.core.fit.RawStroke
import app.zenveto.core.fit.RecognizedKind
import app.zenveto.core.fit.StrokeSample
import app.zenveto.core.path.IdGen
import app.zenveto.core.path.PathGeometry
import java.io.File

/** Reconstructs brush-stroke growth from retained raw capture and explicit time. */
object BrushReplay70 {
    private fun strokes(before: Document, after: Document): List<PathNode> {
        // Only ids new in after count, so strokes already present before the step are never
        // animated.
        val old = allNodes(before).map { it.id }.toSet()
        return allNodes(after).filterIsInstance<PathNode>().filter { node ->
            node.id !in old && ((node.origin as? PathOrigin.Drawn)?.raw?.samples?.size ?: 0) >= 1
        }.toList()
    }

    /** Total elapsed capture time for deterministic rendering from progress 0..1. */
    fun durationMs(before: Document, after: Document) =
        strokes(before, after).sumOf {
            // Each stroke adds its span clamped to 120..12000 ms; with no strokes the sum is 0 and
            // 180 ms is used instead.
            val samples = (it.origin as PathOrigin.Drawn).raw.samples
            (samples.last().timeMs - samples.first().timeMs).coerceIn(120L, 12_000L)
        }.takeIf { it > 0L } ?: 180L

    /** Truncates raw data at an interpolated point. */
    fun prefix(raw: RawStroke, fraction: Double): RawStroke {
        if (fraction >= 1.0 || raw.samples.size < 2) return raw
        val f = fraction.coerceIn(0.0, 1.0)
        val first = raw.samples.first(); val last = raw.samples.last()
        // Time drives the cut only when the span is positive and times never decrease; otherwise
        // the sample index does.
        val timed = last.timeMs > first.timeMs && raw.samples.zipWithNext().all { (a, b) -> b.timeMs >= a.timeMs }
        val target = if (timed) first.timeMs + (last.timeMs - first.timeMs) * f else raw.samples.lastIndex * f
        // Clamping keeps previous + 1 a valid index, so the cut always lies between two real
        // samples.
        val previous = (if (timed) raw.samples.indexOfLast { it.timeMs <= target } else target.toInt())
            .coerceIn(0, raw.samples.lastIndex - 1)
        val a = raw.samples[previous]
        val b = raw.samples[previous + 1]
        // Example: times 0, 100, 200 and fraction 0.75 give target 150, previous 1 and t 0.5, a
        // point midway between samples 1 and 2.
        val t = if (timed) if (b.timeMs == a.timeMs) 0.0 else (target - a.timeMs) / (b.timeMs - a.timeMs)
        else target - previous
        val sample = StrokeSample(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t,
            if (timed) target.toLong() else a.timeMs, (a.pressure + (b.pressure - a.pressure) * t).toFloat())
        // The kept samples run up to a, and the interpolated point is appended last.
        return RawStroke(raw.samples.take(previous + 1) + sample)
    }

    /** Renders an immutable, deterministic animation segment in drawing order. */
    fun frame(before: Document, after: Document, fraction: Double): Document {
        if (fraction <= 0.0) return before
        if (fraction >= 1.0) return after
        val paths = strokes(before, after)
        if (paths.isEmpty()) return before
        var nodes = after.nodes
        // Example: 3 strokes at fraction 0.5 give position 1.5, so stroke 0 is whole, stroke 1
        // half drawn and stroke 2 hidden.
        val position = fraction * paths.size
        paths.forEachIndexed { index, path ->
            nodes = Tree.map(nodes, path.id) {
                when {
                    position <= index -> null
                    position >= index + 1 -> path
                    else -> {
                        val raw = prefix((path.origin as PathOrigin.Drawn).raw, position - index)
                        // If no contour can be built, the partial stroke maps to null just like a
                        // hidden one.
                        BrushGeometry71.contour(raw, IdGen(1, "replay."), path.style.brush)
                            ?.let { contour ->
                            path.copy(geometry = PathGeometry.of(contour), style = path.style.copy(null),
                                origin = PathOrigin.Drawn(raw, Assistance.Off, RecognizedKind.None))
                        }
                    }
                }
            }
        }
        return after.copy(nodes = nodes)
    }

    /**
     * Replay step [index] of a drawing journal's [files]: the drawing before it (the first step
     * starts from an empty canvas) and after it; null when a frame can't be read.
     */
    fun segment(journal: DrawingJournal69, files: List<File>, index: Int): Pair<Document, Document>? {
        val after = files.getOrNull(index)?.let(journal::frame) ?: return null
        // Step 0 reuses after's own document with no nodes, so the canvas settings match while
        // nothing is drawn.
        val before = if (index == 0) after.copy(nodes = emptyList()) else files.getOrNull(index - 1)?.let(journal::frame) ?: return null
        return before to after
    }
}
