package app.zenveto.studio.ui

import app.zenveto.core.doc.BooleanNode
import app.zenveto.core.doc.GroupNode
import app.zenveto.core.doc.SceneNode

/** Builds the flat rows of the recursive layer outline. */
object LayerOutline {
    private fun isContainer(n: SceneNode): Boolean = n is GroupNode || n is BooleanNode

    /**
     * Flattened outline rows, top-most node first. An empty [query] lists the
     * tree, descending only into [expanded] containers. A non-empty [query]
     * lists only nodes whose name contains it (case-insensitive) together with
     * their ancestors, which are shown expanded.
     */
    fun rows(
        nodes: List<SceneNode>,
        expanded: Set<String>,
        query: String = "",
    ): List<LayerOutlineRow> {
        // A whitespace-only query lists the tree as if it were empty.
        val q = query.trim()
        val out = ArrayList<LayerOutlineRow>()
        if (q.isEmpty()) {
            // The last node in each list is listed first, which gives the top-most-first order.
            for (n in nodes.asReversed()) emit(n, 0, expanded, out)
        } else {
            val needle = q.lowercase()
            for (n in nodes.asReversed()) emitFiltered(n, 0, needle, out)
        }
        return out
    }

    private fun emit(n: SceneNode, depth: Int, expanded: Set<String>, out: MutableList<LayerOutlineRow>) {
        val c = isContainer(n)
        // Only containers can be marked expanded; a leaf id in expanded has no effect.
        out.add(LayerOutlineRow(n, depth, c, c && expanded.contains(n.id)))
        if (c && expanded.contains(n.id)) {
            for (child in n.children.asReversed()) emit(child, depth + 1, expanded, out)
        }
    }

    private fun emitFiltered(n: SceneNode, depth: Int, needle: String, out: MutableList<LayerOutlineRow>): Boolean {
        val selfMatches = n.name.lowercase().contains(needle)
        val c = isContainer(n)
        // Child rows are buffered and kept only if this node is kept, so each ancestor precedes
        // its matching descendants.
        val kids = mutableListOf<LayerOutlineRow>()
        // Every child is visited so that all matches are collected.
        val childMatched =
            if (c) n.children.asReversed().map { child -> emitFiltered(child, depth + 1, needle, kids) }.any { it }
            else false
        val keep = selfMatches || childMatched
        if (keep) {
            // While filtering, every kept container is marked expanded, even when no child row
            // follows it.
            out.add(LayerOutlineRow(n, depth, c, c))
            out.addAll(kids)
        }
        return keep
    }

    /** IDs of every container that holds a selected node. */
    fun ancestors(nodes: List<SceneNode>, selected: Set<String>): Set<String> {
        val out = LinkedHashSet<String>()
        // Containers are added after their descendants, so inner containers come before outer ones
        // in the set.
        for (n in nodes) collectAncestors(n, selected, out)
        return out
    }

    /** Adds [n] to [out] if something beneath it is selected; returns whether [n] or a descendant is selected. */
    private fun collectAncestors(n: SceneNode, selected: Set<String>, out: MutableSet<String>): Boolean {
        val c = isContainer(n)
        // map rather than any, so every branch is searched and all ancestors are recorded.
        val childHit = c && n.children.map { child -> collectAncestors(child, selected, out) }.any { it }
        if (childHit && c) out.add(n.id)
        // A selected container is not added itself unless something beneath it is also selected.
        return childHit || selected.contains(n.id)
    }
}
