/*
 * Builds the Prisma lesson as Document snapshots. build assembles the locked scenery, the pony and
 * later the Cyrine figure, practice guides, a motion guide and a keyframe rig, and gates each
 * element on a stage number from 0 to 15. comparison maps a lesson step and a before/after flag to
 * the stage that build should produce. The local helpers share one IdGen and the palette, so
 * nodes, contours and anchors all take ids from one counter, and its next value becomes the
 * document's nextId. Tail, mane and front-leg group ids are captured while the pony is built and
 * later become keyframe targets, so the rig must come after the body.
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
 * Guided vector story built from Zenveto geometry operations: ellipses, rectangles, polygons,
 * stars, arcs, editable bezier paths, groups, ribbon sweeps, booleans, frame sequences and motion
 * utilities. Every instructional step has a finished reference twin, so learners can compare
 * their work.
 */
object PrismaProject {

    /**
     * Returns the reference document for a lesson step, either before or after it. The before
     * state of step 9 is handled separately below. Every other request just picks a stage for
     * build with finished = true, so the learner's starter never comes from here.
     */
    fun comparison(step: Int, after: Boolean, language: String = "en"): Document {
        // Steps outside 0..15 throw IllegalArgumentException.
        require(step in 0..15)
        if (step == 9 && !after) {
            // Before the handle lesson the practice curve sags and its guides are hidden.
            val finished = build(finished = true, language, stage = 9)
            // Only top-level nodes are filtered, and that is where stage 9 places the "Silk handle
            // guide", "Silk handle grip" and "Silk anchor" nodes. In the practice curve, the
            // anchor at index 1 moves from (1225, 750) to (1225, 880), below both ends at y 870.
            // Its handles are offsets from the anchor point, so they move with it unchanged.
            val partial = finished.nodes.filterNot { it.name.startsWith("Silk ") }.map { node ->
                if (node is PathNode && node.name == "Practice silk curve") node.copy(geometry = node.geometry.copy(contours = node.geometry.contours.map { contour ->
                    contour.copy(anchors = contour.anchors.mapIndexed { index, anchor ->
                        if (index == 1) anchor.copy(p = anchor.p + Vec2(0.0, 130.0)) else anchor
                    })
                })) else node
            }
            return finished.copy(nodes = partial)
        }
        // Traced: step 5 gives stage 4 before and 5 after. Steps 1 and 0 before both give 1
        // through coerceAtLeast. Step 0 after jumps to 15, the full scene. Step 10 before builds
        // stage 9 with the handle guides visible, because only step 9 before takes the branch
        // above.
        return build(finished = true, language, stage = when {
            !after -> (step - 1).coerceAtLeast(1)
            step == 0 -> 15
            else -> step
        })
    }

    /**
     * Each block is gated by stage >= n, with two exceptions: the practice curve exists only at
     * stage 9, and the eye group becomes a blink sequence from 12. Stage map: 2 body, 3 legs and
     * neck, 4 head, 5 tail and mane, 6 eyes and cheek gems, 7 crest, 8 Cyrine, 10 glide, 11
     * rotation tracks, 12 blink, 13 sparkles. Stages 14 and 15 add nothing further, so they differ
     * from 13 only in the document id.
     */
    fun build(finished: Boolean, language: String = "en", stage: Int = 15): Document {
        // An unfinished build ignores the requested stage and is always stage 1: the scenery plus
        // an empty pony group, with the starter id and title. Finished stages are clamped, so 20
        // builds 15 and -3 builds 0. Stage 0 yields the same nodes as stage 1.
        val stage = if (finished) stage.coerceIn(0, 15) else 1
        // Every helper below draws its node, contour and anchor ids from this generator, so the
        // ids depend on the order in which nodes are created.
        val id = IdGen()
        val plum = 0xFF68456F
        val peach = 0xFFFFC6AD
        val lilac = 0xFFCBA1E1
        // Ribbons, petals, strands, gems and sparkles pick from this list by index % 4, so its
        // order decides their colours.
        val palette = listOf(lilac, 0xFFF6A6CD, 0xFF9AD9E0, 0xFFF6CC83)

        // Base path factory. A null fill or stroke leaves that Paint unset. Unlike e, its stroke
        // defaults to plum.
        fun p(
            name: String,
            contour: Contour,
            fill: Long? = null,
            stroke: Long? = plum,
            width: Double = 3.0,
        ) = PathNode(
            id = id.node(),
            name = name,
            geometry = PathGeometry.of(contour),
            style = Style(fill = fill?.let(::Paint), stroke = stroke?.let(::Paint), strokeWidth = width),
        )

        // Ellipse with rotation 0; it gets an outline only when stroke is passed.
        fun e(name: String, cx: Double, cy: Double, rx: Double, ry: Double, color: Long, stroke: Long? = null) =
            p(name, Primitives.ellipse(Vec2(cx, cy), rx, ry, 0.0, id), color, stroke)

        // Open polyline with a stroke only, never filled.
        fun line(name: String, points: List<Vec2>, color: Long, width: Double = 3.0) =
            p(name, Primitives.polyline(points, false, id), null, color, width)

        // Smooths a path through the given points by giving each anchor automatic handles. The
        // handles are offsets from the anchor: in is the negated tangent and out is the tangent.
        fun curve(
            name: String,
            points: List<Vec2>,
            fill: Long? = null,
            stroke: Long? = plum,
            width: Double = 3.0,
            closed: Boolean = false,
        ): PathNode {
            // Each point's tangent is 0.18 of the vector from its previous neighbour to its next.
            // For points (0,0), (100,0), (200,100), the middle anchor gets tangent (36,18), so in
            // = (-36,-18) and out = (36,18).
            val anchors = points.mapIndexed { index, point ->
                val previous = points[if (index == 0) if (closed) points.lastIndex else 0 else index - 1]
                val next = points[if (index == points.lastIndex) if (closed) 0 else index else index + 1]
                val tangent = (next - previous) * 0.18
                Anchor(id.anchor(), point, tangent * -1.0, tangent)
            }
            return p(name, Contour(id.contour(), anchors, closed), fill, stroke, width)
        }

        // Sweeps the given width along a smoothed guide with round caps, adds a thin pale
        // highlight offset by (-2,-3), and wraps both in a group with the same name.
        fun ribbon(name: String, points: List<Vec2>, width: Double, color: Long): GroupNode {
            // Only the helper curve's contour is kept. Its PathNode is dropped, but building it
            // still consumes ids from the generator.
            val guide = curve(name, points, stroke = color).geometry.contours.first()
            val ribbon = ConstructionNode(
                id.node(),
                name,
                ConstructionSpec(guide, width, startCap = Cap.Round, endCap = Cap.Round),
                style = Style(Paint(color), Paint(plum), 1.5),
            )
            val shine = curve(
                "$name · silk highlight",
                points.map { it + Vec2(-2.0, -3.0) },
                stroke = 0xFFFFF4F8,
                width = 2.5,
            )
            return GroupNode(id.node(), name, listOf(ribbon, shine))
        }

        // The open eye is four stacked ellipses plus a lash line. The blink state replaces all of
        // them with one closed-eye curve, so the two lists can be swapped frame by frame.
        fun eye(blink: Boolean): List<SceneNode> = if (blink) {
            listOf(curve("Happy closed eye", listOf(Vec2(1044.0, 366.0), Vec2(1059.0, 356.0), Vec2(1075.0, 365.0)), stroke = plum, width = 4.0))
        } else {
            listOf(
                e("Eye white", 1058.0, 361.0, 16.0, 22.0, 0xFFFFFAF6, plum),
                e("Amber iris", 1064.0, 364.0, 10.0, 16.0, 0xFFB7753B),
                e("Deep pupil", 1066.0, 365.0, 6.0, 13.0, 0xFF3D2A46),
                e("Eye sparkle", 1069.0, 354.0, 4.0, 6.0, 0xFFFFFFFF),
                line("Upper eyelash", listOf(Vec2(1045.0, 346.0), Vec2(1036.0, 340.0)), plum, 3.0),
            )
        }

        val sky = buildList {
            add(p("Rose dusk sky", Primitives.rectangle(0.0, 0.0, 1600.0, 1000.0, id), 0xFFF7E8F3, null))
            // Six haze ellipses step right by 80 and down by 12 while shrinking by 45 and 28 in
            // radius. Index 0 sits at (850,200) with radii 650×300; index 5 sits at (1250,260)
            // with 425×160. Colours cycle through three tints.
            repeat(6) { index -> add(e("Atmosphere $index", 850.0 + index * 80.0, 200.0 + index * 12.0, 650.0 - index * 45.0, 300.0 - index * 28.0, listOf(0xFFF2DDF1, 0xFFE9D9EF, 0xFFE0D8F0)[index % 3])) }
            add(e("Peach moon", 1280.0, 175.0, 85.0, 85.0, 0xFFFFD6B7))
            // Seven concentric arcs share the centre (765,760). Their radius grows by 15 per
            // ribbon, from 510 to 600, and their colours follow the palette in turn.
            repeat(7) { ribbonIndex ->
                add(p(
                    "Sky ribbon $ribbonIndex",
                    Primitives.arc(Vec2(765.0, 760.0), 510.0 + ribbonIndex * 15.0, 3.392920065876977, 5.937610115284708, id),
                    stroke = palette[ribbonIndex % 4],
                    width = 10.0,
                ))
            }
            // Both meadows are closed curves reaching from x -100 to 1700 and down to y 1100, past
            // the 1600×1000 artboard, so their smoothed edges fall outside it.
            add(curve("Far lilac meadow", listOf(Vec2(-100.0, 720.0), Vec2(300.0, 600.0), Vec2(800.0, 740.0), Vec2(1250.0, 570.0), Vec2(1700.0, 700.0), Vec2(1700.0, 1100.0), Vec2(-100.0, 1100.0)), 0xFFB5B4D1, stroke = null, closed = true))
            add(curve("Mint foreground", listOf(Vec2(-100.0, 850.0), Vec2(400.0, 760.0), Vec2(1050.0, 850.0), Vec2(1700.0, 735.0), Vec2(1700.0, 1100.0), Vec2(-100.0, 1100.0)), 0xFFCEE3D2, stroke = null, closed = true))
            // 27 flowers spaced 59 apart, from x 35 to 1569.
            repeat(27) { stem ->
                val x = 35.0 + stem * 59.0
                // The sine keeps each flower head within 58 of y 855, that is, between 797 and
                // 913.
                val y = 855.0 + kotlin.math.sin(stem * 1.9) * 58.0
                // The stem runs from 45 below the head up to a point 6 to the right, which is
                // where the petals and centre are placed.
                add(line("Stem $stem", listOf(Vec2(x, y + 45.0), Vec2(x + 6.0, y)), 0xFF80A48B, 2.5))
                // Five petals of radius 7 sit 9 from the head at 72° steps. All petals of one
                // flower share palette[stem % 4].
                repeat(5) { petal -> add(e("Petal $stem-$petal", x + 6.0 + kotlin.math.cos(petal * 2 * kotlin.math.PI / 5) * 9.0, y + kotlin.math.sin(petal * 2 * kotlin.math.PI / 5) * 9.0, 7.0, 7.0, palette[stem % 4])) }
                add(e("Flower centre $stem", x + 6.0, y, 5.0, 5.0, 0xFFFFE7A9))
            }
            // 17 stars from x 70 to 1446. Rows step 42 down and repeat every five stars, so y
            // ranges from 90 to 258.
            repeat(17) { star -> add(p("Distant star $star", Primitives.star(Vec2(70.0 + star * 86.0, 90.0 + (star % 5) * 42.0), 6.0, 2.0, 4, 0.0, id), 0xFFFFFCDF, null)) }
        }
        val background = GroupNode(id.node(), "Sky garden · locked scenery", sky, isLayer = true, locked = true)
        // These are set while body is built, and only when the stage creates those groups. They
        // stay null below stage 5 (tail, mane) or stage 3 (front leg), and they become the
        // keyframe targets at stage 11.
        var tailGroupId: String? = null
        var frontLegGroupId: String? = null
        var maneGroupId: String? = null

        // The list order is fixed whatever the stage. Tail strands come first even though they
        // appear only at stage 5, followed by far legs, body, neck, near legs, head, mane, eyes,
        // gems and crest.
        val body = buildList {
            if (stage >= 5) {
                // All seven strands start at (755,570), which is also the tail group's pivot, and
                // each higher index fans out further.
                val strands = List(7) { index ->
                    ribbon(
                        "Tail strand ${index + 1}",
                        listOf(Vec2(755.0, 570.0), Vec2(690.0 - index * 8.0, 530.0 - index * 8.0), Vec2(625.0 - index * 13.0, 620.0 + index * 6.0), Vec2(570.0 - index * 11.0, 690.0 + index * 5.0), Vec2(520.0 - index * 6.0, 660.0 + index * 4.0)),
                        width = 22.0,
                        color = palette[index % 4],
                    )
                }
                GroupNode(id.node(), "Prisma · flowing tail", strands, transform = Transform(pivot = Vec2(755.0, 570.0))).also { tailGroupId = it.id; add(it) }
            }
            // Each far hoof is placed 7 right of the leg's x, at y 788.
            if (stage >= 3) for ((index, x) in listOf(780.0, 940.0).withIndex()) {
                add(curve("Far leg $index", listOf(Vec2(x, 610.0), Vec2(x + 8.0, 690.0), Vec2(x - 15.0, 783.0), Vec2(x + 25.0, 791.0), Vec2(x + 55.0, 689.0), Vec2(x + 43.0, 608.0)), fill = 0xFFE9A78F, closed = true))
                add(e("Far hoof $index", x + 7.0, 788.0, 24.0, 11.0, 0xFFC87E83, plum))
            }
            if (stage >= 2) add(e("Prisma · peach body", 870.0, 580.0, 137.0, 84.0, peach, plum))
            if (stage >= 3) {
                val neck = curve("Proud neck", listOf(Vec2(935.0, 550.0), Vec2(960.0, 452.0), Vec2(995.0, 397.0), Vec2(1052.0, 432.0), Vec2(1030.0, 551.0), Vec2(981.0, 630.0)), fill = peach, closed = true)
                add(neck)
                // Each near leg gets its own group, pivoting at (x+24, 618) near the top of the
                // leg. For x 805 that pivot is (829,618), so a rotation track swings the leg from
                // there.
                for ((index, x) in listOf(805.0, 962.0).withIndex()) {
                    val legId = id.node()
                    val leg = GroupNode(legId, "Prisma · near leg $index", listOf(
                        curve("Near leg outline", listOf(Vec2(x, 614.0), Vec2(x + 15.0, 700.0), Vec2(x - 6.0, 805.0), Vec2(x + 36.0, 810.0), Vec2(x + 55.0, 698.0), Vec2(x + 48.0, 615.0)), fill = peach, closed = true),
                        e("Rose hoof", x + 16.0, 806.0, 27.0, 13.0, 0xFFDC9696, plum),
                    ), transform = Transform(pivot = Vec2(x + 24.0, 618.0)))
                    add(leg)
                    // Only the second leg, at x 962, is kept as a rotation target.
                    if (index == 1) frontLegGroupId = leg.id
                }
            }
            if (stage >= 4) {
                add(curve("Prisma · head outline", listOf(Vec2(978.0, 405.0), Vec2(973.0, 341.0), Vec2(1012.0, 298.0), Vec2(1062.0, 308.0), Vec2(1094.0, 355.0), Vec2(1132.0, 384.0), Vec2(1115.0, 414.0), Vec2(1052.0, 432.0), Vec2(1000.0, 433.0)), fill = peach, closed = true))
                add(curve("Pointed ear", listOf(Vec2(986.0, 329.0), Vec2(976.0, 250.0), Vec2(1021.0, 303.0)), fill = peach, closed = true))
                add(curve("Ear velvet", listOf(Vec2(993.0, 306.0), Vec2(986.0, 273.0), Vec2(1008.0, 305.0)), fill = 0xFFE69DAD, stroke = null, closed = true))
                add(e("Muzzle glow", 1102.0, 395.0, 28.0, 18.0, 0xFFFFDAC4))
                add(e("Nostril", 1114.0, 383.0, 3.0, 4.0, plum))
                add(curve("Quiet smile", listOf(Vec2(1084.0, 409.0), Vec2(1098.0, 414.0), Vec2(1111.0, 407.0)), stroke = plum, width = 2.5))
            }
            if (stage >= 5) {
                val strands = List(7) { index ->
                    ribbon(
                        "Mane ribbon ${index + 1}",
                        listOf(Vec2(1055.0 - index * 5.0, 307.0 - index * 6.0), Vec2(1010.0 - index * 5.0, 280.0 - index * 3.0), Vec2(965.0 - index * 6.0, 333.0 + index * 7.0), Vec2(946.0 - index * 9.0, 422.0 + index * 13.0), Vec2(910.0 - index * 12.0, 484.0 + index * 10.0)),
                        width = 19.0,
                        color = palette[index % 4],
                    )
                }
                // The mane pivots at (1015,305), close to the strand roots.
                GroupNode(id.node(), "Prisma · ribbon mane", strands, transform = Transform(pivot = Vec2(1015.0, 305.0))).also { maneGroupId = it.id; add(it) }
                // The forelock is an open lilac stroke, 17 wide, with no fill.
                add(curve("Forelock", listOf(Vec2(988.0, 321.0), Vec2(1027.0, 287.0), Vec2(1074.0, 310.0), Vec2(1085.0, 341.0)), stroke = lilac, width = 17.0))
            }
            // From stage 12, the eyes become a looping 8 fps FrameSequenceNode. The closed eye
            // sits in the middle frame, whose value is 2 against 16 and 9 for the open-eye frames.
            // Stages 6 to 11 show a static open-eye group instead. Each call to eye builds fresh
            // nodes with new ids.
            if (stage >= 6) add(if (stage >= 12) FrameSequenceNode(id.node(), "Prisma · blink", listOf(Frame(id.id("f"), 16, eye(false)), Frame(id.id("f"), 2, eye(true)), Frame(id.id("f"), 9, eye(false))), fps = 8.0, playback = Playback.Loop) else GroupNode(id.node(), "Prisma · eyes", eye(false)))
            // i % 2 * 7 groups as (i % 2) * 7, so the gems sit at (1020,394), (1031,401) and
            // (1042,394), in palette colours 0 to 2.
            if (stage >= 6) repeat(3) { i -> add(p("Cheek gem $i", Primitives.polygon(Vec2(1020.0 + i * 11.0, 394.0 + i % 2 * 7.0), 5.0, 4, 0.0, id), palette[i % 4], null)) }
            if (stage >= 7) {
                val disk = e("Crest circle", 860.0, 570.0, 24.0, 24.0, 0xFFF7CB7C, plum)
                val cut = p("Crest star cutter", Primitives.star(Vec2(860.0, 570.0), 16.0, 7.0, 5, 0.0, id), 0xFFFFF5CE, null)
                // The disk and the star cutter, both centred at (860,570), are kept as the
                // operands of a Subtract node rather than being merged. The node's own Style gives
                // the crest its colours.
                add(BooleanNode(id.node(), "Prisma · editable star crest", BooleanOp.Subtract, listOf(disk, cut), Style(Paint(0xFFF7CB7C), Paint(plum), 2.0)))
            }
            // The highlight is added after the boolean node and sits outside it.
            if (stage >= 7) add(e("Crest highlight", 849.0, 558.0, 4.0, 5.0, 0xFFFFF8DC))
        }
        // At stages 0 and 1 this group has no children but still exists, and the stage-10 glide
        // attaches to its id.
        val pony = GroupNode(id.node(), "Prisma · select whole pony", body)
        val nodes = buildList {
            add(background)
            add(pony)
            // These practice nodes exist only at exactly stage 9. comparison strips every
            // top-level node whose name begins with "Silk " to make the before state.
            if (stage == 9) {
                val practice = curve("Practice silk curve", listOf(Vec2(1050.0, 870.0), Vec2(1225.0, 750.0), Vec2(1450.0, 870.0)), stroke = 0xFFAA77C4, width = 7.0)
                add(practice)
                // Guides and grips are drawn at anchor.p + handle for each handle longer than 1.
                // On the practice curve every handle passes: the first anchor's are (-31.5,21.6)
                // and (31.5,-21.6), the middle anchor's (±72,0), and the last anchor's
                // ±(40.5,21.6). That gives six guides, six grips and three anchor squares.
                practice.geometry.contours.first().anchors.forEach { anchor ->
                    listOf(anchor.inH, anchor.outH).filter { it.length > 1.0 }.forEach { handle ->
                        add(line("Silk handle guide", listOf(anchor.p, anchor.p + handle), 0xFF8A6999, 2.0))
                        add(e("Silk handle grip", (anchor.p + handle).x, (anchor.p + handle).y, 5.0, 5.0, 0xFFE5B2D2, plum))
                    }
                    // A 12×12 square centred on the anchor.
                    add(p("Silk anchor", Primitives.rectangle(anchor.p.x - 6.0, anchor.p.y - 6.0, 12.0, 12.0, id), 0xFFFFFFFF, plum, 2.0))
                }
            }
            if (stage >= 8) {
                // The Cyrine group goes at the top level, after the pony and any practice nodes.
                val cyrine = buildList {
                    add(curve("Cyrine hair silhouette", listOf(Vec2(335.0, 427.0), Vec2(325.0, 339.0), Vec2(386.0, 288.0), Vec2(451.0, 320.0), Vec2(475.0, 435.0), Vec2(440.0, 481.0), Vec2(354.0, 468.0)), fill = 0xFF684252, closed = true))
                    add(curve("Cyrine lilac dress", listOf(Vec2(354.0, 470.0), Vec2(437.0, 470.0), Vec2(467.0, 650.0), Vec2(326.0, 650.0)), fill = 0xFFC5A0D9, closed = true))
                    add(e("Cyrine face", 396.0, 391.0, 53.0, 68.0, 0xFFF0BDA4, plum))
                    add(curve("Hair fringe", listOf(Vec2(343.0, 379.0), Vec2(359.0, 322.0), Vec2(416.0, 322.0), Vec2(447.0, 362.0), Vec2(394.0, 348.0)), fill = 0xFF79505C, closed = true))
                    for (x in listOf(375.0, 420.0)) {
                        add(e("Cyrine eye", x, 393.0, 9.0, 12.0, 0xFFFFFAEC))
                        add(e("Cyrine pupil", x + 2.0, 395.0, 4.0, 8.0, plum))
                        add(e("Cyrine eye glint", x + 3.0, 391.0, 2.0, 3.0, 0xFFFFFFFF))
                    }
                    add(curve("Cyrine smile", listOf(Vec2(380.0, 423.0), Vec2(397.0, 433.0), Vec2(413.0, 421.0)), stroke = plum, width = 3.0))
                    // The arm ends at (545,494), next to the lower end (545,495) of the wand
                    // handle, which rises to the star's centre at (555,465).
                    add(ribbon("Cyrine arm reaching", listOf(Vec2(436.0, 495.0), Vec2(491.0, 530.0), Vec2(545.0, 494.0)), 19.0, 0xFFF0BDA4))
                    add(p("Cyrine star wand", Primitives.star(Vec2(555.0, 465.0), 22.0, 10.0, 5, 0.0, id), 0xFFFFD280, plum))
                    add(line("Wand handle", listOf(Vec2(545.0, 495.0), Vec2(555.0, 465.0)), 0xFFF2D7A6, 5.0))
                    for (x in listOf(368.0, 420.0)) {
                        // With only two points, both anchors get the same tangent: 0.18 of
                        // (-8,80), which is (-1.44,14.4). Each leg is therefore nearly straight.
                        add(ribbon("Cyrine leg", listOf(Vec2(x, 649.0), Vec2(x - 8.0, 729.0)), 17.0, 0xFFF0BDA4))
                        add(e("Cyrine shoe", x - 6.0, 735.0, 23.0, 12.0, 0xFF82599A, plum))
                    }
                    add(p("Hair star", Primitives.star(Vec2(344.0, 354.0), 13.0, 6.0, 5, 0.0, id), 0xFFFFD280, null))
                }
                add(GroupNode(id.node(), "Cyrine · garden guide", cyrine))
            }
            if (stage >= 13) {
                // Six frames of 15 sparkles. x steps by 34 from 590 to 1066, and y follows a sine
                // shifted by 0.45 per frame. Size 7 + (sparkle+frame) % 4 and palette index
                // (sparkle+frame) % 4 each advance by one per frame.
                val frames = List(6) { frameIndex ->
                    Frame(id.id("f"), 2, List(15) { sparkle ->
                        p(
                            "Magic sparkle $sparkle",
                            Primitives.star(Vec2(590.0 + sparkle * 34.0, 315.0 + kotlin.math.sin(sparkle * .7 + frameIndex * .45) * 55.0), 7.0 + (sparkle + frameIndex) % 4, 3.0, 4, frameIndex * 0.15, id),
                            palette[(sparkle + frameIndex) % 4],
                            null,
                        )
                    })
                }
                // The sequence starts at 1_000_000, the same start time used by the glide and the
                // rotation tracks.
                add(
                    FrameSequenceNode(
                        id.node(),
                        "Garden magic · six drawings",
                        frames,
                        fps = 8.0,
                        startUs = 1_000_000,
                    ),
                )
            }
        }
        // The id and title mark a reference stage or the learner's starter. LessonText picks the
        // English, French or Spanish title by language. The artboard matches the sky rectangle's
        // size and colour.
        var document = Document(
            id = if (finished) "prisma-reference-$stage" else "prisma-starter",
            name = LessonText(
                if (finished) "Cyrine & Prisma · sky garden" else "My Cyrine & Prisma adventure",
                if (finished) "Cyrine et Prisma · jardin céleste" else "Mon aventure Cyrine et Prisma",
                if (finished) "Cyrine y Prisma · jardín celeste" else "Mi aventura Cyrine y Prisma",
            ).at(language),
            intent = ProjectIntent.Animation,
            artboard = Artboard(1600.0, 1000.0, Paint(0xFFF7E8F3)),
            nodes = nodes,
            nextId = id.next,
        )
        // The glide is added only after the Document exists, because Edits takes a document and
        // returns a new one together with a reference to the added node.
        if (stage >= 10) {
            // The guide runs from the body centre (870,580) to (1020,565), shaped by an out handle
            // (70,-100) and an in handle (-65,-80), with the MotionGuide role. attach binds the
            // whole pony group to it: start 1_000_000, length 3_000_000, ease in-out, ping-pong.
            // getOrThrow makes a failed attach throw, and first keeps the updated document.
            val bridge = Edits.addNew(document) { gen -> PathNode(gen.node(), "Prisma · garden glide", PathGeometry.of(Contour(gen.contour(), listOf(Anchor(gen.anchor(), Vec2(870.0, 580.0), outH = Vec2(70.0, -100.0)), Anchor(gen.anchor(), Vec2(1020.0, 565.0), Vec2(-65.0, -80.0))))), Style(stroke = Paint(0xFFE3A4CD)), role = PathRole.MotionGuide) }
                .let { (next, ref) -> Edits.attach(next, pony.id, ref) { it.copy(startUs = 1_000_000, durationUs = 3_000_000, easing = Easing.EASE_IN_OUT, playback = Playback.PingPong, repeats = 0) }.getOrThrow().first }
            document = bridge
        }
        if (stage >= 11) {
            // Ids continue from the nextId that the glide edit returned, and rigIds.next is
            // written back below.
            val rigIds = IdGen(document.nextId)
            // Each track holds 0 until 1_000_000 and peaks at 2_500_000. At 4_000_000 it reaches
            // the opposite side at 0.4 of that amplitude, and it returns to 0 by 6_000_000. Tail
            // goes 0.15 then -0.06, mane -0.07 then 0.028, front leg -0.24 then 0.096.
            // listOfNotNull drops a track whose group was never built, but from stage 11 all three
            // groups exist.
            val tracks = listOfNotNull(
                tailGroupId?.let { target -> KeyframeTrack(rigIds.id("track"), target, AnimProperty.Rotation, listOf(Keyframe(0, 0.0), Keyframe(1_000_000, 0.0), Keyframe(2_500_000, 0.15, Easing.EASE_IN_OUT), Keyframe(4_000_000, -0.15 * 0.4, Easing.EASE_IN_OUT), Keyframe(6_000_000, 0.0, Easing.EASE_IN_OUT))) },
                maneGroupId?.let { target -> KeyframeTrack(rigIds.id("track"), target, AnimProperty.Rotation, listOf(Keyframe(0, 0.0), Keyframe(1_000_000, 0.0), Keyframe(2_500_000, -0.07, Easing.EASE_IN_OUT), Keyframe(4_000_000, 0.07 * 0.4, Easing.EASE_IN_OUT), Keyframe(6_000_000, 0.0, Easing.EASE_IN_OUT))) },
                frontLegGroupId?.let { target -> KeyframeTrack(rigIds.id("track"), target, AnimProperty.Rotation, listOf(Keyframe(0, 0.0), Keyframe(1_000_000, 0.0), Keyframe(2_500_000, -0.24, Easing.EASE_IN_OUT), Keyframe(4_000_000, 0.24 * 0.4, Easing.EASE_IN_OUT), Keyframe(6_000_000, 0.0, Easing.EASE_IN_OUT))) },
            )
            // This track list replaces whatever tracks the document held.
            document = document.copy(nextId = rigIds.next, animation = document.animation.copy(tracks = tracks))
        }
        // Every stage, the starter included, gets the 8_000_000 timeline, which runs past the last
        // keyframe at 6_000_000.
        return document.copy(animation = document.animation.copy(durationUs = 8_000_000))
    }
}
