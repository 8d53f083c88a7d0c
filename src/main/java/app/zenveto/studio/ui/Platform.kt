package app.zenveto.studio.ui

import android.graphics.Bitmap
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.zenveto.core.audio.Pcm
import app.zenveto.core.export.CancelSignal
import java.io.File

/** What the editor asks of the device: pickers, sharing, sound, video encoding and back handling. */
interface Platform {
    /** Opens the app-updates screen. */
    fun openUpdates()

    /** Lets the user pick a project archive to import. */
    fun pickArchive()

    /** Lets the user pick a sound; it replaces clip [replaceClipId], or is added when null. */
    fun pickSound(replaceClipId: String?)

    /** Lets the user pick a photo for the drawing; [asLayer] puts it on a layer of its own. */
    fun pickDrawingImage69(asLayer: Boolean = false)

    /** Lets the user pick photos to keep in the home's Inspo section. */
    fun pickInspiration()

    /** Draws the saved inspiration photo [file]. */
    @Composable
    fun InspirationPreview(file: File, modifier: Modifier)

    /** Offers [file] to other apps. */
    fun share(file: File, mime: String)

    /** Decodes a sound file. */
    fun decode(file: File): Pcm

    /** Plays interleaved stereo [pcm] from [startUs]; [onEnd] runs when it reaches the end. */
    fun startSound(pcm: ShortArray, rate: Int, startUs: Long, onEnd: () -> Unit)

    fun stopSound()

    /** Where the playing sound is, or null when none plays. */
    fun soundPositionUs(): Long?

    /** Encodes [frames] frames and the optional [audio] mix into an MP4 at [out]. */
    fun writeMp4(
        out: File,
        width: Int,
        height: Int,
        fps: Int,
        frames: Int,
        frameAt: (Int) -> Bitmap,
        audio: ShortArray?,
        progress: (Float) -> Unit,
        cancel: CancelSignal,
    )

    /** Runs [onBack] on the system back press while [enabled]. */
    @Composable
    fun HandleBack(enabled: Boolean, onBack: () -> Unit)
}
