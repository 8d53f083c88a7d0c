package app.zenveto.core.anim

import app.zenveto.core.doc.Document
import app.zenveto.core.doc.Tree
import app.zenveto.core.doc.find
import app.zenveto.core.geom.Transform
import app.zenveto.core.geom.Vec2

/** Pure Motion-65 document helpers for authored pivots and stable mass centres. */
object MotionCenters65 {
    /**
     * Rebuild [id]'s transform from its current matrix with origin [p], and
     * make sure the node has a centre entry.
     */
    fun pivot(doc: Document, id: String, p: Vec2): Document? {
        val n = find(doc, id) ?: return null
        if (!p.isFinite() || Tree.isLocked(doc.nodes, id) || Tree.isHidden(doc.nodes, id)) return null
        val tr = Transform.fromMatrix(n.transform.matrix(), p)
        // A singular matrix, such as one with zero scale, cannot be inverted and is rejected.
        if (!tr.matrix().isInvertible) return null
        // An empty entry is added only when none exists, so a mass centre that is already set is
        // kept.
        val centers =
            if (doc.animation.centers.any { it.targetId == id }) doc.animation.centers
            else doc.animation.centers + MotionCenter65(id)
        return doc.copy(
            formatVersion = maxOf(4, doc.formatVersion),
            nodes = Tree.map(doc.nodes, id) { it.withBase(tr) },
            animation = doc.animation.copy(centers = centers),
        )
    }

    /** Set/reset a stable physical centre and raise the format version to at least 4. */
    fun mass(doc: Document, id: String, p: Vec2?): Document? {
        val n = find(doc, id) ?: return null
        if ((p != null && !p.isFinite()) || Tree.isLocked(doc.nodes, id) || Tree.isHidden(doc.nodes, id)) return null
        val center = MotionCenter65(id, p)
        return doc.copy(
            formatVersion = maxOf(4, doc.formatVersion),
            animation = doc.animation.copy(
                centers = doc.animation.centers.filterNot { it.targetId == n.id } + center,
            ),
        )
    }

}
