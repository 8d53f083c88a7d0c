@file:JvmName("TreeKt")

package app.zenveto.core.doc

import app.zenveto.core.path.IdGen

/** Whole-document shortcuts over [Tree]. */
fun Document.find(id: String): SceneNode? = Tree.find(nodes, id)
@JvmName("findIn") fun find(doc: Document, id: String): SceneNode? = doc.find(id)
fun Document.allNodes(): Sequence<SceneNode> = Tree.walk(nodes)
@JvmName("allNodesOf") fun allNodes(doc: Document): Sequence<SceneNode> = doc.allNodes()

/** Apply [f] to the node with [id] (dispatches to [Tree.map] on `nodes`). */
fun Document.update(id: String, f: (SceneNode) -> SceneNode?): Document =
    copy(nodes = Tree.map(nodes, id, f))
@JvmName("updateIn") fun update(doc: Document, id: String, f: (SceneNode) -> SceneNode?): Document = doc.update(id, f)

/** Run [block] with ids allocated from the document's counter; returns the result and the next counter value. */
fun <T> Document.withIds(block: (IdGen) -> T): Pair<T, Long> {
    // The counter is seeded from the document.
    val ids = IdGen(nextId)
    val r = block(ids)
    // This is read after the block, so it covers every id allocated; the caller has to store it
    // back.
    return r to ids.next
}
