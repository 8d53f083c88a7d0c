/*
 * Converts frame-sequence holds into microsecond timestamps, and lengthens, but never shortens, a
 * document's animation to reach its latest sequence end.
 */
package app.zenveto.core.anim

import app.zenveto.core.doc.Document
import app.zenveto.core.doc.FrameSequenceNode
import app.zenveto.core.doc.allNodes
import kotlin.math.ceil

object FrameTiming {
    /**
     * Returns the start of frame index, and index equal to frames.size gives the sequence end;
     * each hold counts as at least 1, and null marks bad input or overflow.
     */
    fun start(sequence: FrameSequenceNode, index: Int): Long? {
        if (index !in 0..sequence.frames.size || sequence.startUs < 0L || !sequence.fps.isFinite() || sequence.fps <= 0.0) return null
        val holds = try {
            sequence.frames.take(index).fold(0L) { total, frame -> Math.addExact(total, frame.hold.coerceAtLeast(1).toLong()) }
        } catch (arithmetic: ArithmeticException) {
            return null
        }
        // Rounds up, so 1 hold at 30 fps gives 33333.33 → 33334 µs.
        val offset = ceil(holds.toDouble() * 1_000_000.0 / sequence.fps)
        if (!offset.isFinite() || offset > Long.MAX_VALUE - sequence.startUs) return null
        return try {
            Math.addExact(sequence.startUs, offset.toLong())
        } catch (arithmetic: ArithmeticException) {
            null
        }
    }

    fun extendDocument(doc: Document): Document {
        val end = allNodes(doc).filterIsInstance<FrameSequenceNode>().mapNotNull { start(it, it.frames.size) }.maxOrNull() ?: return doc
        return if (end > doc.animation.durationUs) doc.copy(animation = doc.animation.copy(durationUs = end)) else doc
    }
}
