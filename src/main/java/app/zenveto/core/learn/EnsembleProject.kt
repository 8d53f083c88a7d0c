/*
 * Extends the document from MotionLabProject.build with a bird whose four-frame wing cycle follows
 * a curved guide, a keeper whose arm group swings under a rotation track, and two comets, each
 * with its own guide and rotation track. A single IdGen seeded from the base's nextId hands out
 * every new id, and its final counter is written back into the result. New nodes, tracks and
 * attachments are appended to copies of the base lists, and base.copy then swaps in those lists, a
 * new id and name, and a 12 s duration. Private helpers turn geometry into filled shapes, smooth
 * guides and eased additive tracks.
 */
package app.zenveto.core.learn

import app.zenveto.core.anim.AnimProperty
import app.zenveto.core.anim.Animation
import app.zenveto.core.anim.Blend
import app.zenveto.core.anim.Easing
import app.zenveto.core.anim.Keyframe
import app.zenveto.core.anim.KeyframeTrack
import app.zenveto.core.anim.PathAttachment
import app.zenveto.core.doc.Document
import app.zenveto.core.doc.Frame
import app.zenveto.core.doc.FrameSequenceNode
import app.zenveto.core.doc.GroupNode
import app.zenveto.core.doc.Paint
import app.zenveto.core.doc.PathNode
import app.zenveto.core.doc.PathRole
import app.zenveto.core.doc.Playback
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
 * Celestial Relay — a project that combines five actors on one timeline.
 * It is built by deterministic recipes on top of the motion lab project.
 */
object EnsembleProject {
    /**
     * The language is passed both to the base build and to every buildT call, so base and added
     * names share one language.
     */
    fun build(language: String = "en"): Document {
        val base = MotionLabProject.build(true, language)
        // Every new id must come from this one generator, because only its final ids.next is
        // stored as the document's nextId.
        val ids = IdGen(base.nextId)
        val nodes = base.nodes.toMutableList()
        val tracks = base.animation.tracks.toMutableList()
        val attachments = base.animation.attachments.toMutableList()

        // Moonbird: a four-frame wing cycle that follows a motion guide.
        val wingMidY = listOf(-35.0, -12.0, 26.0, -12.0)
        // Each value sets the wing's middle point at mid - 18 (for example -35 gives -53 and 26
        // gives 8). The fourth value repeats the second, so the wing passes back through the
        // middle pose before the cycle repeats. Parts are rebuilt per frame, so every frame gets
        // fresh node ids.
        val frames = wingMidY.map { mid ->
            val parts = listOf(
                buildDot(ids, "Moonbird body", 0.0, 0.0, 32.0, 18.0, 0xFFDDEAF6),
                buildShape(ids, "Moonbird wing", Primitives.polyline(
                    listOf(Vec2(-12.0, 0.0), Vec2(-55.0, mid - 18.0), Vec2(10.0, -10.0)),
                    closed = true, ids), 0xFFDAA6E4),
                buildShape(ids, "Moonbird beak", Primitives.polyline(
                    listOf(Vec2(27.0, -5.0), Vec2(47.0, 1.0), Vec2(27.0, 8.0)),
                    closed = true, ids), 0xFFFFCE78),
                buildDot(ids, "Moonbird eye", 19.0, -6.0, 3.0, 3.0, 0xFF293454),
            )
            Frame(
                id = ids.id("frame"),
                hold = 2,
                content = parts,
            )
        }
        // Its translation (120, 210) equals the first guide point, and startUs matches the
        // attachment's start of 2 s.
        val bird = FrameSequenceNode(
            id = ids.node(), name = buildT(language, "Moonbird · enters2s", "Oiseau lunaire · entrée2s", "Ave lunar · entrada2s"),
            frames = frames, fps = 12.0, startUs = 2_000_000, visible = false,
            transform = Transform(tx = 120.0, ty = 210.0),
        )
        val birdGuide = buildGuide(ids, "Moonbird guide", listOf(
            Vec2(120.0, 210.0), Vec2(380.0, 110.0), Vec2(700.0, 270.0), Vec2(1_080.0, 130.0),
        ))
        nodes += birdGuide
        nodes += bird
        // The attachment runs from 2 s to 8 s along birdGuide and eases in and out.
        attachments += PathAttachment(
            id = ids.id("attachment"), targetId = bird.id, guideId = birdGuide.id,
            startUs = 2_000_000, durationUs = 6_000_000, easing = Easing.EASE_IN_OUT,
        )

        // Keeper: a single-frame actor whose arm group rotates around its local origin.
        val keeperHand = GroupNode(
            id = ids.node(), name = buildT(language, "Keeper arm · local pivot", "Bras du gardien · pivot local", "Brazo del guardián · pivote local"),
            children = listOf(
                buildShape(ids, "Keeper arm", Primitives.rectangle(-5.0, -55.0, 10.0, 55.0, ids), 0xFFD9BA8F),
                buildDot(ids, "Lantern halo", 0.0, -65.0, 27.0, 32.0, 0x33FFD58F),
                buildDot(ids, "Lantern", 0.0, -65.0, 12.0, 18.0, 0xFFFFD58F),
            ),
            transform = Transform(tx = -20.0, ty = -10.0),
        )
        val keeperArt = listOf(
            buildDot(ids, "Keeper coat", 0.0, 12.0, 27.0, 36.0, 0xFF80CCC6),
            buildDot(ids, "Keeper hood", 0.0, -29.0, 30.0, 26.0, 0xFFB2A0D8),
            buildDot(ids, "Keeper visor", 0.0, -25.0, 21.0, 14.0, 0xFF2C3B60),
            buildDot(ids, "Keeper eye left", -8.0, -25.0, 3.0, 4.0, 0xFFFFE5A3),
            buildDot(ids, "Keeper eye right", 8.0, -25.0, 3.0, 4.0, 0xFFFFE5A3),
            keeperHand,
        )
        // One frame with Playback.Once and holdLastFrame, starting at 4 s.
        val keeperPose = FrameSequenceNode(
            id = ids.node(), name = buildT(language, "Lantern keeper · enters4s", "Gardien de lanterne · entrée4s", "Guardián del farol · entrada4s"),
            startUs = 4_000_000, playback = Playback.Once,
            frames = listOf(Frame(ids.id("frame"), hold = 1, content = keeperArt)),
            transform = Transform(tx = 1_100.0, ty = 500.0), visible = false, holdLastFrame = true,
        )
        nodes += keeperPose
        // The keys at 0 and 4 s keep the arm still until the keeper starts. It then swings to
        // -0.65 at 5.2 s, wobbles, settles at 0 by 8 s and holds there until 12 s, the document's
        // duration.
        tracks += buildKey(ids, keeperHand.id, AnimProperty.Rotation,
            0L to 0.0, 4_000_000L to 0.0, 5_200_000L to -0.65, 6_200_000L to -0.25,
            6_600_000L to -0.52, 7_200_000L to -0.18, 8_000_000L to 0.0, 12_000_000L to 0.0)

        // Two comets launched 0.6 s apart, each on its own guide.
        val cometColors = listOf(0xFF91E9F2, 0xFFF8A9D6)
        cometColors.forEachIndexed { index, color ->
            val start = 7_000_000L + index * 600_000L
            val cometArt = listOf(
                buildShape(ids, "Comet tail", Primitives.polyline(listOf(
                    Vec2(-9.0, -7.0), Vec2(-92.0, -14.0), Vec2(-45.0, 1.0),
                    Vec2(-92.0, 15.0), Vec2(-9.0, 7.0),
                ), closed = true, ids), color),
                buildDot(ids, "Comet halo", 0.0, 0.0, 23.0, 23.0, color),
                buildShape(ids, "Comet core", Primitives.star(Vec2.ZERO, 15.0, 6.0, 5, 0.10, ids), 0xFFFFF2BF),
            )
            // ty is 145 or 220, the same as the first point of this comet's guide. Each comet is
            // offset 75 units lower than the one before.
            val comet = FrameSequenceNode(
                id = ids.node(), name = buildT(language, "Comet twin ${index + 1}", "Comète jumelle ${index + 1}", "Cometa gemelo ${index + 1}"),
                startUs = start, playback = Playback.Once,
                frames = listOf(Frame(ids.id("frame"), hold = 1, content = cometArt)),
                transform = Transform(tx = 90.0, ty = 145.0 + index * 75.0), visible = false, holdLastFrame = true,
            )
            val guide = buildGuide(ids, "Comet guide ${index + 1}", listOf(
                Vec2(90.0, 145.0 + index * 75.0), Vec2(370.0, 70.0 + index * 75.0),
                Vec2(730.0, 170.0 + index * 75.0), Vec2(1_120.0, 80.0 + index * 75.0),
            ))
            nodes += guide
            nodes += comet
            attachments += PathAttachment(
                id = ids.id("attachment"), targetId = comet.id, guideId = guide.id,
                startUs = start, durationUs = 3_200_000, easing = Easing.EASE_IN_OUT,
            )
            // Rotation peaks at 0.30 at start + 1.6 s, halfway along the 3.2 s guide run, and
            // returns to 0 as the attachment ends.
            tracks += buildKey(ids, comet.id, AnimProperty.Rotation,
                0L to 0.0, start to 0.0, start + 1_600_000 to 0.30,
                start + 3_200_000 to 0.0, 12_000_000L to 0.0)
        }

        // copy keeps every base field not listed here.
        return base.copy(
            id = "celestial-relay",
            name = buildT(language, "Celestial Relay · five actors", "Relais céleste · cinq acteurs", "Relevo celeste · cinco actores"),
            nodes = nodes,
            animation = base.animation.copy(
                durationUs = 12_000_000, attachments = attachments, tracks = tracks),
            nextId = ids.next,
        )
    }

    // Ensemble construction is generated by compact deterministic recipes, then every actor
    // remains an ordinary editable shape/group/sequence/guide/track inside the document.
    private fun buildT(language: String, en: String, fr: String, es: String) = LessonText(en, fr, es).at(language)

    /**
     * Fill-only shape: the stroke is null and the fill uses the given ARGB value.
     */
    private fun buildShape(ids: IdGen, name: String, contour: Contour, argb: Long) = PathNode(
        id = ids.node(), name = name, geometry = PathGeometry.of(contour),
        style = Style(fill = Paint(argb), stroke = null),
    )

    /**
     * An ellipse centred at (x, y) with rx and ry, wrapped by buildShape.
     */
    private fun buildDot(
        ids: IdGen, name: String, x: Double, y: Double, rx: Double, ry: Double, argb: Long,
    ) = buildShape(ids, name, Primitives.ellipse(Vec2(x, y), rx, ry, 0.0, ids), argb)

    private fun buildGuide(ids: IdGen, name: String, points: List<Vec2>): PathNode {
        // The tangent is the next point minus the previous point, times 0.22. Indices are clamped
        // at both ends, so an endpoint pairs with its single neighbour. For the bird guide, point
        // 1 gives ((700,270) - (120,210)) * 0.22 = (127.6, 13.2). Point 0 gives ((380,110) -
        // (120,210)) * 0.22 = (57.2, -22.0).
        val anchors = points.mapIndexed { i, p ->
            val tangent = (points[i.plus(1).coerceAtMost(points.lastIndex)] -
                    points[(i - 1).coerceAtLeast(0)]) * 0.22
            // inH is the negated outH, so both handles lie on one line through the anchor and the
            // curve stays smooth there.
            Anchor(id = ids.anchor(), p = p, inH = tangent * -1.0, outH = tangent)
        }
        // Stroke-only path with role MotionGuide; the PathAttachment entries point at it through
        // guideId.
        return PathNode(
            id = ids.node(), name = name, role = PathRole.MotionGuide,
            geometry = PathGeometry.of(Contour(id = ids.contour(), anchors = anchors)),
            style = Style(stroke = Paint(0xFF91D6F3), strokeWidth = 2.0),
        )
    }

    /**
     * Each (microseconds, value) pair becomes an EASE_IN_OUT keyframe in the order given, since
     * nothing here sorts them. Every track uses Blend.Add.
     */
    private fun buildKey(
        ids: IdGen, target: String, property: AnimProperty, vararg values: Pair<Long, Double>,
    ) = KeyframeTrack(
        ids.id("track"), target, property,
        values.map { Keyframe(it.first, it.second, Easing.EASE_IN_OUT) }, Blend.Add,
    )
}
