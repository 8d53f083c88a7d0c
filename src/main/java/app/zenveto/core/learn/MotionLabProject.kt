/*
 * Builds a layered animated Document for a motion lesson, where a chapter number from 0 to 15
 * decides which layers, path attachments, easing and shape keys appear. build draws every id from
 * one IdGen and stores its counter as nextId, then takes keyframe tracks from MotionLabTracks by
 * passing node ids under fixed keys. comparison calls build at chosen chapters and, for steps 2
 * and 3, rewrites the result into a crest close-up or a guide with marked anchors. The private
 * helpers wrap contours into PathNodes, choosing fill or stroke.
 */
package app.zenveto.core.learn

import app.zenveto.core.anim.Animation
import app.zenveto.core.anim.Easing
import app.zenveto.core.anim.Motion
import app.zenveto.core.anim.PathAttachment
import app.zenveto.core.anim.ShapeKey
import app.zenveto.core.anim.ShapeTrack
import app.zenveto.core.bool.BooleanOp
import app.zenveto.core.doc.Artboard
import app.zenveto.core.doc.BooleanNode
import app.zenveto.core.doc.Document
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
import app.zenveto.core.doc.allNodes
import app.zenveto.core.geom.Transform
import app.zenveto.core.geom.Vec2
import app.zenveto.core.path.Anchor
import app.zenveto.core.path.Contour
import app.zenveto.core.path.IdGen
import app.zenveto.core.path.PathGeometry
import app.zenveto.core.path.Primitives
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Explorable motion project for the lesson arc: parallax layers, a pivoting rig, motion guides
 * with attachments, shape and colour keys, a drawn burst and trail and a scheduled delivery.
 * Each stage adds its layers on top of the earlier ones.
 */
internal object MotionLabProject {

    /**
     * Most nodes are built at every chapter and only added when their chapter is reached. The
     * crest is the exception: it is created only from chapter 2 and takes its ids before the
     * courier, so every later id differs between chapters below 2 and chapters from 2 up.
     */
    fun build(
        finished: Boolean,
        language: String = "en",
        stage: Int = 15,
    ): Document {
        // Unfinished projects always show every stage.
        val chapter = if (finished) stage.coerceIn(0, 15)
        else 15
        // Every node, contour, anchor, frame and attachment id comes from this one generator, so
        // none repeat within the document.
        val ids = IdGen()
        fun text(en: String, fr: String, es: String) = LessonText(en, fr, es).at(language)

        val skyNodes = buildList {
            add(buildPath(ids, text("Velvet sky", "Ciel de velours", "Cielo de terciopelo"), Primitives.rectangle(0.0, 0.0, 1200.0, 800.0, ids), 0xFF11162FL))
            // Each nebula moves 55 right and 12 down and shrinks by 32 and 18. Index 5 sits at
            // (975, 310) with radii 170 by 130.
            repeat(6) { index -> add(buildOval(ids, "Nebula ${index}", 700.0 + index * 55.0, 250.0 + index * 12.0, 330.0 - index * 32.0, 220.0 - index * 18.0, 0x103F4F91L)) }
            repeat(56) { index ->
                val x = 27.0 + (index * 193 % 1150).toDouble(); val y = 32.0 + (index * 89 % 620).toDouble()
                // The first size argument is 5 for every seventh index (0, 7, …, 49, eight stars)
                // and 2 for the rest.
                add(buildPath(ids, "Star ${index}", Primitives.star(Vec2(x, y), if (index % 7 == 0) 5.0 else 2.0, 1.0, 4, 0.0, ids), 0xFFBCD7F6L))
            }
            add(buildPath(ids, text("Lower horizon", "Horizon bas", "Horizonte bajo"), Primitives.rectangle(0.0, 680.0, 1200.0, 120.0, ids), 0xFF1A2243L))
        }
        val background = GroupNode(ids.node(), text("Locked scenery", "Décor verrouillé", "Fondo bloqueado"), skyNodes, true, locked = true)

        val farPlanet = GroupNode(ids.node(), text("Far planet · gentle parallax", "Planète lointaine · parallaxe douce", "Planeta lejano · paralaje suave"), listOf(
            buildOval(ids, "Planet halo", 820.0, 180.0, 105.0, 105.0, 0x223ECAEBL),
            buildOval(ids, "Planet", 820.0, 180.0, 76.0, 76.0, 0xFF316E8CL),
            buildOval(ids, "Planet highlight", 800.0, 158.0, 53.0, 53.0, 0xFF5B9CAAL),
        ), true)

        val nearPlanet = GroupNode(ids.node(), text("Near planet · faster parallax", "Planète proche · parallaxe rapide", "Planeta cercano · paralaje rápido"), listOf(
            buildOval(ids, "Foreground planet", 105.0, 790.0, 225.0, 170.0, 0xFF493C79L),
            buildOval(ids, "Planet rim", 105.0, 735.0, 210.0, 55.0, 0xFF725C9AL),
        ), true)

        fun volumetricIsland(cx: Double): List<SceneNode> = listOf(
            buildOval(ids, "Arrival glow", cx, 445.0, 130.0, 30.0, 0x334DDDEEL),
            buildOval(ids, "Landing island", cx, 462.0, 126.0, 20.0, 0xFF4B567EL),
            buildOval(ids, "Island rim", cx, 455.0, 118.0, 8.0, 0xFF9DDCE3L),
        )
        // Five jewels spaced 32 apart run from x 905 to 1033 along the island's top.
        val islandNodes = volumetricIsland(970.0) + List(5) { index ->
            buildPath(ids, "Dock jewel $index", Primitives.star(Vec2(905.0 + index * 32.0, 441.0), 8.0, 3.5, 4, 0.2, ids), 0xFFFFCF87L)
        }
        val island = GroupNode(ids.node(), text("Arrival island", "Île d’arrivée", "Isla de llegada"), islandNodes, true, locked = true)

        // The pivot is the curve's first point (-20, y), where the wing meets the hull, so wing
        // rotation keys turn it about that joint. sign mirrors every vertical offset.
        fun wing(name: String, y: Double, sign: Double): GroupNode {
            val paint = 0xFFA89BEEL
            val attachment = Vec2(-20.0, y)
            return GroupNode(ids.node(), name, listOf(
                buildCurve(ids, name, listOf(Vec2(-20.0, y), Vec2(-74.0, y + 55.0 * sign), Vec2(-42.0, y + 98.0 * sign), Vec2(16.0, y + 18.0 * sign)), paint, close = true),
                buildCurve(ids, "Wing light", listOf(Vec2(-15.0, y), Vec2(-48.0, y + 45.0 * sign), Vec2(-38.0, y + 70.0 * sign)), 0xFFD7F4FFL, width = 3.0),
            ), transform = Transform(pivot = attachment))
        }
        // With y -24 and sign -1 the wing reaches up to y -122; the lower wing mirrors it down to
        // 122.
        val upperWing = wing(text("Upper wing · pivot", "Aile haute · pivot", "Ala superior · pivote"), -24.0, -1.0)
        val lowerWing = wing(text("Lower wing · pivot", "Aile basse · pivot", "Ala inferior · pivote"), 24.0, 1.0)
        val core = buildOval(ids, text("Energy core · colour keys", "Cœur d’énergie · clés de couleur", "Núcleo de energía · claves de color"), 8.0, 0.0, 28.0, 23.0, 0xFF6CEBFFL)
        val petal = buildCurve(ids, text("Energy petal · shape keys", "Pétale d’énergie · clés de forme", "Pétalo de energía · claves de forma"), listOf(Vec2(-70.0,-12.0), Vec2(-115.0,-29.0), Vec2(-155.0,-12.0), Vec2(-167.0,0.0), Vec2(-138.0,17.0), Vec2(-96.0,11.0)), 0xFFFA9DCEL, close = true)
        val bodyNodes = mutableListOf<SceneNode>(
            upperWing, lowerWing, petal,
            buildOval(ids, "Pearl hull", 0.0, 0.0, 70.0, 40.0, 0xFFD6E8F3L),
            buildOval(ids, "Hull shadow", 0.0, 13.0, 65.0, 21.0, 0xFFA0AECEL),
            buildOval(ids, "Glass canopy", 26.0, -10.0, 37.0, 24.0, 0xFF3F5483L),
            core,
            buildOval(ids, "Core glint", 1.0, -7.0, 9.0, 6.0, 0xFFF5FFFFL),
        )
        // Child order matters for Subtract: the disk is first and the cutter second, and
        // comparison relies on the cutter being at index 1.
        if (chapter >= 2) {
            // Crescent crest: a disk with a second disk subtracted from it.
            val disk = buildOval(ids, "Crest disk", -34.0, 0.0, 17.0, 17.0, 0xFFFFCE78L)
            val cutter = buildOval(ids, "Crest cutter", -25.0, -6.0, 16.0, 16.0, 0xFFFFCE78L)
            bodyNodes.add(BooleanNode(ids.node(), text("Editable crescent crest", "Écusson croissant modifiable", "Emblema creciente editable"), BooleanOp.Subtract, listOf(disk, cutter), Style(Paint(0xFFFFCE78L), null)))
        }
        // The rig's offset (210, 420) equals the first point of the flight guide, so it starts on
        // the guide.
        val courier = GroupNode(ids.node(), text("Courier · whole rig", "Courrier · groupe complet", "Mensajero · grupo completo"), bodyNodes, transform = Transform(210.0, 420.0))

        // copy turns this stroked curve into an unlocked motion guide that the courier's
        // attachment follows.
        val flightGuide = buildCurve(ids, text("Flight guide · edit these points", "Guide de vol · modifier ces points", "Guía de vuelo · editar estos puntos"), listOf(Vec2(210.0, 420.0), Vec2(430.0, 260.0), Vec2(640.0, 470.0), Vec2(880.0, 350.0)), 0xFF69DBEFL).copy(role = PathRole.MotionGuide, locked = false)
        // Starts where the flight guide ends (880, 350) and ends at (985, 414), the centre of the
        // burst.
        val deliveryGuide = buildCurve(ids, text("Delivery guide", "Guide de livraison", "Guía de entrega"), listOf(Vec2(880.0, 350.0), Vec2(940.0, 300.0), Vec2(985.0, 414.0)), 0xFFFFD28AL).copy(role = PathRole.MotionGuide, locked = false)

        val orbArtwork = listOf(buildOval(ids, "Orb glow", 0.0, 0.0, 29.0, 29.0, 0x3378F5EFL), buildOval(ids, "Orb pearl", 0.0, 0.0, 15.0, 15.0, 0xFFFFD27FL), buildPath(ids, "Orb star", Primitives.star(Vec2.ZERO, 11.0, 4.0, 5, 0.0, ids), 0xFFFFF5D6L))
        // The orb sits at the delivery guide's start and has one frame held for 12. Its start time
        // 5 200 000 matches the cargo attachment's startUs.
        val cargo = FrameSequenceNode(
            ids.node(),
            text("Delivery orb · scheduled start", "Orbe livré · départ programmé", "Orbe entregado · inicio programado"),
            listOf(Frame(ids.id("frame"), 12, orbArtwork)),
            12.0,
            5_200_000L,
            Playback.Once,
            false,
            true,
            Transform(880.0, 350.0),
        )

        // Each of six frames rings eight rays 45° apart around the delivery end point. The ring
        // radius grows by 13 per frame (15 to 80) while the first star size falls from 9 to 4, and
        // the colours alternate between even and odd frames.
        val burstFrames = List(6) { frameIndex ->
            val flash = List(8) { ray ->
                val theta = ray * PI / 4.0
                val radius = 15.0 + frameIndex * 13.0
                val center = Vec2(985.0 + cos(theta) * radius, 414.0 + sin(theta) * radius)
                buildPath(ids, "Flash $frameIndex-$ray", Primitives.star(center, 9.0 - frameIndex, 3.0, 4, theta, ids), if (frameIndex % 2 == 0) 0xFFFFD789L else 0xFFB5E8FFL)
            }
            Frame(ids.id("frame"), 1, flash)
        }
        // Starts at 6 200 000, when the cargo's 1 000 000 delivery from 5 200 000 has ended.
        val burst = FrameSequenceNode(ids.node(), text("Hand-drawn burst · six drawings", "Éclat dessiné · six images", "Destello dibujado · seis dibujos"), burstFrames, 12.0, 6_200_000L, Playback.Once, false, false)

        val trailFrames = List(12) { frameIndex ->
            val visible = Motion.trim(flightGuide.geometry.contours.first(), (frameIndex + 1) / 12.0)!!
            Frame(ids.id("frame"), 1, listOf(buildPath(ids, "Light drawing ${frameIndex + 1}", visible, stroke = 0x6652E5FFL, width = 7.0)))
        }
        // Starts at 1 000 000, the same start as the courier's attachment, so the trail is drawn
        // while the rig flies.
        val trail = FrameSequenceNode(ids.node(), text("Drawn light trail · twelve drawings", "Traînée dessinée · douze images", "Rastro dibujado · doce dibujos"), trailFrames, 3.0, 1_000_000L, Playback.Once, false, true)

        // List order puts the trail before the guide and courier and adds the burst last.
        val rootNodes = buildList<SceneNode> {
            add(background); add(farPlanet); add(island); add(nearPlanet)
            // Support layers join as their lessons arrive.
            if (chapter >= 12) add(trail)
            if (chapter >= 3) add(flightGuide)
            add(courier)
            if (chapter >= 13) {
                add(deliveryGuide)
                add(cargo)
            }
            if (chapter >= 11) add(burst)
        }

        // Built at every chapter, so it always takes an id, but it is used only from chapter 4.
        // Below chapter 5 it moves linearly.
        val activePath = PathAttachment(ids.id("attachment"), courier.id, flightGuide.id, startUs = 1_000_000L, durationUs = 4_000_000L, easing = if (chapter >= 5) Easing.EASE_IN_OUT else Easing.LINEAR, orientToPath = false)
        // Below chapter 4 there are no attachments; chapters 4 to 12 have the courier's; from 13
        // the cargo also follows the delivery guide.
        val attachments = when {
            chapter < 4 -> emptyList()
            else -> buildList {
                add(activePath)
                if (chapter >= 13) add(PathAttachment(ids.id("attachment"), cargo.id, deliveryGuide.id, startUs = 5_200_000L, durationUs = 1_000_000L))
            }
        }

        // The keys tell MotionLabTracks which node each track targets; it also receives the
        // chapter.
        val tracks = MotionLabTracks.build(
            ids,
            mapOf(
                "rig" to courier.id,
                "leftWing" to upperWing.id,
                "rightWing" to lowerWing.id,
                "farPlanet" to farPlanet.id,
                "nearPlanet" to nearPlanet.id,
                "core" to core.id,
            ),
            chapter,
        ).toMutableList()

        // Petal shape keys exist only from chapter 9.
        val shapeKeys: List<ShapeTrack> = when {
            chapter < 9 -> emptyList()
            else -> {
                val basePath = petal.geometry
                // Each anchor moves 8 left on even indices and 8 right on odd ones, and 18 up for
                // the first three and 18 down after. Anchor 0 at (-70, -12) goes to (-78, -30);
                // anchor 5 at (-96, 11) goes to (-88, 29).
                val movedPath = basePath.copy(contours = basePath.contours.map { contour ->
                    contour.copy(anchors = contour.anchors.mapIndexed { index, anchor ->
                        val dx = if (index % 2 == 0) -8.0 else 8.0
                        val dy = if (index < 3) -18.0 else 18.0
                        anchor.copy(p = anchor.p + Vec2(dx, dy))
                    })
                })
                // The shape alternates base and moved every 2 000 000 across the 8 000 000 span,
                // ending on the base shape.
                listOf(ShapeTrack(petal.id, listOf(
                    ShapeKey(0L, basePath),
                    ShapeKey(2_000_000L, movedPath, Easing.EASE_IN_OUT),
                    ShapeKey(4_000_000L, basePath),
                    ShapeKey(6_000_000L, movedPath, Easing.EASE_IN_OUT),
                    ShapeKey(8_000_000L, basePath),
                )))
            }
        }

        // Finished builds get an id that includes the chapter, so each stage has its own id.
        return Document(
            id = if (finished) "motion-lab-$chapter" else "motion-lab-practice",
            name = text("Orbit Courier · motion lab", "Courrier orbital · labo animé", "Mensajero orbital · laboratorio animado"),
            intent = ProjectIntent.Animation,
            artboard = Artboard(1200.0, 800.0, Paint(0xFF11162FL)),
            nodes = rootNodes,
            animation = Animation(24, 8_000_000L, attachments, tracks, shapeKeys),
            nextId = ids.next,
        )
    }

    /**
     * Builds the before or after document that a lesson step compares.
     */
    fun comparison(step: Int, after: Boolean, language: String = "en"): Document {
        // Any step outside 0..15 throws IllegalArgumentException.
        require(step in 0..15)
        if (step == 2) {
            val live = build(true, language, 2)
            // single throws unless exactly one BooleanNode exists; at chapter 2 the crest is the
            // only one.
            val crest = allNodes(live).filterIsInstance<BooleanNode>().single()
            // After shows the combined crescent; before shows the raw disk and cutter, with the
            // cutter repainted pink so both shapes stand apart.
            val shown: List<SceneNode> = if (after) listOf(crest) else {
                crest.children.mapIndexed { index, child ->
                    if (child is PathNode && index == 1) child.copy(style = child.style.copy(Paint(0xFFFA9DCEL))) else child
                }
            }
            // The copy keeps the live id, name and nextId but replaces the artboard, the nodes and
            // the animation. If the scale applies before the offset, the disk centre (-34, 0)
            // lands at (-34 × 4 + 336, 150) = (200, 150), the middle of the 400 by 300 artboard.
            return live.copy(
                artboard = Artboard(400.0, 300.0, Paint(0xFF11162FL)),
                nodes = listOf(GroupNode("crest-closeup", "Crest · reference close-up", shown, transform = Transform(336.0, 150.0, sx = 4.0, sy = 4.0))),
                animation = Animation(durationUs = 8_000_000L),
            )
        }

        // Step 0 uses chapter 15. After uses the step itself; before uses the step minus one,
        // never below 1, so step 4 compares chapter 3 with 4 and step 1 shows chapter 1 on both
        // sides.
        val before = build(true, language, if (step == 0) 15 else if (after) step else (step - 1).coerceAtLeast(1))
        if (step == 3 && after) {
            // The after state marks every guide anchor and turns the guide into locked artwork.
            val guide = before.nodes.filterIsInstance<PathNode>().single { it.role == PathRole.MotionGuide }
            // Continuing from the document's nextId keeps marker ids clear of every id build
            // handed out.
            val markerIds = IdGen(before.nextId)
            val markers = guide.geometry.contours.flatMap { contour -> contour.anchors.map { anchor ->
                val id = markerIds.node(); val square = Primitives.rectangle(anchor.p.x - 7.0, anchor.p.y - 7.0, 14.0, 14.0, markerIds)
                PathNode(id, "Anchor · reference illustration", PathGeometry.of(square), Style(Paint(0xFFFFD27FL), Paint(0xFF11162FL), 2.0))
            }}
            // The guide is replaced in place, so it keeps its layer position, and the markers are
            // appended after all root nodes.
            val promoted = before.nodes.map { if (it.id == guide.id) guide.copy(role = PathRole.Artwork, locked = true) else it }
            return before.copy(nodes = promoted + markers, nextId = markerIds.next)
        }
        return before
    }

    /**
     * A Paint is made only for a colour that is given, so a null fill or stroke stays null.
     */
    private fun buildPath(ids: IdGen, name: String, contour: Contour, fill: Long? = null, stroke: Long? = null, width: Double = 2.0): PathNode =
        PathNode(ids.node(), name, PathGeometry.of(contour), Style(fill?.let(::Paint), stroke?.let(::Paint), width))

    private fun buildOval(ids: IdGen, name: String, x: Double, y: Double, rx: Double, ry: Double, fill: Long): PathNode =
        buildPath(ids, name, Primitives.ellipse(Vec2(x, y), rx, ry, 0.0, ids), fill)

    /**
     * Gives each point symmetric handles along 0.22 of the vector from its previous to its next
     * point. At (430, 260) on the flight guide that is (640, 470) − (210, 420) = (430, 50), so the
     * handles are ±(94.6, 11). Ends use themselves as the missing neighbour, and closed curves get
     * no wrap-around.
     */
    private fun buildCurve(ids: IdGen, name: String, points: List<Vec2>, color: Long, width: Double = 3.0, close: Boolean = false): PathNode {
        val anchors = points.mapIndexed { index, point ->
            val previous = points.getOrElse(index - 1) { point }; val next = points.getOrElse(index + 1) { point }
            val direction = (next - previous) * 0.22
            Anchor(ids.anchor(), point, direction * -1.0, direction)
        }
        // Closed curves are filled with no stroke; open curves are stroked only.
        return buildPath(ids, name, Contour(ids.contour(), anchors, close), fill = if (close) color else null, stroke = if (close) null else color, width = width)
    }
}
