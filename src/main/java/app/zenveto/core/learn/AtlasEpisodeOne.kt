/*
 * Builds a lesson document in stages by reusing two character groups from PrismaProject and adding
 * a locked backdrop, an editable compass, a constellation, a flying signal and a map. `build`
 * picks each part's state from `completedStage`: the needle shape changes at 3, the boolean nodes
 * appear at 5 and 6, the pivot moves at 7, and keyframe tracks and the path attachment are added
 * at 8 to 11. A single IdGen, seeded from the base document's counter, supplies every node,
 * anchor, contour and track id, and its final value is stored as `nextId`. `comparison` rebuilds
 * the document at a before or after stage, and `target` names the node that each mission step
 * focuses on.
 */
package app.zenveto.core.learn

import app.zenveto.core.anim.AnimProperty
import app.zenveto.core.anim.Animation
import app.zenveto.core.anim.Easing
import app.zenveto.core.anim.Keyframe
import app.zenveto.core.anim.KeyframeTrack
import app.zenveto.core.anim.PathAttachment
import app.zenveto.core.bool.BooleanOp
import app.zenveto.core.doc.Artboard
import app.zenveto.core.doc.BooleanNode
import app.zenveto.core.doc.Document
import app.zenveto.core.doc.FrameSequenceNode
import app.zenveto.core.doc.GroupNode
import app.zenveto.core.doc.Paint
import app.zenveto.core.doc.PathNode
import app.zenveto.core.doc.PathRole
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

import java.util.Locale
import kotlin.math.cos
import kotlin.math.sin

/**
 * Episode 1: The Missing Constellation.
 */
object AtlasEpisodeOne {
    /**
     * Timeline length in the same units as keyframe times and `startUs`. Tracks end on it so that
     * their last value holds until the end.
     */
    const val DURATION = 24_000_000L
    /**
     * Twelve ids with a two-digit index, so 1 gives "prisma-atlas-e01-m01". Locale.ROOT keeps the
     * digits independent of the device locale.
     */
    val missionIds = (1..12).map { "prisma-atlas-e01-m%02d".format(Locale.ROOT, it) }

    fun build(finished: Boolean, language: String = "en", stage: Int = 11): Document {
        require(stage in 0 until 12)
        // An unfinished build ignores `stage` and always shows the stage-1 state. A finished stage
        // 0 passes every threshold check just as stage 1 does and differs only in the document id.
        val completedStage = if (finished) stage else 1
        val base = PrismaProject.build(true, language)
        // Seeding with the base's `nextId` keeps new ids from colliding with those already used by
        // the reused groups.
        val ids = IdGen(base.nextId)
        // Star positions come from modular steps. For i = 10, x is 1970 % 1510 + 35 = 495 and y is
        // 830 % 665 + 35 = 200. Every ninth star has the larger outer radius, and every third star
        // takes the warm colour. Halo radii shrink by 45 and 27 per ring, so ring 4 is 210 by 122.
        val sky = listOf(
            buildPath(
                ids, buildT(language, "Midnight sky", "Ciel de minuit", "Cielo de medianoche"),
                Primitives.rectangle(0.0, 0.0, 1600.0, 1000.0, ids), 0xFF15172F
            ),
            *(0 until 5).map { i ->
                buildOval(
                    ids, "Halo $i", 980.0, 240.0, 390.0 - i * 45, 230.0 - i * 27,
                    0x143E588F
                )
            }.toTypedArray(),
            *(0 until 65).map { i ->
                buildPath(
                    ids, "Star $i",
                    Primitives.star(
                        Vec2(i * 197 % 1510 + 35.0, i * 83 % 665 + 35.0),
                        if (i % 9 == 0) 5.0 else 2.0, 1.2, 4, 0.1, ids
                    ),
                    if (i % 3 == 0) 0xFFF8D48E else 0xFFB5BEE6
                )
            }.toTypedArray(),
            buildOval(ids, "Moon halo", 1370.0, 170.0, 86.0, 86.0, 0x223BBCCF),
            buildOval(ids, "Moon", 1370.0, 170.0, 61.0, 61.0, 0xFFF1D6B6),
            buildPath(
                ids, "Far island",
                Primitives.polyline(listOf(Vec2(970.0, 660.0), Vec2(1230.0, 610.0), Vec2(1580.0, 650.0), Vec2(1310.0, 790.0)), true, ids),
                0xFF48456C
            )
        )
        // Vine leaves sway sideways by sin(i·1.8)·27 around each pillar and step down 83 units
        // from y = 240, so leaf 6 sits at y = 738. Crystals are spaced 142 apart from x = 90, so
        // crystal 10 sits at x = 1510.
        val terraceScenery = listOf(
            buildPath(
                ids, "Garden terrace",
                Primitives.rectangle(0.0, 820.0, 1600.0, 180.0, ids), 0xFF363553
            ),
            buildCurve(
                ids, "Terrace rim",
                listOf(Vec2(0.0, 820.0), Vec2(800.0, 835.0), Vec2(1600.0, 810.0)),
                0xFF9F94C6, 5.0
            ),
            *listOf(85.0, 1515.0).flatMap { x ->
                listOf(
                    buildPath(
                        ids, "Gate pillar",
                        Primitives.rectangle(x - 22, 155.0, 44.0, 680.0, ids), 0xFF393B60
                    )
                ) + (0 until 7).map { i ->
                    buildOval(
                        ids, "Vine leaf", x + kotlin.math.sin(i * 1.8) * 27, 240.0 + i * 83,
                        18.0, 30.0, if (i % 2 == 0) 0xFF726396 else 0xFF425F73
                    )
                }
            }.toTypedArray(),
            *(0 until 11).map { i ->
                buildPath(
                    ids, "Garden crystal $i",
                    Primitives.polygon(Vec2(90.0 + i * 142, 855.0 + kotlin.math.sin(i.toDouble()) * 20), 13.0, 4, 0.2, ids),
                    if (i % 2 == 0) 0xFFA4D9D7 else 0xFFB99ADA
                )
            }.toTypedArray(),
            buildOval(ids, "Prisma terrace shadow", 1120.0, 835.0, 170.0, 17.0, 0x55201C39),
            buildOval(ids, "Compass soft shadow", 680.0, 837.0, 135.0, 12.0, 0x44201C39),
        )
        // Locked, so the whole backdrop stays out of the learner's way while editing.
        val scenery = GroupNode(
            "atlas1-scenery",
            buildT(language, "Locked star garden", "Jardin étoilé verrouillé", "Jardín estrellado bloqueado"),
            sky + terraceScenery, true, locked = true
        )
        // `first` throws if the base has no group with exactly this name, so these names act as a
        // contract with PrismaProject.
        val prisma = base.nodes.filterIsInstance<GroupNode>().first { it.name == "Prisma · select whole pony" }
            .copy(
                id = "atlas1-prisma",
                name = buildT(language, "Prisma · whole character", "Prisma · personnage entier", "Prisma · personaje completo"),
                transform = Transform(360.0, 155.0, sx = 0.83, sy = 0.83)
            ).let { pony ->
                pony.copy(children = pony.children.map {
                    // The frame sequence gets a fixed id so that `target(10)` can point at it.
                    if (it is FrameSequenceNode) it.copy(id = "atlas1-blink") else it
                })
            }
        // Same name lookup as above, and it throws in the same way if the group is missing.
        val cyrine = base.nodes.filterIsInstance<GroupNode>().first { it.name == "Cyrine · garden guide" }.copy(
            id = "atlas1-cyrine",
            name = buildT(language, "Cyrine · whole character", "Cyrine · personnage entier", "Cyrine · personaje completo"),
            transform = Transform(-60.0, 190.0, sx = 0.87, sy = 0.87)
        )
        val diskShape = buildPath(
            ids,
            buildT(language, "Compass disk · first operand", "Disque · première forme", "Disco · primera forma"),
            Primitives.ellipse(Vec2.ZERO, 111.0, 111.0, 0.0, ids), 0xFFEFC783, id = "atlas1-disk"
        )
        // The cutter is smaller and offset by (36, -23) from the disk's centre, so subtracting it
        // leaves a crescent on the opposite side of the disk.
        val cutterShape = buildPath(
            ids,
            buildT(
                language, "Crescent cutter · second operand",
                "Découpe du croissant · seconde forme", "Recorte creciente · segunda forma"
            ),
            Primitives.ellipse(Vec2(36.0, -23.0), 91.0, 91.0, 0.0, ids), 0xFF7BDCDA, id = "atlas1-cutter"
        )
        // From stage 5 on, disk and cutter are combined into an editable subtraction.
        val lens: List<SceneNode> = if (completedStage >= 5) listOf(
            BooleanNode(
                "atlas1-lens",
                buildT(
                    language, "Editable crescent · sources inside",
                    "Croissant modifiable · formes sources", "Creciente editable · formas originales"
                ),
                BooleanOp.Subtract, listOf(diskShape, cutterShape),
                Style(Paint(0xFFEFC783), Paint(0xFFFFE8B3), 2.0)
            )
        ) else listOf(diskShape, cutterShape)
        // From stage 3, only the two inner points move: (-24, 6) becomes (-24, -22) and (15, -32)
        // becomes (15, -35). The endpoints stay fixed.
        val needleShape = buildCurve(
            ids,
            buildT(language, "Needle · edit these points", "Aiguille · modifier ces points", "Aguja · editar estos puntos"),
            if (completedStage >= 3) listOf(Vec2(-63.0, 43.0), Vec2(-24.0, -22.0), Vec2(15.0, -35.0), Vec2(67.0, -87.0))
            else listOf(Vec2(-63.0, 43.0), Vec2(-24.0, 6.0), Vec2(15.0, -32.0), Vec2(67.0, -87.0)),
            0xFF9DE5E0, 9.0, "atlas1-needle"
        )
        // Until stage 7 the pivot sits on the needle's first point. After that it sits at the dial
        // centre under the pin, which is where the stage-8 rotation turns it.
        val needle = needleShape.copy(
            transform = Transform(pivot = if (completedStage >= 7) Vec2.ZERO else Vec2(-63.0, 43.0))
        )
        // The diamond and the star share the centre (0, 121) in dial space, so their union reads
        // as one seal.
        val sealDiamond = buildPath(
            ids, "Seal diamond",
            Primitives.polygon(Vec2(0.0, 121.0), 19.0, 4, 0.0, ids), 0xFFC3A2ED, id = "atlas1-seal-diamond"
        )
        val sealStar = buildPath(
            ids, "Seal star",
            Primitives.star(Vec2(0.0, 121.0), 22.0, 9.0, 5, 0.2, ids), 0xFFC3A2ED, id = "atlas1-seal-star"
        )
        // From stage 6 on, the two seal shapes are merged into a union.
        val seal: List<SceneNode> = if (completedStage >= 6) listOf(
            BooleanNode(
                "atlas1-seal",
                buildT(
                    language, "Personal star seal · union",
                    "Sceau étoilé personnel · union", "Sello estelar personal · unión"
                ),
                BooleanOp.Union, listOf(sealDiamond, sealStar),
                Style(Paint(0xFFC3A2ED), null)
            )
        ) else listOf(sealDiamond, sealStar)
        // At stage 3 the needle's handles are collapsed to sharp corners.
        val refinedNeedle = if (completedStage == 3) needle.copy(
            geometry = needle.geometry.copy(contours = needle.geometry.contours.map { contour ->
                contour.copy(anchors = contour.anchors.map {
                    // The test is `== 3`, so from stage 4 on the smooth handles from `buildCurve`
                    // come back.
                    it.copy(inH = Vec2.ZERO, outH = Vec2.ZERO)
                })
            })
        ) else needle
        // Twelve marks every π/6, each running from radius 127 to 137. Mark 3 (angle π/2) runs
        // from about (0, 127) to (0, 137).
        val ticks = (0 until 12).map { i ->
            val angle = i * kotlin.math.PI / 6
            buildCurve(
                ids, "Dial mark $i",
                listOf(
                    Vec2(cos(angle) * 127, 127 * sin(angle)),
                    Vec2(cos(angle) * 137, 137 * sin(angle))
                ),
                0xFFEBCC92, 3.0
            )
        }
        // Children are listed as rim, marks, lens, needle, pin, then seal. The lens and the seal
        // are each one boolean node or two separate shapes, depending on the stage.
        val dial = listOf<SceneNode>(
            buildOval(ids, "Glass rim", 0.0, 0.0, 146.0, 146.0, 0x334FC9D3)
        ) + ticks + lens + refinedNeedle + buildOval(ids, "Needle pin", 0.0, 0.0, 8.0, 8.0, 0xFFFFEAC0) + seal
        // The offset (680, 670) matches the guide's first point and the signal's position, so the
        // flight starts at the dial centre.
        val compass = GroupNode(
            "atlas1-compass",
            buildT(language, "Star compass · editable parts", "Boussole étoilée · pièces modifiables", "Brújula estelar · piezas editables"),
            dial, transform = Transform(680.0, 670.0)
        )
        // The jewels sit exactly on the silk curve's five points. The group's resting opacity is
        // 0.22 before stage 8 and 1 from stage 8 on.
        val constellation = GroupNode(
            "atlas1-constellation",
            buildT(language, "Constellation · restored curves", "Constellation · courbes retrouvées", "Constelación · curvas recuperadas"),
            (listOf(
                buildCurve(
                    ids, "Constellation silk",
                    listOf(Vec2(510.0, 260.0), Vec2(690.0, 170.0), Vec2(875.0, 270.0), Vec2(1060.0, 160.0), Vec2(1180.0, 310.0)),
                    0xFFDAC7F8, 3.0
                )
            ) + listOf(
                buildPath(ids, "Constellation jewel", Primitives.star(Vec2(510.0, 260.0), 16.0, 6.0, 4, 0.2, ids), 0xFFFFD99C),
                buildPath(ids, "Constellation jewel", Primitives.star(Vec2(690.0, 170.0), 16.0, 6.0, 4, 0.2, ids), 0xFFFFD99C),
                buildPath(ids, "Constellation jewel", Primitives.star(Vec2(875.0, 270.0), 16.0, 6.0, 4, 0.2, ids), 0xFFFFD99C),
                buildPath(ids, "Constellation jewel", Primitives.star(Vec2(1060.0, 160.0), 16.0, 6.0, 4, 0.2, ids), 0xFFFFD99C),
                buildPath(ids, "Constellation jewel", Primitives.star(Vec2(1180.0, 310.0), 16.0, 6.0, 4, 0.2, ids), 0xFFFFD99C)
            )), opacity = if (completedStage >= 8) 1.0 else 0.22
        )
        // Starts at the compass centre and ends at (1060, 160), the fourth jewel.
        val guideCurve = buildCurve(
            ids,
            buildT(language, "Signal guide · keep open", "Guide du signal · garder ouvert", "Guía de señal · conservar abierta"),
            listOf(Vec2(680.0, 670.0), Vec2(805.0, 460.0), Vec2(680.0, 310.0), Vec2(1060.0, 160.0)),
            0xFF72DAD7, 3.0, "atlas1-guide"
        )
        // Copies the curve with the same id, geometry and style but the MotionGuide role. Keeping
        // "atlas1-guide" lets the PathAttachment refer to it by id.
        val flightGuide = guideCurve.copy(
            guideCurve.id, guideCurve.name, guideCurve.geometry, guideCurve.style, PathRole.MotionGuide, false
        )
        val signal = GroupNode(
            "atlas1-signal",
            buildT(language, "Star signal · scheduled flight", "Signal étoilé · vol programmé", "Señal estelar · vuelo programado"),
            listOf(
                buildOval(ids, "Signal halo", 0.0, 0.0, 24.0, 24.0, 0x336DE4E0),
                buildPath(ids, "Signal pearl", Primitives.star(Vec2.ZERO, 12.0, 5.0, 4, 0.0, ids), 0xFFFFE8B5)
            ), transform = Transform(680.0, 670.0)
        )
        // Fully transparent before stage 11, so the next chapter stays hidden until then.
        val map = GroupNode(
            "atlas1-map",
            buildT(language, "Next chapter · broken bridge", "Chapitre suivant · pont brisé", "Siguiente capítulo · puente roto"),
            listOf(
                buildPath(ids, "Map glass", Primitives.rectangle(900.0, 470.0, 340.0, 155.0, ids), 0xCC283958),
                buildCurve(ids, "First bridge half", listOf(Vec2(925.0, 570.0), Vec2(1030.0, 515.0)), 0xFFFFD79F, 6.0),
                buildCurve(ids, "Second bridge half", listOf(Vec2(1100.0, 515.0), Vec2(1210.0, 570.0)), 0xFFFFD79F, 6.0),
            ), opacity = if (completedStage >= 11) 1.0 else 0.0
        )
        val nodes = listOf(scenery, constellation, map, cyrine, prisma, compass, flightGuide, signal)
        val tracks = mutableListOf<KeyframeTrack>()
        // Each call records one track with a fresh id from `ids`. The pairs are (time, value), and
        // every key uses EASE_IN_OUT.
        fun track(target: String, property: AnimProperty, vararg keys: Pair<Long, Double>) {
            tracks += KeyframeTrack(
                ids.id("track"), target, property,
                keys.map { Keyframe(it.first, it.second, Easing.EASE_IN_OUT) }
            )
        }
        if (completedStage >= 8) {
            // The needle holds at 0 until 4 s, turns to 0.75 by 7 s, holds until 9 s, swings to
            // -0.15 by 14 s, then stays there. The target is `needle.id`, which the stage-3 copy
            // shares.
            track(needle.id, AnimProperty.Rotation, 0L to 0.0, 4_000_000L to 0.0, 7_000_000L to 0.75, 9_000_000L to 0.75, 14_000_000L to -0.15, DURATION to -0.15)
            // This track overrides the group's static opacity of 1 with 0.18 at the start, then
            // fades it up between 14 s and 19 s.
            track(constellation.id, AnimProperty.Opacity, 0L to .18, 14_000_000L to .18, 19_000_000L to 1.0, DURATION to 1.0)
        }
        // The signal appears over 100 ms at 15 s and disappears during the last second of its 15 s
        // to 20 s window. That 15 s start matches the flight attachment, which runs from 15 s for
        // 4 s.
        if (completedStage >= 9) track(signal.id, AnimProperty.Opacity, 0L to .0, 14_900_000L to .0, 15_000_000L to 1.0, 19_000_000L to 1.0, 20_000_000L to .0)
        if (completedStage >= 10) {
            // Throws if the Prisma group has no direct child with this exact name.
            val tail = prisma.children.first { it.name == "Prisma · ribbon mane" }
            track(tail.id, AnimProperty.Rotation, 0L to 0.0, 9_000_000L to -0.06, 15_000_000L to .04, 20_000_000L to 0.0)
        }
        // The map stays hidden until 19 s, then fades in by 22 s and holds to the end.
        if (completedStage >= 11) track(map.id, AnimProperty.Opacity, 0L to .0, 19_000_000L to .0, 22_000_000L to 1.0, DURATION to 1.0)
        // Each finished stage gets its own reference id. Every unfinished build shares the starter
        // id.
        return Document(
            id = if (finished) "prisma-atlas-e01-reference-$completedStage" else "prisma-atlas-e01-starter",
            name = buildT(language, "Cyrine · E1 · The Missing Constellation", "Cyrine · É1 · La constellation disparue", "Cyrine · E1 · La constelación perdida"),
            intent = ProjectIntent.Animation,
            artboard = Artboard(1600.0, 1000.0, Paint(0xFF15172F)),
            nodes = nodes,
            animation = Animation(24, DURATION, attachments = if (completedStage >= 9) listOf(
                PathAttachment(
                    "atlas1-flight", signal.id, flightGuide.id, startUs = 15_000_000L,
                    durationUs = 4_000_000L, easing = Easing.EASE_IN_OUT
                )
            ) else emptyList(), tracks = tracks),
            nextId = ids.next
        )
    }

    /**
     * Picks the English, French or Spanish string through LessonText for the requested language.
     */
    private fun buildT(language: String, en: String, fr: String, es: String): String = LessonText(en, fr, es).at(language)

    /**
     * A null fill or stroke means no paint for that part. The default `id` draws from `ids` only
     * when the caller passes none, and it is evaluated after the contour argument has already
     * taken its ids.
     */
    private fun buildPath(
        ids: IdGen,
        name: String,
        contour: Contour,
        fill: Long? = null,
        stroke: Long? = null,
        width: Double = 2.0,
        id: String = ids.node(),
    ) = PathNode(id, name,
        PathGeometry.of(contour),
        Style(fill = fill?.let(::Paint), stroke = stroke?.let(::Paint), strokeWidth = width))

    /**
     * Produces a filled ellipse with no stroke.
     */
    private fun buildOval(ids: IdGen, name: String, x: Double, y: Double, rx: Double, ry: Double, color: Long) =
        buildPath(ids, name, Primitives.ellipse(Vec2(x, y), rx, ry, 0.0, ids), color)

    private fun buildCurve(
        ids: IdGen,
        name: String,
        points: List<Vec2>,
        color: Long,
        width: Double = 3.0,
        id: String = ids.node(),
    ): PathNode {
        // Each handle is 0.2 times the vector between the neighbouring points, with the neighbours
        // clamped to the point itself at the ends. For the points (0,0), (10,0), (20,10), the
        // middle tangent is (4, 2), giving an in-handle of (-4, -2) and an out-handle of (4, 2).
        // With only two points, both anchors get 0.2·(p1 − p0), so the curve stays straight.
        val anchors = points.mapIndexed { index, point ->
            val prev = points[maxOf(0, index - 1)]
            val next = points[minOf(points.lastIndex, index + 1)]
            val tangent = (next - prev) * 0.2
            Anchor(ids.anchor(), point, tangent * -1.0, tangent)
        }
        // An open contour with a stroke only and no fill.
        return buildPath(ids, name, Contour(ids.contour(), anchors, false), null, color, width, id)
    }

    /** Before/after state for a mission step. Steps 3 to 7 show only the compass on a small artboard. */
    fun comparison(step: Int, after: Boolean, language: String = "en"): Document {
        require(step in 0 until 12)
        // Step 0 compares the full stage-11 state with itself. "After" uses the step itself.
        // "Before" uses the previous step but never goes below 1, so both states of step 1 are
        // stage 1, and step 2's "before" is also stage 1.
        val completed = when {
            step == 0 -> 11
            after -> step
            else -> maxOf(step - 1, 1)
        }
        val base = build(true, language, completed)
        // Steps outside 3 to 7 return the whole scene unchanged.
        if (step !in 3..7) return base
        val source = base.nodes.first { it.id == "atlas1-compass" }
        // Re-places the compass at (250, 220), the centre of the 500 by 440 artboard below.
        val clean = source.withBase(Transform(250.0, 220.0))
        // The Animation is rebuilt from the duration alone. The base's tracks and attachments are
        // not passed on.
        return base.copy(
            artboard = Artboard(500.0, 440.0, Paint(0xFF15172F)),
            nodes = listOf(clean),
            animation = Animation(durationUs = DURATION)
        )
    }

    /**
     * These ids match the fixed ids assigned in `build`. Steps 0, 1 and 11 have no target.
     */
    fun target(step: Int): String? = when (step) {
        2, 5, 6 -> "atlas1-compass"
        3, 4, 7, 8 -> "atlas1-needle"
        9 -> "atlas1-signal"
        10 -> "atlas1-blink"
        else -> null
    }
}
