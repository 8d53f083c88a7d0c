/*
 * Reschedules one path attachment in a document's animation, returning an updated copy of the
 * document or null when the change is rejected. schedule first checks the attachment's target and
 * the timing arguments. It then rewrites the attachment's start, duration and predecessor. Finally
 * it uses affectedChain to walk the attachments chained after it and checks that each still ends
 * within the project duration. Every failed check returns null, and the input document is only
 * copied, never changed.
 */
package app.zenveto.core.anim

import app.zenveto.core.doc.Document
import app.zenveto.core.doc.Tree
import app.zenveto.core.doc.find
import java.util.ArrayDeque

object CueSheet {
    fun schedule(
        doc: Document,
        attachmentId: String,
        delayUs: Long,
        durationUs: Long,
        afterId: String? = null,
    ): Document? {
        val animation = doc.animation
        val attachment = animation.attachments.find { it.id == attachmentId } ?: return null
        val projectDuration = animation.durationUs
        if (find(doc, attachment.targetId) == null ||
            Tree.isLocked(doc.nodes, attachment.targetId) ||
            Tree.isHidden(doc.nodes, attachment.targetId)
        ) {
            return null
        }
        // The delay may be zero, but the duration must be positive and no longer than the project,
        // so a 6_000_000 duration in a 5_000_000 project is rejected here.
        if (delayUs < 0L || durationUs <= 0L || durationUs > projectDuration) return null
        if (afterId != null) {
            if (afterId == attachmentId) return null
            if (animation.attachments.none { it.id == afterId }) return null
        }

        val updated = animation.attachments.map { current ->
            if (current.id == attachmentId) {
                current.copy(startUs = delayUs, durationUs = durationUs, afterId = afterId)
            } else {
                current
            }
        }
        // Only the rescheduled attachment and the attachments chained after it are checked.
        val affected = affectedChain(updated, attachmentId) ?: return null
        for (item in affected) {
            val start = Motion.effectiveStart(item, updated) ?: return null
            val active = Motion.activeLength(item) ?: return null
            // addExact makes an overflowing end a rejection instead of a wrapped negative value
            // that would pass the bound check.
            val end = try { Math.addExact(start, active) } catch (e: ArithmeticException) { return null }
            if (end > projectDuration) return null
        }

        return doc.copy(animation = animation.copy(attachments = updated))
    }

    /**
     * Collects the attachment with [startId] and every attachment chained after it.
     * Returns null on duplicate ids, unknown ids or cycles.
     */
    private fun affectedChain(
        attachments: List<PathAttachment>,
        startId: String,
    ): List<PathAttachment>? {
        val byId = attachments.associateBy { it.id }
        // associateBy keeps one entry per id, so a smaller map means some id is repeated.
        if (byId.size != attachments.size) return null
        val followers = attachments
            .filter { it.afterId != null }
            .groupBy { it.afterId }
        val out = mutableListOf<PathAttachment>()
        val seen = HashSet<String>()
        val queue = ArrayDeque<String>()
        queue.add(startId)
        while (queue.isNotEmpty()) {
            val id = queue.removeFirst()
            // Reaching an id twice means the afterId links loop, for example A after B and B after
            // A.
            if (!seen.add(id)) return null
            val item = byId[id] ?: return null
            out += item
            followers[id].orEmpty().forEach { queue.add(it.id) }
        }
        return out
    }
}
