package app.zenveto.studio.ui

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import app.zenveto.core.doc.ProjectLibrary
import app.zenveto.core.export.CancelSignal
import app.zenveto.core.export.ExportCancelled
import app.zenveto.core.export.ProjectArchive
import app.zenveto.core.sample.SampleProjects
import java.io.File
import java.util.zip.ZipFile
import javax.imageio.ImageIO
import javax.xml.parsers.DocumentBuilderFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Each export format writes a real file from the sample project; cancel and failure leave none. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExportFlowTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val dir = File(app.cacheDir, "exports")
    private val library = ProjectLibrary(File(app.filesDir, "projects"))
    // The sample cup (1080×1080) cut to three frames at 12 fps.
    private val doc = SampleProjects.cup().let { it.copy(animation = it.animation.copy(fps = 12, durationUs = 250_000L)) }

    private fun export(kind: ExportKind, cancel: CancelSignal = CancelSignal(), progress: (Float) -> Unit = {}) =
        ExportFlow.run(ExportFlow.Job(doc, kind, ExportOptions(ExportSize.Small), 0L, dir, library, null,
            { null }, progress, cancel))

    @Test fun stillFormatsWriteTheCurrentFrame() {
        val png = export(ExportKind.Png)
        assertEquals("image/png", png.mime)
        val img = ImageIO.read(png.file)
        assertEquals(540, img.width); assertEquals(540, img.height)

        val svg = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(export(ExportKind.Svg).file)
        assertEquals("1080", svg.documentElement.getAttribute("width"))
        assertTrue(svg.getElementsByTagName("path").length >= 3)
    }

    @Test fun animatedFormatsWriteEveryFrame() {
        val progress = mutableListOf<Float>()
        val gif = export(ExportKind.Gif) { progress += it }
        val reader = ImageIO.getImageReadersByFormatName("gif").next()
        ImageIO.createImageInputStream(gif.file).use { reader.input = it
            assertEquals(3, reader.getNumImages(true))
            assertEquals(320, reader.getWidth(0)); assertEquals(320, reader.getHeight(0))
        }
        assertEquals(1f, progress.last())

        ZipFile(export(ExportKind.PngSequence).file).use { zip ->
            val names = zip.entries().toList().map { it.name }
            assertEquals(listOf("Friendly cup_0001.png", "Friendly cup_0002.png", "Friendly cup_0003.png"), names)
            val frame = zip.getInputStream(zip.getEntry(names[2])).use { ImageIO.read(it) }
            assertEquals(540, frame.width)
        }
    }

    @Test fun projectArchiveReimportsEqual() {
        val out = export(ExportKind.Project).file
        assertTrue(out.name.endsWith(ProjectArchive.EXT))
        val read = out.inputStream().use { ProjectArchive.read(it, File(app.cacheDir, "assets")) }
        assertEquals(doc, (read as ProjectArchive.Read.Ok).doc)
    }

    @Test fun cancelStopsAndLeavesNoFile() {
        val cancel = CancelSignal()
        try {
            export(ExportKind.Gif, cancel) { if (it > 0f) cancel.cancel() }
            fail("not cancelled")
        } catch (_: ExportCancelled) {}
        assertFalse(dir.listFiles().orEmpty().any { it.name.contains(".gif") })
    }

    @Test fun videoWithoutEncoderFailsWithItsMessage() {
        val err = runCatching { export(ExportKind.Video) }.exceptionOrNull()
        assertEquals("video needs the phone's encoder", err?.message)
        assertFalse(dir.listFiles().orEmpty().any { it.name.contains(".mp4") })
    }
}
