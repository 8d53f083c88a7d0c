/*
 * Builds a layered vector scene as an animation Document: a locked background group, a character
 * group that gains parts as the stage number rises, then further top-level groups, frame
 * sequences, a motion guide and a keyframe track. One IdGen is threaded through every helper, so
 * ids depend on the order of construction, and its counter is passed on as the document's nextId
 * so that later edits keep allocating fresh ids. The private helpers all funnel into buildPath:
 * curves get automatic smooth handles, and ribbons wrap a stroked construction around a curve's
 * contour. The comparison function picks the stages to build for before-and-after views.
 */
package app.zenveto.core.learn

import app.zenveto.core.anim.AnimProperty
import app.zenveto.core.anim.Easing
import app.zenveto.core.anim.Keyframe
import app.zenveto.core.anim.KeyframeTrack
import app.zenveto.core.bool.BooleanOp
import app.zenveto.core.construct.Cap
import app.zenveto.core.construct.ConstructionSpec
import app.zenveto.core.doc.Artboard
import app.zenveto.core.doc.BooleanNode
import app.zenveto.core.doc.ConstructionNode
import app.zenveto.core.doc.Document
import app.zenveto.core.doc.Edits
import app.zenveto.core.doc.Frame
import app.zenveto.core.doc.FrameSequenceNode
import app.zenveto.core.doc.GroupNode
import app.zenveto.core.doc.Paint
import app.zenveto.core.doc.PathNode
import app.zenveto.core.doc.PathRole
import app.zenveto.core.doc.Playback
import app.zenveto.core.doc.ProjectIntent
import app.zenveto.core.doc.SceneNode
import app.zenveto.core.doc.Style
import app.zenveto.core.geom.Transform
import app.zenveto.core.geom.Vec2
import app.zenveto.core.path.Anchor
import app.zenveto.core.path.Contour
import app.zenveto.core.path.IdGen
import app.zenveto.core.path.PathGeometry
import app.zenveto.core.path.Primitives

/**
 * First project: Miro, a rounded underwater character beside a vector reef, built up step by step.
 */
object MiroProject {

    fun build(finished: Boolean, language: String = "en", stage: Int = 15): Document {
        // An unfinished build is always stage 1, which gives the background plus an empty
        // character group; a finished build is clamped, so stage 20 gives 15 and stage 0 adds
        // nothing beyond stage 1.
        val step = if (finished) stage.coerceIn(0, 15) else 1
        val ids = IdGen()
        // Default stroke colour passed to every helper; it is also the ink for outlines, pupils
        // and smiles.
        val plum = 0xFF193E60L

        // --- Deep blue environment ---
        val bg = mutableListOf<SceneNode>()
        bg.add(buildPath(plum = plum, ids = ids, name = "Deep ocean", contour = Primitives.rectangle(0.0, 0.0, 1600.0, 1000.0, ids), fill = 0xFF103A60L, stroke = null))
        // Water light i runs from x = 120 + 220i at the top to 340 + 210i, so the beams slant and
        // slowly converge; i = 7 goes from 1660 to 1810.
        repeat(8) {
            bg.add(buildCurve(plum = plum, ids = ids, name = "Water light $it", pts = listOf(Vec2(120.0 + it * 220, -50.0), Vec2(340.0 + it * 210, 780.0)), fill = null, stroke = 0xFF205B7AL, w = 65.0))
        }
        repeat(5) {
            bg.add(buildCurve(plum = plum, ids = ids, name = "Ocean current $it", pts = listOf(Vec2(-80.0, 220.0 + it * 110), Vec2(450.0, 130.0 + it * 110), Vec2(1000.0, 260.0 + it * 110), Vec2(1700.0, 180.0 + it * 110)), fill = null, stroke = 0xFF2B6F87L, w = 2.0))
        }
        bg.add(buildCurve(plum = plum, ids = ids, name = "Sand bank", pts = listOf(Vec2(-100.0, 840.0), Vec2(450.0, 805.0), Vec2(1000.0, 865.0), Vec2(1700.0, 770.0), Vec2(1700.0, 1100.0), Vec2(-100.0, 1100.0)), fill = 0xFFCEBA96L, stroke = null, closed = true))
        // Each of the 17 columns sits 95 apart, with a wavy baseline from sin(1.8i)·34; columns 0,
        // 3, 6, 9, 12 and 15 also get three coral ribbons, six clusters in all.
        repeat(17) { i ->
            val x = 20.0 + i * 95; val y = 825.0 + kotlin.math.sin(i * 1.8) * 34
            bg.add(buildRibbon(ids, plum = plum, name = "Sea grass $i", pts = listOf(Vec2(x, y + 90), Vec2(x - 20, y + 20), Vec2(x + 12, y - 45)), width = 9.0, c = 0xFF38A998L))
            if (i % 3 == 0) repeat(3) { j -> bg.add(buildRibbon(ids, plum = plum, name = "Coral $i-$j", pts = listOf(Vec2(x + 35, y + 65), Vec2(x + 35, y), Vec2(x + 10 + j * 25, y - 45 - j * 8)), width = 10.0, c = 0xFFE68A91L)) }
            bg.add(buildEllipse(ids, plum = plum, name = "Sand jewel $i", x = x + 45, y = y + 65, rx = 4.0, ry = 3.0, c = 0xFFFBE3B5L))
        }
        // y wraps through (113i) mod 650, so i = 6 gives 678 mod 650 = 28 and y = 113; the radius
        // cycles 2, 3, 4.
        repeat(29) { i -> bg.add(buildEllipse(ids, plum = plum, name = "Plankton light $i", x = 40.0 + i * 53, y = 85.0 + (i * 113) % 650, rx = 2.0 + (i % 3), ry = 2.0 + (i % 3), c = 0xFF76DAD3L)) }
        val reef = GroupNode(ids.node(), "Observatory reef · locked", bg, true, locked = true)

        // --- Miro, built up part by part ---
        val miroParts = mutableListOf<SceneNode>()
        // Kept outside the block so that stage 11 can aim its rotation track at the fin group; it
        // is set whenever step is at least 3.
        var finId: String? = null
        // This block runs before the silhouette block, so the fin and feet come earlier in the
        // child list than the body.
        if (step >= 3) {
            // The pivot equals the ribbon's first point, so a rotation swings the fin about its
            // base.
            val fin = GroupNode(ids.node(), "Miro · waving fin", listOf(buildRibbon(ids, plum = plum, name = "Fin guide", pts = listOf(Vec2(1100.0, 520.0), Vec2(1220.0, 450.0), Vec2(1280.0, 505.0)), width = 44.0, c = 0xFFFFB27DL)), transform = Transform(pivot = Vec2(1100.0, 520.0)))
            finId = fin.id; miroParts.add(fin)
            repeat(4) { i -> miroParts.add(buildRibbon(ids, plum = plum, name = "Soft swimming foot $i", pts = listOf(Vec2(850.0 + i * 64, 650.0), Vec2(838.0 + i * 64, 730.0), Vec2(875.0 + i * 64, 752.0)), width = 30.0, c = 0xFFE68C71L)) }
        }
        if (step >= 2) {
            miroParts.add(buildCurve(plum = plum, ids = ids, name = "Miro · rounded coral silhouette", pts = listOf(Vec2(800.0, 595.0), Vec2(790.0, 450.0), Vec2(850.0, 355.0), Vec2(1010.0, 345.0), Vec2(1125.0, 425.0), Vec2(1150.0, 600.0), Vec2(1060.0, 690.0), Vec2(885.0, 688.0)), fill = 0xFFF5A27EL, closed = true))
            miroParts.add(buildEllipse(ids, plum = plum, name = "Belly glow", x = 969.0, y = 580.0, rx = 115.0, ry = 85.0, c = 0xFFFFC89AL))
            // A 3 by 3 grid with columns 25 apart and rows 38 apart; i = 5 gives column 2, row 1,
            // at (870, 523).
            repeat(9) { i -> miroParts.add(buildEllipse(ids, plum = plum, name = "Coral freckles $i", x = 820.0 + (i % 3) * 25, y = 485.0 + (i / 3) * 38, rx = 6.0, ry = 8.0, c = 0xFFE47F75L)) }
        }
        if (step >= 4) repeat(3) { i -> miroParts.add(buildRibbon(ids, plum = plum, name = "Coral crown $i", pts = listOf(Vec2(884.0 + i * 54, 370.0), Vec2(870.0 + i * 65, 300.0), Vec2(890.0 + i * 65, 268.0)), width = 23.0, c = 0xFFEF8A80L)) }
        if (step >= 5) {
            // Hollow porthole: the cutter is subtracted from the outer ring
            val outer = buildEllipse(ids, plum = plum, name = "Porthole outer", x = 977.0, y = 596.0, rx = 48.0, ry = 48.0, c = 0xFFF6D287L, stroke = plum)
            // The outer ring and the cutter are not added on their own; they exist only as the two
            // operands of the Subtract node, the cutter being removed from the ring.
            val inner = buildEllipse(ids, plum = plum, name = "Porthole cutter", x = 977.0, y = 596.0, rx = 32.0, ry = 32.0, c = 0xFF67DDD8L)
            // The glass has radius 35, a little wider than the cutter's 32, and is added before
            // the ring so it comes earlier in the list.
            miroParts.add(buildEllipse(ids, plum = plum, name = "Porthole glass", x = 977.0, y = 596.0, rx = 35.0, ry = 35.0, c = 0xFF54B6CCL))
            miroParts.add(BooleanNode(ids.node(), "Miro · editable hollow porthole", BooleanOp.Subtract, listOf(outer, inner), Style(Paint(0xFFF6D287L), Paint(plum), 3.0)))
            miroParts.add(buildCurve(plum = plum, ids = ids, name = "Glass reflection", pts = listOf(Vec2(957.0, 606.0), Vec2(965.0, 578.0), Vec2(989.0, 572.0)), fill = null, stroke = 0xFFCAFFFFL, w = 5.0))
        }
        if (step >= 6) {
            // From stage 12 the open eyes become a looping three-frame sequence whose short middle
            // frame (2 against 14 and 8) shows closed eyes; each buildEyes call makes new nodes
            // with new ids.
            val face = if (step >= 12) FrameSequenceNode(ids.node(), "Miro · curious blink", listOf(Frame(ids.id("f"), 14, buildEyes(plum, ids, closed = false)), Frame(ids.id("f"), 2, buildEyes(plum, ids, closed = true)), Frame(ids.id("f"), 8, buildEyes(plum, ids, closed = false))), fps = 8.0, playback = Playback.Loop) else GroupNode(ids.node(), "Miro · bright eyes", buildEyes(plum, ids, closed = false))
            miroParts.add(face)
            miroParts.add(buildCurve(plum = plum, ids = ids, name = "Miro smile", pts = listOf(Vec2(930.0, 510.0), Vec2(969.0, 532.0), Vec2(1005.0, 505.0)), fill = null, stroke = plum, w = 5.0))
            listOf(866.0, 1064.0).forEach { miroParts.add(buildEllipse(ids, plum = plum, name = "Warm cheek", x = it, y = 506.0, rx = 19.0, ry = 11.0, c = 0xFFEC8180L)) }
        }
        // Created at every stage, even with no parts, because stage 10 attaches its id to the
        // motion guide.
        val miro = GroupNode(ids.node(), "Miro · whole character", miroParts)
        val individuals = mutableListOf<SceneNode>(reef, miro)

        // Bubble i sits at y = 685 − 65i with radius 13 + 3i and an x that swings by
        // sin(1.6i)·100; i = 0 gives (1180, 685, r 13) and i = 7 gives y 230, r 34.
        if (step >= 7) repeat(8) { i ->
            val x = 1180.0 + kotlin.math.sin(i * 1.6) * 100; val y = 685.0 - i * 65; val r = 13.0 + i * 3
            val bubble = mutableListOf<SceneNode>()
            bubble.add(buildEllipse(ids, plum = plum, name = "Bubble outline $i", x = x, y = y, rx = r, ry = r, c = 0xFF205C7BL, stroke = 0xFF87E7E6L))
            bubble.add(buildCurve(plum = plum, ids = ids, name = "Bubble gleam $i", pts = listOf(Vec2(x - r * 0.55, y), Vec2(x - r * 0.4, y - r * 0.55), Vec2(x + r * 0.1, y - r * 0.65)), fill = null, stroke = 0xFFE4FFFFL, w = 3.0))
            // Each bubble is its own top-level group, pivoted on its centre.
            individuals.add(GroupNode(ids.node(), "Floating bubble $i", bubble, transform = Transform(pivot = Vec2(x, y))))
        }
        if (step >= 8) {
            val human = mutableListOf<SceneNode>()
            human.add(buildEllipse(ids, plum = plum, name = "Ilyane helmet glass", x = 420.0, y = 425.0, rx = 110.0, ry = 117.0, c = 0xFF65B7CBL, stroke = 0xFFCBF5EBL))
            human.add(buildEllipse(ids, plum = plum, name = "Ilyane face", x = 420.0, y = 430.0, rx = 70.0, ry = 80.0, c = 0xFFD99F78L, stroke = plum))
            human.add(buildCurve(plum = plum, ids = ids, name = "Ilyane dark hair", pts = listOf(Vec2(350.0, 410.0), Vec2(355.0, 350.0), Vec2(409.0, 330.0), Vec2(472.0, 357.0), Vec2(487.0, 405.0), Vec2(440.0, 380.0), Vec2(402.0, 392.0)), fill = 0xFF303D50L, closed = true))
            listOf(395.0, 448.0).forEach { x -> human.add(buildEllipse(ids, plum = plum, name = "Ilyane eye", x = x, y = 432.0, rx = 7.0, ry = 10.0, c = plum)); human.add(buildEllipse(ids, plum = plum, name = "Ilyane glint", x = x + 2, y = 429.0, rx = 2.0, ry = 3.0, c = 0xFFFFFFFFL)) }
            human.add(buildCurve(plum = plum, ids = ids, name = "Ilyane smile", pts = listOf(Vec2(400.0, 468.0), Vec2(423.0, 480.0), Vec2(445.0, 466.0)), fill = null, stroke = plum))
            human.add(buildCurve(plum = plum, ids = ids, name = "Ilyane teal dive suit", pts = listOf(Vec2(359.0, 525.0), Vec2(474.0, 525.0), Vec2(492.0, 680.0), Vec2(346.0, 680.0)), fill = 0xFF4DC4BFL, closed = true))
            human.add(buildRibbon(ids, plum = plum, name = "Ilyane greeting arm", pts = listOf(Vec2(467.0, 549.0), Vec2(540.0, 568.0), Vec2(579.0, 500.0)), width = 27.0, c = 0xFF4DC4BFL))
            human.add(buildEllipse(ids, plum = plum, name = "Ilyane glove", x = 579.0, y = 498.0, rx = 20.0, ry = 22.0, c = 0xFFF6CF87L, stroke = plum))
            listOf(376.0, 457.0).forEach { x -> human.add(buildRibbon(ids, plum = plum, name = "Dive leg", pts = listOf(Vec2(x, 673.0), Vec2(x - 15, 753.0)), width = 29.0, c = 0xFF309DADL)); human.add(buildEllipse(ids, plum = plum, name = "Diving flipper", x = x + 5, y = 772.0, rx = 48.0, ry = 16.0, c = 0xFFF6CF87L, stroke = plum)) }
            human.add(buildCurve(plum = plum, ids = ids, name = "Helmet reflection", pts = listOf(Vec2(344.0, 425.0), Vec2(351.0, 369.0), Vec2(389.0, 340.0)), fill = null, stroke = 0xFFD6FFFFL, w = 7.0))
            human.add(buildPath(plum = plum, ids = ids, name = "Explorer badge", contour = Primitives.star(Vec2(418.0, 589.0), 22.0, 11.0, 5, 0.0, ids), fill = 0xFFF6CF87L, stroke = plum))
            individuals.add(GroupNode(ids.node(), "Ilyane · reef explorer", human))
        }
        // Uses == rather than >=, so this practice curve exists only at stage 9; comparison relies
        // on finding it by name.
        if (step == 9) individuals.add(buildCurve(plum = plum, ids = ids, name = "Practice current · edit these anchors", pts = listOf(Vec2(550.0, 230.0), Vec2(720.0, 160.0), Vec2(890.0, 230.0)), fill = null, stroke = 0xFFB7FFFFL, w = 7.0))
        if (step >= 13) {
            // The sequence id is taken before the fragments are built, so it precedes their ids.
            val burstId = ids.node()
            // Six frames of eight fragments at 45° steps: in frame f the ring radius is 18 + 12f
            // (18 up to 78) and each dot's radius is 7 − 0.7f (7 down to 3.5).
            val burstFrames = (0..5).map { f -> Frame(ids.id("f"), 2, (0..7).map { i -> buildEllipse(plum = plum, ids = ids, name = "Bubble fragment $i", x = 1250.0 + kotlin.math.cos(i * kotlin.math.PI / 4) * (18 + f * 12), y = 240.0 + kotlin.math.sin(i * kotlin.math.PI / 4) * (18 + f * 12), rx = 7.0 - f * 0.7, ry = 7.0 - f * 0.7, c = 0xFFA9FFFFL) }) }
            individuals.add(FrameSequenceNode(burstId, "Bubble burst · six drawings", burstFrames, fps = 8.0, startUs = 2_000_000L))
        }

        // Finished builds carry their stage in the id, so each reference stage gets a different
        // id.
        val id = if (finished) "miro-reference-$step" else "miro-starter"
        val title = if (finished) LessonText("Ilyane & Miro · bubble observatory", "Ilyane et Miro · observatoire des bulles", "Ilyane y Miro · observatorio de burbujas").at(language) else LessonText("My Ilyane & Miro adventure", "Mon aventure Ilyane et Miro", "Mi aventura Ilyane y Miro").at(language)
        // nextId carries the generator's counter into the document, so Edits can go on numbering
        // from there.
        var doc = Document(id = id, name = title, intent = ProjectIntent.Animation, artboard = Artboard(1600.0, 1000.0, Paint(0xFF103A60L)), nodes = individuals, nextId = ids.next)
        if (step >= 10) {
            // addNew returns the updated document and the new node; the first anchor has only an
            // outgoing handle and the second only an incoming one, and the role marks the path as
            // a motion guide.
            val (guided, guide) = Edits.addNew(doc) { gen -> PathNode(gen.node(), "Miro · swimming route", PathGeometry.of(Contour(gen.contour(), listOf(Anchor(gen.anchor(), Vec2(970.0, 530.0), outH = Vec2(100.0, -80.0)), Anchor(gen.anchor(), Vec2(1110.0, 510.0), Vec2(-70.0, -90.0))))), Style(stroke = Paint(0xFF75E3DAL)), PathRole.MotionGuide) }
            // The whole character group follows the guide from 1 s for 2 s, ping-ponging;
            // getOrThrow makes any failed attach throw, and first keeps only the document.
            doc = Edits.attach(guided, miro.id, guide) { it.copy(startUs = 1_000_000L, durationUs = 3_000_000L - 1_000_000L, easing = Easing.EASE_IN_OUT, playback = Playback.PingPong, repeats = 0) }.getOrThrow().first
        }
        if (step >= 11 && finId != null) {
            // A new generator starts from doc.nextId because addNew may have advanced the counter
            // past ids.next; its counter is written back below.
            val gen = IdGen(doc.nextId)
            // This replaces the track list outright. Rotation goes 0 → −0.20 at 1 s → 0.25 at 2 s
            // → −0.20 at 3 s → 0 at 5 s, with eased segments after the first.
            doc = doc.copy(animation = doc.animation.copy(tracks = listOf(KeyframeTrack(gen.id("track"), finId, AnimProperty.Rotation, listOf(Keyframe(0L, 0.0), Keyframe(1_000_000L, -0.20), Keyframe(2_000_000L, 0.25, Easing.EASE_IN_OUT), Keyframe(3_000_000L, -0.20, Easing.EASE_IN_OUT), Keyframe(5_000_000L, 0.0, Easing.EASE_IN_OUT))))), nextId = gen.next)
        }
        // The timeline length is set to 8 s at every stage, starter builds included.
        return doc.copy(animation = doc.animation.copy(durationUs = 8_000_000L))
    }

    /**
     * A null fill or stroke gives no Paint for that slot; unless given, the stroke defaults to
     * plum at width 3.
     */
    private fun buildPath(plum: Long, ids: IdGen, name: String, contour: app.zenveto.core.path.Contour, fill: Long? = null, stroke: Long? = plum, w: Double = 3.0) = PathNode(ids.node(), name, PathGeometry.of(contour), Style(fill?.let(::Paint), stroke?.let(::Paint), w))
    /**
     * Unlike buildPath, the stroke here defaults to null, so ellipses have no outline unless a
     * stroke colour is passed.
     */
    private fun buildEllipse(ids: IdGen, plum: Long, name: String, x: Double, y: Double, rx: Double, ry: Double, c: Long, stroke: Long? = null) = buildPath(plum, ids, name, Primitives.ellipse(Vec2(x, y), rx, ry, 0.0, ids), c, stroke)
    /**
     * An open polyline that is stroked with c and has no fill.
     */
    private fun buildLine(ids: IdGen, plum: Long, name: String, pts: List<Vec2>, c: Long, w: Double = 3.0) = buildPath(plum, ids, name, Primitives.polyline(pts, false, ids), null, c, w)
    private fun buildCurve(plum: Long, ids: IdGen, name: String, pts: List<Vec2>, fill: Long? = null, stroke: Long? = plum, w: Double = 3.0, closed: Boolean = false): PathNode {
        // Smooth handles: each tangent follows the direction from the previous point to the next one
        val anchors = pts.mapIndexed { i, p -> val prev = pts[if (i == 0) if (closed) pts.lastIndex else 0 else i - 1]; val next = pts[if (i == pts.lastIndex) if (closed) 0 else i else i + 1]; val t = (next - prev) * 0.18; Anchor(ids.anchor(), p, t * -1.0, t) }
        return buildPath(plum, ids, name, Contour(ids.contour(), anchors, closed), fill, stroke, w)
    }
    private fun buildRibbon(ids: IdGen, plum: Long, name: String, pts: List<Vec2>, width: Double, c: Long): GroupNode {
        // The curve node is built only for its contour and then dropped, but it still uses up ids.
        val guide = buildCurve(plum, ids, name, pts, null, c).geometry.contours.first()
        // The ribbon body is a construction of the given width with round caps, filled with c and
        // outlined in plum at 1.5.
        val base = ConstructionNode(ids.node(), name, ConstructionSpec(guide, width, startCap = Cap.Round, endCap = Cap.Round), Style(Paint(c), Paint(plum), 1.5))
        // The highlight repeats the guide points shifted by (−2, −3) as a thin open stroke.
        val shine = buildCurve(plum, ids, "$name · silk highlight", pts.map { it + Vec2(-2.0, -3.0) }, null, 0xFFFFF4F8L, 2.5)
        return GroupNode(ids.node(), name, listOf(base, shine))
    }
    /**
     * Two eyes, at x = 900 and 1025: the closed form gives one arc per eye (2 nodes), the open
     * form gives white, iris, pupil and glint (8 nodes).
     */
    private fun buildEyes(plum: Long, ids: IdGen, closed: Boolean) = listOf(900.0, 1025.0).flatMap { x -> if (closed) listOf(buildCurve(plum, ids, "Closed happy eye", listOf(Vec2(x - 19, 462.0), Vec2(x, 450.0), Vec2(x + 19, 462.0)), null, plum, 5.0)) else listOf(buildEllipse(ids, plum, "Eye white", x, 457.0, 28.0, 37.0, 0xFFFFF9E6L, plum), buildEllipse(ids, plum, "Aqua iris", x + 6, 462.0, 16.0, 23.0, 0xFF287F91L), buildEllipse(ids, plum, "Pupil", x + 8, 464.0, 9.0, 17.0, plum), buildEllipse(ids, plum, "Eye glint", x + 12, 450.0, 6.0, 7.0, 0xFFFFFFFFL)) }

    /** Before/after source document for one lesson step. */
    fun comparison(step: Int, after: Boolean, language: String = "en"): Document {
        // Steps outside 0..15 throw IllegalArgumentException.
        require(step in 0..15)
        // Step 9 always builds stage 9. Otherwise the after view is the step itself, except that
        // step 0 shows stage 15, and the before view is one stage earlier but never below 1, so
        // steps 0, 1 and 2 all start from stage 1.
        var doc = build(true, language, stage = if (step == 9) 9 else if (after) (if (step == 0) 15 else step) else (step - 1).coerceAtLeast(1))
        // The before view of step 9 moves the practice curve's middle anchor from (720,160) down
        // to (720,270), bending the curve the other way so the learner can drag it back; only
        // top-level nodes are searched.
        if (step == 9 && !after) doc = doc.copy(nodes = doc.nodes.map { n -> if (n is PathNode && n.name.startsWith("Practice current")) n.copy(geometry = n.geometry.copy(contours = n.geometry.contours.map { c -> c.copy(anchors = c.anchors.mapIndexed { i, a -> if (i == 1) a.copy(p = a.p + Vec2(0.0, 110.0)) else a }) })) else n })
        return doc
    }
}
