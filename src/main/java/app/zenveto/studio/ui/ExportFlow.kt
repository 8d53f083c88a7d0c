/*
 * Turns a document into a single export file of the chosen kind and returns it with its MIME type
 * and an optional note for the user. run prepares the folder, file name and pixel size. Project
 * archives are handed to ProjectArchive; every other kind is written through ExportRun.toFile and
 * branches by kind. Animated kinds call frame for each index, which evaluates the document at that
 * frame's time with one Evaluator shared across the run and draws it with SceneRenderer. The note
 * travels in unheard as a string resource paired with a count.
 */
package app.zenveto.studio.ui

import android.graphics.Bitmap
import app.zenveto.core.anim.Evaluator
import app.zenveto.core.anim.Purpose
import app.zenveto.core.audio.Pcm
import app.zenveto.core.audio.Sound
import app.zenveto.core.doc.AudioClip
import app.zenveto.core.doc.Document
import app.zenveto.core.doc.ProjectLibrary
import app.zenveto.core.export.CancelSignal
import app.zenveto.core.export.ExportRun
import app.zenveto.core.export.Frames
import app.zenveto.core.export.GifWriter
import app.zenveto.core.export.ProjectArchive
import app.zenveto.core.export.SvgExporter
import app.zenveto.studio.R
import java.io.BufferedOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.math.roundToInt

/**
 * Writes one export file.
 */
object ExportFlow {

    /**
     * Holds everything one run needs; progress and cancel are used by the frame loops here and are
     * passed on to the video encoder.
     */
    class Job(
        val doc: Document,
        val kind: ExportKind,
        val options: ExportOptions,
        /** Time of the single frame written for SVG and PNG. */
        val timeUs: Long,
        val dir: File,
        val library: ProjectLibrary,
        /** Video needs it. Everything else does not. */
        val platform: Platform?,
        val soundOf: (AudioClip) -> Pcm?,
        /** 0..1. Tells how far it got. */
        val progress: (Float) -> Unit,
        val cancel: CancelSignal,
    )

    /** Writes the export into [Job.dir] and returns the file, its MIME type and an optional note. */
    fun run(j: Job): ExportResult {
        j.dir.mkdirs()
        val target = File(j.dir, fileName(j.doc, j.kind))
        val evaluator = Evaluator()
        val (w, h) = pixelSize(j.doc, j.kind, j.options.size)
        /**
         * A transparency request is honoured only for Png, Gif and PngSequence, so video always
         * comes out opaque.
         */
        val seeThrough = j.options.transparent && j.kind.canBeSeeThrough
        val fps = j.doc.animation.fps
        /**
         * Computed for every kind but read only by the animated branches.
         */
        val totalFrames = Frames.count(j.doc.animation.durationUs, fps)
        var unheard: Pair<Int, Int>? = null

        when (j.kind) {
            // Writes the target directly, so this branch never reports progress 1.
            ExportKind.Project ->
                unheard = ProjectArchive.write(j.doc, { j.library.assetFile(it) },
                    target, j.cancel).missing.takeIf { it.isNotEmpty() }?.let {
                        // The note counts the asset files the archive listed as missing; it stays
                        // null when that list is empty.
                        R.string.export_files_missing to it.size
                    }
            else -> {
                ExportRun.toFile(target) { file ->
                    when (j.kind) {
                        ExportKind.Svg -> {
                            val r = SvgExporter.export(j.doc,
                                evaluator.evaluate(j.doc, j.timeUs, Purpose.Export))
                            if (r.unsupported.isNotEmpty()) {
                                unheard = R.string.export_unsupported to r.unsupported.size
                            }
                            file.writeText(r.svg)
                        }

                        ExportKind.Png -> {
                            val shot = SceneRenderer.renderBitmap(j.doc,
                                evaluator.evaluate(j.doc, j.timeUs, Purpose.Export), w, h,
                                seeThrough)
                            // PNG is lossless, so 100 only satisfies the call; the bitmap is
                            // recycled once its bytes are written.
                            file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
                            shot.recycle()
                        }

                        // Each frame becomes one PNG entry in a zip, named from the single-PNG
                        // file name without its extension.
                        ExportKind.PngSequence -> ZipOutputStream(BufferedOutputStream(file.outputStream())).use { zip ->
                            val base = fileName(j.doc, ExportKind.Png).removeSuffix(".png")
                            for (i in 0 until totalFrames) {
                                check(j, totalFrames, i)
                                // The entry is opened before rendering and closed after
                                // compressing, so each PNG lands in its own entry.
                                zip.putNextEntry(ZipEntry(Frames.sequenceName(base, i, totalFrames)))
                                val shot = frame(j, evaluator, fps, w, h, seeThrough, i)
                                shot.compress(Bitmap.CompressFormat.PNG, 100, zip)
                                shot.recycle()
                                zip.closeEntry()
                            }
                        }

                        ExportKind.Gif -> file.outputStream().buffered().use { out ->
                            val gif = GifWriter(out, w, h)
                            val delays = Frames.gifDelays(totalFrames, fps)
                            // One buffer of w*h ints is reused for every frame instead of being
                            // allocated per frame.
                            val pixels = IntArray(w * h)
                            for (i in 0 until totalFrames) {
                                check(j, totalFrames, i)
                                val shot = frame(j, evaluator, fps, w, h, seeThrough, i)
                                // A stride of w copies the whole bitmap row by row into the
                                // buffer.
                                shot.getPixels(pixels, 0, w, 0, 0, w, h)
                                shot.recycle()
                                gif.add(pixels, delays[i])
                            }
                            // Called after the last frame and before use closes the stream.
                            gif.finish()
                            // A gif has no sound. Tell the user when any clip is not muted.
                            if (j.doc.audio.any { !it.muted }) unheard = R.string.gif_no_sound to 0
                        }

                        ExportKind.Video -> {
                            // A null platform throws IllegalStateException through error.
                            val encoder = j.platform
                                ?: error("video needs the phone's encoder")
                            // The audible clips are mixed into one track for the encoder.
                            val heard = j.doc.audio.filter { !it.muted && it.volume > 0 }
                                .mapNotNull { clip -> j.soundOf(clip)?.let { clip to it } }

                            // Counts audible clips whose sound could not be loaded; with 3 audible
                            // clips and one null from soundOf, the note carries 1.
                            if (heard.size < j.doc.audio.filter { !it.muted && it.volume > 0 }.size) {
                                unheard = R.string.export_sound_missing to
                                    j.doc.audio.filter { !it.muted && it.volume > 0 }.size - heard.size
                            }

                            // With no loaded clips the video gets no audio track; otherwise the
                            // clips are mixed at MIX_RATE in 2 channels over the animation's
                            // length.
                            val sound = if (heard.isEmpty()) null
                                else Sound.mix(heard, j.doc.animation.durationUs,
                                    MIX_RATE, 2)

                            // The encoder pulls frames by index through the callback and reports
                            // progress and checks cancel itself.
                            encoder.writeMp4(file, w, h, fps, totalFrames,
                                { index -> frame(j, evaluator, fps, w, h, seeThrough, index) },
                                sound,
                                j.progress,
                                j.cancel,
                            )
                        }
                        // Never reached, since the outer when takes Project; it keeps this when
                        // exhaustive over the enum.
                        ExportKind.Project -> Unit // Handled above.
                    }
                }
                // Runs only when the write block returned normally.
                j.progress(1f)
            }
        }
        return ExportResult(target, j.kind.mime, unheard)
    }

    /** Renders frame [index] at the export size. */
    private fun frame(j: Job, evaluator: Evaluator, fps: Int, w: Int, h: Int,
                      seeThrough: Boolean, index: Int): Bitmap =
        SceneRenderer.renderBitmap(j.doc,
            evaluator.evaluate(j.doc, Frames.timeOf(index, fps), Purpose.Export),
            w, h, seeThrough)

    /** Called before each frame: stops on cancel and reports progress. */
    private fun check(j: Job, count: Int, i: Int) {
        j.cancel.check()
        // Loops enter only when count is above zero, so this never divides by zero.
        j.progress(i.toFloat() / count)
    }

    /** Sample rate of the mixed sound track. */
    const val MIX_RATE = 44_100

    /**
     * Pixel size. Not the drawing's points.
     *  - Video sizes are rounded down to even numbers.
     *  - At most 4096 pixels a side, at least 2.
     */
    fun pixelSize(doc: Document, kind: ExportKind, size: ExportSize): Pair<Int, Int> {
        val aspectW = doc.artboard.width
        val aspectH = doc.artboard.height
        val base = maxOf(aspectW, aspectH)

        // Video and Gif aim the longer artboard side at a pixel count; other kinds scale points by
        // a fixed factor.
        val wantScale = when (kind) {
            ExportKind.Video -> when (size) {
                ExportSize.Small -> 720.0; ExportSize.Medium -> 1280.0; ExportSize.Large -> 1920.0
            } / base
            ExportKind.Gif -> when (size) {
                ExportSize.Small -> 320.0; ExportSize.Medium -> 480.0; ExportSize.Large -> 720.0
            } / base
            else -> when (size) {
                ExportSize.Small -> 0.5; ExportSize.Medium -> 1.0; ExportSize.Large -> 2.0
            }
        }

        // For a 3000x1000 artboard at Large PNG, 2.0 is capped to 4096/3000, giving 4096x1365.
        val scale = wantScale.coerceAtMost(4096.0 / base)
        // A 1000x500 artboard as Medium video scales by 1.28 to 1280x640; the floor of 2 keeps
        // sides positive after evening.
        var w = (aspectW * scale).roundToInt().coerceAtLeast(2)
        var h = (aspectH * scale).roundToInt().coerceAtLeast(2)

        if (kind == ExportKind.Video) {
            // An odd side drops by one, so 721 becomes 720 and 3 becomes 2.
            w -= w % 2
            h -= h % 2
        }
        return w to h
    }

    /** File name from the drawing's name, keeping only letters, digits, spaces, underscores and dashes. */
    fun fileName(doc: Document, kind: ExportKind): String {
        // Strips everything but letters, digits, spaces, underscores and dashes, so "My/Plan: v2"
        // becomes "MyPlan v2".
        val clean = doc.name.replace(Regex("[^\\p{L}\\p{N} _-]"), "").trim()
        // A name left empty falls back to "drawing", giving for example "drawing.png".
        return (clean.ifEmpty { "drawing" }) + kind.ext
    }
}
