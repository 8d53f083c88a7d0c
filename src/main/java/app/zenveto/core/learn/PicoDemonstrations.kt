/*
 * Builds the documents shown by the Pico lessons. `stage` starts from the full project from
 * `PicoProject.build` and trims it for a given step. It keeps or simplifies each child of the
 * robot group, keeps a few top-level nodes, and enables animation attachments and tracks only at
 * later steps. `comparison` serves the before/after pair for a step: steps 6 and 7 get a boolean
 * exercise, step 8 a point-editing exercise, and other steps two neighbouring stages. Each
 * exercise builds its nodes from a fresh `IdGen`, whose `next` becomes the document's `nextId`.
 */
package app.zenveto.core.learn

import app.zenveto.core.anim.Animation
import app.zenveto.core.anim.KeyframeTrack
import app.zenveto.core.bool.BooleanOp
import app.zenveto.core.doc.Artboard
import app.zenveto.core.doc.BooleanNode
import app.zenveto.core.doc.ConstructionNode
import app.zenveto.core.doc.Document
import app.zenveto.core.doc.Edits
import app.zenveto.core.doc.FrameSequenceNode
import app.zenveto.core.doc.GroupNode
import app.zenveto.core.doc.Paint
import app.zenveto.core.doc.PathNode
import app.zenveto.core.doc.PathRole
import app.zenveto.core.doc.SceneNode
import app.zenveto.core.doc.Style
import app.zenveto.core.geom.Vec2
import app.zenveto.core.path.Anchor
import app.zenveto.core.path.Contour
import app.zenveto.core.path.IdGen
import app.zenveto.core.path.PathGeometry
import app.zenveto.core.path.Primitives

/** Lesson views derived from the Pico project, plus small standalone exercises. */
object PicoDemonstrations {
    /**
     * A selected lesson view of the canonical Pico project. Earlier stages hide parts
     * whose construction is taught later; revealed objects are the project's own nodes.
     */
    fun stage(step: Int, language: String = "en"): Document {
        // An out-of-range step throws IllegalArgumentException.
        require(step in PicoLessons.all.indices)
        val full = PicoProject.build(true, language)
        // Step 0 and steps 14 and above get the complete project unchanged.
        if (step == 0 || step >= 14) return full
        // `first` throws NoSuchElementException if no top-level group name starts with "Pico ·".
        val robot = full.nodes.filterIsInstance<GroupNode>().first { it.name.startsWith("Pico ·") }
        // Only the robot's direct children are filtered. For example, step 4 keeps boolean nodes,
        // the arm assembly and catch-all parts, but drops Body, heart and Wheel parts.
        val parts = robot.children.filter { stageKeep(step, it) }.map { n ->
            when {
                // Before step 7 a boolean node shows only its first operand, not the combined
                // shape.
                n is BooleanNode && step < 7 -> n.children.first()
                // Before step 13 a frame sequence becomes a plain group of its first frame's
                // content. The group keeps the sequence's id and name, so a step-12 track
                // targeting that id still finds it in `present`.
                n is FrameSequenceNode && step < 13 -> GroupNode(n.id, n.name, n.frames.first().content)
                // At step 4 only, the arm assembly keeps just its ConstructionNode children.
                n is GroupNode && n.name.contains("arm assembly") && step == 4 ->
                    n.copy(children = n.children.filterIsInstance<ConstructionNode>())
                else -> n
            }
        }
        // Top-level nodes matching no case below are dropped by mapNotNull.
        val nodes = full.nodes.mapNotNull { n ->
            when {
                n.id == robot.id -> robot.copy(children = parts)
                n is GroupNode && n.locked -> n
                // Motion guides are absent before step 10 and included but hidden from step 10.
                n is PathNode && n.role == PathRole.MotionGuide ->
                    if (step >= 10) n.copy(visible = false) else null
                n is GroupNode && n.name.startsWith("YoYo") ->
                    if (step >= 9) n else null
                else -> null
            }
        }
        // Collects the id of every kept node at any depth, so tracks aimed at removed nodes are
        // discarded.
        val present = nodes.flatMap { listOf(it) + allDescendants(it) }.map { it.id }.toSet()
        val animation = full.animation.copy(
            attachments = if (step >= 10) full.animation.attachments else emptyList(),
            tracks = if (step >= 12) full.animation.tracks.filter { it.targetId in present } else emptyList(),
        )
        // The id is derived from the step, e.g. "pico-step-5", and the name is the lesson title in
        // the requested language.
        return full.copy(id = "pico-step-$step", name = PicoLessons.all[step].title.at(language),
            nodes = nodes, animation = animation)
    }

    /**
     * The first matching condition decides. A boolean node named "Body …" therefore appears from
     * step 2, not step 5, and unmatched parts appear from step 3.
     */
    private fun stageKeep(step: Int, n: SceneNode): Boolean = when {
        n is BooleanNode -> step >= 2
        n.name.startsWith("Body ") -> step >= 5
        n.name.contains("heart", ignoreCase = true) -> step >= 6
        n.name.contains("arm assembly") -> step >= 4
        n.name.startsWith("Wheel") -> step >= 5
        else -> step >= 3
    }

    /**
     * Returns descendants depth-first, pre-order, excluding the node itself.
     */
    private fun allDescendants(node: SceneNode): List<SceneNode> =
        node.children.flatMap { listOf(it) + allDescendants(it) }

    /** Before/after views: boolean and point-editing exercises, or neighbouring project stages. */
    fun comparison(step: Int, after: Boolean, language: String = "en"): Document {
        require(step in PicoLessons.all.indices)
        if (step in 6..7) return booleanExercise(step, after, language)
        if (step == 8) return pointExercise(after, language)
        // "Before" is the previous stage, clamped to 1. Step 0 compares stage 1 with the full
        // project, and step 1 shows stage 1 on both sides.
        return stage(if (after) step else (step - 1).coerceAtLeast(1), language)
    }

    private fun booleanExercise(step: Int, after: Boolean, language: String): Document {
        val ids = IdGen()
        fun node(name: String, c: Contour, fill: Long) = PathNode(
            ids.node(), name, PathGeometry.of(c),
            Style(fill = Paint(fill), stroke = Paint(0xFF293B43), strokeWidth = 5.0),
        )
        // The two circles are built even at step 6, so they take ids before the heart operands.
        // Their centres are 220 apart with radius 150, so they overlap.
        val a = node("Copper shape", Primitives.circle(Vec2(465.0, 390.0), 150.0, ids), 0xFFC78859)
        val b = node("Mint shape", Primitives.circle(Vec2(685.0, 390.0), 150.0, ids), 0xFFACE3CB)
        // Step 6 unions two lobes and a triangular tip into a heart; other steps combine the two
        // circles.
        val operands = if (step == 6) listOf(
            node("Heart left lobe", Primitives.circle(Vec2(510.0, 340.0), 105.0, ids), 0xFFEF9FA8),
            node("Heart right lobe", Primitives.circle(Vec2(690.0, 340.0), 105.0, ids), 0xFFEF9FA8),
            node("Heart tip", Primitives.polyline(
                listOf(Vec2(417.0, 382.0), Vec2(783.0, 382.0), Vec2(600.0, 610.0)), true, ids), 0xFFEF9FA8),
        ) else listOf(a, b)
        var doc = Document(id = "pico-boolean-$step", name = PicoLessons.all[step].title.at(language),
            artboard = Artboard(1200.0, 800.0, Paint(0xFFFFF8E7)), nodes = operands, nextId = ids.next)
        if (after) {
            val op = when (step) { 6 -> BooleanOp.Union; 7 -> BooleanOp.Subtract; else -> BooleanOp.Intersect }
            // getOrThrow rethrows a failed combine; the document is the pair's first element.
            doc = Edits.combine(doc, operands.map { it.id }, op).getOrThrow().first
        }
        return doc
    }

    private fun pointExercise(after: Boolean, language: String): Document {
        val ids = IdGen()
        // Only the middle anchor differs between the two views: before (600,440), after (640,300).
        val mid = if (after) Vec2(640.0, 300.0) else Vec2(600.0, 440.0)
        val c = Contour(ids.contour(), listOf(
            Anchor(ids.anchor(), Vec2(220.0, 500.0), outH = Vec2(160.0, -200.0)),
            Anchor(ids.anchor(), mid, Vec2(-160.0, 0.0), Vec2(160.0, 0.0)),
            Anchor(ids.anchor(), Vec2(980.0, 500.0), Vec2(-160.0, -200.0)),
        ))
        val nodes = mutableListOf<SceneNode>(PathNode(
            ids.node(), "Editable curve", PathGeometry.of(c),
            Style(stroke = Paint(0xFF50AEB9), strokeWidth = 12.0)))
        for (a in c.anchors) {
            // Zero handles are skipped. The first anchor's outgoing handle (160,-200) from
            // (220,500) puts its grip at (380,300).
            for (h in listOf(a.inH, a.outH).filter { it != Vec2.ZERO }) {
                val p = a.p + h
                nodes += PathNode(ids.node(), "Handle guide", PathGeometry.of(Primitives.line(a.p, p, ids)),
                    Style(stroke = Paint(0xFFAA78BE), strokeWidth = 3.0))
                nodes += PathNode(ids.node(), "Handle grip", PathGeometry.of(Primitives.circle(p, 9.0, ids)),
                    Style(fill = Paint(0xFFAA78BE), stroke = null))
            }
            // The 22×22 square is offset by 11, so it is centred on the anchor.
            nodes += PathNode(ids.node(), "Anchor",
                PathGeometry.of(Primitives.rectangle(a.p.x - 11.0, a.p.y - 11.0, 22.0, 22.0, ids)),
                Style(fill = Paint(0xFFFFFFFF), stroke = Paint(0xFF293B43), strokeWidth = 3.0))
        }
        return Document(id = "pico-points", name = PicoLessons.all[8].title.at(language),
            artboard = Artboard(1200.0, 800.0, Paint(0xFFFFF8E7)), nodes = nodes, nextId = ids.next)
    }
}
