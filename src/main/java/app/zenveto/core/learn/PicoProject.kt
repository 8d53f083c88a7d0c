/*
 * Assembles a workshop lesson Document out of path primitives: a locked background group, a robot
 * group and, for the finished variant, a second character, a portrait, sparkle frames, a motion
 * route and keyframe tracks. Every shape is made through private builders that all end in
 * buildPath and draw their node, contour and anchor ids from one shared IdGen, so the order of
 * calls fixes the id each shape gets. The finished branch first creates the plain Document, then
 * hands it to Edits to add and attach the route. It then seeds a second IdGen from the resulting
 * nextId for the animation tracks.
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
import app.zenveto.core.path.NodeKind
import app.zenveto.core.path.PathGeometry
import app.zenveto.core.path.Primitives

/**
 * Builds the YoYo & Pico workshop lesson document: the starter scene, or the
 * finished example with the complete robot, YoYo, the portrait and animation
 * when [finished] is set.
 */
object PicoProject {

    /**
     * Returns the starter scene (background plus a robot that is only its body) when finished is
     * false; otherwise it adds the extra parts, animation and motion. language only picks the
     * document title.
     */
    fun build(finished: Boolean, language: String = "en"): Document {
        val g = IdGen()
        // Colours are packed ARGB longs whose top byte is 0xFF, fully opaque.
        val INK = 0xFF293B43L; val MINT = 0xFFACE3CBL; val COPPER = 0xFFC78859L
        val SKY = 0xFF72E4EEL
        val bg = mutableListOf<SceneNode>()
        // bg keeps shapes in the order they are pushed, and that order becomes the background
        // group's child order.
        fun push(x: SceneNode) { bg.add(x) }
        // These closures capture g and INK, so every shape in build shares one id sequence and one
        // outline colour.
        fun rect(name: String, x: Double, y: Double, w: Double, h: Double, fill: Long, radius: Double = 0.0) =
            buildRect(g, INK, name, x, y, w, h, fill, radius)
        // Passing null as stroke drops the outline, as the sun and the eyes do; otherwise it
        // defaults to INK.
        fun ellipse(name: String, cx: Double, cy: Double, rx: Double, ry: Double, fill: Long, stroke: Long? = INK) =
            buildEllipse(g, INK, name, cx, cy, rx, ry, fill, stroke)

        // Matches the 1200×800 artboard given to the Document below.
        push(rect("Back wall", 0.0, 0.0, 1200.0, 800.0, 0xFFFFE9CFL))
        push(rect("Window frame", 70.0, 65.0, 285.0, 275.0, 0xFFDBB784L, 26.0))
        push(rect("Morning sky", 84.0, 79.0, 257.0, 245.0, 0xFFB8E4E8L, 18.0))
        push(ellipse("Sun", 250.0, 140.0, 38.0, 38.0, 0xFFFFD47DL, null))
        // This line and the next cross at (210, 210) to split the window into four panes.
        push(buildLine(g, INK, "Window vertical", listOf(Vec2(210.0, 80.0), Vec2(210.0, 325.0)), 0xFFB98252L, 10.0))
        push(buildLine(g, INK, "Window horizontal", listOf(Vec2(85.0, 210.0), Vec2(340.0, 210.0)), 0xFFB98252L, 10.0))
        push(rect("Shelf", 435.0, 155.0, 650.0, 18.0, COPPER, 5.0))
        push(rect("Bench front", 0.0, 600.0, 1200.0, 200.0, 0xFFC28E64L))
        push(rect("Bench top", 0.0, 580.0, 1200.0, 30.0, 0xFFE9C59AL, 8.0))
        // Alternating offsets keep every book's bottom at 153, just above the shelf top at 155:
        // index 0 is y 88, height 65, and index 1 is y 100, height 53. Colours cycle through three
        // entries, so index 3 reuses MINT.
        repeat(6) { index -> push(rect("Sketch book ${index + 1}", 480.0 + index * 39, 88.0 + (index % 2) * 12, 30.0, 65.0 - (index % 2) * 12, listOf(MINT, COPPER, 0xFFD7B6EBL)[index % 3], 3.0)) }
        push(ellipse("Plant pot", 995.0, 120.0, 28.0, 33.0, COPPER))
        // Leaves step 16 to the right, and odd ones sit 14 higher: x 970/986/1002/1018, y
        // 72/58/72/58.
        repeat(4) { index -> push(ellipse("Leaf ${index + 1}", 970.0 + index * 16, 72.0 - (index % 2) * 14, 14.0, 29.0, 0xFF75AD8BL)) }
        push(rect("Window sill", 57.0, 331.0, 310.0, 15.0, 0xFFE3C49AL, 6.0))
        push(buildLine(g, INK, "Soft window reflection", listOf(Vec2(115.0, 103.0), Vec2(160.0, 103.0), Vec2(115.0, 156.0)), 0xFFE8FBF4L, 5.0))
        push(rect("Shelf shadow", 440.0, 175.0, 630.0, 7.0, 0xFFE8C5A3L, 3.0))
        // Each spine sits 12 right of its book's x (480+39i), on the first four books only.
        repeat(4) { index -> push(buildLine(g, INK, "Book spine ${index + 1}", listOf(Vec2(492.0 + index * 39, 112.0), Vec2(492.0 + index * 39, 141.0)), 0xFFF9EEE0L, 2.0)) }
        push(rect("Pencil cup", 1045.0, 485.0, 58.0, 92.0, 0xFF81BFA8L, 12.0))
        // The colour list has four entries indexed directly, so the repeat count cannot exceed
        // four; pencil 0 runs from (1055, 504) up to (1048, 444), odd ones end 15 higher.
        repeat(4) { index -> push(buildLine(g, INK, "Workshop pencil ${index + 1}", listOf(Vec2(1055.0 + index * 13, 504.0), Vec2(1048.0 + index * 19, 444.0 - (index % 2) * 15.0)), listOf(COPPER, SKY, 0xFFB99DDCL, 0xFFE5B34AL)[index], 7.0)) }
        push(buildLine(g, INK, "Table highlight", listOf(Vec2(18.0, 588.0), Vec2(1180.0, 588.0)), 0xFFFFE9C8L, 4.0))
        push(rect("Drawer", 800.0, 655.0, 290.0, 85.0, 0xFFB97F58L, 14.0))
        push(rect("Drawer handle", 909.0, 674.0, 75.0, 11.0, COPPER, 5.0))
        // Gathers every background shape into one group with locked = true.
        val background = GroupNode(
            g.node(), "Workshop · locked", bg, true,
            locked = true
        )

        val robotParts = mutableListOf<SceneNode>()
        // The body must be the first entry, because the finished branch overwrites robotParts[0]
        // with a boolean built from it.
        val body = buildPath(INK, g, "Pico · mint body", Primitives.polyline(listOf(Vec2(370.0, 375.0), Vec2(455.0, 350.0), Vec2(535.0, 375.0), Vec2(520.0, 500.0), Vec2(455.0, 540.0), Vec2(385.0, 500.0)), true, g), MINT, INK, 3.0)
        robotParts += body
        // Both ids stay null in the starter scene; only the finished branch sets them, and they
        // are force-unwrapped when the tracks are built.
        var drawingArmId: String? = null
        var heartId: String? = null
        if (finished) {
            robotParts += rect("Neck", 430.0, 324.0, 50.0, 40.0, COPPER, 8.0)
            // The three head layers share one outline, shrunk by insets 0, 9 and 17, so each sits
            // inside the previous one.
            robotParts += buildHead(g, INK, "Pico head", 0.0, MINT)
            robotParts += buildHead(g, INK, "Head rim shade", 9.0, 0xFF79B6A5L)
            robotParts += buildHead(g, INK, "Screen", 17.0, INK)
            robotParts += ellipse("Left copper ear joint", 353.0, 271.0, 15.0, 23.0, COPPER)
            robotParts += ellipse("Right copper ear joint", 557.0, 271.0, 15.0, 23.0, COPPER)
            robotParts += buildLine(g, INK, "Head highlight", listOf(Vec2(385.0, 239.0), Vec2(411.0, 226.0), Vec2(450.0, 221.0)), 0xFFE5FFF1L, 4.0)
            robotParts += rect("Crown plate", 437.0, 201.0, 35.0, 9.0, COPPER, 4.0)
            robotParts += rect("Left eyebrow", 391.0, 218.0, 40.0, 9.0, COPPER, 4.0)
            robotParts += rect("Right eyebrow", 477.0, 218.0, 40.0, 9.0, COPPER, 4.0)
            // The eye shapes are built inside the map, so each of the three open-eye frames gets
            // its own nodes and ids rather than sharing them.
            val faces = (0..3).map { frameIndex ->
                val children = if (frameIndex == 2) {
                    listOf(buildLine(g, INK, "Blink left", listOf(Vec2(399.0, 277.0), Vec2(428.0, 277.0)), SKY, 7.0), buildLine(g, INK, "Blink right", listOf(Vec2(481.0, 277.0), Vec2(511.0, 277.0)), SKY, 7.0))
                } else listOf(ellipse("Left eye", 414.0, 274.0, 12.0, 18.0, SKY, null), ellipse("Right eye", 495.0, 274.0, 12.0, 18.0, SKY, null), ellipse("Left eye light", 411.0, 268.0, 3.5, 5.0, 0xFFE4FFFFL, null), ellipse("Right eye light", 492.0, 268.0, 3.5, 5.0, 0xFFE4FFFFL, null))
                // Frame 2 gets 1 as its second argument where the others get 5, and it alone holds
                // the closed-eye lines.
                Frame(g.id("f"), if (frameIndex == 2) 1 else 5, children)
            }
            // Plays the four face frames at 10 fps on Loop.
            robotParts += FrameSequenceNode(g.node(), "Pico · blink", faces, fps = 10.0, playback = Playback.Loop)
            robotParts += buildPath(INK, g, "Body right facet", Primitives.polyline(listOf(Vec2(500.0, 372.0), Vec2(535.0, 382.0), Vec2(520.0, 500.0), Vec2(455.0, 540.0), Vec2(465.0, 514.0), Vec2(500.0, 486.0)), true, g), 0xFF7FB6A4L, null, 3.0)
            robotParts += buildLine(g, INK, "Body left highlight", listOf(Vec2(384.0, 389.0), Vec2(393.0, 478.0)), 0xFFE7FFF1L, 5.0)
            // Vents sit at x 428, 446 and 464, each 10 wide.
            repeat(3) { index -> robotParts += rect("Body vent ${index + 1}", 428.0 + index * 18, 491.0, 10.0, 4.0, INK, 2.0) }
            // The cutter uses the heart's centre (455, 425) but scale 34 against the heart's 27,
            // so the subtracted socket is larger than the heart placed into it.
            val heartCutter = buildHeart(g, INK, "Heart socket cutter", 455.0, 425.0, 34.0, 0xFFEF9FA8L)
            // The cutter exists only as an operand here and is never added to robotParts on its
            // own; the plain body keeps its Style and becomes the first operand.
            robotParts[0] = BooleanNode(g.node(), "Body with editable heart socket", BooleanOp.Subtract, listOf(body, heartCutter), Style(Paint(MINT), Paint(INK), 3.0))
            val heart = buildHeart(g, INK, "Creative heart", 455.0, 425.0, 27.0, 0xFFEF9FA8L)
            // Kept so the FillColor track can target this heart.
            heartId = heart.id
            robotParts += heart
            robotParts += buildHeart(g, INK, "Heart highlight", 450.0, 420.0, 13.0, 0xFFFFE5C5L)
            // side is -1 for the left arm and 1 for the right; for example, side 1 gives shoulderX
            // 540, endX 595 and wheelX 510, and side -1 gives 365, 310 and 400.
            listOf(-1, 1).forEach { side ->
                val shoulderX = if (side < 0) 365.0 else 540.0
                val endX = shoulderX + side * 55.0
                val wheelX = 455.0 + side * 55
                // The arm runs from the shoulder down to y 455; the first anchor's out-handle
                // points outward by 35 and the end anchor's in-handle comes back up by 35.
                val arm = ConstructionSpec(
                    Contour(g.contour(), listOf(Anchor(g.anchor(), Vec2(shoulderX, 385.0), Vec2.ZERO, Vec2(side * 35.0, 0.0)), Anchor(g.anchor(), Vec2(endX, 455.0), Vec2(-side * 20.0, -35.0), Vec2.ZERO))),
                    width = 30.0, startCap = Cap.Round, endCap = Cap.Round
                )
                val armNode = ConstructionNode(
                    g.node(),
                    if (side < 0) "Left arm" else "Drawing arm", arm, Style(Paint(MINT), Paint(INK), 3.0)
                )
                // The pivot sits on the shoulder centre, so a Rotation track on this group turns
                // the whole arm about the shoulder.
                val assembly = GroupNode(
                    id = g.node(), name = if (side < 0) "Left arm assembly" else "Right arm assembly",
                    transform = Transform(pivot = Vec2(shoulderX, 385.0)),
                    children = listOf(
                        armNode,
                        ellipse("Shoulder", shoulderX, 385.0, 20.0, 20.0, COPPER),
                        ellipse("Elbow", shoulderX + side * 45.0, 435.0, 15.0, 15.0, COPPER)
                    ) + if (side > 0) listOf(
                        buildLine(
                            g, INK, "Telescopic stylus",
                            listOf(Vec2(588.0, 449.0), Vec2(640.0, 525.0)), COPPER, 11.0
                        )
                    ) else emptyList()
                )
                robotParts += assembly
                // The Rotation track below targets the right assembly, not the arm node inside it.
                if (side > 0) drawingArmId = assembly.id
                // The wheel, its rim, its hub and the highlight share centre x wheelX, and they
                // are added once per side.
                robotParts += ellipse("Wheel ${if (side < 0) "left" else "right"}", wheelX, 551.0, 33.0, 42.0, INK)
                robotParts += ellipse("Wheel rim", wheelX, 551.0, 17.0, 27.0, SKY)
                robotParts += ellipse("Wheel hub", wheelX, 551.0, 10.0, 18.0, 0xFF3A6470L)
                robotParts += buildLine(g, INK, "Wheel highlight", listOf(Vec2(wheelX - 10.0, 528.0), Vec2(wheelX - 15.0, 540.0)), 0xFFB8FFFFL, 3.0)
            }
        }
        // The group's id is taken after all its children are built, so it comes after theirs in
        // the sequence.
        val robot = GroupNode(
            id = g.node(), name = "Pico · select whole robot",
            children = robotParts
        )

        // The background comes first, then the robot, then whatever the finished branch appends.
        val nodes = mutableListOf<SceneNode>(background, robot)
        if (finished) {
            val yoyo = listOf(
                buildPath(
                    INK, g, "YoYo jacket",
                    Primitives.roundedRectangle(805.0, 335.0, 170.0, 220.0, 42.0, g),
                    0xFFE7B251L, INK, 3.0
                ),
                ellipse("YoYo face", 887.0, 265.0, 61.0, 77.0, 0xFFC88B63L),
                ellipse("Hair silhouette", 881.0, 207.0, 72.0, 43.0, 0xFF493330L),
                buildPath(
                    INK, g, "Jacket collar",
                    Primitives.polyline(
                        listOf(Vec2(852.0, 340.0), Vec2(888.0, 373.0), Vec2(923.0, 340.0)),
                        false, g
                    ), null, 0xFFFFD891L, 7.0
                ),
                ellipse("YoYo eye white left", 865.0, 271.0, 13.0, 16.0, 0xFFFFF8E6L, null),
                ellipse("YoYo eye white right", 911.0, 271.0, 13.0, 16.0, 0xFFFFF8E6L, null),
                ellipse("YoYo eye left", 865.0, 271.0, 7.0, 10.0, INK, null),
                ellipse("YoYo eye right", 911.0, 271.0, 7.0, 10.0, INK, null),
                buildPath(
                    INK, g, "YoYo smile",
                    Primitives.arc(Vec2(889.0, 288.0), 22.0, 0.6283185307179586, 2.5132741228718345, g), null, INK, 4.0
                ),
                buildLine(
                    g, INK, "Jacket seam", listOf(Vec2(885.0, 352.0), Vec2(885.0, 550.0)),
                    COPPER, 4.0
                )
            )
            // Curls step 14 in x from 831 and bob by sin(index×1.3)×12 in y; index 0 is at (831,
            // 202), and index 1 is at (845, about 213.6).
            val curls = (0..7).map { index -> ellipse("YoYo curl ${index + 1}", 831.0 + index * 14, 202.0 + kotlin.math.sin(index * 1.3) * 12.0, 20.0, 23.0, if (index % 2 == 0) 0xFF51362FL else 0xFF614136L) }
            val faceDetails = listOf(
                ellipse("YoYo left eye sparkle", 863.0, 267.0, 2.5, 3.0, 0xFFFFFFFFL, null),
                ellipse("YoYo right eye sparkle", 909.0, 267.0, 2.5, 3.0, 0xFFFFFFFFL, null),
                buildLine(g, INK, "YoYo brow left", listOf(Vec2(851.0, 249.0), Vec2(872.0, 246.0)), 0xFF614136L, 3.0),
                buildLine(g, INK, "YoYo brow right", listOf(Vec2(900.0, 247.0), Vec2(920.0, 251.0)), 0xFF614136L, 3.0),
                ellipse("YoYo hand", 829.0, 479.0, 18.0, 23.0, 0xFFC88B63L)
            )
            // The jacket pieces, curls and face details are concatenated into one group.
            nodes += GroupNode(g.node(), "YoYo · watching", yoyo + curls + faceDetails)
            val portraitPaper = rect("Portrait paper", 710.0, 420.0, 140.0, 150.0, 0xFFFFF8E7L, 7.0)
            val doodles = listOf(
                portraitPaper,
                ellipse("Portrait YoYo", 750.0, 462.0, 15.0, 20.0, 0xFFFFD6B4L),
                rect("Portrait Pico", 788.0, 450.0, 32.0, 28.0, MINT, 7.0),
                buildLine(g, INK, "Friends", listOf(Vec2(733.0, 535.0), Vec2(750.0, 489.0), Vec2(777.0, 526.0), Vec2(804.0, 483.0), Vec2(827.0, 535.0)), 0xFFCA7190L, 4.0)
            )
            nodes += GroupNode(g.node(), "Our first portrait", doodles)
            // Each of the four frames draws six stars; sy = 95 + (lineIndex % 3)×27 +
            // frameIndex×7, so frame 1, star 4 sits at (620, 129), and each later frame moves
            // every star 7 lower.
            val frames = (0..3).map { frameIndex ->
                val frameId = g.id("f")
                val sparkles = (0..5).map { lineIndex ->
                    val sx = 400.0 + lineIndex * 55; val sy = 95.0 + lineIndex % 3 * 27.0 + frameIndex * 7
                    buildPath(INK, g, "Sparkle", Primitives.star(Vec2(sx, sy), 10.0, 4.0, 5, 0.0, g), listOf(0xFFE9B662L, SKY, 0xFFE9B9DFL)[lineIndex % 3], null, 3.0)
                }
                Frame(frameId, 2, sparkles)
            }
            // The sparks start at 1 000 000 µs and play Once, at 6 fps.
            nodes += FrameSequenceNode(g.node(), "Creative sparks", frames, fps = 6.0, startUs = 1_000_000, playback = Playback.Once)
        }

        // Both the title variant and the language come from the arguments; .at picks the text for
        // language.
        val baseTitle = LessonText(
            en = if (finished) "YoYo & Pico · finished example" else "My YoYo & Pico workshop",
            fr = if (finished) "YoYo et Pico · exemple terminé" else "Mon atelier YoYo et Pico",
            es = if (finished) "YoYo y Pico · ejemplo terminado" else "Mi taller YoYo y Pico"
        ).at(language)
        // nextId = g.next passes the generator's position on, so later edits continue the same id
        // sequence instead of reusing ids.
        val document = Document(
            id = if (finished) "pico-reference" else "pico-starter",
            intent = ProjectIntent.Animation,
            name = baseTitle,
            artboard = Artboard(1200.0, 800.0, Paint(0xFFFFF8E7L)),
            nodes = nodes, nextId = g.next
        )
        // The starter document is returned as it is, with no route, attachment or tracks.
        return if (!finished) document else {
            // Edits.addNew supplies its own generator and returns the edited document paired with
            // the new node. The route is a motion-guide path from (455, 430) to (545, 430),
            // stroked in SKY.
            val (withRoute, motionPath) = Edits.addNew(document) { gen ->
                PathNode(
                    gen.node(), "Pico · gentle rolling route",
                    PathGeometry.of(
                        Contour(
                            gen.contour(), listOf(
                                Anchor(gen.anchor(), Vec2(455.0, 430.0), Vec2.ZERO, Vec2(50.0, -35.0)),
                                Anchor(gen.anchor(), Vec2(545.0, 430.0), Vec2(-35.0, -35.0), Vec2.ZERO)
                            )
                        )
                    ),
                    Style(stroke = Paint(SKY)), PathRole.MotionGuide
                )
            }
            // The robot is attached to the route. The lambda edits the attachment: start 1 s,
            // duration 2 s (3 000 000 − 1 000 000), PingPong, and repeats 0. A failure throws
            // through getOrThrow, and .first keeps only the document.
            val placed = Edits.attach(withRoute, robot.id, motionPath) {
                it.copy(
                    startUs = 1_000_000,
                    durationUs = 3_000_000 - 1_000_000, playback = Playback.PingPong,
                    repeats = 0, easing = Easing.EASE_IN_OUT
                )
            }.getOrThrow().first
            // Seeding from placed.nextId rather than g.next keeps track ids after those that
            // addNew and attach used.
            val animationIds = IdGen(placed.nextId)
            // The drawing arm holds at 0 for the first second, then swings through −0.55, −0.25
            // and −0.65 before returning to 0 at 5 s.
            val drawingWave = KeyframeTrack(
                animationIds.id("track"), drawingArmId!!, AnimProperty.Rotation,
                listOf(
                    Keyframe(0, 0.0),
                    Keyframe(1_000_000, 0.0, Easing.EASE_IN_OUT),
                    Keyframe(2_000_000, -0.55, Easing.EASE_IN_OUT),
                    Keyframe(3_000_000, -0.25, Easing.EASE_IN_OUT),
                    Keyframe(4_000_000, -0.65, Easing.EASE_IN_OUT),
                    Keyframe(5_000_000, 0.0)
                )
            )
            // Fill colour keyframes hold packed ARGB values.
            val heartGlow = KeyframeTrack(
                animationIds.id("track"), heartId!!, AnimProperty.FillColor,
                listOf(
                    Keyframe(0, 0xFF9C8085L.toDouble()),
                    Keyframe(5_000_000, 0xFFFFB2A8L.toDouble()),
                    Keyframe(7_500_000, 0xFFFFDFB8L.toDouble())
                )
            )
            // The 8 s duration covers the last keyframe at 7.5 s. tracks is set outright, so any
            // tracks already on placed.animation are replaced, and nextId advances past the track
            // ids.
            placed.copy(
                animation = placed.animation.copy(
                    durationUs = 8_000_000,
                    tracks = listOf(drawingWave, heartGlow)
                ),
                nextId = animationIds.next
            )
        }
    }

    /**
     * A null fill or null stroke leaves that Paint out of the Style; ink serves only as the stroke
     * default.
     */
    private fun buildPath(ink: Long,
        g: IdGen,
        name: String,
        contour: Contour,
        fill: Long? = null,
        stroke: Long? = ink,
        width: Double = 3.0
    ): app.zenveto.core.doc.PathNode = PathNode(
        g.node(), name, PathGeometry.of(contour),
        Style(fill?.let { Paint(it) }, stroke?.let { Paint(it) }, width)
    )

    /**
     * Rectangles always get an ink outline of width 3; radius 0 gives square corners.
     */
    private fun buildRect(g: IdGen,
        ink: Long,
        name: String,
        x: Double,
        y: Double,
        width: Double,
        height: Double,
        fill: Long,
        radius: Double = 0.0
    ): app.zenveto.core.doc.PathNode = buildPath(
        ink, g, name, Primitives.roundedRectangle(
            x, y, width, height, radius, g
        ), fill, ink, 3.0
    )

    /**
     * Ellipses are axis-aligned, with rotation passed as 0; stroke can be null to drop the
     * outline.
     */
    private fun buildEllipse(g: IdGen,
        ink: Long,
        name: String,
        x: Double,
        y: Double,
        radiusX: Double,
        radiusY: Double,
        fill: Long,
        stroke: Long? = ink
    ): app.zenveto.core.doc.PathNode = buildPath(
        ink, g, name, Primitives.ellipse(
            Vec2(x, y), radiusX, radiusY, 0.0, g
        ), fill, stroke, 3.0
    )

    /**
     * Lines are open polylines with no fill, so color becomes the stroke.
     */
    private fun buildLine(g: IdGen,
        ink: Long,
        name: String,
        points: List<Vec2>,
        color: Long = ink,
        width: Double = 3.0
    ): app.zenveto.core.doc.PathNode = buildPath(
        ink, g, name, Primitives.polyline(points, false, g), null, color, width
    )

    /**
     * All positions and handles scale with scale around (x, y); at (455, 425) with scale 27, the
     * bottom tip is (455, 452), the right lobe (482, 419.6), the top notch (455, 412.85) and the
     * left lobe (428, 419.6).
     */
    private fun buildHeart(g: IdGen, ink: Long, name: String, x: Double, y: Double, scale: Double, fill: Long): app.zenveto.core.doc.PathNode {
        val anchors = listOf(
            Anchor(g.anchor(), Vec2(x, y + scale), Vec2(-scale * 0.30, -scale * 0.30), Vec2(scale * 0.30, -scale * 0.30)),
            Anchor(g.anchor(), Vec2(x + scale, y - scale * 0.20), Vec2(0.0, scale * 0.50), Vec2(0.0, -scale * 0.65)),
            Anchor(g.anchor(), Vec2(x, y - scale * 0.45), Vec2(scale * 0.40, -scale * 0.70), Vec2(-scale * 0.40, -scale * 0.70)),
            Anchor(g.anchor(), Vec2(x - scale, y - scale * 0.20), Vec2(0.0, -scale * 0.65), Vec2(0.0, scale * 0.50))
        )
        return buildPath(ink, g, name, Contour(g.contour(), anchors, closed = true), fill)
    }

    /**
     * The inset moves all four Smooth anchors inward (top y 210+inset, right x 560−inset, bottom y
     * 340−inset, left x 350+inset) while the handle lengths stay fixed, so the closed outline
     * shrinks around the centre (455, 278).
     */
    private fun buildHead(g: IdGen, ink: Long, name: String, inset: Double, fill: Long): app.zenveto.core.doc.PathNode {
        val anchors = listOf(
            Anchor(g.anchor(), Vec2(455.0, 210.0 + inset), Vec2(-72.0, 0.0), Vec2(72.0, 0.0), NodeKind.Smooth),
            Anchor(g.anchor(), Vec2(560.0 - inset, 278.0), Vec2(0.0, -40.0), Vec2(0.0, 37.0), NodeKind.Smooth),
            Anchor(g.anchor(), Vec2(455.0, 340.0 - inset), Vec2(65.0, 0.0), Vec2(-65.0, 0.0), NodeKind.Smooth),
            Anchor(g.anchor(), Vec2(350.0 + inset, 278.0), Vec2(0.0, 37.0), Vec2(0.0, -40.0), NodeKind.Smooth)
        )
        return buildPath(ink, g, name, Contour(g.contour(), anchors, true), fill)
    }

}
