package app.zenveto.studio.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import app.zenveto.core.anim.Easing
import app.zenveto.core.anim.EvaluatedScene
import app.zenveto.core.anim.Evaluator
import app.zenveto.core.bool.BooleanOutcome
import app.zenveto.core.construct.Construction
import app.zenveto.core.construct.ConstructionSpec
import app.zenveto.core.construct.WidthStations
import app.zenveto.core.doc.ConstructionNode
import app.zenveto.core.doc.Document
import app.zenveto.core.doc.Edits
import app.zenveto.core.doc.Frame
import app.zenveto.core.doc.FrameSequenceNode
import app.zenveto.core.doc.Paint
import app.zenveto.core.doc.PathNode
import app.zenveto.core.doc.PathOrigin
import app.zenveto.core.doc.PathRole
import app.zenveto.core.doc.Playback
import app.zenveto.core.doc.Style
import app.zenveto.core.doc.Tree
import app.zenveto.core.doc.find
import app.zenveto.core.fit.Assistance
import app.zenveto.core.fit.CleanupOptions
import app.zenveto.core.fit.RawStroke
import app.zenveto.core.fit.StrokeCleaner
import app.zenveto.core.geom.Affine
import app.zenveto.core.geom.Rect
import app.zenveto.core.geom.Vec2
import app.zenveto.core.history.History
import app.zenveto.core.path.Contour
import app.zenveto.core.path.IdGen
import app.zenveto.core.path.PathGeometry
import app.zenveto.core.path.Primitives
import app.zenveto.core.path.Refusal
import kotlin.math.abs

class EditorViewModel(application: Application) : AndroidViewModel(application) {

    private val evaluator: Evaluator
    private var history: History

    /** Grabs an existing width station near [p], or adds a new one where [p] is close to the construction. */
    private fun stationDown(p: Vec2, scene: EvaluatedScene): Gesture? {
        val n = constructionTarget() ?: return null
        // Locked constructions cannot get or move stations.
        if (Tree.isLocked(doc.nodes, n.id)) return null
        val w = scene.world[n.id]?.takeIf { it.isInvertible() } ?: return null
        val toLocal = w.inverse()
        n.spec.stations.forEachIndexed { i, st ->
            val h = stationHandle(n.spec, st.at)?.let { w.apply(it) }
            if (h != null && h.distanceTo(p) <= tolerance) {
                activeStation = n.id to i
                history.begin("Change width")
                return Gesture.Station(n.id, i, st.at, false, toLocal)
            }
        }
        val (u, dist) = Construction.nearest(n.spec, toLocal.apply(p)) ?: return null
        // Adding needs the point within half the grab tolerance. The tolerance is turned into
        // local units through the inverse transform, so zoom and scale are respected.
        if (dist > toLocal.applyVector(Vec2(tolerance / 2, 0.0)).length) return null
        val (spec, index) = WidthStations.add(n.spec, u)
        history.begin("Add width point")
        // Only previewed here. The edit stays open in the history entry begun above until the
        // gesture ends.
        doc = history.preview { d -> d.copy(nodes = Tree.map(d.nodes, n.id) { n.copy(spec = spec) }) }
        activeStation = n.id to index
        return Gesture.Station(n.id, index, u, true, toLocal)
    }

    private fun stationEdit(d: Document, g: Gesture.Station, p: Vec2): Document {
        val n = find(d, g.nodeId) as? ConstructionNode ?: return d
        // Re-add a station created by this gesture so its index is valid in [d].
        val spec0 = if (g.added) WidthStations.add(n.spec, g.at).first else n.spec
        val (c, nrm) = Construction.frameAt(spec0, g.at) ?: return d
        val across = g.toLocal.apply(p).minus(c).dot(nrm)
        // Distance from the offset line is taken on either side, so dragging across it mirrors
        // rather than going negative. E.g. offset 2 and across -3 give 2 + 5 = 7.
        val f = WidthStations.factorFor(spec0, g.at, spec0.offset + abs(across - spec0.offset)) ?: return d
        return d.copy(nodes = Tree.map(d.nodes, n.id) { n.copy(spec = WidthStations.setFactor(spec0, g.index, f)) })
    }

    fun removeActiveStation() {
        val n = constructionTarget() ?: return
        val i = activeStationIndex() ?: return
        commit("Remove width point") { d ->
            d.copy(nodes = Tree.map(d.nodes, n.id) { n.copy(spec = WidthStations.remove(n.spec, i)) })
        }
        // The old index no longer matches once the station is removed.
        activeStation = null
    }

    fun updateConstruction(
        f: (ConstructionSpec) -> ConstructionSpec,
        label: String = "Change shape",
        live: Boolean = false
    ) {
        val n = selection.singleOrNull()?.let { find(doc, it) } as? ConstructionNode ?: return
        change(live, label) { d -> d.copy(nodes = Tree.map(d.nodes, n.id) { n.copy(spec = f(n.spec)) }) }
    }

    /** Draws a motion guide and, if a non-guide node is selected, attaches its top-level node to it. */
    private fun addRoute(raw: RawStroke, g: Gesture.Draw) {
        val follower = selection.firstOrNull { id ->
            val it = find(doc, id)
            it != null && !(it is PathNode && it.role == PathRole.MotionGuide)
        }?.let { topLevelOf(it) }
        var routeId = ""
        commit("Draw route") { d ->
            val gen = IdGen(d.nextId)
            val r = StrokeCleaner.clean(raw, gen, CleanupOptions(Assistance.GentleCleanup, g.zoom, true))
                ?: return@commit d
            // The cleaner has already drawn ids from gen, so nextId moves past them before more
            // ids are made.
            val (withRoute, id) = Edits.addNew(d.copy(nextId = gen.next), null) { ids ->
                PathNode(
                    ids.node(), "Route", PathGeometry.of(r.contour),
                    Style(stroke = Paint(0xFFFF63B2), strokeWidth = 3.0), PathRole.MotionGuide
                )
            }
            routeId = id
            if (follower != null) {
                val animation = withRoute.animation
                // The follower's other attachments are dropped so it follows only this route. If
                // attaching fails, the route is kept and the old attachments stay.
                val cleared = withRoute.copy(
                    animation = animation.copy(
                        attachments = withRoute.animation.attachments.filter { it.targetId != follower }
                    )
                )
                Edits.attach(cleared, follower, id) {
                    it.copy(
                        startUs = timeUs, durationUs = 2_000_000L, playback = Playback.Once,
                        easing = Easing.EASE_IN_OUT
                    )
                }.getOrNull()?.first?.let { return@commit it }
            }
            withRoute
        }
        // routeId stays empty when cleaning gave nothing, and the selection is then left as it
        // was.
        if (routeId.isNotEmpty()) selection = listOf(follower ?: routeId)
    }

    private fun topLevelOf(id: String): String = Tree.ancestors(doc.nodes, id)?.firstOrNull()?.id ?: id

    fun selectedFrames(): FrameSequenceNode? =
        selection.firstNotNullOfOrNull { find(doc, it) as? FrameSequenceNode }

    fun currentFrameIndex(seq: FrameSequenceNode): Int =
        Evaluator.frameIndex(seq, if (mode == Mode.Animate) timeUs else 0L) ?: 0

    private fun addFrameStroke(raw: RawStroke, g: Gesture.Draw) {
        val seqId = g.frameSeq ?: return
        val seq = find(doc, seqId) as? FrameSequenceNode ?: return
        // Without an invertible world transform, the stroke is taken as already local.
        val toLocal = scene().world[seqId]?.takeIf { it.isInvertible() }?.inverse() ?: Affine.IDENTITY
        val local = localRaw(raw, toLocal)
        val index = currentFrameIndex(seq)
        commit("Draw on frame") { d ->
            val gen = IdGen(d.nextId)
            val r = StrokeCleaner.clean(local, gen, CleanupOptions(Assistance.GentleCleanup, g.zoom, true))
                ?: return@commit d
            val node = PathNode(
                gen.node(), "Stroke", PathGeometry.of(r.contour),
                Style(stroke = Paint(color), strokeWidth = 4.0)
            )
            // nextId is advanced after the insert so the ids used by the stroke are not handed out
            // again.
            Edits.addToFrame(d, seqId, index, node).copy(nextId = gen.next)
        }
    }

    fun addFrameSequence() {
        var id = ""
        commit("Add frames") { d ->
            val (out, nid) = Edits.addNew(d, entered) { ids ->
                FrameSequenceNode(ids.node(), "Frames", listOf(Frame(ids.id("f"))), 8.0)
            }
            id = nid
            out
        }
        selection = listOf(id)
    }

    fun frameAction(add: Boolean, duplicate: Boolean) {
        val seq = selectedFrames() ?: return
        val i = currentFrameIndex(seq)
        if (add) {
            commit(if (duplicate) "Copy frame" else "New frame") { Edits.addFrame(it, seq.id, i, duplicate) }
            // Jump to the start of the frame after the current one.
            val units = seq.frames.take(i + 1).sumOf { it.hold.coerceAtLeast(1) }
            // Units become microseconds at the sequence fps. E.g. holds [1, 2] with i = 1 at 8 fps
            // give 375000, and the extra 1 lands just past the boundary.
            seek(seq.startUs + (units * 1e6 / seq.fps).toLong() + 1L)
        } else {
            commit("Delete frame") { Edits.deleteFrame(it, seq.id, i) }
        }
    }

    private fun makeShape(a: Vec2, b: Vec2, ids: IdGen): Contour {
        val r = Rect.EMPTY.include(a).include(b)
        return when (shapeKind) {
            ShapeKind.Rect -> Primitives.rectangle(r.minX, r.minY, r.width, r.height, ids)
            ShapeKind.Ellipse -> Primitives.ellipse(r.center, r.width / 2, r.height / 2, 0.0, ids)
            ShapeKind.Star -> Primitives.star(
                r.center, maxOf(r.width, r.height) / 2, maxOf(r.width, r.height) / 5, 5, 0.0, ids
            )
            ShapeKind.Polygon -> Primitives.polygon(r.center, maxOf(r.width, r.height) / 2, 6, 0.0, ids)
        }
    }

    private fun addShape(a: Vec2, b: Vec2) {
        val toLocal = parentSpaceToLocal(entered)
        var id = ""
        commit("Add shape") { d ->
            val (out, nid) = Edits.addNew(d, entered) { ids ->
                PathNode(
                    ids.node(), shapeKind.name,
                    PathGeometry.of(makeShape(toLocal.apply(a), toLocal.apply(b), ids)),
                    newStyle(true),
                    origin = PathOrigin.Primitive(shapeKind.name, listOf(a.x, a.y, b.x, b.y))
                )
            }
            id = nid
            out
        }
        selection = listOf(id)
    }

    fun combineAvailability(): Refusal? = Edits.combineAvailability(doc, selection)

    fun combinePreview(): BooleanOutcome? =
        if (combineAvailability() == null) Edits.previewCombine(doc, evaluator, selection, combineOp) else null

    fun swapOperands() {
        // Rotates the selection, so [a, b, c] becomes [b, c, a]. With two items this swaps them.
        if (selection.size >= 2) selection = selection.drop(1) + selection.first()
    }
}
