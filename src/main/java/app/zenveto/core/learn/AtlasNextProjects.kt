/*
 * Builds the lesson documents for episodes 2 and 3 by copying two character groups out of the
 * finished episode-one document and placing them in a new sky-island scene. `build` gates each
 * lesson feature on a stage number, where higher stages add geometry changes, path attachments,
 * keyframe tracks, motion effects and cue markers. The starter is always built at stage 1,
 * whatever stage is requested. One `IdGen`, seeded from the episode-one document, is threaded
 * through every node helper so that all generated ids come from a single counter. `comparison` and
 * `target` map a lesson step to a stage and to the node id that the step concerns.
 */
package app.zenveto.core.learn

import app.zenveto.core.anim.AnimProperty
import app.zenveto.core.anim.Animation
import app.zenveto.core.anim.CueMarker
import app.zenveto.core.anim.Easing
import app.zenveto.core.anim.EffectBaking
import app.zenveto.core.anim.Evaluator
import app.zenveto.core.anim.FloorContact
import app.zenveto.core.anim.Keyframe
import app.zenveto.core.anim.KeyframeTrack
import app.zenveto.core.anim.MotionEffect
import app.zenveto.core.anim.MotionPreset
import app.zenveto.core.anim.PathAttachment
import app.zenveto.core.bool.BooleanOp
import app.zenveto.core.construct.ConstructionSpec
import app.zenveto.core.construct.WidthPreset
import app.zenveto.core.doc.Artboard
import app.zenveto.core.doc.BooleanNode
import app.zenveto.core.doc.ConstructionNode
import app.zenveto.core.doc.Document
import app.zenveto.core.doc.GroupNode
import app.zenveto.core.doc.Paint
import app.zenveto.core.doc.PathNode
import app.zenveto.core.doc.PathRole
import app.zenveto.core.doc.ProjectIntent
import app.zenveto.core.doc.SceneNode
import app.zenveto.core.doc.Style
import app.zenveto.core.doc.find
import app.zenveto.core.geom.Transform
import app.zenveto.core.geom.Vec2
import app.zenveto.core.path.Anchor
import app.zenveto.core.path.Contour
import app.zenveto.core.path.IdGen
import app.zenveto.core.path.PathGeometry
import app.zenveto.core.path.Primitives
import app.zenveto.core.select.Selection

import java.util.Locale
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Lesson documents for Prisma Atlas episodes 2 and 3. A finished reference is built up to the
 * requested stage, while a starter is always built at stage 1 on top of the episode one cast.
 */
object AtlasNextProjects {
    /**
     * Produces twelve mission ids per episode; for example, episode 2 and mission 3 format to
     * "prisma-atlas-e02-m03". `Locale.ROOT` keeps the digits ASCII under any default locale.
     */
    fun missions(episode: Int): List<String> =
        (1..12).map { String.format(Locale.ROOT, "prisma-atlas-e0%d-m%02d", episode, it) }

    /**
     * Nodes, tracks, attachments and effects are collected into local lists while the stage checks
     * run, and are then assembled into one `Document`. Each `activeStage >= n` check is
     * cumulative, so stage n contains every feature of the stages below it.
     */
    fun build(
        episode: Int,
        finished: Boolean,
        language: String = "en",
        stage: Int = 11,
    ): Document {
        // Any episode other than 2 or 3, or any stage outside 0..11, fails here with an
        // `IllegalArgumentException`.
        require(episode in 2..3)
        require(stage in 0..11)
        // A starter ignores `stage` entirely, so `build(2, false, stage = 9)` and `build(2,
        // false)` give the same document.
        val activeStage = if (finished) stage else 1
        // The finished episode-one document supplies the two character groups that are copied
        // below, plus the id counter that new ids continue from.
        val committed = AtlasEpisodeOne.build(true, language)
        // Every helper below draws its ids from this single generator, so the order of calls
        // determines which ids each node receives.
        val ids = IdGen(committed.nextId)
        val prefix = "atlas$episode"
        // Scenery is built into a plain list that becomes the children of the locked world group.
        val scene = buildList {
            // This rectangle covers the whole 1600 by 1000 artboard.
            add(pathNode(ids, localText(language, "Twilight sky", "Ciel du crépuscule", "Cielo del crepúsculo"), Primitives.rectangle(0.0, 0.0, 1600.0, 1000.0, ids), fill = if (episode == 2) 0xFF171B3DL else 0xFF19374CL))
            // The eight ovals shrink by 48 in x-radius and 27 in y-radius per layer: layer 0 is
            // 500 by 280 and layer 7 is 164 by 91.
            repeat(8) { layer -> add(ovalNode(ids, "Atmosphere $layer", 1120.0, 260.0, 500.0 - layer * 48, 280.0 - layer * 27, if (episode == 2) 0x0A9180DCL else 0x0A58D9D3L)) }
            // Star positions step through the sky with modular arithmetic instead of randomness,
            // so every build places them identically.
            repeat(69) { index ->
                val starX = 30.0 + (index * 197) % 1540
                // Worked example: index 1 gives (227, 118), and index 8 gives (66, 99).
                val starY = 35.0 + (index * 83) % 600
                // Every eighth glint gets a first size argument of 5.0; the rest get 2.0.
                add(pathNode(ids, "Sky glint $index", Primitives.star(Vec2(starX, starY), if (index % 8 == 0) 5.0 else 2.0, 1.0, 4, 0.10, ids), 0x99DBD8F8L))
            }
            // The five clouds alternate between the baselines y 310 and y 380.
            repeat(5) { index ->
                val cy = 310.0 + (index % 2) * 70
                add(curveNode(ids, "Distant cloud $index", listOf(Vec2(130.0 + index * 320, cy), Vec2(200.0 + index * 300, cy - 25.0), Vec2(320.0 + index * 300, cy + 10.0)), 0x228FD9DBL, 30.0))
            }
            // Each pair is a left edge and a width, so the two islands span x 0..680 and x
            // 1120..1600. Both island tops lie at y 740.
            listOf(0.0 to 680.0, 1120.0 to 480.0).forEach { (ox, width) ->
                add(pathNode(ids, "Floating island", Primitives.polyline(listOf(Vec2(ox, 740.0), Vec2(ox + width, 740.0), Vec2(ox + width * 0.75, 930.0), Vec2(ox + width * 0.45, 880.0), Vec2(ox + width * 0.2, 960.0)), closed = true, ids = ids), fill = 0xFF45466FL))
                // The moss oval is centred on the island's top edge and is as wide as the island.
                add(ovalNode(ids, "Island moss", ox + width / 2, 740.0, width / 2, 32.0, 0xFF619C9AL))
                // Nine roots are spaced 48 apart. On the first island they start at x 40, 88, … up
                // to 424.
                repeat(9) { index -> add(curveNode(ids, "Island hanging root", listOf(Vec2(ox + 40 + index * 48, 760.0), Vec2(ox + 20 + index * 48, 835.0), Vec2(ox + 50 + index * 48, 910.0)), color = 0xFF52628DL, width = 4.0)) }
            }
            // The y value follows `sin(index)`, so the motes wander between y 100 and y 300.
            repeat(12) { index -> add(ovalNode(ids, "Atmospheric mote $index", 80.0 + index * 132.0, 200.0 + sin(index.toDouble()) * 100.0, 8.0, 8.0, 0x339AE9E9L)) }
        }
        // The whole scenery list is wrapped in one locked group.
        val world = GroupNode("$prefix-scenery", localText(language, "Locked sky islands", "Îles célestes verrouillées", "Islas celestes bloqueadas"), scene, true, locked = true)

        // The cast throws if the episode-one document has no group with this id.
        val cyrineSource = committed.find("atlas1-cyrine") as GroupNode
        // The copy receives a new id and a fresh scaled transform. `place` then moves it so its
        // bounds touch x 480 on the left and y 740 at the bottom, which is the island's top edge.
        val cyrine = place(cyrineSource.copy(id = "$prefix-cyrine", transform = Transform(tx = -130.0, ty = 135.0, scaleX = 0.78, scaleY = 0.78)), 480.0, 740.0)
        val prismaSource = committed.find("atlas1-prisma") as GroupNode
        // The same placement is applied with the left edge at x 15 and a 0.68 scale.
        val prisma = place(prismaSource.copy(id = "$prefix-prisma", transform = Transform(tx = -430.0, ty = 190.0, scaleX = 0.68, scaleY = 0.68)), 15.0, 740.0)
        // Mica's parts are drawn around the origin, and only the group transform positions Mica,
        // at a different spot in each episode.
        val mica = GroupNode(
            id = "$prefix-mica",
            name = localText(language, "Mica · lantern bird", "Mica · oiseau-lanterne", "Mica · ave linterna"),
            children = listOf(
                ovalNode(ids, "Lantern halo", 0.0, 0.0, 44.0, 44.0, 0x225BE9DCL),
                ovalNode(ids, "Mica body", 0.0, 0.0, 23.0, 29.0, 0xFF88E3CDL),
                curveNode(ids, "Mica left wing", listOf(Vec2(-16.0, -5.0), Vec2(-64.0, -37.0), Vec2(-45.0, 18.0), Vec2(-12.0, 15.0)), 0xFFB4F4E5L, closed = true),
                curveNode(ids, "Mica right wing", listOf(Vec2(16.0, -5.0), Vec2(64.0, -37.0), Vec2(45.0, 18.0), Vec2(12.0, 15.0)), 0xFFB4F4E5L, closed = true),
                ovalNode(ids, "Mica eye", 8.0, -9.0, 4.0, 6.0, 0xFF23334BL),
                pathNode(ids, "Mica beak", Primitives.polyline(listOf(Vec2(20.0, -3.0), Vec2(37.0, 1.0), Vec2(20.0, 7.0)), closed = true, ids = ids), 0xFFF9CD90L),
                curveNode(ids, "Mica tail", listOf(Vec2(-8.0, 20.0), Vec2(-23.0, 49.0), Vec2(9.0, 40.0)), 0xFFE2A6E9L, width = 8.0),
            ),
            transform = Transform(tx = if (episode == 2) 500.0 else 800.0, ty = if (episode == 2) 410.0 else 320.0),
        )

        // The world group is first in the list. The `add(1, …)` calls further down insert after
        // it.
        val nodes = mutableListOf<SceneNode>(world)
        val tracks = mutableListOf<KeyframeTrack>()
        val attachments = mutableListOf<PathAttachment>()
        val effects = mutableListOf<MotionEffect>()

        // Episode 2 builds its bridge, rim, gate and lights, and adds route attachments and tracks
        // as the stage rises.
        if (episode == 2) {
            // From stage 2 both anchors rise from y 760 to y 730. From stage 3 the handle heights
            // change from -60 to -200, which bends the curve far more.
            val bridge = Contour(
                id = "atlas2-bridge-center",
                anchors = listOf(
                    Anchor("atlas2-b0", Vec2(640.0, if (activeStage >= 2) 730.0 else 760.0), outHandle = Vec2(180.0, if (activeStage >= 3) -200.0 else -60.0)),
                    Anchor("atlas2-b1", Vec2(1160.0, if (activeStage >= 2) 730.0 else 760.0), inHandle = Vec2(-180.0, if (activeStage >= 3) -200.0 else -60.0)),
                ),
            )
            // The ribbon width grows from 20 to 34 at stage 4.
            val ribbon = WidthPreset.Ribbon.apply(ConstructionSpec(bridge, width = if (activeStage >= 4) 34.0 else 20.0))
            nodes += ConstructionNode(
                id = "atlas2-bridge",
                name = localText(language, "Ribbon bridge · editable guide", "Pont ruban · guide modifiable", "Puente de cinta · guía editable"),
                spec = ribbon,
                style = Style(fill = Paint(0xFFB8ACF0L), stroke = Paint(0xFFE7D4FFL), strokeWidth = 2.0),
            )
            // The rim keeps the fixed id "atlas2-rim" so that `target` can name it.
            nodes += curveNode(ids, localText(language, "Bridge rim · open curve", "Bord du pont · courbe ouverte", "Borde del puente · curva abierta"), listOf(Vec2(635.0, 710.0), Vec2(900.0, 535.0), Vec2(1165.0, 710.0)), color = 0xFFF9DBA8L, width = 6.0, id = "atlas2-rim")

            // Both gate ellipses are always built. The stage decides whether they become the
            // operands of a subtraction or stay as two loose paths.
            val gateOuter = pathNode(ids, localText(language, "Gate outer · first shape", "Arche externe · première forme", "Arco exterior · primera forma"), Primitives.ellipse(Vec2(1250.0, 535.0), 130.0, 180.0, 0.0, ids), 0xFFB3A0D8L, id = "atlas2-gate-outer")
            val gateInner = pathNode(ids, localText(language, "Gate cutter · second shape", "Découpe de l’arche · seconde forme", "Recorte del arco · segunda forma"), Primitives.ellipse(Vec2(1250.0, 555.0), 90.0, 140.0, 0.0, ids), 0xFF75D6D6L, id = "atlas2-gate-inner")
            // The `BooleanNode` takes the id "atlas2-gate", which the stage-9 opacity track and
            // `target` both refer to.
            if (activeStage >= 5) {
                nodes += BooleanNode("atlas2-gate", localText(language, "Gate · editable subtraction", "Arche · soustraction modifiable", "Arco · resta editable"), BooleanOp.Subtract, listOf(gateOuter, gateInner), Style(fill = Paint(0xFFB3A0D8L), stroke = Paint(0xFFECD8F5L), strokeWidth = 3.0))
            } else nodes += listOf(gateOuter, gateInner)
            // Fourteen lights follow a half sine. Index 0 and index 13 sit at y 725, and index 6
            // rises to about y 561. The x values run from 650 to 1157.
            repeat(14) { index -> nodes += ovalNode(ids, "Bridge light $index", 650.0 + index * 39, 725.0 - sin(index / 13.0 * PI) * 165.0, 5.0, 5.0, 0xFFFFD79AL) }

            // Cyrine starts at 2 s and Prisma at 1 s, each for 7 s. Prisma's cue names Cyrine's
            // cue as its predecessor.
            if (activeStage >= 6) {
                listOf(
                    CueTarget(cyrine, "atlas2-cyrine-cue", 2_000_000L, 7_000_000L, null),
                    CueTarget(prisma, "atlas2-prisma-cue", 1_000_000L, 7_000_000L, "atlas2-cyrine-cue"),
                ).forEach { target ->
                    val startX = if (target.node.id == cyrine.id) 230.0 else 170.0
                    // The start and end x values differ per character, but both routes pass
                    // through (780, 500).
                    val endX = if (target.node.id == cyrine.id) 1020.0 else 1250.0
                    // The route's id is the cue id plus "-route", and the `MotionGuide` role marks
                    // it as a guide path.
                    val route = curveNode(ids, "${target.node.name} · route", listOf(Vec2(startX, 650.0), Vec2(780.0, 500.0), Vec2(endX, 650.0)), color = 0xFF82DDD8L, width = 3.0, id = "${target.id}-route").copy(pathRole = PathRole.MotionGuide)
                    nodes += route
                    // `afterId` is only kept from stage 7, so at stage 6 the two cues are not
                    // chained. `baseOffset` is the node's placed translation minus the route's
                    // first point (startX, 650).
                    attachments += PathAttachment(
                        id = target.id,
                        nodeId = target.node.id,
                        routeId = route.id,
                        startAtUs = target.start,
                        durationUs = target.duration,
                        afterId = if (activeStage >= 7) target.after else null,
                        easing = Easing.EASE_IN_OUT,
                        baseOffset = Vec2(target.node.transform.tx, target.node.transform.ty) - Vec2(startX, 650.0),
                    )
                }
            }
            // The return route starts at (500, 410), which is Mica's episode-2 translation. The
            // attachment runs from 13 s for 7 s with `rotateToPath` set.
            if (activeStage >= 8) {
                val returnRoute = curveNode(ids, "Mica · return route", listOf(Vec2(500.0, 410.0), Vec2(1100.0, 280.0), Vec2(1370.0, 440.0)), color = 0xFF80E9DCL, width = 3.0, id = "atlas2-mica-route").copy(pathRole = PathRole.MotionGuide)
                nodes += returnRoute
                attachments += PathAttachment("atlas2-mica-cue", mica.id, returnRoute.id, startAtUs = 13_000_000L, durationUs = 7_000_000L, rotateToPath = true)
            }
            // The gate holds at 0.22 opacity until 18 s and reaches 1.0 at 22 s. Mica's horizontal
            // scale pulses to 1.18 between 20 s and 24 s.
            if (activeStage >= 9) {
                addTrack(tracks, ids, "atlas2-gate", AnimProperty.Opacity, 0L to 0.22, 18_000_000L to 0.22, 22_000_000L to 1.0)
                addTrack(tracks, ids, mica.id, AnimProperty.ScaleX, 0L to 1.0, 20_000_000L to 1.0, 22_000_000L to 1.18, 24_000_000L to 1.0)
            }
        } else {
            // Episode 3 builds a terrace garden. Its name literals are matched again by the
            // environment filter further down.
            nodes += pathNode(ids, "Sky garden terrace", Primitives.polyline(listOf(Vec2(500.0, 790.0), Vec2(1200.0, 790.0), Vec2(1120.0, 920.0), Vec2(900.0, 960.0), Vec2(650.0, 930.0)), closed = true, ids = ids), fill = 0xFF456C73L)
            nodes += ovalNode(ids, "Glass garden rim", 850.0, 790.0, 350.0, 25.0, 0xFF8BC8B2L)
            repeat(9) { index -> nodes += curveNode(ids, "Garden root $index", listOf(Vec2(600.0 + index * 60, 800.0), Vec2(585.0 + index * 60, 865.0), Vec2(620.0 + index * 60, 915.0)), color = 0xFF6A98A8L, width = 3.0) }
            repeat(10) { index -> nodes += curveNode(ids, "Glass grass $index", listOf(Vec2(470.0 + index * 73, 820.0), Vec2(450.0 + index * 73, 730.0), Vec2(485.0 + index * 73, 695.0)), color = 0xFF8CD2BDL, width = 4.0) }

            // The lantern's parts are drawn around its own origin, and the group transform places
            // it at (650, 470).
            val lantern = GroupNode(
                id = "atlas3-lantern",
                name = localText(language, "Seed lantern · physics actor", "Lanterne graine · acteur physique", "Farol semilla · actor físico"),
                children = listOf(
                    ovalNode(ids, "Lantern glow", 0.0, 0.0, 40.0, 40.0, 0x33FFE3A4L),
                    ovalNode(ids, "Seed glass", 0.0, 0.0, 20.0, 25.0, 0xFFF6D69BL),
                    curveNode(ids, "Seed detail", listOf(Vec2(-8.0, -20.0), Vec2(2.0, 0.0), Vec2(-8.0, 20.0)), color = 0xFFBA8A6AL, width = 2.0),
                ),
                transform = Transform(tx = 650.0, ty = 470.0),
            )
            nodes += lantern
            nodes += ovalNode(ids, "Lantern catcher", 870.0, 744.0, 150.0, 21.0, 0xFFB2CBB9L)
            // The gravity effect starts at 8 s and runs 6 s. Stage 4 adds floor contact. Stage 5
            // adds elevation, bounce and side sway.
            if (activeStage >= 3) {
                effects += MotionEffect(
                    id = "atlas3-gravity",
                    targetId = lantern.id,
                    startAtUs = 8_000_000L,
                    durationUs = 6_000_000L,
                    distance = 180.0,
                    elevation = if (activeStage >= 5) 24.0 else 0.0,
                    bounce = if (activeStage >= 5) 7.0 else 0.0,
                    gravity = 0.65,
                    floorContact = if (activeStage >= 4) FloorContact(250.0, 0.60, 0.20) else null,
                    preset = MotionPreset.Toss,
                    elevationArc = -110.0,
                    sideSway = if (activeStage >= 5) 12.0 else 0.0,
                )
            }
            // Six leaves step 100 apart in x starting at 590, alternate between y 280 and y 350,
            // and cycle through three colours by `index % 3`.
            repeat(6) { index ->
                val blueprint = curveNode(ids, localText(language, "Glass leaf $index", "Feuille de verre $index", "Hoja de cristal $index"), listOf(Vec2(-24.0, 0.0), Vec2(0.0, -12.0), Vec2(24.0, 0.0), Vec2(0.0, 13.0)), color = listOf(0xFF9CE1CEL, 0xFFD8B6EDL, 0xFFEBD6A8L)[index % 3], id = "atlas3-leaf$index", closed = true).copy(transform = Transform(tx = 590.0 + index * 100, ty = 280.0 + (index % 2) * 70))
                // The body copy drops the transform and receives its own id, so the offset is
                // carried only by the enclosing group.
                val filled = blueprint.copy(id = "atlas3-leaf-body$index", style = blueprint.style.copy(stroke = Paint(0xFFDBF4E8L), strokeWidth = 1.0), transform = Transform.IDENTITY)
                val vein = curveNode(ids, "Leaf vein $index", listOf(Vec2(-17.0, 1.0), Vec2(0.0, -2.0), Vec2(17.0, 0.0)), color = 0xAAFFFFFFL, width = 1.0)
                // The group reuses the blueprint's id, "atlas3-leaf0" and so on. The float effects
                // and `target` step 6 therefore address the group.
                nodes += GroupNode(blueprint.id, blueprint.name, listOf(filled, vein), transform = blueprint.transform)
                // Each float effect starts 120 ms after the previous one. Rotation runs from 20 to
                // 35 and hover frequency from 0.30 to 0.45 across the six leaves.
                if (activeStage >= 6) effects += MotionEffect("atlas3-float$index", blueprint.id, startAtUs = 2_000_000L + index * 120_000L, durationUs = 24_000_000L, distance = 0.0, bounce = 0.25, sideSway = 2.0, preset = MotionPreset.Float, gravity = 0.35, rotateAmount = index * 3.0 + 20.0, hoverFrequency = 0.30 + index * 0.03, settleFactor = 0.0)
            }
            // `mica.id` is prefixed by episode, so in episode 3 this is "atlas3-mica".
            if (activeStage >= 7) effects += MotionEffect("atlas3-swing", mica.id, 1_000_000L, 25_000_000L, distance = 0.0, rotateAmount = 12.0, preset = MotionPreset.Swing, hoverFrequency = 0.6, settleFactor = 0.06)
            // The six petals sit 60° apart on a radius of 28 around the flower heart.
            val flower = GroupNode(
                id = "atlas3-flower",
                name = localText(language, "Bell flower · elastic motion", "Fleur clochette · mouvement élastique", "Flor campana · movimiento elástico"),
                children = (0..5).map { transform -> ovalNode(ids, "Bell petal $transform", cos(transform * PI / 3.0) * 28.0, sin(transform * PI / 3.0) * 28.0, 20.0, 17.0, 0xFFCAA5DCL) } + ovalNode(ids, "Flower heart", 0.0, 0.0, 16.0, 16.0, 0xFFF4DA9FL),
                transform = Transform(tx = 1180.0, ty = 690.0),
            )
            nodes += flower
            if (activeStage >= 8) effects += MotionEffect("atlas3-wobble", flower.id, 3_000_000L, 24_000_000L, distance = 0.0, rotateAmount = 12.0, preset = MotionPreset.Wobble, hoverFrequency = 0.8, settleFactor = 0.08)
            // Cyrine tilts to -0.025 between 13 s and 16 s. Prisma's ScaleY starts at 0.68, the
            // scale it was placed with, and briefly rises to 0.71.
            if (activeStage >= 10) {
                addTrack(tracks, ids, cyrine.id, AnimProperty.Rotation, 0L to 0.0, 13_000_000L to 0.0, 14_000_000L to -0.025, 16_000_000L to 0.0)
                addTrack(tracks, ids, prisma.id, AnimProperty.ScaleY, 0L to 0.68, 15_000_000L to 0.68, 16_000_000L to 0.71, 18_000_000L to 0.68)
            }
        }

        // Matching is done on names that are plain English literals, not localized text, so the
        // filter finds the same nodes in every language. In episode 2 only the bridge lights
        // match.
        val globalScenery = nodes.filter { node -> node.name.startsWith("Garden root ") || node.name.startsWith("Glass grass ") || node.name.startsWith("Bridge light ") || node.name in listOf("Sky garden terrace", "Glass garden rim", "Lantern catcher") }
        nodes.removeAll(globalScenery.toSet())
        // The environment group is inserted directly after the world group.
        if (globalScenery.isNotEmpty()) nodes.add(1, GroupNode("$prefix-environment", localText(language, "Locked garden details", "Détails du jardin verrouillés", "Detalles del jardín bloqueados"), globalScenery, true, locked = true))
        // The characters are appended last, after all lesson nodes.
        nodes += listOf(cyrine, prisma, mica)

        // Durations use the same microsecond scale as the `Us` parameters, so episode 2 lasts 28 s
        // and episode 3 lasts 30 s.
        val duration = if (episode == 2) 28_000_000L else 30_000_000L
        // Before stage 11 the destination group is built at 0.15 opacity.
        val ending = GroupNode(
            id = "$prefix-ending",
            name = localText(language, "Next destination · observatory", "Prochaine destination · observatoire", "Próximo destino · observatorio"),
            children = listOf(
                ovalNode(ids, "Observatory aura", 1400.0, 180.0, 135.0, 100.0, 0x226DE0D9L),
                pathNode(ids, "Observatory dome", Primitives.ellipse(Vec2(1400.0, 190.0), 75.0, 75.0, 0.0, ids), 0xFF879ABDL),
                pathNode(ids, "Observatory door", Primitives.rectangle(1380.0, 190.0, 40.0, 70.0, ids), 0xFFD9B7E5L),
            ),
            opacity = if (activeStage >= 11) 1.0 else 0.15,
        )
        // This second insert at index 1 pushes the environment group to index 2. The final order
        // is world, ending, environment, then everything else.
        nodes.add(1, ending)
        // The ending holds at 0.15 until 6 s before the end and reaches full opacity 2 s before
        // the end. In episode 2 that is from 22 s to 26 s.
        if (activeStage >= 11) addTrack(tracks, ids, ending.id, AnimProperty.Opacity, 0L to 0.15, duration - 6_000_000L to 0.15, duration - 2_000_000L to 1.0)

        // The single cue marker exists only from stage 10, at 18 s in episode 2 and 14 s in
        // episode 3.
        val cues = if (activeStage >= 10) listOf(CueMarker("$prefix-beat", localText(language, "Friends arrive", "Les amis arrivent", "Llegan los amigos"), if (episode == 2) 18_000_000L else 14_000_000L)) else emptyList()
        // The schema version is 3 whenever effects or cues exist. For example, episode 2 at stage
        // 9 gets 2, and at stage 10 gets 3. From stage 9, the episode-3 document is passed through
        // `EffectBaking.bake` for "atlas3-gravity"; a null result raises an
        // `IllegalStateException`.
        return Document(
            schemaVersion = if (effects.isEmpty() && cues.isEmpty()) 2 else 3,
            slug = if (finished) "prisma-atlas-e0$episode-reference-$activeStage" else "prisma-atlas-e0$episode-starter",
            title = localText(language,
                en = if (episode == 2) "Cyrine · E2 · The Bridge That Forgot Its Shape" else "Cyrine · E3 · The Garden That Listened to Wind",
                fr = if (episode == 2) "Cyrine · É2 · Le pont qui a oublié sa forme" else "Cyrine · É3 · Le jardin à l’écoute du vent",
                es = if (episode == 2) "Cyrine · E2 · El puente que olvidó su forma" else "Cyrine · E3 · El jardín que escuchaba al viento",
            ),
            intent = ProjectIntent.Animation,
            artboard = Artboard(1600.0, 1000.0, Paint(0xFF171B3DL)),
            nodes = nodes,
            animation = Animation(24, duration, attachments, tracks, markers = cues, effects = effects),
            nextId = ids.next,
        ).let { document ->
            if (episode == 3 && activeStage >= 9) EffectBaking.bake(document, "atlas3-gravity")
                ?: error("valid lesson physics must bake") else document
        }
    }

    /**
     * Chooses the English, French or Spanish string through `LessonText.at`.
     */
    private fun localText(language: String, en: String, fr: String, es: String): String =
        LessonText(en, fr, es).at(language)

    /**
     * The default id is drawn from `ids` only when the caller passes no id. A null fill or stroke
     * leaves that paint out of the style.
     */
    private fun pathNode(
        ids: IdGen,
        name: String,
        contour: Contour,
        fill: Long? = null,
        stroke: Long? = null,
        width: Double = 2.0,
        id: String = ids.node(),
    ) = PathNode(
        id = id,
        name = name,
        geometry = PathGeometry.of(contour),
        style = Style(fill = fill?.let(::Paint), stroke = stroke?.let(::Paint), strokeWidth = width),
    )

    /**
     * Every oval is filled, has no stroke, and has no rotation.
     */
    private fun ovalNode(ids: IdGen, name: String, cx: Double, cy: Double, rx: Double, ry: Double, color: Long, id: String = ids.node()) =
        pathNode(ids, name, Primitives.ellipse(Vec2(cx, cy), rx, ry, 0.0, ids), fill = color, id = id)

    /**
     * The curve passes through every given point with smooth handles. A closed curve is filled,
     * and an open curve is stroked.
     */
    private fun curveNode(
        ids: IdGen,
        name: String,
        points: List<Vec2>,
        color: Long,
        width: Double = 3.0,
        id: String = ids.node(),
        closed: Boolean = false,
    ): PathNode {
        // At interior points the tangent is 0.22 times the vector between the two neighbours. The
        // clamped indices make an end point use itself and its only neighbour. For points (0,0),
        // (10,0), (20,10), the middle tangent is (4.4, 2.2) and the first is (2.2, 0). The ends do
        // not wrap, even on closed curves.
        val anchors = points.mapIndexed { index, point ->
            val tangent = (points[(index + 1).coerceAtMost(points.lastIndex)] - points[(index - 1).coerceAtLeast(0)]) * 0.22
            // The in-handle mirrors the out-handle, which keeps each anchor smooth.
            Anchor(ids.anchor(), point, inHandle = -tangent, outHandle = tangent)
        }
        // `takeIf` gives a closed curve only a fill and an open curve only a stroke.
        return pathNode(ids, name, Contour(ids.contour(), anchors, closed), fill = color.takeIf { closed }, stroke = color.takeIf { !closed }, width = width, id = id)
    }

    /**
     * Evaluates a throwaway one-node document at time 0 to measure the group's bounds. It then
     * shifts the group so its left edge lands on `leftX` and its bottom on `bottomY`. For example,
     * minX 100 and maxY 900 placed at (480, 740) translate by (380, -160).
     */
    private fun place(node: GroupNode, leftX: Double, bottomY: Double): GroupNode {
        val bounds = Selection.boundsOf(Evaluator().evaluate(Document(slug = "placement", title = "Placement", nodes = listOf(node)), 0L), node)
        return node.copy(transform = node.transform.translated(leftX - bounds.minX, bottomY - bounds.maxY))
    }

    /**
     * Every keyframe uses ease-in-out, and each track takes a fresh "track" id from the shared
     * generator.
     */
    private fun addTrack(tracks: MutableList<KeyframeTrack>, ids: IdGen, nodeId: String, property: AnimProperty, vararg keys: Pair<Long, Double>) {
        tracks += KeyframeTrack(ids.id("track"), nodeId, property, keys.map { (time, value) -> Keyframe(time, value, Easing.EASE_IN_OUT) })
    }

    /**
     * Step 0 shows the complete stage 11. Otherwise the "after" view is the step itself, and the
     * "before" view is one stage earlier but never below 1. So step 5 compares stage 4 with stage
     * 5, and step 1 compares stage 1 with stage 1. A step above 11 fails the range check in
     * `build`.
     */
    fun comparison(episode: Int, step: Int, after: Boolean, language: String): Document =
        build(episode, true, language, if (step == 0) 11 else if (after) step else (step - 1).coerceAtLeast(1))

    /**
     * Maps a lesson step to the id of the node that step works on, using the episode-prefixed ids
     * built above. Steps with no listed case fall back to the episode's Cyrine group.
     */
    fun target(episode: Int, step: Int): String = if (episode == 2) when (step) {
        2, 4 -> "atlas2-bridge"
        3 -> "atlas2-rim"
        5 -> "atlas2-gate"
        6, 7 -> "atlas2-prisma"
        8, 9 -> "atlas2-mica"
        else -> "atlas2-cyrine"
    } else when (step) {
        2, 3, 4, 5, 9 -> "atlas3-lantern"
        6 -> "atlas3-leaf0"
        7 -> "atlas3-mica"
        8 -> "atlas3-flower"
        10 -> "atlas1-blink"
        else -> "atlas3-cyrine"
    }

    /**
     * Holds one route-cue setup: the node to move, the cue id, the start time, the duration in
     * microseconds, and an optional id of the cue it follows.
     */
    private data class CueTarget(val node: SceneNode, val id: String, val start: Long, val duration: Long, val after: String?)
}
