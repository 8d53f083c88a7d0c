package app.zenveto.core.doc

/**
 * Decides what is currently selectable / editable at a given hierarchy level.
 *
 * The level is an interaction state, not document data: [entered] is the id of
 * the node the user entered (a group or boolean op), or null at root level.
 */
object SelectionScope {
    /**
     * Ids editable at [entered]: the root scene's top-level nodes, or — when a
     * group / boolean op is entered — its children. Locked and hidden nodes are
     * excluded. Empty when [entered] names any other node or is missing.
     * Never recursive: an entered group's nested groups stay opaque until
     * entered themselves.
     */
    fun editableIds(doc: Document, entered: String? = null): List<String> {
        val nodes = if (entered == null) doc.nodes else {
            val found = doc.find(entered) ?: return emptyList()
            when (found) {
                is GroupNode, is BooleanNode -> found.children ?: return emptyList()
                else -> return emptyList()
            }
        }
        return nodes
            .filter { !Tree.isLocked(doc.nodes, it.id) && !Tree.isHidden(doc.nodes, it.id) }
            .map { it.id }
    }

    /**
     * Returns [selected] with [id] toggled, out-of-scope ids dropped. An id
     * outside [entered]'s editable set returns the pruned selection without
     * toggling.
     */
    fun toggle(doc: Document, selected: List<String>, id: String, entered: String? = null): List<String> {
        val allowed = editableIds(doc, entered).toSet()
        // Collapsing duplicates first matters because list minus removes only the first
        // occurrence. Without it, a toggle-off could leave a copy selected.
        val kept = selected.distinct().filter { it in allowed }
        if (id !in allowed) return kept
        return if (id in kept) kept - id else kept + id
    }
}
