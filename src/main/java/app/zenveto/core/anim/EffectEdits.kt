/*
 * Validates and applies motion-effect edits to an immutable Document and returns a new copy; put
 * and enabled return null when any check fails. put checks the effect, its target node, its timing
 * within the animation and the uniqueness of its id before it adds or replaces the effect. enabled
 * goes through put, so a toggle passes the same checks. remove drops the effect along with its
 * baked tracks.
 */
package app.zenveto.core.anim

import app.zenveto.core.doc.Document
import app.zenveto.core.doc.PathNode
import app.zenveto.core.doc.PathRole
import app.zenveto.core.doc.Tree
import app.zenveto.core.doc.allNodes
import app.zenveto.core.doc.find
import kotlin.math.max

/** Add/remove/edit a MotionEffect and keep the baked-track + formatVersion invariants. */
object EffectEdits {

    fun put(doc: Document, e: MotionEffect): Document? {
        if (!Forces.valid(e)) return null
        if (!EffectPhysics.floorEligible(doc, e)) return null
        val target = find(doc, e.targetId) ?: return null
        if (Tree.isLocked(doc.nodes, e.targetId) || Tree.isHidden(doc.nodes, e.targetId)) return null
        if ((target as? PathNode)?.role == PathRole.MotionGuide) return null
        // startUs is checked first so the subtraction is never negative: with a 10s animation and
        // a 4s start, the duration can be at most 6s.
        if (e.startUs > doc.animation.durationUs || e.durationUs > doc.animation.durationUs - e.startUs) return null
        val existing = doc.animation.effects.firstOrNull { it.id == e.id }
        // An existing effect is replaced only when it keeps the same target and has no baked
        // tracks.
        if (existing != null && (existing.targetId != e.targetId || existing.bakedTrackIds.isNotEmpty())) return null
        if (e.bakedTrackIds.isNotEmpty()) return null
        // The id must not match any node, marker, track or attachment; a matching effect id means
        // a replace.
        if (allNodes(doc).any { it.id == e.id } || doc.animation.markers.any { it.id == e.id } ||
            doc.animation.tracks.any { it.id == e.id } || doc.animation.attachments.any { it.id == e.id }
        ) return null
        val list = if (existing == null) doc.animation.effects + e
        else doc.animation.effects.map { if (it.id == e.id) e else it }
        val next = doc.copy(
            formatVersion = max(3, doc.formatVersion),
            animation = doc.animation.copy(effects = list),
        )
        // Every effect, not only e, is rechecked against the edited document, and the whole edit
        // is rejected if any one fails.
        return next.takeIf { table -> table.animation.effects.all { EffectPhysics.floorEligible(table, it) } }
    }

    fun remove(doc: Document, id: String): Document {
        val existing = doc.animation.effects.firstOrNull { it.id == id } ?: return doc
        // If the target is locked or hidden, the same document comes back unchanged, with no
        // signal that nothing was removed.
        if (Tree.isLocked(doc.nodes, existing.targetId) || Tree.isHidden(doc.nodes, existing.targetId)) return doc
        val baked = existing.bakedTrackIds
        return doc.copy(
            animation = doc.animation.copy(
                effects = doc.animation.effects.filterNot { it.id == id },
                tracks = doc.animation.tracks.filterNot { it.id in baked },
            ),
        )
    }

    fun enabled(doc: Document, id: String, enabled: Boolean): Document? =
        doc.animation.effects.firstOrNull { it.id == id }?.let { put(doc, it.copy(enabled = enabled)) }
}
