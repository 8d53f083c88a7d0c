/*
 * Adds a decorative layer and ambient animation to a qualifying adventure document and returns the
 * result as a new document. enrich filters out documents that should stay as they are, then builds
 * nine small ornament groups from a per-adventure palette. From stage 13 it adds looping keyframe
 * tracks for those groups and for existing hero and lantern groups, and from stage 6 it appends
 * detail shapes to one named character group. The result carries the new layer, the combined
 * tracks and the advanced id counter. One IdGen, seeded from the document's nextId, hands out
 * every node and track id created here.
 */
package app.zenveto.core.learn

import app.zenveto.core.anim.AnimProperty
import app.zenveto.core.anim.Blend
import app.zenveto.core.anim.Easing
import app.zenveto.core.anim.Keyframe
import app.zenveto.core.anim.KeyframeTrack
import app.zenveto.core.doc.Document
import app.zenveto.core.doc.GroupNode
import app.zenveto.core.doc.Paint
import app.zenveto.core.doc.PathNode
import app.zenveto.core.doc.SceneNode
import app.zenveto.core.doc.Style
import app.zenveto.core.geom.Transform
import app.zenveto.core.geom.Vec2
import app.zenveto.core.path.Contour
import app.zenveto.core.path.IdGen
import app.zenveto.core.path.PathGeometry
import app.zenveto.core.path.Primitives
import kotlin.math.sin

/** Adds an editable decorative vector layer and ambient animation to adventure documents. */
object AdventureArt {
    /**
     * Returns source unchanged unless every check passes, so calling it again on its own output
     * returns that output unchanged. Stage gates the extras: 2 for the ornaments, 6 for character
     * detail, 13 for animation.
     */
    fun enrich(source: Document, adventure: Adventure, stage: Int): Document {
        if (adventure == Adventure.MotionLab || adventure == Adventure.AtlasOne)
            return source
        if (stage < 2) return source
        // An empty document has no base illustration to layer above, so it is returned as is.
        val anchor = source.nodes.firstOrNull() ?: return source
        // The base node must be locked, and a top-level node already carrying this adventure's
        // atmosphere name means enrichment has already run.
        if (!anchor.locked || source.nodes.any { it.name == "${adventure.key} · atmosphere / editable accents" }) return source
        // Every id made below comes from this one generator, and its final counter is written back
        // as nextId.
        val ids = IdGen(source.nextId)
        val width = source.artboard.width
        val height = source.artboard.height
        // Ornament index % 3 picks the main colour, and (index + 1) % 3 picks the accent colour
        // for the secondary shape.
        val palette = when (adventure) {
            Adventure.AtlasOne -> listOf(0xFF6CEBFFL, 0xFFB98CFFL, 0xFFFFCE78L)
            Adventure.Pico -> listOf(0xFF36D8DFL, 0xFFFFC86BL, 0xFFFF9BB6L)
            Adventure.Prisma -> listOf(0xFFEC90D7L, 0xFF9D8CEFL, 0xFFFFD48BL)
            Adventure.Miro -> listOf(0xFF61ECE5L, 0xFF74BDF6L, 0xFFFFC584L)
            Adventure.Nova -> listOf(0xFFFFD589L, 0xFFB1F4D8L, 0xFFD0ABFFL)
            Adventure.Zipp -> listOf(0xFFFFBA78L, 0xFF85D9D1L, 0xFFE2B0E9L)
            Adventure.MotionLab -> listOf(0xFF6CEBFFL, 0xFFB98CFFL, 0xFFFFCE78L)
        }
        val ornaments = mutableListOf<SceneNode>()
        val track = mutableListOf<KeyframeTrack>()

        // Wraps one ornament's parts in a named group placed at (x, y). From stage 13 it also
        // pushes that group's loop tracks into track as a side effect.
        fun group(index: Int, x: Double, y: Double, children: List<SceneNode>): GroupNode {
            val g = GroupNode(ids.node(), "${adventure.key} · atmospheric jewel $index", children,
                transform = Transform(x, y))
            if (stage >= 13) {
                val lift = if (adventure == Adventure.Miro) -14.0
                else if (adventure == Adventure.Zipp) -6.0 else -9.0
                // The rise scales with index % 3, for example Miro index 2 gives (1 + 0.5) × −14 =
                // −21, then a smaller dip of 14 × 0.4 = 5.6 in the other direction.
                track.loop(ids, g, AnimProperty.PositionY,
                    listOf(0.0, (1 + index % 3 * 0.25) * lift, 0.0, -lift * 0.4, 0.0))
                track.loop(ids, g, AnimProperty.Opacity, listOf(0.65, 0.95, 0.55, 0.85, 0.65))
                if (adventure == Adventure.Prisma || adventure == Adventure.Zipp)
                    // Only Prisma and Zipp ornaments also rock, with rotation values chosen by the
                    // sign of each step around zero.
                    track.loop(ids, g, AnimProperty.Rotation, listOf(0.0, 0.16, 0.0, -0.12, 0.0))
            }
            return g
        }

        // With width 1000, x runs from 90 at index 0 to 874 at index 8, and y cycles through three
        // rows: height × 0.08, 0.118 and 0.156.
        repeat(9) { index ->
            val x = width * (0.09 + index * 0.098)
            val y = height * (0.08 + (index % 3) * 0.038)
            val c = palette[index % palette.size]
            val parts: List<SceneNode> = when (adventure) {
                Adventure.AtlasOne -> emptyList()
                Adventure.Pico -> listOf(
                    arc(ids, "Circuit orbit", x, y, 12.0, 0.0, 5.340707511102648, c),
                    ellipse(ids, "Circuit contact", x + 12, y, 3.5, 3.5, palette[(index + 1) % palette.size]),
                    path(ids, "Circuit trace", Primitives.polyline(listOf(Vec2(x - 25, y + 8), Vec2(x - 17, y + 8), Vec2(x - 11, y + 15)), false, ids), stroke = c)
                )
                Adventure.Prisma -> {
                    // Four points around (x, y) are closed into a diamond, taller below the centre
                    // (17) than above it (13).
                    val pts = arrayOf(Vec2(x, y - 13), Vec2(x + 9, y), Vec2(x, y + 17), Vec2(x - 9, y))
                    listOf(
                        path(ids, "Faceted sky crystal", Primitives.polyline(pts.toList(), true, ids), fill = c),
                        path(ids, "Crystal seam", Primitives.polyline(listOf(Vec2(x, y - 9), Vec2(x + 2, y + 2), Vec2(x, y + 12)), false, ids), stroke = 0xFFFFFAEEL),
                        ellipse(ids, "Crystal pearl", x + 17, y - 12, 3.0, 3.0, palette[(index + 1) % palette.size])
                    )
                }
                Adventure.Miro -> listOf(
                    arc(ids, "Iridescent bubble rim", x, y, 13.0, 0.0, 6.280043714525997, c, 2.5),
                    arc(ids, "Bubble reflected light", x, y, 8.0, 3.141592653589793, 4.71238898038469, 0xFFDFFFFFL, 2.5),
                    ellipse(ids, "Bubble companion", x + 18, y + 11, 3.5, 3.5, palette[(index + 1) % palette.size])
                )
                Adventure.Nova -> listOf(
                    ellipse(ids, "Firefly soft halo", x, y, 15.0, 15.0, 0x265BF2C3L),
                    ellipse(ids, "Firefly wing left", x - 5, y - 3, 6.0, 3.0, 0x99D6FFE7L),
                    ellipse(ids, "Firefly wing right", x + 5, y - 3, 6.0, 3.0, 0x99D6FFE7L),
                    ellipse(ids, "Firefly lantern", x, y + 2, 3.5, 5.0, c)
                )
                Adventure.Zipp -> listOf(
                    arc(ids, "Wind curl", x, y, 13.0, 0.6283185307179586, 5.340707511102648, c, 2.5),
                    path(ids, "Wind ribbon", Primitives.polyline(listOf(Vec2(x - 37, y + 7), Vec2(x - 17, y + 7), Vec2(x - 8, y + 3)), false, ids), stroke = c, width = 3.0),
                    path(ids, "Wind diamond", Primitives.star(Vec2(x + 22, y - 8), 5.0, 2.0, 4, 0.0, ids), fill = palette[(index + 1) % palette.size])
                )
                Adventure.MotionLab -> emptyList()
            }
            ornaments += group(index, x, y, parts)
        }
        if (stage >= 13)
            // The hero group is found by its name prefix. A title such as "X & Pico" gives the
            // prefix "Pico ·", and a title without "& " is used whole. If no group matches,
            // nothing is added.
            source.nodes.filterIsInstance<GroupNode>().firstOrNull { it.name.startsWith(adventure.title.en.substringAfter("& ") + " ·") }?.let { hero ->
                val amount = when (adventure) { Adventure.Pico -> 2.0; Adventure.Miro -> 5.0; Adventure.Nova -> 7.0; Adventure.Zipp -> 8.0; else -> 4.0 }
                // There are seventeen keys, 500,000 apart, alternating 0 and −amount. They start
                // and end at 0 at 8,000,000, which matches the length of the ornament loops.
                val keys = (0..16).map { i -> Keyframe(i * 500_000L, if (i % 2 == 0) 0.0 else -amount, Easing.EASE_IN_OUT) }
                track += KeyframeTrack(ids.id("track"), hero.id, AnimProperty.PositionY, keys, Blend.Add)
            }
        if (stage >= 13) {
            // Every top-level group named as a hanging lantern or floating bubble gets its own
            // additive track, and neighbours move in opposite phase.
            source.nodes.filterIsInstance<GroupNode>().filter { it.name.startsWith("Hanging lantern") || it.name.startsWith("Floating bubble") }
                .forEachIndexed { index, lantern ->
                    val property = if (adventure == Adventure.Nova) AnimProperty.Rotation else AnimProperty.PositionY
                    val amount = if (adventure == Adventure.Nova) 0.022 else -12.0
                    // Index 0 gives [0, −12, 0, 7.2, 0] and index 1 gives [0, 12, 0, 7.2, 0]. The
                    // third swing uses the unsigned amount, so it is the same for every lantern.
                    val keys = listOf(0.0, amount * if (index % 2 == 0) 1.0 else -1.0, 0.0, -amount * 0.6, 0.0)
                        .mapIndexed { i, v -> Keyframe(i * 2_000_000L, v, Easing.EASE_IN_OUT) }
                    track += KeyframeTrack(ids.id("track"), lantern.id, property, keys, Blend.Add)
                }
        }
        // decorated has the same size and order as source.nodes, so its first element is the same
        // base node that was checked as anchor.
        val decorated = if (stage >= 6) decorateCharacter(source.nodes, adventure, ids) else source.nodes
        val atmosphere = GroupNode(ids.node(), "${adventure.key} · atmosphere / editable accents", ornaments, locked = true, isLayer = true)
        // Keep the base illustration first, with the atmosphere layered right above it.
        val finalNodes = listOf(decorated.first()) + atmosphere + decorated.drop(1)
        // Existing tracks are kept and the new ones are appended after them.
        return source.copy(nodes = finalNodes, animation = source.animation.copy(tracks = source.animation.tracks + track), nextId = ids.next)
    }

    /**
     * A null fill or stroke leaves that paint off, so each shape here is either fill-only or
     * stroke-only.
     */
    private fun path(ids: IdGen, name: String, c: Contour, fill: Long? = null, stroke: Long? = null, width: Double = 2.0) =
        PathNode(ids.node(), name, PathGeometry.of(c), Style(fill?.let { Paint(it) }, stroke?.let { Paint(it) }, width))
    private fun ellipse(ids: IdGen, name: String, x: Double, y: Double, rx: Double, ry: Double, c: Long) =
        path(ids, name, Primitives.ellipse(Vec2(x, y), rx, ry, 0.0, ids), fill = c)
    private fun arc(ids: IdGen, name: String, x: Double, y: Double, r: Double, a: Double, b: Double, c: Long, width: Double = 2.0) =
        path(ids, name, Primitives.arc(Vec2(x, y), r, a, b, ids), stroke = c, width = width)
    private fun MutableList<KeyframeTrack>.loop(ids: IdGen, group: GroupNode, property: AnimProperty, values: List<Double>) {
        // Five values at 2,000,000 steps give a loop ending at 8,000,000. Each caller passes equal
        // first and last values so the loop does not jump when it repeats.
        // Position loops are offsets around zero, so they add to where the group stands.
        this += KeyframeTrack(ids.id("track"), group.id, property, values.mapIndexed { i, v ->
            Keyframe(i * 2_000_000L, v, Easing.EASE_IN_OUT)
        }, if (property == AnimProperty.PositionY) Blend.Add else Blend.Replace)
    }

    /**
     * Only top-level groups are searched, and only a group whose name exactly equals the
     * adventure's key gets children. Every other node passes through unchanged, and if no name
     * matches the list is returned as it was.
     */
    private fun decorateCharacter(nodes: List<SceneNode>, a: Adventure, ids: IdGen): List<SceneNode> {
        val key = when (a) {
            Adventure.AtlasOne -> "Courier · whole rig"
            Adventure.Pico -> "Pico · select whole robot"
            Adventure.Prisma -> "Prisma · select whole pony"
            Adventure.Miro -> "Miro · whole character"
            Adventure.Nova -> "Nova · whole moon creature"
            Adventure.Zipp -> "Zipp · whole wind runner"
            Adventure.MotionLab -> "Courier · whole rig"
        }
        return nodes.map { node ->
            if (node is GroupNode && node.name == key) {
                val detail = when (a) {
                    Adventure.AtlasOne -> emptyList<SceneNode>()
                    Adventure.Pico -> buildList {
                        // A 2 × 2 grid gives four screws, each followed by its short engraving
                        // line, and then one circuit line after the loop.
                        for (x in listOf(386.0, 522.0)) for (y in listOf(387.0, 475.0)) {
                            add(circle(ids, "Copper inset screw", x, y, 4.0, 0xFFC78859L))
                            add(line(ids, "Screw engraving", listOf(Vec2(x - 2, y), Vec2(x + 2, y)), 0xFFFFE6B2L, 1.0))
                        }
                        add(line(ids, "Chest circuit left", listOf(Vec2(397.0, 414.0), Vec2(414.0, 414.0), Vec2(426.0, 429.0)), 0xFFECFFF5L, 2.5))
                    }
                    Adventure.Prisma -> buildList {
                        // Seven pearls are spaced 18 apart from x 800 to 908, and their y follows
                        // a sine wave of amplitude 16 around 570.
                        for (i in 0 until 7) add(circle(ids, "Silken coat pearl", 800.0 + i * 18.0, 570.0 + sin(i * 0.65) * 16.0, 3.0, 0xFFFFF0DCL))
                        add(line(ids, "Shoulder silk sheen", listOf(Vec2(929.0, 509.0), Vec2(943.0, 470.0), Vec2(956.0, 454.0)), 0xFFFFEBDBL, 4.0))
                    }
                    Adventure.Miro -> buildList {
                        for (i in 0 until 6) {
                            val x = 885.0 + i * 30.0
                            // Alternate spots sit 16 lower, which makes a zigzag of six spots.
                            val y = 580.0 + (i % 2) * 16.0
                            add(circle(ids, "Bioluminescent spot", x, y, 5.0, 0xFFFFE9A7L))
                            add(circle(ids, "Spot centre", x - 1, y - 1, 2.0, 0xFFFFFFFFL))
                        }
                    }
                    Adventure.Nova -> buildList {
                        for (i in 0 until 5) {
                            val x = 925.0 + i * 27.0
                            val y = 584.0 + sin(i * 0.8) * 9.0
                            add(circle(ids, "Moon coat constellation", x, y, 3.0, 0xFFFFF5D0L))
                            // The thread starts at x − 27, which is the previous dot's x, and
                            // recomputes that dot's y. It therefore joins each dot to the one
                            // before, giving four threads for five dots.
                            if (i > 0) add(line(ids, "Constellation thread", listOf(Vec2(x - 27, 584.0 + sin((i - 1) * 0.8) * 9.0), Vec2(x, y)), 0x88FFF5D0L, 1.3))
                        }
                    }
                    Adventure.Zipp -> buildList {
                        for (i in 0 until 5) {
                            val x = 823.0 + i * 47.0
                            add(line(ids, "Shell etched chevron", listOf(Vec2(x - 11, 573.0), Vec2(x + 6, 584.0), Vec2(x + 24, 574.0)), 0xFFE7C0A9L, 2.0))
                            add(circle(ids, "Shell enamel bead", x + 6, 594.0, 3.5, 0xFFFFDEB4L))
                        }
                    }
                    Adventure.MotionLab -> emptyList()
                }
                // The details go after the existing children, so the group's original parts stay
                // in place.
                node.copy(children = node.children + detail)
            } else node
        }
    }
    /**
     * Draws an open, stroke-only polyline through the points, with a default width of 2.
     */
    private fun line(ids: IdGen, name: String, points: List<Vec2>, color: Long, width: Double = 2.0) =
        PathNode(ids.node(), name, PathGeometry.of(Primitives.polyline(points, false, ids)), Style(stroke = Paint(color), strokeWidth = width))
    /**
     * Draws a fill-only circle. It passes no stroke or width, so those come from Style's defaults.
     */
    private fun circle(ids: IdGen, name: String, x: Double, y: Double, r: Double, c: Long) =
        PathNode(ids.node(), name, PathGeometry.of(Primitives.circle(Vec2(x, y), r, ids)), Style(Paint(c)))
}
