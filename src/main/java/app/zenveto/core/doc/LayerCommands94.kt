/*
 * Implements layer commands (clear, delete, colour inversion) on top-level document nodes. Each
 * command returns the same Document unchanged when it cannot apply. A layer is only touched when
 * `editable` finds it and nothing `Tree.walk` yields from it is locked.
 */
package app.zenveto.core.doc

import app.zenveto.core.path.EditResult

object LayerCommands94 {
    /**
     * Finds a top-level node by id. Returns null when the id is absent or when any node walked
     * from it is locked, so one locked descendant blocks the whole command.
     */
    private fun editable(doc: Document, id: String): SceneNode? {
        val root = doc.nodes.firstOrNull { it.id == id } ?: return null
        return root.takeUnless { Tree.walk(listOf(it)).any(SceneNode::locked) }
    }

    fun clear(doc: Document, id: String): Document {
        val root = editable(doc, id) ?: return doc
        // A layer group with no children, text or comic frames is already blank, so the original
        // document is returned as is.
        if (root is GroupNode && root.isLayer && root.children.isEmpty() &&
            root.text73 == null && root.comicFrames73 == null
        ) return doc
        val ids = root.children.map(SceneNode::id).toSet()
        // Children are removed through `Edits.remove` before the root is swapped. A failed removal
        // aborts the clear and leaves the document untouched.
        val pruned = if (ids.isEmpty()) doc else (Edits.remove(doc, ids) as? EditResult.Ok)?.value
            ?: return doc
        // Builds the blank replacement from the root's id, name, transform, visibility, lock and
        // opacity, so only the content is reset.
        val blank = GroupNode(
            root.id, root.name, emptyList(), true, root.transform, root.visible, root.locked,
            root.opacity, true
        )
        return update(
            pruned,
            id
        ) { blank }
    }

    fun delete(doc: Document, id: String, replacementName: String = "Layer 1"): Document {
        editable(doc, id) ?: return doc
        val pruned = (Edits.remove(doc, setOf(id)) as? EditResult.Ok)?.value ?: return doc
        // If removing the layer left no top-level nodes, an empty group named `replacementName` is
        // added, so the document keeps at least one node.
        if (pruned.nodes.isNotEmpty()) return pruned
        return Edits.addNew(pruned, null) { ids -> GroupNode(ids.node(), replacementName, emptyList(), true) }.first
    }

    fun canInvert(doc: Document, id: String): Boolean {
        val root = editable(doc, id) ?: return false
        // Only path and group nodes have colours this code can invert, so any other node type in
        // the subtree disables the command.
        return Tree.walk(listOf(root)).all { it is PathNode || it is GroupNode }
    }

    fun invert(doc: Document, id: String): Document {
        if (!canInvert(doc, id)) return doc
        // Inverts the RGB channels and keeps the alpha channel.
        fun colour(c: Long) = (c and 0xff000000L) or ((c xor 0xffffffL) and 0xffffffL)
        // A null paint stays null, so a missing fill or stroke is not turned into a colour.
        fun paint(p: Paint?) = p?.let { Paint(colour(it.argb)) }
        fun node(n: SceneNode): SceneNode = when (n) {
            is PathNode -> n.copy(
                style = n.style.copy(
                    fill = paint(n.style.fill),
                    stroke = paint(n.style.stroke)
                )
            )

            is GroupNode -> n.copy(
                children = n.children.map(
                    ::node
                ),
                text73 = n.text73?.copy(
                    color = colour(n.text73.color),
                    strokeColor = colour(n.text73.strokeColor),
                    background = colour(n.text73.background),
                    borderColor = colour(n.text73.borderColor)
                ),
                comicFrames73 = n.comicFrames73?.copy(colour = colour(n.comicFrames73.colour))
            )

            else -> n
        }
        return update(doc, id, ::node)
    }
}
