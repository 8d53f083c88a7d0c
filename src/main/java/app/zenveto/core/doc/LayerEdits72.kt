/*
 * Implements layer edits that work on the top-level node list: reordering, duplicating, merging
 * and setting opacity. Locked layers are refused, and most edits then return the document
 * unchanged. `duplicate` and `mergeDown` also return the id of the node they create, or null when
 * nothing was done.
 */
package app.zenveto.core.doc

import app.zenveto.core.geom.Vec2
import app.zenveto.core.path.IdGen

object LayerEdits72 {
    fun moveTo(doc: Document, id: String, displayIndex: Int): Document {
        val node = doc.nodes.firstOrNull { it.id == id } ?: return doc
        if (node.locked) return doc
        // `displayIndex` counts from the top of the list, so it is reversed. With 4 nodes,
        // displayIndex 0 gives target 3 (the end) and displayIndex 3 gives target 0.
        val target = (doc.nodes.lastIndex - displayIndex.coerceIn(0, doc.nodes.lastIndex))
            .coerceAtLeast(0)
        val nodes = doc.nodes.filterNot { it.id == id }.toMutableList().also {
            it.add(
                target,
                node
            )
        }
        // Returning the original instance when the order is unchanged lets callers detect a no-op
        // by identity.
        return if (nodes == doc.nodes) doc else doc.copy(nodes = nodes)
    }

    fun duplicate(doc: Document, id: String, name: String): Pair<Document, String?> {
        val node = doc.nodes.firstOrNull { it.id == id } ?: return doc to null
        if (node.locked) return doc to null
        val (copied, ids) = Edits.duplicate(doc, listOf(id), Vec2.ZERO)
        // The rename and the returned id are only used when the duplicate produced exactly one new
        // node.
        val createdId = ids.singleOrNull()
            ?: return doc to null
        return Edits.rename(copied, createdId, name) to createdId
    }

    fun canMergeDown(doc: Document, id: String): Boolean {
        val index = doc.nodes.indexOfFirst { it.id == id }
        // Index 0 has no layer below it, and a missing id gives -1. Both layers must be unlocked
        // and visible.
        return index > 0 && !doc.nodes[index].locked && !doc.nodes[index - 1].locked &&
                doc.nodes[index].visible && doc.nodes[index - 1].visible
    }

    fun mergeDown(doc: Document, id: String): Pair<Document, String?> {
        if (!canMergeDown(doc, id)) return doc to null
        val index = doc.nodes.indexOfFirst { it.id == id }
        val upper = doc.nodes[index]
        val lower = doc.nodes[index - 1]
        val genGroup = IdGen(doc.nextId)
        val merged = GroupNode(genGroup.node(), lower.name, listOf(lower, upper), true)
        // For nodes [A, B, C], merging B gives [group(A, B), C]. The group takes the lower layer's
        // name and keeps the lower layer first.
        val nodes = doc.nodes.take(index - 1) + merged + doc.nodes.drop(index + 1)
        // `nextId` advances past the id used for the new group, so later ids do not collide with
        // it.
        return doc.copy(nodes = nodes, nextId = genGroup.next) to merged.id
    }

    fun opacity(doc: Document, id: String, value: Double): Document {
        val node = doc.nodes.firstOrNull { it.id == id } ?: return doc
        // NaN and infinite values are rejected. Finite values are clamped to 0..1.
        if (node.locked || !value.isFinite()) return doc
        return update(doc, id) {
            if (it is GroupNode)
                // For groups, the clamped opacity is stored with `opacityOverride` set to true.
                // Other node types get it through `withBase`.
                it.copy(
                    opacity = value.coerceIn(
                        0.0,
                        1.0
                    ), opacityOverride = true
                ) else it.withBase(opacity = value.coerceIn(0.0, 1.0))
        }
    }
}
