/*
 * Builds a lesson's scene Document from hand-placed coordinates, where a step number decides how
 * much of the scene exists. build assembles a locked background layer, a creature group whose
 * parts are gated by step thresholds, optional lanterns, a second character, a practice curve and
 * frame sequences. Steps 10 and up then use Edits to attach a motion guide, and steps 11 and up
 * add rotation keyframe tracks. One IdGen is threaded through every helper, so node ids follow
 * creation order, and the tracks use a second IdGen that resumes from document.nextId. comparison
 * rebuilds finished documents at chosen steps to give before and after states.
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

object NovaProject {
    // Each lesson step reveals more of the scene; the starter project shows only step 1.
    fun build(finished: Boolean, language: String = "en", stage: Int = 15): Document {
        // An unfinished build is always step 1, whatever stage says. A finished build clamps
        // stage, so 20 becomes 15 and -3 becomes 0. At step 0 only the background and an empty
        // creature group are produced.
        val step = if (finished) stage.coerceIn(0, 15) else 1
        // Every helper below takes ids from this one generator, so the order of the calls fixes
        // the ids. Inserting or reordering a call shifts the ids of every later node.
        // Document.nextId takes ids.next, so later edits continue past them.
        val ids = IdGen()
        // plum is handed to every helper, where it is the default stroke of buildPath and
        // buildCurve.
        val plum = 0xFF47395FL
        val background = buildList {
            // The rectangle spans 1600 by 1000, the same size as the Artboard declared below.
            add(buildPath(plum, ids, "Indigo velvet sky", Primitives.rectangle(0.0, 0.0, 1_600.0, 1_000.0, ids), 0xFF232449, null))
            // The halo radius shrinks by 19 per index: 145, 126, 107, 88, 69.
            repeat(5) { index ->
                val radius = 145.0 - index * 19.0
                // The colour list has exactly five entries, indexed by the repeat index. Raising
                // the repeat count above five would throw IndexOutOfBoundsException.
                add(buildEllipse(ids, plum, "Moon halo $index", 1_180.0, 180.0, radius, radius, listOf(0xFF32325BL, 0xFF454169L, 0xFF656088L, 0xFFB7ACC8L, 0xFFFFEDC9L)[index]))
            }
            // Glimmers step 43 across from x = 35, so index 36 lands at 1583. y wraps through
            // (index * 89) % 360; for example, index 5 gives 445 % 360 = 85, so y = 130.
            repeat(37) { index ->
                add(buildPath(plum, ids, "Sky glimmer $index", Primitives.star(Vec2(35.0 + index * 43, 45.0 + (index * 89) % 360), 3.0 + index % 3, 1.5, 4, 0.0, ids), 0xFFE5D8C4L, null))
            }
            // Both hills are closed shapes that run from -100 to 1700 and down to 1100, past every
            // edge of the artboard.
            add(buildCurve(plum, ids, "Far violet hill", listOf(Vec2(-100.0, 700.0), Vec2(350.0, 620.0), Vec2(800.0, 720.0), Vec2(1_300.0, 590.0), Vec2(1_700.0, 690.0), Vec2(1_700.0, 1_100.0), Vec2(-100.0, 1_100.0)), fill = 0xFF444064, stroke = null, closed = true))
            add(buildCurve(plum, ids, "Moss garden", listOf(Vec2(-100.0, 890.0), Vec2(350.0, 815.0), Vec2(900.0, 870.0), Vec2(1_700.0, 780.0), Vec2(1_700.0, 1_100.0), Vec2(-100.0, 1_100.0)), fill = 0xFF486A6B, stroke = null, closed = true))
            // Trees are 250 apart from x = 40, so tree 6 stands at 1540.
            repeat(7) { tree ->
                val x = 40.0 + tree * 250
                add(buildCurve(plum, ids, "Willow trunk $tree", listOf(Vec2(x, 900.0), Vec2(x - 10 + 25, 510.0), Vec2(x + 10 - 20, 285.0)), stroke = 0xFF49405E, width = 22.0))
                // The three branches sit 65 apart, with their ends at y = 500, 565 and 630.
                repeat(3) { branch ->
                    add(buildCurve(plum, ids, "Willow branch $tree-$branch", listOf(Vec2(x + 10, 500.0 + branch * 65), Vec2(x + 90, 435.0 + branch * 65), Vec2(x + 150, 500.0 + branch * 65)), stroke = 0xFF575370, width = 8.0))
                }
            }
            // Mushrooms are 111 apart, so mushroom 14 is at x = 1594.
            repeat(15) { mushroom ->
                val x = 40.0 + mushroom * 111
                // y swings up to 32 either side of 870. For mushroom 1, sin(1.4) ≈ 0.985, which
                // gives y ≈ 901.5.
                val y = 870.0 + sin(mushroom * 1.4) * 32.0
                add(buildLine(ids, plum, "Mushroom stem $mushroom", listOf(Vec2(x, y + 30.0), Vec2(x, y)), 0xFFB4C8AE, width = 7.0))
                add(buildEllipse(ids, plum, "Mushroom cap $mushroom", x, y, 20.0, 11.0, if (mushroom % 2 == 0) 0xFFBBA6D6 else 0xFF8BD3BF))
                // The pearl x offsets are -10, -1 and +8. dot % 2 * 4 gives y offsets of -3, +1
                // and -3.
                repeat(3) { dot -> add(buildEllipse(ids, plum, "Cap pearl $mushroom-$dot", x - 10 + dot * 9, y - 3 + dot % 2 * 4, 2.5, 2.5, 0xFFFFE8C7)) }
                add(buildCurve(plum, ids, "Fern $mushroom", listOf(Vec2(x + 27, y + 36), Vec2(x + 42, y), Vec2(x + 33, y - 25)), stroke = 0xFF81B5A2, width = 4.0))
            }
        }
        // The background becomes the first root node, wrapped in a single locked layer group.
        val root = mutableListOf<SceneNode>(
            GroupNode(ids.node(), "Lantern Grove · locked scenery", background, isLayer = true, locked = true),
        )
        // wing stays null below step 4 and tail stays null below step 3. The step 11 block uses
        // mapNotNull to drop the track of whichever is still null.
        var wing: String? = null
        var tail: String? = null
        // The tail and wing groups are added before the body, even though they unlock at later
        // steps, so they come first in the creature's child list.
        val novaParts = buildList<SceneNode> {
            if (step >= 3) {
                // The pivot equals the guide's first point, so the step 11 rotation keyframes turn
                // the tail group around that point.
                val tailGroup = GroupNode(
                    ids.node(),
                    "Nova · curling tail",
                    listOf(buildRibbon(ids, plum, "Tail centre guide", listOf(Vec2(1_090.0, 641.0), Vec2(1_220.0, 710.0), Vec2(1_300.0, 635.0), Vec2(1_270.0, 580.0), Vec2(1_235.0, 610.0)), 32.0, 0xFF9AD9C3)),
                    transform = Transform(pivot = Vec2(1_090.0, 641.0)),
                )
                tail = tailGroup.id
                add(tailGroup)
            }
            if (step >= 4) {
                val wings = buildList {
                    repeat(3) { index ->
                        val angleX = 1_110.0 + index * 43
                        val tipY = 415.0 + index * 24
                        add(buildCurve(plum, ids, "Leaf wing $index", listOf(Vec2(1_040.0, 555.0), Vec2(angleX - 8, tipY), Vec2(angleX + 80, tipY - 55), Vec2(angleX + 104, tipY + 35), Vec2(1_100.0, 570.0)), fill = listOf(0xFFD0B7E8L, 0xFFA9D9D0L, 0xFFF3D5A8L)[index], closed = true))
                        add(buildCurve(plum, ids, "Wing vein $index", listOf(Vec2(1_050.0, 550.0), Vec2(angleX + 25, tipY + 30), Vec2(angleX + 62, tipY - 14)), stroke = 0xFF7B819E, width = 2.5))
                    }
                }
                // The pivot is the shared start point of the leaves. The group id is recorded in
                // wing and used as a rotation target at step 11.
                val wingGroup = GroupNode(ids.node(), "Nova · leaf fan wing", wings, transform = Transform(pivot = Vec2(1_040.0, 555.0)))
                wing = wingGroup.id
                add(wingGroup)
            }
            // From step 2, the body, belly, paws, head, ears and forelock are all added in a
            // single block.
            if (step >= 2) {
                add(buildEllipse(ids, plum, "Nova · pear body", 980.0, 610.0, 117.0, 129.0, 0xFFA7DECC, plum))
                add(buildEllipse(ids, plum, "Soft lilac belly", 982.0, 650.0, 75.0, 71.0, 0xFFD7C8E6))
                listOf(917.0, 1_041.0).forEach { pawX ->
                    add(buildEllipse(ids, plum, "Moon paw", pawX, 736.0, 38.0, 20.0, 0xFF8DC5B8, plum))
                    // The stitch x offsets are -10, -1 and +8 around each paw centre.
                    repeat(3) { stripe -> add(buildLine(ids, plum, "Paw stitch", listOf(Vec2(pawX - 10 + stripe * 9, 735.0), Vec2(pawX - 10 + stripe * 9, 744.0)), 0xFF65998D, width = 2.0)) }
                }
                add(buildEllipse(ids, plum, "Nova · round head", 967.0, 475.0, 120.0, 103.0, 0xFFBCE8D5, plum))
                add(buildCurve(plum, ids, "Left leaf ear", listOf(Vec2(883.0, 420.0), Vec2(816.0, 341.0), Vec2(851.0, 280.0), Vec2(933.0, 391.0)), fill = 0xFFADE0CD, closed = true))
                add(buildCurve(plum, ids, "Left velvet ear", listOf(Vec2(875.0, 393.0), Vec2(841.0, 341.0), Vec2(852.0, 311.0), Vec2(912.0, 397.0)), fill = 0xFFD9BCE4, stroke = null, closed = true))
                add(buildCurve(plum, ids, "Right leaf ear", listOf(Vec2(1_005.0, 392.0), Vec2(1_095.0, 289.0), Vec2(1_132.0, 338.0), Vec2(1_067.0, 429.0)), fill = 0xFFADE0CD, closed = true))
                add(buildCurve(plum, ids, "Right velvet ear", listOf(Vec2(1_031.0, 396.0), Vec2(1_091.0, 318.0), Vec2(1_107.0, 341.0), Vec2(1_053.0, 411.0)), fill = 0xFFD9BCE4, stroke = null, closed = true))
                add(buildCurve(plum, ids, "Moon forelock", listOf(Vec2(927.0, 385.0), Vec2(948.0, 344.0), Vec2(982.0, 372.0), Vec2(1_009.0, 386.0)), fill = 0xFFD8C3E7, closed = true))
            }
            if (step >= 5) {
                // The disk has radius 35 at (981, 637), and the cutter has radius 30 offset by
                // (14, -9).
                val disk = buildEllipse(ids, plum, "Moon medallion disk", 981.0, 637.0, 35.0, 35.0, 0xFFFFD797, plum)
                val cutter = buildEllipse(ids, plum, "Crescent cutter", 995.0, 628.0, 30.0, 30.0, 0xFFDBCDE5)
                // Both ellipses stay operands of the Subtract node rather than being merged into
                // one path. The node's own Style supplies its paint.
                add(BooleanNode(ids.node(), "Nova · editable crescent", BooleanOp.Subtract, listOf(disk, cutter), Style(Paint(0xFFFFD797), Paint(plum), 2.0)))
                repeat(3) { index ->
                    add(buildPath(plum, ids, "Moonseed jewel $index", Primitives.star(Vec2(941.0 + index * 39, 681.0 + index % 2 * 9), 6.0, 2.8, 4, 0.0, ids), 0xFFFFE6B6, null))
                }
            }
            // Below step 12 the eyes form a static group. From step 12 they become a looping frame
            // sequence of open, closed and open frames with durations 14, 2 and 8.
            if (step >= 6) {
                add(
                    if (step >= 12) {
                        FrameSequenceNode(
                            ids.node(),
                            "Nova · gentle blink",
                            listOf(Frame(ids.id("f"), 14, buildEyes(plum, ids, false)), Frame(ids.id("f"), 2, buildEyes(plum, ids, true)), Frame(ids.id("f"), 8, buildEyes(plum, ids, false))),
                            8.0,
                            playback = Playback.Loop,
                        )
                    } else {
                        GroupNode(ids.node(), "Nova · eyes", buildEyes(plum, ids, false))
                    },
                )
                // The nose passes plum as its fill, with no stroke.
                add(buildEllipse(ids, plum, "Tiny plum nose", 967.0, 499.0, 9.0, 6.0, plum))
                add(buildCurve(plum, ids, "Nova smile", listOf(Vec2(948.0, 516.0), Vec2(967.0, 526.0), Vec2(986.0, 515.0)), stroke = plum, width = 3.0))
                listOf(883.0, 1_044.0).forEach { cheekX ->
                    add(buildEllipse(ids, plum, "Rose cheek", cheekX, 503.0, 18.0, 9.0, 0xFFDEADBF))
                    // The cheek light x offsets are -8, 0 and +8. The y offsets are 0, +5 and 0.
                    repeat(3) { dot -> add(buildEllipse(ids, plum, "Cheek light", cheekX - 8 + dot * 8, 500.0 + dot % 2 * 5, 2.0, 2.0, 0xFFFFEFDB)) }
                }
            }
        }
        val nova = GroupNode(ids.node(), "Nova · whole moon creature", novaParts)
        root.add(nova)
        // Lantern x runs 175 + 240 * index, from 175 to 1375. top cycles through 165, 222 and 279
        // via index % 3.
        if (step >= 7) {
            repeat(6) { index ->
                val x = 175.0 + index * 240
                val top = 165.0 + index % 3 * 57
                val lantern = buildList {
                    // The thread runs from the artboard's top edge down to 25 above the lantern
                    // centre.
                    add(buildLine(ids, plum, "Lantern thread $index", listOf(Vec2(x, 0.0), Vec2(x, top - 25.0)), 0xFF847191, width = 2.0))
                    add(buildEllipse(ids, plum, "Lantern aura $index", x, top, 35.0, 43.0, 0xFF5D546C))
                    add(buildEllipse(ids, plum, "Paper lantern $index", x, top, 22.0, 29.0, if (index % 2 == 0) 0xFFE6B993 else 0xFFB7D9C2, plum))
                    add(buildCurve(plum, ids, "Lantern rib $index", listOf(Vec2(x, top - 24.0), Vec2(x + 7.0, top), Vec2(x, top + 24.0)), stroke = 0xFFA18B9E, width = 1.8))
                    add(buildLine(ids, plum, "Lantern tassel $index", listOf(Vec2(x, top + 29.0), Vec2(x, top + 45.0)), 0xFFCFB78F, width = 3.0))
                }
                // The pivot is at the top of the thread, (x, 0).
                root.add(GroupNode(ids.node(), "Hanging lantern $index", lantern, transform = Transform(pivot = Vec2(x, 0.0))))
            }
        }
        if (step >= 8) {
            val diana = buildList<SceneNode> {
                add(buildCurve(plum, ids, "Diana hair silhouette", listOf(Vec2(322.0, 475.0), Vec2(325.0, 340.0), Vec2(400.0, 297.0), Vec2(470.0, 335.0), Vec2(487.0, 484.0)), fill = 0xFF89556C, closed = true))
                add(buildCurve(plum, ids, "Diana golden coat", listOf(Vec2(352.0, 491.0), Vec2(442.0, 491.0), Vec2(478.0, 668.0), Vec2(322.0, 668.0)), fill = 0xFFF4C487, closed = true))
                add(buildEllipse(ids, plum, "Diana face", 401.0, 410.0, 58.0, 73.0, 0xFFF1C0A6, plum))
                add(buildCurve(plum, ids, "Diana fringe", listOf(Vec2(343.0, 392.0), Vec2(354.0, 337.0), Vec2(424.0, 332.0), Vec2(457.0, 386.0), Vec2(409.0, 365.0)), fill = 0xFFA16478, closed = true))
                listOf(379.0, 426.0).forEach { eyeX ->
                    add(buildEllipse(ids, plum, "Diana eye", eyeX, 411.0, 7.0, 10.0, plum))
                    add(buildEllipse(ids, plum, "Diana eye shine", eyeX + 2, 408.0, 2.0, 3.0, 0xFFFFFFFF))
                }
                add(buildCurve(plum, ids, "Diana smile", listOf(Vec2(383.0, 446.0), Vec2(402.0, 456.0), Vec2(421.0, 444.0)), stroke = plum, width = 2.5))
                add(buildRibbon(ids, plum, "Diana reaching arm", listOf(Vec2(443.0, 518.0), Vec2(512.0, 550.0), Vec2(558.0, 497.0)), 25.0, 0xFFF4C487))
                add(buildEllipse(ids, plum, "Diana hand", 560.0, 493.0, 15.0, 17.0, 0xFFF1C0A6, plum))
                add(buildRibbon(ids, plum, "Diana scarf", listOf(Vec2(357.0, 495.0), Vec2(412.0, 505.0), Vec2(452.0, 554.0)), 16.0, 0xFFA7D7C5))
                listOf(550.0, 585.0, 620.0).forEach { y -> add(buildEllipse(ids, plum, "Coat button", 399.0, y, 4.0, 4.0, 0xFFA57F68)) }
                listOf(364.0, 432.0).forEach { bootX ->
                    add(buildRibbon(ids, plum, "Diana leg", listOf(Vec2(bootX, 666.0), Vec2(bootX - 6, 734.0)), 21.0, 0xFFBEA5CB))
                    add(buildEllipse(ids, plum, "Diana boot", bootX + 2, 750.0, 29.0, 17.0, 0xFF72546F, plum))
                }
                add(buildPath(plum, ids, "Diana leaf hairclip", Primitives.star(Vec2(350.0, 368.0), 13.0, 6.0, 4, 0.3, ids), 0xFFBDE5CD, plum))
            }
            // The Diana parts are wrapped in a single root-level group, added after the lanterns.
            root.add(GroupNode(ids.node(), "Diana · lantern keeper", diana))
        }
        // The practice curve exists only at exactly step 9. comparison finds it among the root
        // nodes by its name prefix, so renaming it breaks that lookup.
        if (step == 9) root.add(buildCurve(plum, ids, "Practice moonbeam · edit anchors", listOf(Vec2(565.0, 380.0), Vec2(680.0, 300.0), Vec2(795.0, 380.0)), stroke = 0xFFE8D4A7, width = 6.0))
        // From step 13, six frames are built, each holding 12 new stars with their own ids.
        if (step >= 13) {
            root.add(
                FrameSequenceNode(
                    ids.node(),
                    "Lantern wishes · six drawings",
                    (0..5).map { frame ->
                        Frame(
                            ids.id("f"),
                            2,
                            (0..11).map { index ->
                                buildPath(
                                    plum,
                                    ids,
                                    "Wish light $index",
                                    Primitives.star(Vec2(590.0 + index * 43, 470.0 - sin(index * 0.8 + frame * 0.45) * 65 - frame * 5), 5.0 + (index + frame) % 4, 2.5, 4, frame * 0.15, ids),
                                    listOf(0xFFFFE6B6L, 0xFFC5F1DBL, 0xFFE1C9F1L)[index % 3],
                                    null,
                                )
                            },
                        )
                    },
                    8.0,
                    1_000_000L,
                ),
            )
        }
        // A reference document's id includes its step, for example "nova-reference-7". Every
        // unfinished build shares the single id "nova-starter".
        val content = if (finished) "nova-reference-$step" else "nova-starter"
        var document = Document(
            id = content,
            name = LessonText(
                if (finished) "Diana & Nova · Lantern Grove" else "My Diana & Nova adventure",
                if (finished) "Diana et Nova · bosquet des lanternes" else "Mon aventure Diana et Nova",
                if (finished) "Diana y Nova · arboleda de faroles" else "Mi aventura Diana y Nova",
            ).at(language),
            intent = ProjectIntent.Animation,
            artboard = Artboard(1_600.0, 1_000.0, Paint(0xFF232449)),
            nodes = root,
            nextId = ids.next,
        )
        // addNew builds the route path with the document's own generator, then returns the updated
        // document together with the new path's id.
        if (step >= 10) {
            val (added, routeId) = Edits.addNew(document) { generator ->
                PathNode(
                    id = generator.node(),
                    name = "Nova · moon flight route",
                    geometry = PathGeometry.of(
                        Contour(
                            generator.contour(),
                            listOf(
                                Anchor(generator.anchor(), Vec2(980.0, 610.0), outH = Vec2(80.0, -100.0)),
                                Anchor(generator.anchor(), Vec2(1_100.0, 570.0), inH = Vec2(-60.0, -85.0)),
                            ),
                        ),
                    ),
                    style = Style(stroke = Paint(0xFFD4DDAF)),
                    role = PathRole.MotionGuide,
                )
            }
            // This binds the whole creature group to the route. The timing starts at 1,000,000 and
            // lasts 2,000,000, plays ping-pong with repeats 0, and eases in and out. getOrThrow
            // throws if attach fails.
            document = Edits.attach(added, nova.id, routeId) {
                it.copy(startUs = 1_000_000, durationUs = 3_000_000 - 1_000_000, playback = Playback.PingPong, repeats = 0, easing = Easing.EASE_IN_OUT)
            }.getOrThrow().first
        }
        if (step >= 11) {
            // This generator resumes at document.nextId, so the track ids cannot collide with node
            // ids, and its next value is written back below.
            val gen = IdGen(document.nextId)
            // The wing swings by -0.25 and the tail by 0.17. For the wing, the keyframes at 0,
            // 1,000,000, 2,500,000, 4,000,000 and 6,000,000 take the values 0, -0.25, 0.1625,
            // -0.25 and 0.
            val tracks = listOf(
                wing to -0.25,
                tail to 0.17,
            ).mapNotNull { (id, amplitude) ->
                id?.let { target ->
                    KeyframeTrack(
                        gen.id("track"),
                        target,
                        AnimProperty.Rotation,
                        listOf(
                            Keyframe(0, 0.0),
                            Keyframe(1_000_000, amplitude, Easing.EASE_IN_OUT),
                            Keyframe(2_500_000, -amplitude * 0.65, Easing.EASE_IN_OUT),
                            Keyframe(4_000_000, amplitude, Easing.EASE_IN_OUT),
                            Keyframe(6_000_000, 0.0, Easing.EASE_IN_OUT),
                        ),
                    )
                }
            }
            // This replaces the animation's tracks outright instead of appending to them.
            document = document.copy(animation = document.animation.copy(tracks = tracks), nextId = gen.next)
        }
        // Every build, the starter included, ends with an animation duration of 8,000,000.
        return document.copy(animation = document.animation.copy(durationUs = 8_000_000))
    }

    fun comparison(step: Int, after: Boolean, language: String = "en"): Document {
        // A step outside 0..15 throws IllegalArgumentException.
        require(step in 0..15)
        // For step 9, both states build step 9. For the after state, step 0 means 15, and any
        // other step builds itself. For the before state, the previous step is built with a floor
        // of 1: step 5 gives 4, and both steps 1 and 0 give 1.
        val upTo = when {
            step == 9 -> 9
            after -> if (step == 0) 15 else step
            else -> (step - 1).coerceAtLeast(1)
        }
        // Comparisons always use finished builds, so the stage value is respected instead of
        // forced to 1.
        var document = build(true, language, upTo)
        // Before step 9 is done, the practice moonbeam's middle anchor sits lower.
        if (step == 9 && !after) {
            // Only top-level nodes are searched, which is enough because the practice curve is
            // added straight to the root.
            val path = document.nodes.map { node ->
                if (node is PathNode && node.name.startsWith("Practice moonbeam")) {
                    node.copy(
                        geometry = node.geometry.copy(
                            contours = node.geometry.contours.map { contour ->
                                contour.copy(anchors = contour.anchors.mapIndexed { index, anchor -> if (index == 1) anchor.copy(p = anchor.p + Vec2(0.0, 110.0)) else anchor })
                            },
                        ),
                    )
                } else {
                    node
                }
            }
            document = document.copy(nodes = path)
        }
        return document
    }

    /**
     * A null fill or stroke leaves that Paint null. stroke defaults to plum and width defaults to
     * 3.0.
     */
    private fun buildPath(
        plum: Long,
        ids: IdGen,
        name: String,
        contour: Contour,
        fill: Long? = null,
        stroke: Long? = plum,
        width: Double = 3.0,
    ) = PathNode(
        ids.node(),
        name,
        PathGeometry.of(contour),
        Style(fill?.let(::Paint), stroke?.let(::Paint), width),
    )

    /**
     * Ellipses have no rotation and no stroke unless one is given, and they inherit buildPath's
     * 3.0 width.
     */
    private fun buildEllipse(
        ids: IdGen,
        plum: Long,
        name: String,
        x: Double,
        y: Double,
        rx: Double,
        ry: Double,
        fill: Long,
        stroke: Long? = null,
    ) = buildPath(plum, ids, name, Primitives.ellipse(Vec2(x, y), rx, ry, 0.0, ids), fill, stroke)

    /**
     * This makes an open polyline with no fill, only a stroke.
     */
    private fun buildLine(ids: IdGen, plum: Long, name: String, points: List<Vec2>, stroke: Long, width: Double = 3.0) =
        buildPath(plum, ids, name, Primitives.polyline(points, closed = false, ids = ids), null, stroke, width)

    private fun buildCurve(
        plum: Long,
        ids: IdGen,
        name: String,
        points: List<Vec2>,
        fill: Long? = null,
        stroke: Long? = plum,
        width: Double = 3.0,
        closed: Boolean = false,
    ): PathNode {
        // Each anchor's handles lie along the chord between its neighbours, scaled by 0.18, with
        // the incoming handle mirrored. An open curve uses the point itself in place of a missing
        // neighbour. For example, with (0,0), (100,0), (200,100), the middle tangent is (36, 18)
        // and the first is (18, 0). A closed curve wraps around to the opposite end instead.
        val anchors = points.mapIndexed { index, point ->
            val previous = points[if (index == 0) if (closed) points.lastIndex else 0 else index - 1]
            // With a single point, next and previous are both that point, so both handles are
            // zero.
            val next = points[if (index == points.lastIndex) if (closed) 0 else index else index + 1]
            val tangent = (next - previous) * 0.18
            Anchor(ids.anchor(), point, inH = tangent * -1.0, outH = tangent)
        }
        return buildPath(plum, ids, name, Contour(ids.contour(), anchors, closed), fill, stroke, width)
    }

    private fun buildRibbon(
        ids: IdGen,
        plum: Long,
        name: String,
        points: List<Vec2>,
        width: Double,
        color: Long,
    ): GroupNode {
        // Only the guide curve's contour is kept. Building it still uses up a node id, an anchor
        // id for each point and a contour id from ids.
        val guide = buildCurve(plum, ids, name, points, stroke = color).geometry.contours.first()
        // The construction node sweeps the guide to the given width with round caps at both ends.
        val base = ConstructionNode(
            ids.node(),
            name,
            ConstructionSpec(guide, width, startCap = Cap.Round, endCap = Cap.Round),
            Style(Paint(color), Paint(plum), 1.5),
        )
        // The highlight copies the points shifted by (-2, -3) and is a separate, thin open curve.
        val shine = buildCurve(plum, ids, "$name · silk highlight", points.map { it + Vec2(-2.0, -3.0) }, stroke = 0xFFFFF4F8, width = 2.5)
        // The group id is allocated after its children's ids.
        return GroupNode(ids.node(), name, listOf(base, shine))
    }

    /**
     * A closed eye gives one curve per eye, two nodes in total. An open eye gives four ellipses
     * per eye, eight in total, at x = 921 and 1008.
     */
    private fun buildEyes(plum: Long, ids: IdGen, closed: Boolean) = listOf(921.0, 1_008.0).flatMap { x ->
        if (closed) {
            listOf(buildCurve(plum, ids, "Closed moon eye", listOf(Vec2(x - 16.0, 472.0), Vec2(x, 461.0), Vec2(x + 16.0, 472.0)), stroke = plum, width = 4.0))
        } else {
            listOf(
                buildEllipse(ids, plum, "Eye white", x, 466.0, 22.0, 29.0, 0xFFFFF9EA, plum),
                buildEllipse(ids, plum, "Honey iris", x + 4, 470.0, 14.0, 20.0, 0xFFC4955B),
                buildEllipse(ids, plum, "Eye pupil", x + 6, 471.0, 8.0, 16.0, plum),
                buildEllipse(ids, plum, "Eye moonlight", x + 9, 461.0, 5.0, 6.0, 0xFFFFFFFF),
            )
        }
    }
}
