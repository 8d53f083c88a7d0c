/*
 * Turns catalog command entries into 24-unit vector icons by layering up to three stroked SVG path
 * glyphs, each placed in its own scaled and translated group. An entry's id selects a pair from
 * specs: the first string names a main glyph and, after a dot, a badge glyph; the second names a
 * corner context glyph or is empty. build splits and positions those names, and drawSymbol looks
 * each one up in glyphs, parses its path data and emits it into the builder. Finished icons are
 * stored in cache by entry id, so later calls for that id return the stored vector, except Arrow
 * Tool entries, which return before the cache is consulted. named resolves an entry by label and
 * group, then defers to command.
 */
package app.zenveto.studio.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

import app.zenveto.core.doc.RiggingCatalog2D

/**
 * Stroke icons for Rigging 2D commands, composed from a main glyph, an optional
 * badge glyph (after a '.') and an optional context glyph.
 */
object RiggingIcons {
    /**
     * Declared lazy because an object's properties initialize from top to bottom. An eager
     * initializer here would call build before glyphs, declared further down, had been assigned.
     * It draws the fox glyph at full scale with no badge or context, and the vector is named
     * "rigging-fox" rather than after a catalog id.
     */
    val fox: ImageVector by lazy { build("rigging-fox", "fox", "") }

    /**
     * Any entry whose label is exactly "Arrow Tool" gets CyIcons.Select whatever its id. For every
     * other entry the id must be a key of specs, or getValue throws NoSuchElementException. Every
     * glyph name the spec mentions must also be a key of glyphs, or build throws.
     */
    fun command(entry: RiggingCatalog2D.Entry): ImageVector {
        // The label test runs before the spec lookup, so an Arrow Tool entry needs no specs entry
        // and no resolvable glyph names. Its result is never written to cache. The comparison is
        // exact and case-sensitive.
        if (entry.label == "Arrow Tool") return CyIcons.Select
        // The cache key is the entry id, not the spec string, so two ids with the same spec get
        // separate vectors. If build throws, getOrPut stores nothing, and the next call for that
        // id tries again.
        return cache.getOrPut(entry.id) {
            // Destructures the Pair into key and context. For "rig2d-089" this gives key
            // "mesh.auto" and context "pen", which becomes a mesh main glyph, an auto badge and a
            // pen corner glyph. The entry id is also passed on as the vector's name.
            val (key, context) = specs.getValue(entry.id)
            build(entry.id, key, context)
        }
    }

    /**
     * Shares the Arrow Tool shortcut and the cache with command, because it only resolves the
     * entry and delegates. The group defaults to "Toolbar & Modes", so a label that lives in
     * another group must have its group passed explicitly.
     */
    fun named(label: String, group: String = "Toolbar & Modes"): ImageVector {
        // first scans the entries in order and takes the earliest entry that matches both label
        // and group. With no match it throws NoSuchElementException instead of returning a
        // fallback icon. This scan runs on every call, even when the icon for the resulting id is
        // already cached.
        val entry = RiggingCatalog2D.entries.first { it.label == label && it.group == group }
        return command(entry)
    }

    /**
     * name only labels the resulting vector. A 24dp size with a 24 by 24 viewport maps one glyph
     * unit to one dp at the default size. Under a group with scale s and translation t, a glyph
     * point p lands at t + s·p. So with a badge present, the main glyph at 0.72 spans 0 to 17.28
     * across (24 × 0.72) and 1 to 18.28 down.
     */
    private fun build(name: String, key: String, context: String): ImageVector {
        // "rotate.plus" splits into ["rotate", "plus"], and a key with no dot gives a single part,
        // so no badge is drawn. Only the first two parts are read; anything after a second dot is
        // ignored. An empty key yields [""], which is not a glyph name, so the lookup throws.
        val parts = key.split('.')
        // Each call creates a fresh builder, so no groups or paths carry over from one icon to the
        // next.
        val builder = ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f)
        // Main glyph shrinks to make room for a badge in the lower right corner
        drawSymbol(builder, parts.first(), if (parts.size > 1) 0.72f else 1.0f, 0f, if (parts.size > 1) 1f else 0f)
        // The badge at scale 0.43 covers 13.5 to 23.82 on both axes (13.5 + 24 × 0.43), which is
        // the lower right corner. It overlaps the shrunken main glyph between 13.5 and 17.28.
        // Because it is emitted after the main glyph, it is drawn on top.
        if (parts.size > 1) drawSymbol(builder, parts[1], 0.43f, 13.5f, 13.5f)
        // The context glyph at scale 0.29 spans x 17 to 23.96 and y 0 to 6.96, the upper right
        // corner, and is drawn last. A context alone does not shrink the main glyph: ("eye" to
        // "all") keeps the eye at full scale beneath the corner mark.
        if (context.isNotEmpty()) drawSymbol(builder, context, 0.29f, 17f, 0f)
        // Finalizes the layered groups into one immutable vector.
        return builder.build()
    }

    /**
     * Emits one glyph inside its own group. It throws NoSuchElementException when symbol is not a
     * key of glyphs. The path string is parsed again on every call; only the finished vector is
     * cached, by command.
     */
    private fun drawSymbol(
        builder: ImageVector.Builder,
        symbol: String,
        scale: Float,
        x: Float,
        y: Float
    ) {
        // The pivot is left at its default origin, so scaling shrinks the glyph toward the
        // top-left corner and the translation then moves it. A glyph point (px, py) lands at (x +
        // scale·px, y + scale·py).
        builder.addGroup(translationX = x, translationY = y, scaleX = scale, scaleY = scale)
        // No fill is passed, so only the outline is drawn, with a black solid stroke and round
        // caps and joins. The width is in glyph units and gets multiplied by scale on screen. For
        // scales of 0.65 and above the visible width stays 1.65: at 0.72, 1.65 / 0.72 ≈ 2.29, and
        // × 0.72 gives 1.65. Below 0.65 the divisor is clamped, so smaller glyphs draw thinner:
        // the badge at 0.43 gets ≈ 2.54 × 0.43 ≈ 1.09, and the context at 0.29 gets ≈ 0.74.
        builder.addPath(
            pathData = addPathNodes(glyphs.getValue(symbol)),
            stroke = SolidColor(Color.Black),
            strokeLineWidth = 1.65f / maxOf(scale, 0.65f),
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round
        )
        // Closes the group opened above. Without it, the next symbol would be nested inside this
        // group, and its translation and scale would compound with these ones.
        builder.clearGroup()
    }

    /**
     * SVG path data laid out on a 24-unit square. The strings mix absolute and relative commands,
     * lines, quadratic and cubic curves, and arcs. Every name used in specs, in a spec's context,
     * or by fox must appear here. A malformed string only surfaces when an icon that uses it is
     * built.
     */
    private val glyphs = mapOf(
        "home" to "M3 11L12 3l9 8M5 10v11h5v-7h4v7h5V10",
        "mesh" to "M3 4h18v16H3zM3 4l9 8L21 4M3 20l9-8 9 8M12 4v16M3 12h18",
        "film" to "M3 3h18v18H3zM7 3v18M17 3v18M3 8h4M3 16h4M17 8h4M17 16h4",
        "form" to "M4 5Q12 1 20 5L18 20Q12 16 6 20zM4 5l14 15M20 5L6 20",
        "atlas" to "M3 3h18v18H3zM3 12h10V3M13 8h8M13 8v13M7 12v9",
        "pen" to "M4 20l2-7L17 2l5 5L11 18zM6 13l5 5M14 5l5 5",
        "auto" to "M4 20L18 6M14 2v5M11 4h6M20 12v5M17 14h6M5 3v4M3 5h4",
        "warp" to "M3 4Q12 9 21 4L18 20Q12 15 6 20zM7 5l3 14M17 5l-3 14M4 11q8 5 16 0",
        "rotate" to "M20 9a8 8 0 1 0 0 7M20 3v6h-6",
        "bone" to "M6 3a3 3 0 0 0-4 4l4 4 7 7 4 4a3 3 0 0 0 4-4l-4-4-7-7z",
        "lasso" to "M6 18C-2 9 6 2 16 4s9 13-1 14H8q-5 0-3 4q2 2 4-1",
        "brush" to "M8 16l9-13 4 3-10 12M8 16q-7-3-5 6q6 0 8-4",
        "path" to "M3 20C4 3 19 3 21 20M1 18h4v4H1zM19 18h4v4h-4zM10 3h4v4h-4z",
        "glue" to "M8 3h8v5l3 3v10H5V11l3-3zM8 14h8M8 17h8",
        "sliders" to "M3 5h18M3 12h18M3 19h18M7 2v6M16 9v6M10 16v6",
        "eye" to "M2 12q10-15 20 0q-10 15-20 0zM16 12a4 4 0 1 1-8 0a4 4 0 1 1 8 0",
        "snapshot" to "M3 7h4l2-4h6l2 4h4v14H3zM16 13a4 4 0 1 1-8 0a4 4 0 1 1 8 0",
        "grid" to "M3 3h18v18H3zM3 9h18M3 15h18M9 3v18M15 3v18",
        "guides" to "M2 8h20M2 16h20M8 2v20M16 2v20",
        "multiview" to "M2 3h9v8H2zM14 3h8v8h-8zM2 14h9v8H2zM14 14h8v8h-8z",
        "flip" to "M10 3L2 19h8zM14 3l8 16h-8zM12 2v20",
        "colour" to "M12 2C9 7 3 11 4 16a8 8 0 0 0 16 0c1-5-5-9-8-14zM8 16q1 3 4 3",
        "fit" to "M3 9V3h6M15 3h6v6M21 15v6h-6M9 21H3v-6M8 8h8v8H8z",
        "zoom" to "M17 10a7 7 0 1 1-14 0a7 7 0 1 1 14 0M15 15l7 7",
        "mask" to "M3 3h18v18H3zM12 3v18M12 6a6 6 0 0 1 0 12",
        "key" to "M12 2l9 10-9 10L3 12z",
        "folder" to "M2 6h8l3 3h9v12H2zM2 6V3h8l3 3",
        "bookmark" to "M5 2h14v20l-7-5-7 5z",
        "trash" to "M3 6h18M8 6V2h8v4M5 6l1 16h12l1-16M9 10v8M15 10v8",
        "gear" to "M9 3h6l1 4 4 1 2 5-3 3v5l-5 1-3-3-4 2-4-4 2-4-2-4 4-3zM15 12a3 3 0 1 1-6 0a3 3 0 1 1 6 0",
        "reset" to "M4 9a8 8 0 1 1 0 7M4 3v6h6M10 12h4",
        "random" to "M4 4h16v16H4zM7 7h1M16 7h1M11 11h1M7 16h1M16 16h1",
        "physics" to "M3 3h18M12 3v7l6 9M21 19a3 3 0 1 1-6 0a3 3 0 1 1 6 0",
        "link" to "M9 15l6-6M8 16l-1 1a4 4 0 0 1-6-6l5-5a4 4 0 0 1 6 0M16 8l1-1a4 4 0 0 1 6 6l-5 5a4 4 0 0 1-6 0",
        "loop" to "M3 8h15l-4-4M18 8l-4 4M21 16H6l4 4M6 16l4-4",
        "lock" to "M5 10h14v12H5zM8 10V6a4 4 0 0 1 8 0v4M12 15v3",
        "unlock" to "M5 10h14v12H5zM8 10V6a4 4 0 0 1 8 0M12 15v3",
        "expand" to "M3 9V3h6M15 3h6v6M21 15v6h-6M9 21H3v-6",
        "collapse" to "M3 3l6 6M3 9h6V3M21 3l-6 6M15 3v6h6M3 21l6-6M3 15h6v6M21 21l-6-6M15 21v-6h6",
        "tree" to "M4 3v18M4 7h7M4 17h7M11 4h9v6h-9zM11 14h9v6h-9z",
        "hand" to "M7 12V5a2 2 0 0 1 4 0v6V3a2 2 0 0 1 4 0v8V6a2 2 0 0 1 4 0v9q0 7-7 7q-4 0-6-4l-4-6q1-3 5 0",
        "up" to "M12 21V3M5 10l7-7 7 7",
        "down" to "M12 3v18M5 14l7 7 7-7",
        "merge" to "M3 3v5l9 6 9-6V3M12 14v8M7 17l5 5 5-5",
        "find" to "M16 10a6 6 0 1 1-12 0a6 6 0 1 1 12 0M15 15l7 7M7 10h6",
        "clip" to "M3 3h12v12H3zM9 9h12v12H9z",
        "invert" to "M12 3a9 9 0 1 0 0 18a9 9 0 1 0 0-18M12 3v18M12 3a9 9 0 0 1 0 18z",
        "cube" to "M12 2l10 5v10l-10 5-10-5V7zM2 7l10 5 10-5M12 12v10",
        "connect" to "M3 4l18 16M3 20L21 4M1 2h4v4H1zM19 2h4v4h-4zM1 18h4v4H1zM19 18h4v4h-4z",
        "vertex" to "M12 2v20M2 12h20M8 8h8v8H8z",
        "edge" to "M3 18L20 4M1 16h4v4H1zM18 2h4v4h-4z",
        "mirror" to "M12 2v20M9 5L3 18h6zM15 5l6 13h-6z",
        "check" to "M3 12l6 6L21 4",
        "close" to "M4 4l16 16M20 4L4 20",
        "clear" to "M3 3h18v18H3zM6 18L18 6",
        "play" to "M6 3l15 9-15 9z",
        "pause" to "M6 3h4v18H6zM14 3h4v18h-4z",
        "stop" to "M4 4h16v16H4z",
        "next" to "M4 4l12 8-12 8zM20 3v18",
        "previous" to "M20 4L8 12l12 8zM4 3v18",
        "linear" to "M3 21L21 3M3 3v18h18",
        "ease" to "M3 21C17 21 7 3 21 3M3 3v18h18",
        "step" to "M3 21v-6h6V9h6V3h6",
        "flat" to "M3 12h18M12 3v18M9 9h6v6H9z",
        "speaker" to "M3 9h5l6-6v18l-6-6H3zM18 7q7 5 0 10",
        "scene" to "M3 7h18v14H3zM3 7l3-5h15l-3 5M9 2L6 7M15 2l-3 5",
        "graph" to "M3 2v19h19M5 17l5-9 5 5 5-10",
        "copy" to "M8 8h13v13H8zM3 16V3h13",
        "paste" to "M7 5H3v17h18V5h-4M8 2h8v6H8z",
        "cut" to "M8 8l13 13M8 16L21 3M9 6a3 3 0 1 1-6 0a3 3 0 1 1 6 0M9 18a3 3 0 1 1-6 0a3 3 0 1 1 6 0",
        "save" to "M3 3h15l3 3v15H3zM7 3v7h10V3M7 21v-7h10v7",
        "import" to "M3 3h13v5M3 3v18h18V8M12 6v10M7 11l5 5 5-5",
        "export" to "M3 8v13h18V8M12 16V3M7 8l5-5 5 5",
        "doc" to "M5 2h10l5 5v15H5zM15 2v6h5M8 12h9M8 16h9",
        "clock" to "M21 12a9 9 0 1 1-18 0a9 9 0 1 1 18 0M12 5v7l5 3",
        "select" to "M4 4h16v16H4zM8 2v4M16 2v4M2 8h4M18 16h4M8 18v4M16 18v4",
        "keyboard" to "M2 5h20v14H2zM5 9h1M9 9h1M13 9h1M17 9h1M5 13h1M9 13h1M13 13h1M17 13h1M7 16h10",
        "window" to "M2 3h20v18H2zM2 8h20M5 5h1M9 5h1",
        "book" to "M12 5q-5-4-10-2v17q5-2 10 2q5-4 10-2V3q-5-2-10 2zM12 5v17",
        "help" to "M8 7a4 4 0 1 1 6 4q-2 1-2 5M12 20h.1",
        "people" to "M10 7a3 3 0 1 1-6 0a3 3 0 1 1 6 0M17 11a3 3 0 1 1-6 0a3 3 0 1 1 6 0M1 20v-3q4-6 8 0M9 22v-4q5-7 10 0v4",
        "licence" to "M12 2l9 4v7q0 5-9 9q-9-4-9-9V6zM8 12l3 3 5-6",
        "fox" to "M4 2l7 5h2l7-5-2 13-6 7-6-7zM6 10l4 3M18 10l-4 3M10 17h4",
        "plus" to "M12 3v18M3 12h18",
        "minus" to "M3 12h18",
        "all" to "M3 3h7v7H3zM14 3h7v7h-7zM3 14h7v7H3zM14 14h7v7h-7z",
        "dot" to "M16 12a4 4 0 1 1-8 0a4 4 0 1 1 8 0",
        "half" to "M12 3v18M12 3a9 9 0 0 1 0 18z",
        "quarter" to "M12 12V3a9 9 0 0 1 9 9zM3 12a9 9 0 1 0 18 0",
        "eighth" to "M12 12V3a9 9 0 0 1 6.4 2.6zM3 12a9 9 0 1 0 18 0",
        "sun" to "M16 12a4 4 0 1 1-8 0a4 4 0 1 1 8 0M12 1v3M12 20v3M1 12h3M20 12h3M4 4l2 2M18 18l2 2M4 20l2-2M18 6l2-2",
        "snow" to "M12 2v20M3 7l18 10M3 17L21 7M8 4l4 3 4-3M8 20l4-3 4 3",
        "wave" to "M2 12q5-14 10 0t10 0",
        "number1" to "M7 8l5-5v18M7 21h10",
        "number2" to "M5 7q2-7 9-4q7 4-1 9l-8 9h15",
        "number3" to "M5 4q14-6 14 4q0 4-7 4q8 0 8 5q0 9-15 3",
        "undo" to "M9 4L3 10l6 6M3 10h10q10 0 7 9",
        "redo" to "M15 4l6 6-6 6M21 10H11Q1 10 4 19"
    )

    /**
     * Written only by command. Entries are never removed, so it grows to one vector per distinct
     * id requested. It is declared below fox but is touched only from method calls, which run
     * after the object has finished initializing.
     */
    private val cache = mutableMapOf<String, ImageVector>()

    /**
     * Each value is Pair(key, context). The key is "main" or "main.badge", and the context is a
     * glyph name, or "" for none. Some ids share a key and differ only in context: "rig2d-042" and
     * "rig2d-110" both use "trash.key", and the second adds a film corner glyph. An id missing
     * from this map makes command throw.
     */
    private val specs = mapOf(
        "rig2d-001" to ("home" to ""),
        "rig2d-002" to ("mesh" to ""),
        "rig2d-003" to ("film" to ""),
        "rig2d-004" to ("form" to ""),
        "rig2d-005" to ("number1" to ""),
        "rig2d-006" to ("number2" to ""),
        "rig2d-007" to ("number3" to ""),
        "rig2d-008" to ("atlas.pen" to ""),
        "rig2d-009" to ("mesh.pen" to ""),
        "rig2d-010" to ("mesh.auto" to ""),
        "rig2d-011" to ("warp" to ""),
        "rig2d-012" to ("rotate" to ""),
        "rig2d-013" to ("rotate.plus" to ""),
        "rig2d-014" to ("arrow" to ""),
        "rig2d-015" to ("lasso" to ""),
        "rig2d-016" to ("brush.select" to ""),
        "rig2d-017" to ("path.pen" to ""),
        "rig2d-018" to ("brush.warp" to ""),
        "rig2d-019" to ("glue" to ""),
        "rig2d-020" to ("pen.path" to ""),
        "rig2d-021" to ("sliders" to ""),
        "rig2d-022" to ("eye.dot" to ""),
        "rig2d-023" to ("eye.warp" to ""),
        "rig2d-024" to ("eye.mesh" to ""),
        "rig2d-025" to ("vertex.up" to ""),
        "rig2d-026" to ("snapshot" to ""),
        "rig2d-027" to ("eye.snapshot" to ""),
        "rig2d-028" to ("film.half" to ""),
        "rig2d-029" to ("grid" to ""),
        "rig2d-030" to ("guides" to ""),
        "rig2d-031" to ("multiview" to ""),
        "rig2d-032" to ("reset.rotate" to ""),
        "rig2d-033" to ("flip" to ""),
        "rig2d-034" to ("colour" to ""),
        "rig2d-035" to ("zoom.dot" to ""),
        "rig2d-036" to ("fit" to ""),
        "rig2d-037" to ("zoom.plus" to ""),
        "rig2d-038" to ("zoom.minus" to ""),
        "rig2d-039" to ("mask" to ""),
        "rig2d-040" to ("key.number2" to ""),
        "rig2d-041" to ("key.number3" to ""),
        "rig2d-042" to ("trash.key" to ""),
        "rig2d-043" to ("key.pen" to ""),
        "rig2d-044" to ("mirror.wave" to ""),
        "rig2d-045" to ("merge.warp" to ""),
        "rig2d-046" to ("bookmark.sliders" to ""),
        "rig2d-047" to ("plus.sliders" to ""),
        "rig2d-048" to ("plus.form" to ""),
        "rig2d-049" to ("folder.sliders" to ""),
        "rig2d-050" to ("trash.sliders" to ""),
        "rig2d-051" to ("gear.sliders" to ""),
        "rig2d-052" to ("reset.all" to ""),
        "rig2d-053" to ("reset.sliders" to ""),
        "rig2d-054" to ("random" to ""),
        "rig2d-055" to ("physics" to ""),
        "rig2d-056" to ("link.sliders" to ""),
        "rig2d-057" to ("loop.sliders" to ""),
        "rig2d-058" to ("eye" to ""),
        "rig2d-059" to ("lock" to ""),
        "rig2d-060" to ("eye.all" to ""),
        "rig2d-061" to ("lock.all" to ""),
        "rig2d-062" to ("expand" to ""),
        "rig2d-063" to ("collapse" to ""),
        "rig2d-064" to ("tree.select" to ""),
        "rig2d-065" to ("hand.close" to ""),
        "rig2d-066" to ("plus.folder" to ""),
        "rig2d-067" to ("trash.warp" to ""),
        "rig2d-068" to ("find.folder" to ""),
        "rig2d-069" to ("tree.down" to ""),
        "rig2d-070" to ("reset.warp" to ""),
        "rig2d-071" to ("check.warp" to ""),
        "rig2d-072" to ("eye.select" to ""),
        "rig2d-073" to ("up" to ""),
        "rig2d-074" to ("down" to ""),
        "rig2d-075" to ("warp.rotate" to ""),
        "rig2d-076" to ("rotate.warp" to ""),
        "rig2d-077" to ("merge" to ""),
        "rig2d-078" to ("clip.pen" to ""),
        "rig2d-079" to ("invert.mask" to ""),
        "rig2d-080" to ("window.cube" to ""),
        "rig2d-081" to ("cube.close" to ""),
        "rig2d-082" to ("colour.plus" to ""),
        "rig2d-083" to ("colour.sun" to ""),
        "rig2d-084" to ("reset.colour" to ""),
        "rig2d-085" to ("connect" to ""),
        "rig2d-086" to ("vertex.plus" to ""),
        "rig2d-087" to ("vertex.minus" to ""),
        "rig2d-088" to ("edge.cut" to ""),
        "rig2d-089" to ("mesh.auto" to "pen"),
        "rig2d-090" to ("mirror.mesh" to ""),
        "rig2d-091" to ("reset.mesh" to ""),
        "rig2d-092" to ("check" to ""),
        "rig2d-093" to ("close" to ""),
        "rig2d-094" to ("check.pen" to ""),
        "rig2d-095" to ("clear" to ""),
        "rig2d-096" to ("path.flip" to ""),
        "rig2d-097" to ("reset.brush" to ""),
        "rig2d-098" to ("reset.glue" to ""),
        "rig2d-099" to ("auto" to ""),
        "rig2d-100" to ("play" to ""),
        "rig2d-101" to ("pause" to ""),
        "rig2d-102" to ("stop" to ""),
        "rig2d-103" to ("previous" to ""),
        "rig2d-104" to ("next" to ""),
        "rig2d-105" to ("previous.key" to ""),
        "rig2d-106" to ("next.key" to ""),
        "rig2d-107" to ("loop" to ""),
        "rig2d-108" to ("graph" to ""),
        "rig2d-109" to ("plus.key" to ""),
        "rig2d-110" to ("trash.key" to "film"),
        "rig2d-111" to ("linear" to ""),
        "rig2d-112" to ("ease" to ""),
        "rig2d-113" to ("step" to ""),
        "rig2d-114" to ("step.flip" to ""),
        "rig2d-115" to ("path.auto" to ""),
        "rig2d-116" to ("flat" to ""),
        "rig2d-117" to ("film.eye" to ""),
        "rig2d-118" to ("speaker.close" to ""),
        "rig2d-119" to ("eye.dot" to "film"),
        "rig2d-120" to ("lock.scene" to ""),
        "rig2d-121" to ("plus.scene" to ""),
        "rig2d-122" to ("copy.scene" to ""),
        "rig2d-123" to ("trash.scene" to ""),
        "rig2d-124" to ("gear.scene" to ""),
        "rig2d-125" to ("plus.physics" to ""),
        "rig2d-126" to ("trash.physics" to ""),
        "rig2d-127" to ("copy.physics" to ""),
        "rig2d-128" to ("pen.physics" to ""),
        "rig2d-129" to ("plus.up" to ""),
        "rig2d-130" to ("trash.up" to ""),
        "rig2d-131" to ("plus.down" to ""),
        "rig2d-132" to ("trash.down" to ""),
        "rig2d-133" to ("plus.bone" to ""),
        "rig2d-134" to ("trash.bone" to ""),
        "rig2d-135" to ("reset.physics" to ""),
        "rig2d-136" to ("random.physics" to ""),
        "rig2d-137" to ("check.physics" to ""),
        "rig2d-138" to ("close.physics" to ""),
        "rig2d-139" to ("atlas.auto" to ""),
        "rig2d-140" to ("reset.atlas" to ""),
        "rig2d-141" to ("plus.atlas" to ""),
        "rig2d-142" to ("trash.atlas" to ""),
        "rig2d-143" to ("zoom.atlas" to ""),
        "rig2d-144" to ("zoom.minus" to "atlas"),
        "rig2d-145" to ("check.atlas" to ""),
        "rig2d-146" to ("close.atlas" to ""),
        "rig2d-147" to ("plus.key" to "key"),
        "rig2d-148" to ("trash.key" to "key"),
        "rig2d-149" to ("select.key" to ""),
        "rig2d-150" to ("pen.key" to ""),
        "rig2d-151" to ("check.key" to ""),
        "rig2d-152" to ("close.key" to ""),
        "rig2d-153" to ("folder.import" to ""),
        "rig2d-154" to ("plus.mesh" to ""),
        "rig2d-155" to ("copy.mesh" to ""),
        "rig2d-156" to ("select.all" to ""),
        "rig2d-157" to ("select.close" to ""),
        "rig2d-158" to ("export.mesh" to ""),
        "rig2d-159" to ("eye.mesh" to "export"),
        "rig2d-160" to ("gear.mesh" to ""),
        "rig2d-161" to ("check.export" to ""),
        "rig2d-162" to ("close.export" to ""),
        "rig2d-163" to ("folder" to ""),
        "rig2d-164" to ("pen" to ""),
        "rig2d-165" to ("eye" to "all"),
        "rig2d-166" to ("mesh" to "all"),
        "rig2d-167" to ("film" to "all"),
        "rig2d-168" to ("form" to "all"),
        "rig2d-169" to ("window" to ""),
        "rig2d-170" to ("help" to ""),
        "rig2d-171" to ("plus.doc" to ""),
        "rig2d-172" to ("folder" to "doc"),
        "rig2d-173" to ("clock" to ""),
        "rig2d-174" to ("close.doc" to ""),
        "rig2d-175" to ("save" to ""),
        "rig2d-176" to ("save.pen" to ""),
        "rig2d-177" to ("save.all" to ""),
        "rig2d-178" to ("import.doc" to ""),
        "rig2d-179" to ("import.reset" to ""),
        "rig2d-180" to ("doc.mesh" to ""),
        "rig2d-181" to ("export.doc" to ""),
        "rig2d-182" to ("export.bone" to ""),
        "rig2d-183" to ("export.wave" to ""),
        "rig2d-184" to ("export.fox" to ""),
        "rig2d-185" to ("export.film" to ""),
        "rig2d-186" to ("export.atlas" to ""),
        "rig2d-187" to ("export.guides" to ""),
        "rig2d-188" to ("export.graph" to ""),
        "rig2d-189" to ("expand.doc" to ""),
        "rig2d-190" to ("expand.mesh" to ""),
        "rig2d-191" to ("gear.doc" to ""),
        "rig2d-192" to ("close.home" to ""),
        "rig2d-193" to ("undo" to ""),
        "rig2d-194" to ("redo" to ""),
        "rig2d-195" to ("cut" to ""),
        "rig2d-196" to ("copy" to ""),
        "rig2d-197" to ("paste" to ""),
        "rig2d-198" to ("trash" to ""),
        "rig2d-199" to ("copy.path" to ""),
        "rig2d-200" to ("paste.path" to ""),
        "rig2d-201" to ("copy.sliders" to ""),
        "rig2d-202" to ("paste.sliders" to ""),
        "rig2d-203" to ("copy.form" to ""),
        "rig2d-204" to ("paste.form" to ""),
        "rig2d-205" to ("select.all" to "keyboard"),
        "rig2d-206" to ("select.close" to "keyboard"),
        "rig2d-207" to ("invert.select" to ""),
        "rig2d-208" to ("find.doc" to ""),
        "rig2d-209" to ("gear" to ""),
        "rig2d-210" to ("keyboard" to ""),
        "rig2d-211" to ("eye.guides" to ""),
        "rig2d-212" to ("eye.atlas" to ""),
        "rig2d-213" to ("eye.all" to "guides"),
        "rig2d-214" to ("eye.half" to ""),
        "rig2d-215" to ("eye.quarter" to ""),
        "rig2d-216" to ("eye.eighth" to ""),
        "rig2d-217" to ("eye.warp" to "guides"),
        "rig2d-218" to ("eye.mesh" to "guides"),
        "rig2d-219" to ("eye.path" to ""),
        "rig2d-220" to ("eye.glue" to ""),
        "rig2d-221" to ("eye.guides" to "guides"),
        "rig2d-222" to ("grid" to "guides"),
        "rig2d-223" to ("eye.select" to "guides"),
        "rig2d-224" to ("eye.doc" to ""),
        "rig2d-225" to ("sun.tree" to ""),
        "rig2d-226" to ("sun.clip" to ""),
        "rig2d-227" to ("sun.vertex" to ""),
        "rig2d-228" to ("reset.eye" to ""),
        "rig2d-229" to ("zoom.plus" to "guides"),
        "rig2d-230" to ("zoom.minus" to "guides"),
        "rig2d-231" to ("fit.eye" to ""),
        "rig2d-232" to ("gear.physics" to ""),
        "rig2d-233" to ("atlas.pen" to "mesh"),
        "rig2d-234" to ("reset.atlas" to "mesh"),
        "rig2d-235" to ("graph.mesh" to ""),
        "rig2d-236" to ("warp.plus" to ""),
        "rig2d-237" to ("rotate.plus" to "mesh"),
        "rig2d-238" to ("reset.warp" to "mesh"),
        "rig2d-239" to ("check.warp" to "mesh"),
        "rig2d-240" to ("warp.rotate" to "mesh"),
        "rig2d-241" to ("rotate.warp" to "mesh"),
        "rig2d-242" to ("bone.path" to ""),
        "rig2d-243" to ("mesh.pen" to "mesh"),
        "rig2d-244" to ("mesh.auto" to "mesh"),
        "rig2d-245" to ("reset.mesh" to "mesh"),
        "rig2d-246" to ("merge.mesh" to ""),
        "rig2d-247" to ("cut.mesh" to ""),
        "rig2d-248" to ("wave.path" to ""),
        "rig2d-249" to ("warp.select" to ""),
        "rig2d-250" to ("mirror.wave" to "mesh"),
        "rig2d-251" to ("merge.warp" to "mesh"),
        "rig2d-252" to ("sliders.form" to ""),
        "rig2d-253" to ("doc.sliders" to ""),
        "rig2d-254" to ("pen.all" to ""),
        "rig2d-255" to ("up.mesh" to ""),
        "rig2d-256" to ("reset.sliders" to "mesh"),
        "rig2d-257" to ("reset.dot" to ""),
        "rig2d-258" to ("licence.mesh" to ""),
        "rig2d-259" to ("play.pause" to ""),
        "rig2d-260" to ("stop" to "scene"),
        "rig2d-261" to ("next" to "scene"),
        "rig2d-262" to ("previous" to "scene"),
        "rig2d-263" to ("previous.all" to ""),
        "rig2d-264" to ("next.all" to ""),
        "rig2d-265" to ("plus.key" to "scene"),
        "rig2d-266" to ("trash.key" to "scene"),
        "rig2d-267" to ("plus.film" to ""),
        "rig2d-268" to ("trash.film" to ""),
        "rig2d-269" to ("physics.film" to ""),
        "rig2d-270" to ("path.film" to ""),
        "rig2d-271" to ("speaker.wave" to ""),
        "rig2d-272" to ("snow.sliders" to ""),
        "rig2d-273" to ("sun.sliders" to ""),
        "rig2d-274" to ("plus.scene" to "scene"),
        "rig2d-275" to ("copy.scene" to "scene"),
        "rig2d-276" to ("trash.scene" to "scene"),
        "rig2d-277" to ("gear.scene" to "scene"),
        "rig2d-278" to ("linear.key" to ""),
        "rig2d-279" to ("ease.key" to ""),
        "rig2d-280" to ("step.key" to ""),
        "rig2d-281" to ("step.flip" to "scene"),
        "rig2d-282" to ("mirror.key" to ""),
        "rig2d-283" to ("form.pen" to ""),
        "rig2d-284" to ("plus.form" to "form"),
        "rig2d-285" to ("trash.form" to ""),
        "rig2d-286" to ("copy.form" to "form"),
        "rig2d-287" to ("paste.form" to "form"),
        "rig2d-288" to ("reset.form" to ""),
        "rig2d-289" to ("form.sliders" to ""),
        "rig2d-290" to ("window.folder" to ""),
        "rig2d-291" to ("window.warp" to ""),
        "rig2d-292" to ("window.sliders" to ""),
        "rig2d-293" to ("window.select" to ""),
        "rig2d-294" to ("window.pen" to ""),
        "rig2d-295" to ("window.film" to ""),
        "rig2d-296" to ("window.scene" to ""),
        "rig2d-297" to ("window.doc" to ""),
        "rig2d-298" to ("window.graph" to ""),
        "rig2d-299" to ("multiview" to "window"),
        "rig2d-300" to ("reset.window" to ""),
        "rig2d-301" to ("save.window" to ""),
        "rig2d-302" to ("book" to ""),
        "rig2d-303" to ("play.book" to ""),
        "rig2d-304" to ("mesh.doc" to ""),
        "rig2d-305" to ("people" to ""),
        "rig2d-306" to ("licence.plus" to ""),
        "rig2d-307" to ("licence.minus" to ""),
        "rig2d-308" to ("licence.close" to ""),
        "rig2d-309" to ("import.clock" to ""),
        "rig2d-310" to ("folder.graph" to ""),
        "rig2d-311" to ("help.doc" to ""),
    )
}
