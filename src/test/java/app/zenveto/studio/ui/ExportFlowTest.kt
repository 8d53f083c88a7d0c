/*
 * Runs each ExportKind through the view model's export sequence with no composition: openExport,
 * setExportOptions, startExport, then a loop that pumps the main looper until the state leaves
 * Running. The project is a shortened copy of the sample cup placed straight into the view model
 * with show. Results are read back with the standard Java image, XML and zip readers. The cancel
 * and failure cases check the export state, the message and that the exports cache folder holds no
 * file of that type.
 */
package app.zenveto.studio.ui

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import app.zenveto.core.export.ProjectArchive
import app.zenveto.core.sample.SampleProjects
import app.zenveto.studio.R
import java.io.File
import java.util.zip.ZipFile
import javax.imageio.ImageIO
import javax.xml.parsers.DocumentBuilderFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Each export format, started from the editor's export sheet, writes a real file from the project being edited. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExportFlowTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The folder that the cancel and failure tests search for leftover files.
     */
    private val exports = File(app.cacheDir, "exports")
    // The sample cup (1080×1080) cut to three frames at 12 fps.
    private val cup = SampleProjects.cup().let { it.copy(animation = it.animation.copy(fps = 12, durationUs = 250_000L)) }
    /**
     * show loads the cup straight into the view model without going through the project library.
     */
    private val vm = EditorViewModel(app).apply { show(cup) }

    /** Picks [kind] at the small size in the sheet, starts it and waits till it ends; gives the finished file. */
    private fun export(kind: ExportKind, started: () -> Unit = {}): File? {
        vm.openExport(kind)
        vm.setExportOptions(ExportOptions(ExportSize.Small))
        vm.startExport()
        // started runs right after startExport while the export is still Running, so a cancel from
        // it lands mid-export.
        started()
        while (vm.export is ExportState.Running) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
        // lastExport is cleared after each read, so the next call's null means that call produced
        // no file.
        return vm.lastExport?.file.also { vm.lastExport = null }
    }

    @Test fun stillFormatsWriteTheCurrentFrame() {
        val png = ImageIO.read(export(ExportKind.Png))
        assertEquals(540, png.width); assertEquals(540, png.height)

        val svg = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(export(ExportKind.Svg))
        // The SVG keeps the artboard's 1080 width even though the small size was chosen.
        assertEquals("1080", svg.documentElement.getAttribute("width"))
        assertTrue(svg.getElementsByTagName("path").length >= 3)
    }

    @Test fun animatedFormatsWriteEveryFrame() {
        val reader = ImageIO.getImageReadersByFormatName("gif").next()
        ImageIO.createImageInputStream(export(ExportKind.Gif)).use { reader.input = it
            assertEquals(3, reader.getNumImages(true))
            // The small GIF is 320 pixels across, unlike the 540 of the small PNG.
            assertEquals(320, reader.getWidth(0)); assertEquals(320, reader.getHeight(0))
        }
        ZipFile(export(ExportKind.PngSequence)).use { zip ->
            val names = zip.entries().toList().map { it.name }
            // One entry per frame, named after the project and numbered from 0001 with four
            // digits.
            assertEquals(listOf("Friendly cup_0001.png", "Friendly cup_0002.png", "Friendly cup_0003.png"), names)
            assertEquals(540, zip.getInputStream(zip.getEntry(names[2])).use { ImageIO.read(it) }.width)
        }
    }

    @Test fun projectArchiveReimportsEqualAndShares() {
        val out = export(ExportKind.Project)!!
        val read = out.inputStream().use { ProjectArchive.read(it, File(app.cacheDir, "assets")) }
        // The archive reads back equal to the cup, animation settings included.
        assertEquals(cup, (read as ProjectArchive.Read.Ok).doc)
        // Sharing hands the file to the chooser through the FileProvider.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        Exporter.share(activity, out, ExportKind.Project.mime)
        // The started activity is the chooser; the real send intent sits inside it as
        // EXTRA_INTENT.
        val send = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // The stream URI is the FileProvider address of the exported file, with the space in the
        // name escaped as %20.
        assertEquals("content://app.zenveto.studio.files/exports/Friendly%20cup.cyrinkzip",
            send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java).toString())
    }

    @Test fun cancelStopsAndLeavesNoFile() {
        // Cancelling at once leaves no file, clears the export state and posts the cancelled
        // message.
        assertNull(export(ExportKind.Gif) { vm.cancelExport() })
        assertNull(vm.export)
        assertEquals(R.string.export_cancelled, vm.message)
        assertFalse(exports.listFiles().orEmpty().any { it.name.contains(".gif") })
    }

    @Test fun failureShowsItsMessage() {
        // Without the phone's encoder the video fails; the sheet keeps the failure and its message.
        assertNull(export(ExportKind.Video))
        // The failed state keeps the reason text so the sheet can show it.
        assertEquals("video needs the phone's encoder", (vm.export as ExportState.Failed).reason)
        assertFalse(exports.listFiles().orEmpty().any { it.name.contains(".mp4") })
    }
}
