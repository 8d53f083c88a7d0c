/*
 * Checks both exporters. GifWriter must produce an animated GIF that the JDK's own ImageIO reader
 * decodes back to the same frames and colours. SvgExporter must turn an evaluated document into
 * SVG text that draws ordinary paths and omits motion guides. The SVG test evaluates the document
 * at time 0 with Evaluator first, since export takes that scene alongside the document.
 */
package app.zenveto.core.export

import app.zenveto.core.anim.Evaluator
import app.zenveto.core.doc.Artboard
import app.zenveto.core.doc.Document
import app.zenveto.core.doc.Paint
import app.zenveto.core.doc.PathNode
import app.zenveto.core.doc.PathRole
import app.zenveto.core.doc.Style
import app.zenveto.core.path.IdGen
import app.zenveto.core.path.PathGeometry
import app.zenveto.core.path.Primitives
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ExportTest {
    @Test fun gifHoldsEveryFrameWithItsColours() {
        val out = ByteArrayOutputStream()
        // The 8-pixel frames below, with getRGB(3, 1) reading the last pixel, give 4 columns by 2
        // rows.
        val gif = GifWriter(out, 4, 2)
        // Pixels are row-major: indices 0-3 form the top row in red and 4-7 the bottom row in
        // blue, which the reads of (0, 0) and (0, 1) confirm.
        gif.add(IntArray(8) { if (it < 4) 0xFFFF0000.toInt() else 0xFF0000FF.toInt() }, 10)
        gif.add(IntArray(8) { 0xFF00FF00.toInt() }, 20)
        gif.finish()
        val bytes = out.toByteArray()
        assertEquals("GIF89a", String(bytes, 0, 6, Charsets.US_ASCII))
        // An independent decoder, so the test checks the file format rather than the writer's own
        // view of it.
        val reader = ImageIO.getImageReadersByFormatName("gif").next()
        reader.input = ImageIO.createImageInputStream(bytes.inputStream())
        // Passing true lets the reader scan the whole stream to count frames.
        assertEquals(2, reader.getNumImages(true))
        // Masking with 0xFFFFFF drops the alpha byte before comparing.
        assertEquals(0xFF0000, reader.read(0).getRGB(0, 0) and 0xFFFFFF)
        assertEquals(0x0000FF, reader.read(0).getRGB(0, 1) and 0xFFFFFF)
        assertEquals(0x00FF00, reader.read(1).getRGB(3, 1) and 0xFFFFFF)
    }

    @Test fun svgDrawsArtworkAndLeavesGuidesOut() {
        val ids = IdGen(1)
        val doc = Document(id = "d", name = "D", artboard = Artboard(200.0, 100.0, null), nodes = listOf(
            PathNode("box", "Box", PathGeometry.of(Primitives.rectangle(10.0, 10.0, 50.0, 20.0, ids)), Style(Paint(0xFFFF0000), null), opacity = 0.5),
            PathNode("route", "Route", PathGeometry.of(Primitives.rectangle(0.0, 0.0, 5.0, 5.0, ids)), role = PathRole.MotionGuide),
        ))
        val svg = SvgExporter.export(doc, Evaluator().evaluate(doc, 0)).svg
        assertTrue(svg, svg.startsWith("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"200\" height=\"100\""))
        // There are two path nodes but only one path element, because the MotionGuide node is not
        // drawn.
        assertEquals(1, Regex("<path ").findAll(svg).count())
        // Worked: rectangle(10, 10, 50, 20) spans x 10 to 60 and y 10 to 30. The path returns to
        // its start before Z, the ARGB fill is written as #RRGGBB, and the node opacity becomes an
        // attribute.
        assertTrue(svg, svg.contains("<path d=\"M10 10 L60 10 L60 30 L10 30 L10 10 Z\" fill=\"#FF0000\" opacity=\"0.5\"/>"))
        assertFalse(svg.contains("<rect"))
    }
}
