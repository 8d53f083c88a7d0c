package app.zenveto.core.export

import app.zenveto.core.anim.EvaluatedScene
import app.zenveto.core.anim.RenderItem
import app.zenveto.core.doc.Document
import app.zenveto.core.doc.Paint
import app.zenveto.core.path.Contour
import app.zenveto.core.path.FillRule
import app.zenveto.core.path.PathGeometry

/**
 * SVG export of the **evaluated** scene. One root `width`/`height`/`viewBox`, an optional paper `<rect>`, and one `<path>` per item with `d`,
 * fill (with evenodd `fill-rule`), stroke and an item `opacity=` multiplier. Rasters are listed as unsupported rather than approximated; guides are skipped.
 */
object SvgExporter {
    data class Result(val svg: String, val unsupported: List<String>)

    fun export(doc: Document, scene: EvaluatedScene): Result {
        val w = doc.artboard.width
        val h = doc.artboard.height
        val sb = StringBuilder()
        val unsupported = mutableListOf<String>()
        sb.append("""<svg xmlns="http://www.w3.org/2000/svg" width="${num(w)}" height="${num(h)}" viewBox="0 0 ${num(w)} ${num(h)}">""").append('\n')
        // Optional paper background under everything.
        doc.artboard.paper?.let { p ->
            sb.append("""  <rect width="100%" height="100%" fill="${color(p)}"${opacityAttr("fill-opacity", p)}/>""").append('\n')
        }

        for (item in scene.items) {
            // Checked before geometry, so a raster item is reported even when it also has
            // geometry.
            if (item.raster != null) { unsupported += item.nodeId; continue }   // raster — not expressible as a path
            val g = item.geometry ?: continue
            if (item.isGuide) continue   // guides are editor-only, not part of the artwork
            // Empty when every contour lacks anchors; such items are left out.
            val d = pathData(g); if (d.isEmpty()) continue
            val s = item.style
            sb.append("  <path d=\"").append(d).append('"')
            if (s.fill != null) {
                sb.append(" fill=\"").append(color(s.fill)).append('"').append(opacityAttr("fill-opacity", s.fill))
                // The rule is written only with a fill and only for evenodd, since nonzero is the
                // SVG default.
                if (g.fillRule == FillRule.EvenOdd) sb.append(" fill-rule=\"evenodd\"")
            } else sb.append(" fill=\"none\"")
            s.stroke?.let { st ->
                if (s.strokeWidth > 0) {
                    val sw = s.strokeWidth * item.world.meanScale   // stroke width scaled by the world transform's mean scale
                    sb.append(" stroke=\"").append(color(st)).append('"').append(opacityAttr("stroke-opacity", st))
                        .append(" stroke-width=\"").append(num(sw)).append("\" stroke-linecap=\"round\" stroke-linejoin=\"round\"")
                }
            }
            // The item opacity multiplies with any fill-opacity or stroke-opacity already written.
            if (item.opacity < 1.0) sb.append(" opacity=\"").append(num(item.opacity)).append('"')
            sb.append("/>\n")
        }
        sb.append("</svg>\n")
        return Result(sb.toString(), unsupported)
    }

    /** Contours → SVG path data (`M`, `L` for straight segments, `C` for curves, `Z` for closed contours). Pure. */
    fun pathData(g: PathGeometry): String {
        val sb = StringBuilder()
        for (c in g.contours) appendContour(sb, c)
        // The trim removes the trailing space that each contour appends.
        return sb.toString().trim()
    }

    private fun appendContour(sb: StringBuilder, c: Contour) {
        // A contour with no anchors writes nothing, so no bare "M" appears.
        if (c.anchors.isEmpty()) return
        val a0 = c.anchors[0].p
        sb.append("M").append(num(a0.x)).append(' ').append(num(a0.y))
        for (seg in c.segments()) {
            // degenerate (line) → L; else cubic → C.
            if (seg.p1 == seg.p0 && seg.p2 == seg.p3) sb.append(" L").append(num(seg.p3.x)).append(' ').append(num(seg.p3.y))
            else sb.append(" C").append(num(seg.p1.x)).append(' ').append(num(seg.p1.y)).append(' ')
                .append(num(seg.p2.x)).append(' ').append(num(seg.p2.y)).append(' ').append(num(seg.p3.x)).append(' ').append(num(seg.p3.y))
        }
        if (c.closed) sb.append(" Z")
        sb.append(' ')
    }

    /**
     * Only the low 24 RGB bits are written; alpha goes out separately as fill-opacity or
     * stroke-opacity.
     */
    private fun color(p: Paint): String = "#%06X".format(p.argb and 0xFFFFFFL)

    private fun opacityAttr(name: String, p: Paint): String {
        // Alpha is the top byte of argb, e.g. 0x80 gives 128/255 ≈ 0.502; full alpha writes no
        // attribute.
        val a = ((p.argb shr 24) and 0xFFL) / 255.0
        return if (a >= 1.0) "" else " $name=\"${num(a)}\""
    }

    private fun num(v: Double): String {   // compact number formatting, at most three decimals
        // Rounds to three decimals and drops a whole value's fraction, e.g. 1.23456 → "1.235" and
        // 2.0004 → "2".
        val r = Math.round(v * 1000) / 1000.0
        return if (r == Math.rint(r)) r.toLong().toString() else r.toString()
    }
}
