/*
 * Attaches a set of nodes to a motion-guide path with a shared start and duration, returning a new
 * Document or null. All checks on the guide and targets run first. Then old attachments and their
 * GuideProgress tracks are dropped, each target is attached in turn, and the result must pass
 * structural validation.
 */
package app.zenveto.core.anim

import app.zenveto.core.doc.Document
import app.zenveto.core.doc.Edits
import app.zenveto.core.doc.PathNode
import app.zenveto.core.doc.PathRole
import app.zenveto.core.doc.Tree
import app.zenveto.core.doc.Validation
import app.zenveto.core.doc.find
import app.zenveto.core.path.EditResult

/** 指定到运动路径:让各 targetId 沿 guideId 运动(自 startUs 起,持续 durationUs)。
 * 做三件事:(i) 删除目标既有挂接及以其为目标的 GuideProgress 轨;(ii) 把每个目标挂到该引导线;
 * (iii) 经 Validation 复核结构问题。任一失败 → null,无部分提交。*/
object RouteEditing65 {
    fun assign(
        doc: Document,
        targetIds: List<String>,
        guideId: String,
        startUs: Long = 0,
        durationUs: Long = 2_000_000L
    ): Document? {
        if (targetIds.isEmpty() || targetIds.distinct().size != targetIds.size) return null
        // Comparing against durationUs minus startUs avoids overflowing startUs + durationUs. On a
        // 5_000_000 timeline, start 4_000_000 with length 2_000_000 is rejected because 2_000_000
        // > 1_000_000.
        if (startUs < 0 || durationUs <= 0 || startUs > doc.animation.durationUs ||
            durationUs > doc.animation.durationUs - startUs) return null

        // 引导线须为至少两个锚点、可见且未锁定的 MotionGuide 路径
        val guide = find(doc, guideId) as? PathNode ?: return null
        if (guide.role != PathRole.MotionGuide) return null
        // Only the first contour is counted, so a guide with no contours yields 0 and is rejected.
        val anchors = guide.geometry.contours.firstOrNull()?.anchors?.size ?: 0
        if (anchors < 2 || Tree.isHidden(doc.nodes, guideId) || Tree.isLocked(doc.nodes, guideId)) return null

        // 目标须存在、未锁定、可见,且本身不是引导线
        val targetSet = targetIds.toSet()
        for (t in targetSet) {
            if (find(doc, t) == null) return null
            if (Tree.isLocked(doc.nodes, t) || Tree.isHidden(doc.nodes, t)) return null
            if (find(doc, t) is PathNode && (find(doc, t) as PathNode).role == PathRole.MotionGuide) return null
        }
        // 目标之间不得有祖先关系;引导线不得是目标,也不得位于目标之下
        if (targetSet.any { a -> targetSet.any { b -> a != b && (Tree.ancestors(doc.nodes, b) ?: emptyList()).any { it.id == a } } }) return null
        if (guideId in targetSet) return null
        if ((Tree.ancestors(doc.nodes, guideId) ?: emptyList()).any { it.id in targetSet }) return null
        // 目标的既有挂接将被替换;若有别的挂接挂在它后面(afterId 指向被替换的挂接)→ 拒绝
        val oldStampIds = doc.animation.attachments.filter { it.targetId in targetSet }.map { it.id }.toSet()
        if (doc.animation.attachments.any { it.id !in oldStampIds && it.afterId in oldStampIds }) return null
        // 拒绝位置型 Replace 轨
        if (doc.animation.tracks.any { it.targetId in targetSet && it.blend == Blend.Replace &&
                (it.property == AnimProperty.PositionX || it.property == AnimProperty.PositionY) }) return null

        // 删除既有挂接及以其为目标的 GuideProgress 轨
        val animAfterDrop = doc.animation.let { anim ->
            anim.copy(
                attachments = anim.attachments.filter { it.id !in oldStampIds },
                tracks = anim.tracks.filterNot { it.targetId in oldStampIds && it.property == AnimProperty.GuideProgress })
        }
        // GuideProgress tracks are matched by attachment id rather than node id, so only tracks
        // bound to the replaced attachments are removed.
        val docAfterDrop = doc.copy(animation = animAfterDrop)

        // 逐个挂到引导线
        var cur = docAfterDrop
        for (t in targetIds) {
            val stamped = Edits.attach(cur, t, guideId) { it.copy(startUs = startUs, durationUs = durationUs) }
            // Any non-Ok result from Edits.attach aborts the whole assignment with null.
            // Successful attaches chain through cur in targetIds order.
            cur = (stamped as? EditResult.Ok<Pair<Document, String>>)?.value?.first ?: return null
        }
        // Only structural validation issues reject the result; other issues are tolerated.
        return if (Validation.check(cur).none { it.isStructural }) cur else null
    }
}
