/*
 * Bakes a motion effect into additive keyframe tracks and undoes the baking. bake samples the
 * effect's pose at each frame time and at its start, end and time zero. When the target has a mass
 * center, it replaces each raw pose with a parent-relative delta measured by evaluating the
 * document with and without this effect. It then emits one track per property that moves and
 * records their ids on the effect. restore removes tracks by those ids and returns null when the
 * re-enabled effect fails validation.
 */
package app.zenveto.core.anim

import app.zenveto.core.doc.Document
import app.zenveto.core.doc.Tree
import app.zenveto.core.doc.find
import app.zenveto.core.geom.Affine
import app.zenveto.core.geom.Transform
import app.zenveto.core.geom.Vec2
import app.zenveto.core.path.IdGen
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.round

/**
 * Converts a motion effect into ordinary additive keyframe tracks, then disables the effect.
 * When the target has a mass center, each frame's delta is measured relative to the parent and
 * its rotation is unwrapped to the full turn nearest the raw effect rotation.
 */
object EffectBaking {
    fun bake(doc: Document, id: String): Document? {
        val e = doc.animation.effects.firstOrNull { it.id == id } ?: return null
        // Effects that are disabled, already baked or rejected by EffectEdits.put are refused.
        if (!e.enabled || e.bakedTrackIds.isNotEmpty() || EffectEdits.put(doc, e) == null) return null
        val fps = doc.animation.fps.takeIf { it in 1..120 } ?: return null
        val end = e.startUs + e.durationUs
        // first is floored and last is ceiled, so the frames cover the whole span; for startUs
        // 1_000_000, durationUs 500_000 at 30 fps, first is 30, last is 45.
        val first = floor(e.startUs.toDouble() * fps / 1_000_000.0).toLong()
        val last = ceil(end.toDouble() * fps / 1_000_000.0).toLong()
        // Spans longer than 7,500 frame steps are refused.
        if (last - first > 7_500L) return null
        val explicit = listOf(0L, e.startUs, end)
        val required = (first..last).map { Time.frameTime(it, fps) }
        // Times outside the document duration are dropped, and duplicates are removed so each
        // keyframe time is unique and ascending.
        val times = (explicit + required).filter { it in 0..doc.animation.durationUs }.distinct().sorted()
        var poses = times.map { EffectPhysics.pose(e, it) }
        val center = doc.animation.centers.firstOrNull { it.targetId == e.targetId }
        if (center?.massCenter != null) {
            // Measurement only proceeds when this is the only enabled effect on the target.
            if (doc.animation.effects.count { it.targetId == e.targetId && it.enabled } > 1)
                return null
            val n = find(doc, e.targetId) ?: return null
            // Only this effect is disabled, so the difference between the two evaluations is its
            // contribution.
            val without = doc.copy(animation = doc.animation.copy(effects = doc.animation.effects.map {
                if (it.id == id) it.copy(enabled = false) else it
            }))
            val ev = Evaluator()
            poses = buildList {
                times.zip(poses) { t, raw ->
                    val a = ev.evaluate(without, t)
                    val b = ev.evaluate(doc, t)
                    // The parent is the last ancestor; a node without one uses the identity, and
                    // the parent's world matrix comes from the evaluation without the effect.
                    val parentId = Tree.ancestors(doc.nodes, e.targetId)?.lastOrNull()?.id
                    val pw = parentId?.let { a.world[it] } ?: Affine.IDENTITY
                    if (!pw.isInvertible) return null
                    val ta = Transform.fromMatrix(
                        pw.inverse() * (a.world[e.targetId] ?: return null), n.transform.pivot)
                    val tb = Transform.fromMatrix(
                        pw.inverse() * (b.world[e.targetId] ?: return null), n.transform.pivot)
                    // A near-zero base scale would make the scale ratios below blow up, so baking
                    // aborts.
                    if (abs(ta.sx) < 1e-10 || abs(ta.sy) < 1e-10) return null
                    // Example: base 0.1 and raw rotation 6.4 give round(6.3 / 2π) = 1, so the
                    // baked rotation is 0.1 + 2π, about 6.383.
                    val base = tb.rotation - ta.rotation
                    // Keep the measured turn but shift it by whole turns toward the raw rotation.
                    add(EffectPhysics.Pose(
                        Vec2(tb.tx - ta.tx, tb.ty - ta.ty),
                        base + 2 * PI * round((raw.rotation - base) / (2 * PI)),
                        tb.sx / ta.sx, tb.sy / ta.sy))
                }
            }
        }
        // All tracks draw ids from one generator, whose next value becomes the document's nextId.
        val gen = IdGen(doc.nextId)
        val tracks = listOf(
            bakeTrack(poses, gen, e, times, AnimProperty.PositionX, 0.0) { it.offset.x },
            bakeTrack(poses, gen, e, times, AnimProperty.PositionY, 0.0) { it.offset.y },
            bakeTrack(poses, gen, e, times, AnimProperty.Rotation, 0.0) { it.rotation },
            bakeTrack(poses, gen, e, times, AnimProperty.ScaleX, 1.0) { it.scaleX },
            bakeTrack(poses, gen, e, times, AnimProperty.ScaleY, 1.0) { it.scaleY },
        ).filterNotNull()
        // If no property leaves its neutral value, nothing is baked.
        if (tracks.isEmpty()) return null
        return doc.copy(
            formatVersion = maxOf(3, doc.formatVersion),
            animation = doc.animation.copy(
                tracks = doc.animation.tracks + tracks,
                effects = doc.animation.effects.map {
                    // The stored track ids are what restore removes later.
                    if (it.id == id) it.copy(enabled = false, bakedTrackIds = tracks.map { t -> t.id })
                    else it
                }),
            nextId = gen.next,
        )
    }

    /** Builds an additive track for one property, or null when every pose stays at the neutral value. */
    private fun bakeTrack(
        poses: List<EffectPhysics.Pose>, gen: IdGen, e: MotionEffect, times: List<Long>,
        p: AnimProperty, neutral: Double, value: (EffectPhysics.Pose) -> Double,
    ): KeyframeTrack? = poses.takeUnless { it.all { q -> abs(value(q) - neutral) < 1e-12 } }?.let {
        // The track has one keyframe at every sampled time and is blended additively onto the
        // target.
        KeyframeTrack(gen.id("fxkey"), e.targetId, p, times.zip(poses) { t, q -> Keyframe(t, value(q)) }, Blend.Add)
    }

    /** Removes the baked tracks and re-enables the effect, if its target is editable and the effect is still usable. */
    fun restore(doc: Document, id: String): Document? {
        val e = doc.animation.effects.firstOrNull { it.id == id } ?: return null
        // Locked or hidden targets, and effects that were never baked, are refused.
        if (e.bakedTrackIds.isEmpty() || Tree.isLocked(doc.nodes, e.targetId)
            || Tree.isHidden(doc.nodes, e.targetId)) return null
        val without = doc.copy(animation = doc.animation.copy(
            tracks = doc.animation.tracks.filterNot { it.id in e.bakedTrackIds },
            effects = doc.animation.effects.map {
                // Clearing bakedTrackIds lets bake accept this effect again.
                if (it.id == id) it.copy(enabled = true, bakedTrackIds = emptyList()) else it
            }))
        // The edited copy is returned only if the re-enabled effect passes Forces.valid and
        // floorEligible; otherwise the result is null.
        return without.takeIf { Forces.valid(it.animation.effects.first { q -> q.id == id })
            && EffectPhysics.floorEligible(it, it.animation.effects.first { q -> q.id == id }) }
    }
}
