package app.zenveto.core.anim

import app.zenveto.core.bool.BooleanEngine
import app.zenveto.core.bool.BooleanOp
import app.zenveto.core.bool.BooleanOutcome
import app.zenveto.core.construct.Construction
import app.zenveto.core.doc.BooleanNode
import app.zenveto.core.doc.ConstructionNode
import app.zenveto.core.doc.Document
import app.zenveto.core.doc.GroupNode
import app.zenveto.core.doc.PathNode
import app.zenveto.core.doc.PathRole
import app.zenveto.core.doc.RasterNode
import app.zenveto.core.doc.SceneNode
import app.zenveto.core.doc.Style
import app.zenveto.core.doc.Tree
import app.zenveto.core.geom.Affine
import app.zenveto.core.geom.Transform
import app.zenveto.core.geom.Vec2
import app.zenveto.core.path.Contour
import app.zenveto.core.path.IdGen
import app.zenveto.core.path.PathGeometry

/**
 * Resolves a [Document] to an [EvaluatedScene] at an absolute time. Everything is derived from the
 * time value alone — never from wall-clock or a stored "current frame".
 *
 * The evaluator covers construction regeneration/caching, boolean recomputation from the *current*
 * operand geometry, motion-path attachment, motion-path reveal/draw-on, baked raster frame
 * selection (index from time) and the normal transform tracks.
 */
class Evaluator(
    /** Max boolean / construction results to keep cached. */
    private val cacheSize: Int = 512,
) {
    /**
     * Access-ordered LinkedHashMap, so removeEldestEntry evicts the least recently read entry once
     * the size exceeds cacheSize, giving LRU behaviour shared by construction and boolean results.
     */
    private val cache = object : LinkedHashMap<Any, PathGeometry?>(64, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Any, PathGeometry?>?) =
            size > cacheSize
    }

    fun evaluate(doc: Document, timeUs: Long, purpose: Purpose = Purpose.Editor): EvaluatedScene {
        val ctx = Ctx(doc, timeUs, purpose)
        for (n in doc.nodes) visit(ctx, n, Affine.IDENTITY, 1.0)
        return EvaluatedScene(timeUs, ctx.items, ctx.world)
    }

    private class Ctx(
        val doc: Document,
        val t: Long,
        val purpose: Purpose,
    ) {
        val items = ArrayList<RenderItem>()
        val world = HashMap<String, Affine>()
        val anim = doc.animation
    }

    private fun visit(ctx: Ctx, n: SceneNode, parentWorld: Affine, parentOpacity: Double) {
        // Hidden nodes and their whole subtree get no world entry and no render item.
        if (!n.visible) return

        val local = animatedTransform(ctx, n, parentWorld)
        // Local is applied first, then the parent chain.
        val world = parentWorld * local.transform.matrix()
        val opacity = parentOpacity * local.opacity
        ctx.world[n.id] = world

        when (n) {
            is PathNode -> {
                val isGuide = n.role == PathRole.MotionGuide
                // The world matrix is already recorded above, so a guide hidden from export still
                // supplies its pose.
                if (isGuide && ctx.purpose == Purpose.Export && !n.showInExport) return
                var g = Keys.geometryAt(ctx.doc, n, ctx.t)
                var style = applyStroke(applyFill(n.style, local.fill), local.stroke)
                if (local.reveal < 1.0) {
                    // Truncate each contour to the revealed prefix, then lay it in world space.
                    // Fill is suppressed while a stroke is being drawn on.
                    val trimmed = g.contours.mapNotNull { Motion.trim(it, local.reveal) }
                    g = g.copy(trimmed)
                    style = style.copy(fill = null)
                }
                ctx.items.add(
                    RenderItem(
                        n.id,
                        g.transformed(world),
                        style,
                        opacity,
                        world,
                        isGuide = isGuide
                    )
                )
            }

            is ConstructionNode -> {
                val g = construction(n)
                ctx.items.add(
                    RenderItem(
                        n.id,
                        g.transformed(world),
                        applyStroke(applyFill(n.style, local.fill), local.stroke),
                        opacity,
                        world
                    )
                )
            }

            is BooleanNode -> {
                val g = booleanGeometry(ctx, n)
                ctx.items.add(
                    RenderItem(
                        n.id, g?.transformed(world),
                        applyStroke(applyFill(n.style, local.fill), local.stroke), opacity, world,
                        emptyBoolean = g == null
                    )
                )
                // Operands still exist as tree children; record their world transforms but
                // render only the composed result above.
                for (c in n.children) recordPoses(ctx, c, world)
            }

            is GroupNode ->
                for (c in n.children) visit(ctx, c, world, opacity)

            is app.zenveto.core.doc.FrameSequenceNode -> {
                val f = frameIndex(n, ctx.t) ?: return
                for (c in n.frames[f].content) visit(ctx, c, world, opacity)
            }

            is RasterNode -> {
                // Reference rasters are shown only outside export.
                if (n.reference && ctx.purpose == Purpose.Export) return
                ctx.items.add(RenderItem(n.id, null, Style(stroke = null), opacity, world, raster = n))
            }
        }
    }

    private fun recordPoses(ctx: Ctx, n: SceneNode, parentWorld: Affine) {
        // Operand poses are recorded whether or not the operand is visible.
        val w = parentWorld * animatedTransform(ctx, n, parentWorld).transform.matrix()
        ctx.world[n.id] = w
        for (c in n.children) recordPoses(ctx, c, w)
    }

    private fun applyFill(style: Style, fill: Long?): Style =
        if (fill == null) style else style.copy(fill = app.zenveto.core.doc.Paint(fill))

    private fun applyStroke(style: Style, stroke: Long?): Style =
        if (stroke == null) style else style.copy(stroke = app.zenveto.core.doc.Paint(stroke))

    // ------------------------------------------------------------------
    // Geometry with caching
    // ------------------------------------------------------------------

    /** Construction geometry, cached by its spec. */
    fun construction(n: ConstructionNode): PathGeometry =
        cache.getOrPut(n.spec) { Construction.build(n.spec, IdGen(1L, "${n.id}.")) } ?: PathGeometry.EMPTY

    /** Local-space geometry of a drawable node (path / construction / boolean / group). */
    private fun localGeometry(ctx: Ctx, n: SceneNode): PathGeometry? = when (n) {
        is PathNode -> Keys.geometryAt(ctx.doc, n, ctx.t)
        is ConstructionNode -> construction(n)
        is BooleanNode -> booleanGeometry(ctx, n)
        is GroupNode -> {
            val pw = ctx.world[n.id] ?: Affine.IDENTITY
            PathGeometry(n.children.filter { it.visible }.flatMap { c ->
                val m = animatedTransform(ctx, c, pw).transform.matrix()
                ctx.world[c.id] = pw * m
                localGeometry(ctx, c)?.transformed(m)?.contours ?: emptyList()
            })
        }
        else -> null
    }

    private data class BoolKey(val op: BooleanOp, val operands: List<PathGeometry>)

    private fun booleanGeometry(ctx: Ctx, n: BooleanNode): PathGeometry? {
        // Operands are taken in the boolean's local space, each with its own animated pose baked
        // in, so moving the composed result moves it as one unit.
        val bw = ctx.world[n.id] ?: Affine.IDENTITY
        val operands = n.children.filter { it.visible }.mapNotNull { c ->
            val m = animatedTransform(ctx, c, bw).transform.matrix()
            ctx.world[c.id] = bw * m
            localGeometry(ctx, c)?.transformed(m)
        }
        /**
         * With no visible operands this is null, rendered as an empty item; a single operand
         * passes through without the engine.
         */
        if (operands.size < 2) return operands.firstOrNull()
        // Recompute whenever the CURRENT operand geometry changes — the key IS that geometry
        // (data-equality), so a morph, a swapped shape, or a variable-driven operand invalidates here.
        val key = BoolKey(n.op, operands)
        /**
         * A null value is cached when the boolean yields no shape, so containsKey is needed to
         * tell a cached empty result from a miss; checking cache[key] alone would recompute failed
         * booleans every frame.
         */
        if (cache.containsKey(key)) return cache[key]
        /**
         * Any outcome other than Shape is cached and returned as null.
         */
        val result = BooleanEngine.apply(n.op, operands, IdGen(1L, "${n.id}."))
        val g = (result as? BooleanOutcome.Shape)?.geometry
        cache[key] = g
        return g
    }

    // ------------------------------------------------------------------
    // Transform / animation resolution
    // ------------------------------------------------------------------

    data class Local(
        val transform: Transform,
        val opacity: Double,
        val fill: Long?,
        val reveal: Double,
        val stroke: Long?,
    )

    private fun animatedTransform(ctx: Ctx, n: SceneNode, parentWorld: Affine): Local {
        var tr = n.transform
        var opacity = n.opacity
        var fill: Long? = null
        var stroke: Long? = null
        var reveal = 1.0

        // Motion-path attachment: at most one drives the node at a time.
        val anim = ctx.anim
        val att = activeAttachment(anim, n.id, ctx.t)
        var posDriven = false
        var rotDriven = false
        if (att != null) {
            val pose = attachmentPose(ctx.doc, att, ctx.t, parentWorld)
            // If the route cannot be resolved, the authored transform and all tracks apply as if
            // unattached.
            if (pose != null) {
                tr = tr.copy(
                    tx = pose.first.x,
                    ty = pose.first.y,
                    rotation = tr.rotation + pose.second
                )
                posDriven = true
                // Replace rotation tracks are suppressed only when the attachment orients to the
                // path.
                rotDriven = att.orientToPath
            }
        }

        for (track in anim.tracks) {
            if (track.targetId != n.id) continue
            val v = track.valueAt(ctx.t) ?: continue
            // Add tracks combine with the current value; Replace tracks override it.
            val add = track.blend == Blend.Add
            when (track.property) {
                AnimProperty.PositionX ->
                    // On a path-driven node only Add tracks apply; Replace tracks are skipped.
                    if (!add && posDriven) continue else tr = tr.copy(tx = if (add) tr.tx + v else v)

                AnimProperty.PositionY ->
                    if (!add && posDriven) continue else tr = tr.copy(ty = if (add) tr.ty + v else v)

                AnimProperty.Rotation ->
                    if (!add && rotDriven) continue else tr =
                        tr.copy(rotation = if (add) tr.rotation + v else v)

                // Add scale multiplies, so a value of 1 leaves scale unchanged; the same holds for
                // opacity below.
                AnimProperty.ScaleX -> tr = tr.copy(sx = if (add) tr.sx * v else v)
                AnimProperty.ScaleY -> tr = tr.copy(sy = if (add) tr.sy * v else v)
                AnimProperty.Opacity -> opacity = if (add) opacity * v else v
                // Colour tracks arrive as Double and are truncated to Long; the last matching
                // track in list order wins.
                AnimProperty.FillColor -> fill = v.toLong()
                AnimProperty.StrokeColor -> stroke = v.toLong()
                AnimProperty.Reveal -> reveal = v.coerceIn(0.0, 1.0)
                AnimProperty.GuideProgress -> Unit // direct scrub of the route, not a pose transform
            }
        }

        /**
         * Opacity is clamped here after all tracks, so intermediate Add products may leave 0..1.
         */
        return Local(
            tr,
            opacity.coerceIn(0.0, 1.0),
            fill,
            reveal,
            stroke
        )
    }

    companion object {
        /**
         * Pick the one attachment driving [targetId] at time [t]: the one that started most
         * recently at or before [t], else the earliest-starting one.
         */
        fun activeAttachment(anim: Animation, targetId: String, t: Long): PathAttachment? {
            val atts = anim.attachments.filter { it.targetId == targetId }
            if (atts.isEmpty()) return null
            // Attachments with no effective start are dropped and can never drive the node.
            val starts = atts.mapNotNull { a ->
                Motion.effectiveStart(a, anim.attachments)?.let { a to it }
            }
            if (starts.isEmpty()) return null
            val played = starts.filter { it.second <= t }
            // Before any attachment has started, the earliest one still poses the node.
            return (played.maxByOrNull { it.second } ?: starts.minByOrNull { it.second })?.first
        }

        /**
         * Resolve an attachment's route contour + the guide's own world matrix. A persistent guide
         * RE-READS the guide node; a baked route reuses its captured path with an identity guide.
         * Null if a guide-ref route's guide / contour no longer exists.
         */
        fun routeFor(doc: Document, att: PathAttachment): Pair<Contour, Affine>? {
            val guide =
                Tree.find(doc.nodes, att.guideId) as? PathNode
            if (guide != null) {
                // A guide that exists but lacks this contour gives null; the baked route is used
                // only when the guide node is not found as a PathNode.
                val c = guide.geometry.contours.getOrNull(att.contourIndex) ?: return null
                return c to Tree.worldMatrix(doc.nodes, guide.id)
            }
            att.bakedRoute?.let { return it to Affine.IDENTITY }
            return null
        }

        /**
         * The 0..1 route position at scene time [t]. An explicit GuideProgress track on the
         * attachment wins over the attachment cycle.
         */
        fun progressAt(
            doc: Document,
            att: PathAttachment,
            t: Long,
            closedRoute: Boolean,
        ): Double {
            doc.animation.tracks.firstOrNull { it.targetId == att.id && it.property == AnimProperty.GuideProgress }
                ?.let { track -> track.valueAt(t)?.let { value -> return Motion.routeProgress(att.copy(easing = Easing.LINEAR), value, closedRoute) } }
            val cycleStart = Motion.effectiveStart(att, doc.animation.attachments)
                ?: return Motion.routeProgress(att, 0.0, closedRoute)
            return Motion.routeProgress(att, Motion.cycleProgress(att, cycleStart, t), closedRoute)
        }

        /**
         * Resolve one attachment to a parent-space (position, extra-rotation) at time [t].
         * Returns null when the route can't be resolved.
         */
        fun attachmentPose(
            doc: Document,
            att: PathAttachment,
            t: Long,
            parentWorld: Affine
        ): Pair<Vec2, Double>? {
            val (contour, guideWorld) = routeFor(doc, att) ?: return null
            if (contour.anchors.isEmpty()) return null
            // The route is laid out in world space; the sampled pose is then brought into our
            // PARENT space so the node's own parent chain composes on top of it.
            val routeInWorld = contour.transformed(guideWorld)
            val route = Motion.Route(routeInWorld)
            if (route.isEmpty) return null
            // A non-invertible parent, such as zero scale, falls back to identity, leaving the
            // pose in world coordinates.
            val toLocal = if (parentWorld.isInvertible) parentWorld.inverse() else Affine.IDENTITY
            val progress = progressAt(doc, att, t, route.closed)

            // attachOffset is added after the conversion, so it is in parent-space units.
            val pos = toLocal.apply(
                route.point(
                    progress,
                    att.constantSpeed
                )
            ) + att.attachOffset
            val rot = if (att.orientToPath) {
                val h = toLocal.applyVector(
                    route.tangent(
                        progress,
                        att.constantSpeed
                    )
                ).angle
                val h0 = toLocal.applyVector(
                    route.tangent(
                        Motion.routeProgress(att, 0.0, route.closed),
                        att.constantSpeed
                    )
                ).angle
                // Heading is measured relative to the route's heading at progress 0, so at the
                // start of the route the node keeps its authored rotation plus rotationOffset.
                h - h0 + att.rotationOffset
            } else {
                0.0
            }
            return pos to rot
        }

        /**
         * The frame index to display at [t], or null if nothing is visible. A pure function of
         * (start, fps, hold[], playback, scene time); there is no stored "current frame".
         */
        fun frameIndex(
            n: app.zenveto.core.doc.FrameSequenceNode,
            t: Long
        ): Int? {
            if (n.frames.isEmpty()) return null
            val elapsedUs = t - n.startUs
            // Before the start, the first frame shows only if showBeforeStart is set.
            if (elapsedUs < 0L) return if (n.showBeforeStart) 0 else null

            // Expand per-frame holds into a timeline of indices; the total is the cycle length.
            val timeline = ArrayList<Int>()
            // Holds below 1 count as 1, so every frame shows for at least one tick; holds [2, 1]
            // give the timeline [0, 0, 1].
            for (i in n.frames.indices) repeat(n.frames[i].hold.coerceAtLeast(1)) { timeline += i }
            val total = timeline.size
            // The epsilon keeps a product that lands a hair under a whole frame number from
            // flooring to the previous frame.
            val global = kotlin.math.floor(
                elapsedUs * n.fps / 1_000_000.0 + 1e-9
            ).toLong()

            return when (n.playback) {
                app.zenveto.core.doc.Playback.Once ->
                    if (global < total) timeline[global.toInt()] else if (n.holdLastFrame) timeline.last() else null

                // elapsedUs is non-negative here, so global and the modulo are never negative.
                app.zenveto.core.doc.Playback.Loop -> timeline[(global % total).toInt()]

                app.zenveto.core.doc.Playback.PingPong -> {
                    if (total == 1) timeline[0] else {
                        // The period repeats neither end frame: with total = 4 the period is 6 and
                        // p runs 0,1,2,3,2,1. With total = 1 the period would be 0 and the modulo
                        // would divide by zero, hence the branch above.
                        val period = 2L * total - 2
                        val p = (global % period).toInt()
                        timeline[if (p < total) p else period.toInt() - p]
                    }
                }
            }
        }
    }
}
