/*
 * Collects every cross-reference and invariant problem in a Document as a flat list of issues. It
 * first walks all scene nodes, then checks each attachment, track and shape-key entry in the
 * animation against the node tree and against each other. Finally it appends the driver conflicts
 * from conflicts. The shared issues list and seenIds set are filled in that order, so the order of
 * the result follows the order in which nodes and animation entries are traversed.
 */
package app.zenveto.core.doc

import app.zenveto.core.anim.AnimProperty
import app.zenveto.core.anim.Blend
import app.zenveto.core.anim.Motion

/**
 * Cross-reference & invariant checks that the type system can't enforce.
 * Pure; same [doc] → same [Issue]s in stable order.
 */
object Validation {

    fun check(doc: Document): List<Issue> {
        val issues = mutableListOf<Issue>()
        val seenIds = HashSet<String>()

        fun checkNode(n: SceneNode) {
            // HashSet.add returns false on a repeat, so every occurrence after the first adds one
            // DuplicateId: an id used three times gives two issues.
            if (!seenIds.add(n.id)) issues += Issue.DuplicateId(n.id)
            if (n is PathNode && !n.geometry.isFinite) {
                issues += Issue.NonFiniteGeometry(n.id)
            }
            if (n is BooleanNode) {
                // Path operands must be fully closed, while construction, boolean and group
                // children are accepted as they are. Any other node kind is reported with both the
                // parent id and the child id.
                n.children.forEach { c ->
                    val eligible = when (c) {
                        is PathNode -> c.geometry.allClosed
                        is ConstructionNode, is BooleanNode -> true
                        is GroupNode -> true
                        else -> false
                    }
                    if (!eligible) issues += Issue.IneligibleOperand(n.id, c.id)
                }
            }
        }
        allNodes(doc).forEach { checkNode(it) }

        val anim = doc.animation
        anim.attachments.forEach { a ->
            if (find(doc, a.targetId) == null)
                issues += Issue.DanglingReference(a.id, a.targetId)
            val guide = find(doc, a.guideId)
            // A missing guide is reported only when there is no bakedRoute to fall back on.
            if (guide == null && a.bakedRoute == null)
                issues += Issue.DanglingReference(a.id, a.guideId)
            // Guide-cycle: a guide cannot (transitively) ride the target.
            if (guide != null) {
                // A guide equal to the target, or nested under it, is a cycle. For example, if
                // guide path P sits inside target group G, then G is among P's ancestors.
                val anc = Tree.ancestors(doc.nodes, a.guideId).orEmpty()
                if (a.guideId == a.targetId || anc.any { it.id == a.targetId })
                    issues += Issue.GuideCycle(a.id)
            }
            // Chain: resolvable after-link, no cycle.
            if (a.afterId != null && Motion.effectiveStart(a, anim.attachments) == null) {
                val exists = anim.attachments.any { it.id == a.afterId }
                issues += if (exists) Issue.ChainCycle(a.id)
                          else Issue.DanglingReference(a.id, a.afterId)
            }
        }
        val attachIds = anim.attachments.map { it.id }.toSet()
        anim.tracks.forEach { t ->
            val ok = if (t.property == AnimProperty.GuideProgress)
                t.targetId in attachIds else find(doc, t.targetId) != null
            if (!ok) issues += Issue.DanglingReference(t.id, t.targetId)
        }
        anim.shapes.forEach { t ->
            if (find(doc, t.targetId) !is PathNode)
                issues += Issue.DanglingReference("shape-key", t.targetId)
            if (t.keys.any { !it.geometry.isFinite })
                issues += Issue.NonFiniteGeometry(t.targetId)
        }

        issues += conflicts(doc)
        return issues
    }

    /** Same-target driver conflicts. */
    fun conflicts(doc: Document): List<Issue.DriverConflict> {
        val anim = doc.animation
        val out = mutableListOf<Issue.DriverConflict>()
        // Same target with multiple overlapping attachments.
        anim.attachments.groupBy { it.targetId }.forEach { (target, atts) ->
            val spans = atts.mapNotNull { a ->
                val s = Motion.effectiveStart(a, anim.attachments) ?: return@mapNotNull null
                val len = Motion.activeLength(a)
                // An unknown active length makes the span open-ended. For example, start 100 with
                // length 50 ends at 150, and a span starting at 150 does not overlap.
                Triple(a.id, s, len?.let { s + it } ?: Long.MAX_VALUE)
            }.sortedBy { it.second }
            // Each span is compared with every later-starting span that begins before it ends;
            // attachments whose start cannot be resolved were dropped above.
            for (i in 0 until spans.size - 1) {
                for (j in i + 1 until spans.size) {
                    // The spans are sorted by start, so once one later span starts at or after
                    // span i's end, all later ones do too.
                    if (spans[j].second >= spans[i].third) break
                    out += Issue.DriverConflict(target, AnimProperty.PositionX,
                        listOf(spans[i].first, spans[j].first))
                }
            }
            // Attachment + direct Replace track on position.
            val tracks = anim.tracks.filter {
                it.targetId == target && it.blend == Blend.Replace &&
                    (it.property == AnimProperty.PositionX || it.property == AnimProperty.PositionY)
            }
            // Each position Replace track lists every attachment on the target, whether or not it
            // overlaps in time.
            tracks.forEach { t ->
                out += Issue.DriverConflict(target, t.property, atts.map { it.id } + t.id)
            }
            // orientToPath vs a direct rotation Replace track.
            if (atts.any { it.orientToPath }) {
                // Only the orientToPath attachments are named alongside the rotation track.
                anim.tracks.filter {
                    it.targetId == target && it.blend == Blend.Replace &&
                        it.property == AnimProperty.Rotation
                }.forEach { t ->
                    out += Issue.DriverConflict(target, AnimProperty.Rotation,
                        atts.filter { it.orientToPath }.map { it.id } + t.id)
                }
            }
        }
        // Two Replace tracks on the same target+property.
        anim.tracks.filter { it.blend == Blend.Replace }
            .groupBy { it.targetId to it.property }
            .filterValues { it.size > 1 }
            .forEach { (k, v) ->
                out += Issue.DriverConflict(k.first, k.second, v.map { it.id })
            }
        // Conflicts are reported per pair or per track with no deduplication, so one pair of ids
        // can appear in several issues.
        return out
    }
}
