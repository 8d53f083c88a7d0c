package app.zenveto.core.doc

import app.zenveto.core.anim.Evaluator
import app.zenveto.core.bool.BooleanOp
import app.zenveto.core.bool.BooleanOutcome
import app.zenveto.core.path.PathGeometry

// ───── Boolean group: operation swap, sources, preview ───────────────────────
//
// Notes
// - Reverse flips the order of the children (the first child is the subject).
// - A boolean whose operands have animation tracks, shapes or attachments is
//   treated like a locked or hidden one: it can't be edited.

object BooleanEditing {

    fun draft(doc: Document, id: String, operation: BooleanOp, reverse: Boolean = false): Document? {
        val op = find(doc, id) as? BooleanNode ?: return null
        // A boolean needs at least two operands, so fewer children blocks the edit just like a
        // locked or hidden node.
        if (Tree.isLocked(doc.nodes, id) || Tree.isHidden(doc.nodes, id) || op.children.size < 2) {
            return null
        }
        // The walk covers nested descendants, so an animated grandchild blocks the edit as well.
        val srcIds = Tree.walk(op.children).map { it.id }.toSet()
        val trackLocked = doc.animation.tracks.any { it.targetId in srcIds } ||
            doc.animation.shapes.any { it.targetId in srcIds } ||
            doc.animation.attachments.any { it.targetId in srcIds }
        if (trackLocked) return null

        val nodes = Tree.map(doc.nodes, id) { _ ->
            op.copy(op = operation, children = if (reverse) op.children.reversed() else op.children)
        }
        return doc.copy(nodes = nodes)
    }

    /** Evaluates the draft of the edit; [doc] itself stays unchanged. */
    fun preview(
        doc: Document,
        evaluator: Evaluator,
        id: String,
        operation: BooleanOp,
        reverse: Boolean = false,
        timeUs: Long = 0L,
    ): BooleanOutcome? {
        val d = draft(doc, id, operation, reverse) ?: return null
        val eval = evaluator.evaluate(d, timeUs)
        // Null when the evaluation yields no item, or more than one item, for this id.
        val item = eval.items.singleOrNull { it.nodeId == id } ?: return null
        // A result without geometry is reported as Empty; null is kept for a blocked draft or a
        // missing item.
        return if (item.geometry != null) BooleanOutcome.Shape(item.geometry!!) else BooleanOutcome.Empty
    }

    /** Resolved geometry of the operands, evaluated with the boolean swapped for a plain group. */
    fun sources(doc: Document, evaluator: Evaluator, id: String, timeUs: Long = 0L): List<PathGeometry> {
        val op = find(doc, id) as? BooleanNode ?: return emptyList()
        val srcIds = Tree.walk(op.children).map { it.id }.toSet()
        // The plain group keeps the transform, visibility and opacity, so the operands resolve in
        // the same space without being combined.
        val noBool = doc.copy(
            nodes = Tree.map(doc.nodes, id) { _ ->
                GroupNode(
                    id = op.id,
                    name = op.name,
                    children = op.children,
                    transform = op.transform,
                    visible = op.visible,
                    locked = op.locked,
                    opacity = op.opacity,
                )
            },
        )
        return evaluator.evaluate(noBool, timeUs).items
            .filter { it.nodeId in srcIds }
            .mapNotNull { it.geometry }
    }
}
