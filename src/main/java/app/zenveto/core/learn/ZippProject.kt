/*
 * Builds a sample Document in numbered stages: a locked scenery layer is always present, and
 * higher stages add Zipp's parts, the gates, Lilia, a practice stroke, a motion route, rotation
 * tracks and frame sequences. Private helpers turn point lists and primitives into styled path,
 * construction and group nodes. Every helper draws its ids from the one IdGen that build creates
 * per call, so node ids depend on the order in which parts are built. build fills the scene list
 * first, then creates the Document, then applies the route attachment and keyframe tracks to it.
 * comparison calls build to produce the before and after documents for a lesson step.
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
import kotlin.math.sin

/** Editable Lilia & Zipp sample project, built up step by step. */
object ZippProject {
    /**
     * Shared end point of the path helpers: wraps one contour in a PathNode with a fresh node id.
     * A null fill or stroke leaves that paint out of the Style, and the stroke defaults to plum at
     * width 3.0.
     */
    private fun buildPath(
        plum: Long,
        ids: IdGen,
        name: String,
        c: Contour,
        fill: Long? = null,
        stroke: Long? = plum,
        w: Double = 3.0,
    ): PathNode {
        val node = ids.node()
        return PathNode(
            node,
            name,
            PathGeometry.of(c),
            Style(fill?.let(::Paint), stroke?.let(::Paint), w),
        )
    }

    /**
     * Builds a smooth curve through pts by giving every anchor handles parallel to the line
     * joining its neighbours. The anchor and contour ids are drawn before buildPath draws the node
     * id.
     */
    private fun buildCurve(
        plum: Long,
        ids: IdGen,
        name: String,
        pts: List<Vec2>,
        fill: Long? = null,
        stroke: Long? = plum,
        w: Double = 3.0,
        closed: Boolean = false,
    ): PathNode {
        // Example for the open points (0,0), (100,0), (200,50): the middle anchor gets the tangent
        // ((200,50) - (0,0)) * 0.18 = (36,9), so its handles are (-36,-9) and (36,9).
        val anchors = pts.mapIndexed { i, p ->
            val prev = pts[if (i == 0) if (closed) pts.lastIndex else 0 else i - 1]
            // Likewise the last point of an open curve is its own successor. A single-point list
            // therefore gets a zero tangent, and an empty list gives a contour with no anchors.
            val next = pts[if (i == pts.lastIndex) if (closed) 0 else i else i + 1]
            val tangent = (next - prev) * 0.18
            // The first handle is the negated tangent and the second is the tangent itself, so the
            // two handles point in opposite directions along one line.
            Anchor(ids.anchor(), p, tangent * -1.0, tangent)
        }
        return buildPath(plum, ids, name, Contour(ids.contour(), anchors, closed), fill, stroke, w)
    }

    /**
     * Takes ids before plum, unlike buildPath and buildCurve. Here c is the fill, and the outline
     * is left out unless stroke is passed.
     */
    private fun buildEllipse(
        ids: IdGen,
        plum: Long,
        name: String,
        x: Double,
        y: Double,
        rx: Double,
        ry: Double,
        c: Long,
        stroke: Long? = null,
    ): PathNode =
        buildPath(
            plum,
            ids,
            name,
            Primitives.ellipse(Vec2(x, y), rx, ry, 0.0, ids),
            c,
            stroke,
        )

    /**
     * Open polyline with no fill, stroked in c, for short straight details such as lane markers,
     * posts and stripes.
     */
    private fun buildLine(
        ids: IdGen,
        plum: Long,
        name: String,
        pts: List<Vec2>,
        c: Long,
        w: Double = 3.0,
    ): PathNode =
        buildPath(plum, ids, name, Primitives.polyline(pts, false, ids), null, c, w)

    /**
     * Makes a thick limb or tail: a ConstructionNode sweeps the smooth guide to the given width
     * with round caps, and a light curve shifted slightly up and left is grouped with it as a
     * highlight.
     */
    private fun buildRibbon(
        ids: IdGen,
        plum: Long,
        name: String,
        pts: List<Vec2>,
        width: Double,
        c: Long,
    ): GroupNode {
        // The curve is built only to reuse its smoothed contour as the construction guide; the ids
        // it consumed still advance the generator.
        val guide = buildCurve(plum, ids, name, pts, stroke = c)
            .geometry.contours.first()
        // The construction node is filled with the ribbon colour and outlined in plum at 1.5.
        val base =
            ConstructionNode(
                ids.node(),
                name,
                ConstructionSpec(guide, width, startCap = Cap.Round, endCap = Cap.Round),
                Style(Paint(c), Paint(plum), 1.5),
            )
        // Each guide point is offset by (-2,-3), so the highlight runs parallel to the ribbon's
        // upper-left edge.
        val shine = buildCurve(
            plum,
            ids,
            "$name · silk highlight",
            pts.map { it + Vec2(-2.0, -3.0) },
            stroke = 0xFFFFF4F8L,
            w = 2.5,
        )
        return GroupNode(ids.node(), name, listOf(base, shine))
    }

    /**
     * Returns the eye drawing for one frame: a single plum curve when blink is true, otherwise
     * four stacked ellipses (white, iris, pupil, glint). Each call builds new nodes with new ids,
     * so frames never share nodes.
     */
    private fun buildEyes(
        plum: Long,
        ids: IdGen,
        blink: Boolean,
    ): List<SceneNode> =
        if (blink) {
            listOf(
                buildCurve(
                    plum,
                    ids,
                    "Zipp closed eye",
                    listOf(Vec2(1085.0, 450.0), Vec2(1103.0, 441.0), Vec2(1121.0, 449.0)),
                    stroke = plum,
                    w = 4.0,
                ),
            )
        } else {
            listOf(
                buildEllipse(ids, plum, "Zipp eye white", 1100.0, 444.0, 23.0, 29.0, 0xFFFFF9EEL, plum),
                buildEllipse(ids, plum, "Teal iris", 1109.0, 447.0, 13.0, 20.0, 0xFF5C9293L),
                buildEllipse(ids, plum, "Zipp pupil", 1112.0, 449.0, 7.0, 15.0, plum),
                buildEllipse(ids, plum, "Zipp eye glint", 1115.0, 436.0, 5.0, 6.0, 0xFFFFFFFFL),
            )
        }

    /** Builds the project at [stage] (0..15) when [finished], otherwise the starter document. */
    fun build(
        finished: Boolean,
        language: String = "en",
        stage: Int = 15,
    ): Document {
        // A finished build clamps stage into 0..15, so a stage of 20 gives 15 and -3 gives 0. The
        // starter always uses step 1, which holds only the scenery and an empty Zipp group,
        // because Zipp's first parts need step 2.
        val step = if (finished) stage.coerceIn(0, 15) else 1
        // A new generator per call makes repeated builds at the same stage hand out the same ids.
        val ids = IdGen()
        // Outline colour passed to every helper in this build.
        val plum = 0xFF47435CL
        val bgParts = mutableListOf<SceneNode>()
        bgParts +=
            buildPath(
                plum,
                ids,
                "Peach morning sky",
                Primitives.rectangle(0.0, 0.0, 1600.0, 1000.0, ids),
                0xFFF4E0D7L,
                null,
            )
        // Four concentric halos shrink by 30 each: radii 155, 125, 95 and 65 around (1260,190).
        listOf(0xFFF6D9C6L, 0xFFF7CFABL, 0xFFFFD9A3L, 0xFFFFEDC8L).forEachIndexed { i, c ->
            bgParts +=
                buildEllipse(ids, plum, "Sun halo $i", 1260.0, 190.0, 155.0 - i * 30, 155.0 - i * 30, c)
        }
        // Cloud i sits at x = 50 + 265i, and its height cycles through three rows; cloud 4, for
        // example, is at (1110, 310). The crest and puff are offset from the body centre.
        repeat(7) { i ->
            val x = 50 + i * 265.0
            val y = 200 + (i % 3) * 110.0
            val node = ids.node()
            val parts =
                listOf(
                    buildEllipse(ids, plum, "Cloud body", x, y, 110.0, 25.0, 0xFFFFF6EDL),
                    buildEllipse(ids, plum, "Cloud crest", x - 25, y - 23, 43.0, 37.0, 0xFFFFF6EDL),
                    buildEllipse(ids, plum, "Cloud puff", x + 35, y - 14, 34.0, 30.0, 0xFFFFF6EDL),
                )
            bgParts += GroupNode(node, "Distant cloud $i", parts)
        }
        bgParts +=
            buildCurve(
                plum,
                ids,
                "Far floating island",
                listOf(
                    Vec2(-70.0, 650.0), Vec2(350.0, 565.0), Vec2(830.0, 670.0), Vec2(1250.0, 530.0),
                    Vec2(1680.0, 610.0), Vec2(1570.0, 760.0), Vec2(300.0, 795.0),
                ),
                0xFFC7C2D2L,
                null,
                closed = true,
            )
        bgParts +=
            buildCurve(
                plum,
                ids,
                "Cloud circuit platform",
                listOf(
                    Vec2(-80.0, 820.0), Vec2(400.0, 770.0), Vec2(1000.0, 835.0),
                    Vec2(1680.0, 720.0), Vec2(1650.0, 1100.0), Vec2(-80.0, 1100.0),
                ),
                0xFF8DB5B1L,
                null,
                closed = true,
            )
        // A very wide open stroke forms the lane surface that the markers lie on.
        bgParts += buildCurve(plum, ids, "Racing lane", listOf(Vec2(-100.0, 872.0), Vec2(430.0, 824.0), Vec2(950.0, 876.0), Vec2(1720.0, 790.0)), stroke = 0xFFFFE6B9L, w = 64.0)
        // Marker i starts at x = 120i and is 48 long. Its height follows 17·sin(0.6i), and the end
        // is 4 above the start, so the dashes follow the lane's wave.
        repeat(14) { i ->
            bgParts +=
                buildLine(
                    ids,
                    plum,
                    "Lane marker $i",
                    listOf(Vec2(i * 120.0, 877 + 17 * sin(i * 0.6)), Vec2(i * 120.0 + 48, 873 + 17 * sin(i * 0.6))),
                    0xFFF7F6E9L,
                    4.0,
                )
        }
        // Grass blades are spaced 190 apart and alternate between base heights 960 and 975. Each
        // flower sits at the blade's tip, (x+30, y-52).
        repeat(9) { i ->
            val x = 50 + i * 190.0
            val y = 960 + (i % 2) * 15.0
            bgParts +=
                buildCurve(
                    plum,
                    ids,
                    "Circuit grass $i",
                    listOf(Vec2(x, y), Vec2(x + 12, y - 37), Vec2(x + 30, y - 52)),
                    stroke = 0xFF548A87L,
                    w = 4.0,
                )
            bgParts +=
                buildEllipse(
                    ids,
                    plum,
                    "Circuit flower $i",
                    x + 30,
                    y - 52,
                    8.0,
                    7.0,
                    0xFFEFC5B2L,
                )
        }
        // All scenery goes into one group marked as a layer and locked; this group is the first
        // entry of the document's node list at every step.
        val bgNode = ids.node()
        val scenery: SceneNode =
            GroupNode(
                bgNode,
                "Cloud Circuit · locked scenery",
                bgParts,
                isLayer = true,
                locked = true,
            )

        // Top-level list order is scenery, Zipp, then the gates, Lilia, the practice stroke and
        // the wind trail, as their stages allow.
        val nodes = mutableListOf<SceneNode>(scenery)
        val zippParts = mutableListOf<SceneNode>()

        // These hold the ids of the second leg group and the tail group for the rotation tracks;
        // they stay null below step 3.
        var headId: String? = null
        var broomId: String? = null
        // This block runs before the step-2 block, so when both apply, the tail and legs come
        // ahead of the body in Zipp's child list.
        if (step >= 3) {
            val broomNode = ids.node()
            val bParts =
                listOf(
                    buildRibbon(
                        ids,
                        plum,
                        "Tail open guide",
                        listOf(Vec2(810.0, 610.0), Vec2(700.0, 555.0), Vec2(647.0, 627.0), Vec2(575.0, 585.0)),
                        29.0,
                        0xFFEFAD7AL,
                    ),
                )
            // The pivot is the tail guide's first point, where the tail meets the body.
            val broom = GroupNode(broomNode, "Zipp · ribbon tail", bParts, transform = Transform(pivot = Vec2(810.0, 610.0)))
            broomId = broom.id
            zippParts += broom
            // Builds two legs at x 874 and 1035. Each leg group's pivot is its guide's top point
            // (bx, 665), and the paw ellipse and detail line are offset from bx.
            listOf(874.0, 1035.0).forEachIndexed { li, bx ->
                val legNode = ids.node()
                val leg =
                    GroupNode(
                        legNode,
                        "Zipp · running leg $li",
                        listOf(
                            buildRibbon(
                                ids,
                                plum,
                                "Leg centre guide",
                                listOf(Vec2(bx, 665.0), Vec2(bx - 20, 720.0), Vec2(bx + 15, 765.0)),
                                25.0,
                                0xFFF0A078L,
                            ),
                            buildEllipse(ids, plum, "Cream running paw", bx + 27, 774.0, 39.0, 17.0, 0xFFFFE3B5L, plum),
                            buildLine(ids, plum, "Paw detail", listOf(Vec2(bx + 32, 769.0), Vec2(bx + 33, 780.0)), plum, 2.0),
                        ),
                        transform = Transform(pivot = Vec2(bx, 665.0)),
                    )
                // Only the second leg (li == 1) is recorded for the swing track.
                if (li == 1) headId = leg.id
                zippParts += leg
            }
        }

        // Step 2 adds the body ellipse, belly, closed head curve, ear, ear velvet and muzzle.
        if (step >= 2) {
            zippParts += buildEllipse(ids, plum, "Zipp · rounded runner body", 935.0, 602.0, 142.0, 106.0, 0xFFED9A79L, plum)
            zippParts += buildEllipse(ids, plum, "Warm cream belly", 972.0, 642.0, 85.0, 53.0, 0xFFFFDAB0L)
            zippParts +=
                buildCurve(
                    plum,
                    ids,
                    "Zipp · curious head",
                    listOf(
                        Vec2(1006.0, 550.0), Vec2(989.0, 437.0), Vec2(1043.0, 379.0), Vec2(1125.0, 397.0),
                        Vec2(1176.0, 452.0), Vec2(1226.0, 472.0), Vec2(1204.0, 518.0), Vec2(1110.0, 554.0),
                    ),
                    0xFFF4AE86L,
                    closed = true,
                )
            zippParts += buildCurve(plum, ids, "Small round ear", listOf(Vec2(1010.0, 427.0), Vec2(998.0, 352.0), Vec2(1043.0, 330.0), Vec2(1066.0, 395.0)), 0xFFEBA184L, closed = true)
            zippParts += buildEllipse(ids, plum, "Ear velvet", 1030.0, 378.0, 13.0, 24.0, 0xFFD78184L)
            zippParts += buildEllipse(ids, plum, "Cream muzzle", 1182.0, 494.0, 33.0, 21.0, 0xFFFFDDB5L)
        }
        // Five overlapping shell plates 47 apart, starting at x = 823, each with its own colour
        // from the list by index, plus a highlight stroke inside each plate.
        if (step >= 4) {
            repeat(5) { i ->
                val x = 823 + i * 47.0
                zippParts +=
                    buildCurve(
                        plum,
                        ids,
                        "Layered shell plate $i",
                        listOf(Vec2(x - 22, 610.0), Vec2(x - 38, 502.0), Vec2(x + 2, 450.0), Vec2(x + 45, 499.0), Vec2(x + 48, 608.0)),
                        listOf(0xFFBC777BL, 0xFFC98783L, 0xFFD99788L, 0xFFE5A58FL, 0xFFF1B99AL)[i],
                        closed = true,
                    )
                zippParts +=
                    buildCurve(
                        plum,
                        ids,
                        "Shell highlight $i",
                        listOf(Vec2(x - 15, 557.0), Vec2(x - 14, 499.0), Vec2(x + 3, 479.0)),
                        stroke = 0xFFFBD4B8L,
                        w = 3.0,
                    )
            }
        }
        // The BooleanNode takes the circle first and the slot second, so Subtract works on the
        // circle. The node has its own Style, alongside the fills of its two children.
        if (step >= 5) {
            // Editable subtract: the badge circle minus the slot.
            val shellCircle = buildEllipse(ids, plum, "Wind badge circle", 954.0, 635.0, 31.0, 31.0, 0xFFB8DAD1L, plum)
            val wind = buildPath(plum, ids, "Wind badge slot", Primitives.rectangle(942.0, 607.0, 15.0, 49.0, ids), 0xFFFEF0D4L, null)
            zippParts +=
                BooleanNode(
                    ids.node(),
                    "Zipp · editable wind badge",
                    BooleanOp.Subtract,
                    listOf(shellCircle, wind),
                    Style(Paint(0xFFB8DAD1L), Paint(plum), 2.0),
                )
        }
        // Step 6 adds the face. The eyes are a static group until step 12, when they become the
        // looping frame sequence instead.
        if (step >= 6) {
            val eyes: SceneNode =
                if (step >= 12) {
                    // Three eye frames in the order open, closed, open; the closed frame has the
                    // smallest count of the three (2 against 14 and 8).
                    FrameSequenceNode(
                        ids.node(),
                        "Zipp · confident blink",
                        listOf(
                            Frame(ids.id("f"), 14, buildEyes(plum, ids, false)),
                            Frame(ids.id("f"), 2, buildEyes(plum, ids, true)),
                            Frame(ids.id("f"), 8, buildEyes(plum, ids, false)),
                        ),
                        fps = 8.0,
                        playback = Playback.Loop,
                    )
                } else {
                    GroupNode(ids.node(), "Zipp · eye", buildEyes(plum, ids, false))
                }
            zippParts += eyes
            zippParts += buildEllipse(ids, plum, "Zipp nose", 1212.0, 474.0, 10.0, 7.0, plum)
            zippParts += buildCurve(plum, ids, "Zipp smile", listOf(Vec2(1148.0, 510.0), Vec2(1175.0, 518.0), Vec2(1191.0, 506.0)), stroke = plum, w = 3.0)
            zippParts += buildEllipse(ids, plum, "Zipp cheek", 1071.0, 493.0, 21.0, 11.0, 0xFFE08884L)
            repeat(3) { i -> zippParts += buildEllipse(ids, plum, "Cheek freckles $i", 1060 + i * 9.0, 490 + (i % 2) * 5.0, 2.5, 2.5, 0xFFFFE3BCL) }
        }
        // The Zipp group is created at every step, even when zippParts is empty; its id is the
        // target of the route attachment at step 10.
        val zippNode = ids.node()
        val zipp = GroupNode(zippNode, "Zipp · whole wind runner", zippParts)
        nodes += zipp

        // Three gates 360 apart starting at x = 620, alternating between y 320 and 340. The post,
        // pennant and star are placed relative to (x, y), and the pennant colour is picked by
        // index.
        if (step >= 7) {
            repeat(3) { i ->
                val x = 620 + i * 360.0
                val y = 320 + (i % 2) * 20.0
                val arcNode = ids.node()
                val gParts =
                    listOf(
                        buildLine(ids, plum, "Gate post", listOf(Vec2(x, y), Vec2(x, 250 + y)), 0xFF829CA7L, 6.0),
                        buildCurve(plum, ids, "Wind pennant", listOf(Vec2(x, y), Vec2(85 + x, 12 + y), Vec2(118 + x, 48 + y), Vec2(46 + x, 64 + y), Vec2(x, 50 + y)), listOf(0xFFE7BDA9L, 0xFFAFCCC9L, 0xFFC9BBD4L)[i], closed = true),
                        buildPath(plum, ids, "Gate star", Primitives.star(Vec2(45 + x, 29 + y), 13.0, 6.0, 5, 0.0, ids), 0xFFFFF3D6L, null),
                    )
                nodes += GroupNode(arcNode, "Cloud gate $i", gParts)
            }
        }
        // Lilia's parts are collected in draw-list order into one top-level group. Both eyes and
        // both legs reuse one name per pair, so names are not unique inside this group.
        if (step >= 8) {
            val p = mutableListOf<SceneNode>()
            p +=
                buildCurve(
                    plum,
                    ids,
                    "Lilia ponytail",
                    listOf(
                        Vec2(350.0, 376.0), Vec2(276.0, 331.0), Vec2(268.0, 408.0),
                        Vec2(311.0, 461.0), Vec2(337.0, 411.0),
                    ),
                    0xFF634855L,
                    closed = true,
                )
            p +=
                buildCurve(
                    plum,
                    ids,
                    "Lilia mint jacket",
                    listOf(Vec2(354.0, 512.0), Vec2(442.0, 512.0), Vec2(471.0, 672.0), Vec2(326.0, 672.0)),
                    0xFF9BCBC2L,
                    closed = true,
                )
            p += buildEllipse(ids, plum, "Lilia face", 397.0, 430.0, 58.0, 72.0, 0xFFDDA483L, plum)
            p +=
                buildCurve(
                    plum,
                    ids,
                    "Lilia swept hair",
                    listOf(Vec2(341.0, 423.0), Vec2(341.0, 357.0), Vec2(399.0, 335.0), Vec2(454.0, 378.0), Vec2(445.0, 409.0), Vec2(393.0, 383.0)),
                    0xFF73505DL,
                    closed = true,
                )
            listOf(376.0, 420.0).forEach { ex ->
                p += buildEllipse(ids, plum, "Lilia eye", ex, 433.0, 7.0, 10.0, plum)
                p += buildEllipse(ids, plum, "Lilia eye sparkle", ex + 2, 430.0, 2.0, 3.0, 0xFFFFFFFFL)
            }
            p += buildCurve(plum, ids, "Lilia smile", listOf(Vec2(379.0, 467.0), Vec2(398.0, 476.0), Vec2(417.0, 465.0)), stroke = plum, w = 2.5)
            p += buildRibbon(ids, plum, "Lilia waving arm", listOf(Vec2(443.0, 538.0), Vec2(506.0, 568.0), Vec2(553.0, 503.0)), 25.0, 0xFF9BCBC2L)
            p += buildEllipse(ids, plum, "Lilia hand", 555.0, 499.0, 15.0, 17.0, 0xFFDDA483L, plum)
            listOf(361.0, 431.0).forEach { lx ->
                p += buildRibbon(ids, plum, "Lilia leg", listOf(Vec2(lx, 667.0), Vec2(lx - 6, 747.0)), 21.0, 0xFFB5A0BCL)
                p += buildEllipse(ids, plum, "Lilia running shoe", lx + 5, 760.0, 33.0, 15.0, 0xFFF4D3AEL, plum)
                p += buildLine(ids, plum, "Shoe stripe", listOf(Vec2(lx - 5, 755.0), Vec2(lx + 18, 755.0)), 0xFFB97D81L, 4.0)
            }
            p += buildPath(plum, ids, "Lilia star clip", Primitives.star(Vec2(347.0, 391.0), 13.0, 6.0, 5, 0.2, ids), 0xFFFFDE9CL, plum)
            p += buildLine(ids, plum, "Jacket zipper", listOf(Vec2(399.0, 531.0), Vec2(399.0, 646.0)), 0xFF6D9D98L, 2.0)
            nodes += GroupNode(ids.node(), "Lilia · circuit designer", p)
        }
        // Added only when step equals 9, so it is absent both before and after that stage.
        // comparison finds it by its name prefix.
        if (step == 9) {
            // Practice stroke for editing anchors, present only at this step.
            nodes +=
                buildCurve(
                    plum,
                    ids,
                    "Practice breeze · edit anchors",
                    listOf(Vec2(580.0, 240.0), Vec2(720.0, 175.0), Vec2(870.0, 240.0)),
                    stroke = 0xFF957B9FL,
                    w = 6.0,
                )
        }
        // Wind trail: six frames of ten streaks each. Per frame f, every streak moves 5 further
        // left and its wave phase advances by 0.6, and the stroke width cycles through 3, 4 and 5
        // with (i+f).
        if (step >= 13) {
            val wind = ids.node()
            // Example: streak 0 in frame 0 runs from (585,590) to (615,585); in frame 1 it starts
            // near (580, 615.4), since 45·sin(0.6) ≈ 25.4.
            val frames =
                (0..5).map { f ->
                    Frame(
                        ids.id("f"),
                        2,
                        (0..9).map { i ->
                            buildCurve(
                                plum,
                                ids,
                                "Wind streak $i", listOf(
                                    Vec2(585 + i * 29.0 - f * 5, 590 + 45 * sin(i * 0.8 + f * 0.6)),
                                    Vec2(615 + i * 29.0 - f * 5, 585 + 45 * sin(i * 0.8 + f * 0.6)),
                                ),
                                stroke =
                                    listOf(0xFFFFF1CEL, 0xFFB7D9D1L, 0xFFD7C5E0L)[i % 3],
                                w = 3.0 + ((i + f) % 3),
                            )
                        },
                    )
                }
            // startUs of 1_000_000 matches the start given to the route attachment below.
            nodes += FrameSequenceNode(wind, "Wind trail · six drawings", frames, fps = 8.0, startUs = 1_000_000L)
        }
        // The reference id includes the clamped step, so finished stages differ in id even where
        // their content is the same; stages 13 through 15 add no further content.
        val docId = if (finished) "zipp-reference-$step" else "zipp-starter"
        // LessonText takes the English, French and Spanish titles in that order and picks one with
        // at(language).
        val title = LessonText(
            if (finished) "Lilia & Zipp · Cloud Circuit" else "My Lilia & Zipp adventure",
            if (finished) "Lilia et Zipp · circuit des nuages" else "Mon aventure Lilia et Zipp",
            if (finished) "Lilia y Zipp · circuito de nubes" else "Mi aventura Lilia y Zipp",
        ).at(language)
        // nextId takes the generator's next value, so ids created by the later edits continue
        // after those already handed out.
        var doc =
            Document(
                id = docId,
                name = title,
                intent = ProjectIntent.Animation,
                artboard = Artboard(1600.0, 1000.0, Paint(0xFFF4E0D7L)),
                nodes = nodes,
                nextId = ids.next,
            )

        val legRef = headId // second running leg group
        val tailRef = broomId

        // Motion guide route that the whole runner is attached to.
        if (step >= 10) {
            // Edits.addNew receives the document and builds the route with its own id source;
            // first holds the updated document and second is passed on to attach.
            val attachedEdits =
                Edits.addNew(doc) { path ->
                    val route = path.node()
                    val routeContour = path.contour()
                    PathNode(
                        route,
                        "Zipp · cloud sprint route",
                        PathGeometry.of(
                            Contour(
                                routeContour,
                                listOf(
                                    Anchor(path.anchor(), Vec2(935.0, 602.0), outH = Vec2(70.0, -65.0)),
                                    Anchor(path.anchor(), Vec2(1070.0, 590.0), inH = Vec2(-60.0, -45.0)),
                                ),
                            ),
                        ),
                        Style(stroke = Paint(0xFFB491BAL)),
                        PathRole.MotionGuide,
                    )
                }
            doc = attachedEdits.first
            // Attaches the whole Zipp group to the new route and sets its timing in the copy:
            // start 1_000_000, duration 3_000_000, ping-pong playback, repeats 0 and ease-in-out.
            // getOrThrow raises the failure if the attachment cannot be made.
            doc =
                Edits.attach(doc, zipp.id, attachedEdits.second) {
                    it.copy(
                        startUs = 1_000_000L,
                        durationUs = 3_000_000L,
                        playback = Playback.PingPong,
                        repeats = 0,
                        easing = Easing.EASE_IN_OUT,
                    )
                }.getOrThrow().first
        }
        // Rotation swing on the second leg and the tail.
        if (step >= 11) {
            // Track ids continue from the document's nextId, and the generator's next value is
            // written back afterwards.
            val trackIds = IdGen(doc.nextId)
            val tracks = mutableListOf<KeyframeTrack>()
            // The pairs are never null, so the pid check is what skips a missing reference. At
            // step 11 and up both ids are set, since they are assigned from step 3 on.
            listOfNotNull(legRef to -0.30, tailRef to 0.15).forEach { (pid, lift) ->
                if (pid != null) {
                    val track =
                        trackIds.id("track")
                    // Five keys: 0, lift, -0.65·lift, lift, 0. For the leg (lift -0.30) that is 0,
                    // -0.30, 0.195, -0.30, 0; for the tail (0.15) it is 0, 0.15, -0.0975, 0.15, 0.
                    tracks +=
                        KeyframeTrack(
                            track,
                            pid,
                            AnimProperty.Rotation,
                            listOf(
                                Keyframe(0, 0.0),
                                Keyframe(1_000_000, lift, Easing.EASE_IN_OUT),
                                Keyframe(2_500_000, -lift * .65, Easing.EASE_IN_OUT),
                                Keyframe(4_000_000, lift, Easing.EASE_IN_OUT),
                                Keyframe(6_000_000, 0.0, Easing.EASE_IN_OUT),
                            ),
                        )
                }
            }
            // Sets the animation's track list to these tracks instead of adding to it.
            doc =
                doc.copy(
                    nextId = trackIds.next,
                    animation = doc.animation.copy(tracks = tracks),
                )
        }
        // Applied at every step, the starter included; 8_000_000 lies past the last keyframe at
        // 6_000_000 and the end of the route attachment.
        doc = doc.copy(animation = doc.animation.copy(durationUs = 8_000_000))
        return doc
    }

    /** Returns the before or after document for [step]. */
    fun comparison(
        step: Int,
        after: Boolean,
        language: String = "en",
    ): Document {
        // Steps outside 0..15 throw IllegalArgumentException.
        require(step in 0..15)
        // Stage choice: step 9 uses stage 9 on both sides. Step 0 after uses 15. Any other step
        // after uses the step itself, and before uses step-1 but at least 1. So step 5 compares 4
        // with 5, step 0 compares 1 with 15, and step 1 compares 1 with 1.
        val current =
            build(
                true,
                language,
                stage =
                    if (step == 9) {
                        9
                    } else if (after) {
                        if (step == 0) 15 else step
                    } else {
                        (step - 1).coerceAtLeast(1)
                    },
            )
        // Only the before view of step 9 is changed; every other case returns the built document
        // as it is.
        if (step != 9 || after) return current
        // Before step 9 the practice stroke's middle anchor sits 110 units lower.
        val nodes = current.nodes.map { node ->
            if (node !is PathNode || !node.name.startsWith("Practice breeze")) return@map node
            // In each contour only the anchor at index 1 moves: its point p gets +110 in y, and
            // its handles are copied unchanged.
            node.copy(
                geometry = node.geometry.copy(
                    contours = node.geometry.contours.map { contour ->
                        contour.copy(anchors = contour.anchors.mapIndexed { anchor, value ->
                            if (anchor == 1) value.copy(p = value.p + Vec2(0.0, 110.0)) else value
                        })
                    },
                ),
            )
        }
        // Returns a copy with the changed node list; ids, animation and all other fields stay as
        // build produced them.
        return current.copy(nodes = nodes)
    }
}
