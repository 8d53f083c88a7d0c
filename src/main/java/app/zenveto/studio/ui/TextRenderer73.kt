/*
 * Paints a text box onto a Canvas from a TextSpec73 at a given opacity. draw checks the spec,
 * clips to the box, and fills the background. It then sets text size and typeface and takes either
 * the column path or the wrapped-line path. A single Paint is shared by every drawGlyph call, and
 * each call changes its style, colour, width and join in turn. measured adds character spacing to
 * the plain text width, and draw uses that figure both to decide where lines break and to align
 * them.
 */
package app.zenveto.studio.ui

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface

import app.zenveto.core.doc.TextAlign73
import app.zenveto.core.doc.TextBorder87
import app.zenveto.core.doc.TextFont73
import app.zenveto.core.doc.TextSpec73

import java.util.ArrayList

/**
 * Draws a text box: its background, then the text either wrapped into horizontal lines or laid
 * out top to bottom in columns, each glyph with optional border and stroke.
 */
object TextRenderer73 {
    fun draw(canvas: Canvas, t: TextSpec73, opacity: Double) {
        if (!t.valid()) return
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        // Saving first lets the finally block undo the clip and any Paint-independent canvas
        // state, even if drawing throws.
        canvas.save()
        try {
            canvas.clipRect(0f, 0f, t.width.toFloat(), t.height.toFloat())
            p.color = colour(opacity, t.background)
            p.style = Paint.Style.FILL
            canvas.drawRect(0f, 0f, t.width.toFloat(), t.height.toFloat(), p)
            p.textSize = t.size.toFloat()
            p.typeface = when (t.font) {
                TextFont73.Sans -> Typeface.SANS_SERIF
                TextFont73.Serif -> Typeface.SERIF
                TextFont73.Mono -> Typeface.MONOSPACE
            }
            // Box width minus both side paddings, floored at 1. For example, width 100 with
            // paddingX 60 gives 1, so every line holds just one character.
            val wrap = (t.width - 2.0 * t.paddingX).coerceAtLeast(1.0)
            if (t.vertical) {
                var x = t.paddingX.toFloat()
                // Glyphs are drawn at their baseline, so the first one sits one text size below
                // the top padding.
                var y = (t.paddingY + t.size).toFloat()
                for (ch in t.text) {
                    // A newline or running past the bottom padding starts the next column.
                    if (ch == '\n' || y > t.height - t.paddingY) {
                        x += (t.size + t.lineSpacing).toFloat()
                        y = (t.paddingY + t.size).toFloat()
                        if (ch == '\n') continue
                    }
                    drawGlyph(t, p, canvas, opacity, ch.toString(), x, y)
                    // The step is floored at 1, so a strongly negative characterSpacing cannot
                    // stall y or move it upward.
                    y += (t.size + t.characterSpacing).coerceAtLeast(1.0).toFloat()
                }
                return
            }
            val lines = ArrayList<String>()
            var cur = ""
            for (ch in t.text) {
                if (ch == '\n') {
                    lines.add(cur); cur = ""
                } else {
                    val next = cur + ch
                    // Greedy wrapping: the non-empty check makes a character wider than wrap start
                    // its own line instead of producing empty lines.
                    if (cur.isNotEmpty() && measured(p, t, next) > wrap) {
                        lines.add(cur); cur = ch.toString()
                    } else cur = next
                }
            }
            // The last line is always added. A trailing newline therefore gives an empty final
            // line, and empty text gives one empty line.
            lines.add(cur)
            // Ascent is negative, so this puts the top of the first line at paddingY.
            var y = (t.paddingY - p.fontMetrics.ascent).toFloat()
            for (line in lines) {
                val width = measured(p, t, line)
                val start = (t.paddingX + when (t.align) {
                    TextAlign73.Left -> 0.0
                    // With wrap 200 and a line width of 120, the line starts at paddingX + 40. An
                    // overwide single glyph gives a negative offset.
                    TextAlign73.Center -> (wrap - width) / 2
                    TextAlign73.Right -> wrap - width
                }).toFloat()
                // With non-zero spacing, each character advances by its own width plus the
                // spacing, which matches how measured computed the width.
                if (t.characterSpacing == 0.0) drawGlyph(t, p, canvas, opacity, line, start, y)
                else {
                    var x = start
                    for (ch in line) {
                        drawGlyph(t, p, canvas, opacity, ch.toString(), x, y)
                        x += (p.measureText(ch.toString()) + t.characterSpacing).toFloat()
                    }
                }
                y += (p.fontSpacing + t.lineSpacing).toFloat()
            }
        } finally {
            canvas.restore()
        }
    }

    /**
     * Scales the alpha byte of an ARGB value by opacity and keeps the RGB bits. For example,
     * 0x80FF0000 at opacity 0.5 gives alpha 64, so the result is 0x40FF0000.
     */
    private fun colour(opacity: Double, c: Long): Int =
        ((((c ushr 24) and 0xFF) * opacity).toInt().coerceIn(0, 255) shl 24) or (c and 0x00FFFFFF).toInt()

    private fun drawGlyph(
        t: TextSpec73,
        p: Paint,
        canvas: Canvas,
        opacity: Double,
        value: String,
        x: Float,
        y: Float,
    ) {
        if (t.borderWidth > 0.0) {
            p.style = Paint.Style.STROKE
            // Draw the outer ring at full width, then the inner stroke above it.
            p.strokeWidth = (t.strokeWidth + 2.0 * t.borderWidth).toFloat()
            p.color = colour(opacity, t.borderColor)
            // The join is restored afterwards because the Paint is shared, and the border brush
            // must not affect the stroke pass or later glyphs.
            val oldJoin = p.strokeJoin
            p.strokeJoin = when (t.borderBrush) {
                TextBorder87.Standard -> oldJoin
                TextBorder87.Rounded -> Paint.Join.ROUND
                TextBorder87.Bevel -> Paint.Join.BEVEL
            }
            canvas.drawText(value, x, y, p)
            p.strokeJoin = oldJoin
        }
        if (t.strokeWidth > 0.0) {
            p.style = Paint.Style.STROKE
            p.strokeWidth = t.strokeWidth.toFloat()
            p.color = colour(opacity, t.strokeColor)
            canvas.drawText(value, x, y, p)
        }
        // Fill is drawn last and leaves the Paint in FILL style.
        p.style = Paint.Style.FILL
        p.color = colour(opacity, t.color)
        canvas.drawText(value, x, y, p)
    }

    /**
     * Spacing counts only the gaps between characters. For example, "abc" with spacing 2 adds 4,
     * and an empty string adds nothing.
     */
    private fun measured(p: Paint, t: TextSpec73, line: String): Double =
        p.measureText(line) + t.characterSpacing * (line.length - 1).coerceAtLeast(0)
}
