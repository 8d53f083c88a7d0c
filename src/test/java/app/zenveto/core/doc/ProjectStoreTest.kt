/*
 * Tests persistence: the JSON codec round trip and its refusals, ProjectLibrary operations in a
 * temp directory with a counting clock, archive write and read with an asset, and StrokeEraser71
 * splitting a stroke.
 */
package app.zenveto.core.doc

import app.zenveto.core.export.ProjectArchive
import app.zenveto.core.geom.Vec2
import app.zenveto.core.path.IdGen
import app.zenveto.core.path.PathGeometry
import app.zenveto.core.path.Primitives
import app.zenveto.core.sample.SampleProjects
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ProjectStoreTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own directory.
     */
    private val dir = Files.createTempDirectory("library").toFile()

    @Test fun sampleProjectSurvivesSaveAndLoad() {
        val cup = SampleProjects.cup()
        val back = ProjectCodec.decode(ProjectCodec.encode(cup))
        assertEquals(ProjectCodec.DecodeResult.Ok(cup), back)
        // Rewriting "formatVersion":2 to 99 in the encoded text yields NewerFormat, and a bare
        // JSON array yields NotAProject.
        assertTrue(ProjectCodec.decode(ProjectCodec.encode(cup).replace("\"formatVersion\":2", "\"formatVersion\":99")) is ProjectCodec.DecodeResult.NewerFormat)
        assertTrue(ProjectCodec.decode("[1,2]") is ProjectCodec.DecodeResult.NotAProject)
    }

    @Test fun libraryCreatesRenamesDuplicatesDeletesAndRestores() {
        var t = 1_000L
        // The clock returns 1000, 1001 and so on, so each call sees a later time.
        val lib = ProjectLibrary(dir) { t++ }
        val a = lib.create("Sketch")
        // rename trims the name, and a blank name keeps the previous one.
        assertEquals("Poster", lib.rename(a.id, " Poster ")!!.name)
        assertEquals("Poster", lib.rename(a.id, "  ")!!.name)
        val copy = lib.duplicate(a.id, "Poster copy")!!
        assertTrue(copy.id != a.id)
        assertEquals(setOf("Poster", "Poster copy"), lib.list().map { it.name }.toSet())
        // After delete the project leaves the list and load reports Missing, yet restore brings it
        // back once; a second restore returns false.
        assertTrue(lib.delete(a.id))
        assertEquals(listOf(copy.id), lib.list().map { it.id })
        assertTrue(lib.load(a.id) is ProjectLibrary.Opened.Missing)
        assertTrue(lib.restore(a.id))
        assertEquals("Poster", (lib.load(a.id) as ProjectLibrary.Opened.Ok).doc.name)
        assertFalse(lib.restore(a.id))
        // A trashed project's image outlives the unused-asset sweep, so restoring it keeps the image.
        val image = lib.importAsset("img", byteArrayOf(7, 8, 9).inputStream(), "image/png", "dot.png")
        val placed = lib.create("Placed").copy(assets = listOf(image)).also(lib::save)
        assertTrue(lib.delete(placed.id))
        lib.removeUnusedAssets()
        assertTrue(lib.restore(placed.id))
        assertTrue(lib.assetFile(image).exists())
    }

    @Test fun archiveCarriesTheProjectAndItsAssets() {
        val media = File(dir, "pop.ogg").apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }
        // The asset records the file's SHA-256 and its 4-byte size.
        val asset = Asset("pop", "audio/ogg", ProjectArchive.sha256(media), 4L, "pop.ogg")
        val doc = SampleProjects.cup().copy(assets = listOf(asset))
        val zip = File(dir, "cup.cyrinkzip")
        // The resolver returns the media file for each asset. The test expects one file written
        // and an empty second list.
        assertEquals(ProjectArchive.Written(1, emptyList()), ProjectArchive.write(doc, { media }, zip))
        val read = ProjectArchive.read(zip.inputStream(), File(dir, "store")) as ProjectArchive.Read.Ok
        assertEquals(doc, read.doc)
        assertEquals(listOf(1, 2, 3, 4).map { it.toByte() }, read.files.values.single().readBytes().toList())
        // A stream that is not an archive is Refused.
        assertTrue(ProjectArchive.read(media.inputStream(), File(dir, "store")) is ProjectArchive.Read.Refused)
    }

    @Test fun strokeEraserSplitsAStrokeWhereItPasses() {
        val line = Primitives.polyline(listOf(Vec2(0.0, 0.0), Vec2(100.0, 0.0)), false, IdGen(1))
        val doc = Document(id = "d", name = "d", nodes = listOf(PathNode("n1", "Line", PathGeometry.of(line), Style(strokeWidth = 2.0))), nextId = 10)
        // The reach is the radius plus half the stroke width: 5 + 1 on each side of x = 50.
        val pieces = (StrokeEraser71.erase(doc, Vec2(50.0, -20.0), Vec2(50.0, 20.0), 5.0).nodes.single() as PathNode).geometry.contours
        assertEquals(listOf(0L to 44L, 56L to 100L), pieces.map { Math.round(it.anchors.first().p.x) to Math.round(it.anchors.last().p.x) })
        // A sweep along y = 30 misses, and the document comes back equal.
        assertEquals(doc, StrokeEraser71.erase(doc, Vec2(50.0, 30.0), Vec2(60.0, 30.0), 5.0))
        // Passing within reach of the bounds but not of the stroke leaves it as it was.
        val near = doc.copy(nodes = listOf(PathNode("n1", "Line", PathGeometry.of(Primitives.polyline(listOf(Vec2(10.1, 0.0), Vec2(0.3, 0.0)), false, IdGen(1))), Style(strokeWidth = 2.0))))
        assertEquals(near, StrokeEraser71.erase(near, Vec2(5.0, 8.0), Vec2(5.0, 8.0), 5.0))
    }
}
