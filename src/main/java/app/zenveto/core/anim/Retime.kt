/*
 * Shifts a target's keyframes inside a closed time range by one offset and returns a new Document,
 * or null. A single old-to-new time map is built once and applied alike to the target's property
 * tracks and its shape keyframes.
 */
package app.zenveto.core.anim

import app.zenveto.core.doc.Document
import app.zenveto.core.doc.Tree
import app.zenveto.core.doc.find

/** 把 [target] 在 [from..to](端点含)间的关键帧整体平移 [delta](GuideProgress 轨不动)。
 * 拒绝:越界/溢出/与范围外关键帧相撞;区内无关键帧 → null。*/
object Retime {
    fun range(doc: Document, target: String, from: Long, to: Long, delta: Long): Document? {
        if (from < 0 || to < from || to > doc.animation.durationUs) return null
        if (find(doc, target) == null) return null
        if (Tree.isLocked(doc.nodes, target) || Tree.isHidden(doc.nodes, target)) return null
        val allTimes = Keys.timesFor(doc, target)
        val selected = allTimes.filter { it in from..to }
        if (selected.isEmpty()) return null
        val map: Map<Long, Long> = try {
            selected.associateWith { Math.addExact(it, delta) }
        } catch (e: ArithmeticException) {
            return null
        }
        if (map.values.any { it < 0 || it > doc.animation.durationUs }) return null
        // 与「不在选中范围内」的关键帧相撞 → 拒绝
        if (map.values.any { it in allTimes && it !in selected }) return null
        // Keys missing from the map keep their time. Resorting is needed because a shifted key can
        // jump past an unselected one.
        fun KeyframeTrack.remap() = copy(keys = keys.map { k -> k.copy(timeUs = map[k.timeUs] ?: k.timeUs) }
            .sortedBy { it.timeUs })
        val anim = doc.animation
        val tracks = anim.tracks.map { t ->
            if (t.targetId == target && t.property != AnimProperty.GuideProgress) t.remap() else t
        }
        // Shape keyframes are remapped for every entry of the target, with no GuideProgress
        // exception.
        val shapes = anim.shapes.map { s -> if (s.targetId == target) s.copy(keys = s.keys.map { k -> k.copy(timeUs = map[k.timeUs] ?: k.timeUs) }.sortedBy { it.timeUs }) else s }
        return doc.copy(animation = anim.copy(tracks = tracks, shapes = shapes))
    }
}
