package app.zenveto.studio.ui

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.zenveto.core.audio.Pcm
import app.zenveto.core.audio.Sound
import app.zenveto.core.doc.AudioClip
import app.zenveto.core.doc.ProjectLibrary
import app.zenveto.core.export.CancelSignal
import app.zenveto.core.history.History
import java.io.File
import java.io.InputStream
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class EditorViewModel(application: Application) : AndroidViewModel(application) {
    var exportJob: Job? = null
        private set
    var platform: Platform? = null
        private set
    var lastExport: ExportResult? = null
        internal set
    val library: ProjectLibrary
    private val exportDir: File
    internal val ui: CoroutineContext
    private var history: History
    // Decoded audio (clip sound assets), cached by asset id.
    internal val decoded: ConcurrentHashMap<String, Pcm>
    internal var mixCache: Triple<List<AudioClip>, Long, ShortArray?>? = null
    var export: ExportState? by mutableStateOf(null)
    private var exportCancel: CancelSignal? = null

    fun importSound(
        name: String,
        mime: String,
        replaceClipId: String?,
        open: () -> InputStream,
    ): Job {
        // An import is already running: hand back a job that does nothing.
        if (soundBusy) return viewModelScope.launch { }
        // Captured before the background work so the result can be dropped if another project is
        // open by the time it finishes.
        val document = doc.id
        soundBusy = true
        val base = name.substringBeforeLast('.')
        // Strips only the last extension and falls back to the full name when nothing precedes the
        // dot, so "drum.loop.wav" becomes "drum.loop" and ".wav" stays ".wav". The result is cut
        // to 40 characters.
        val label = (base.ifBlank { name }).take(40)
        return viewModelScope.launch(Dispatchers.IO) {
            val result = runCatching {
                // The id is the current millis in base 36 plus the cache size in base 36. The
                // soundBusy guard means only one import builds an id at a time.
                val id = "sound-${System.currentTimeMillis().toString(36)}${
                    decoded.size.toString(36)
                }"
                // Thrown inside runCatching, so a missing platform shows the generic "couldn't
                // read" toast.
                val decode = platform ?: error("no decoder")
                val (asset, pcm) = open().use { stream ->
                    // At most 50 MiB of file and 10 minutes of sound.
                    library.importAsset(
                        id, stream, mime.ifBlank { "audio/*" }, name, 52_428_800L
                    ) { _, wav ->
                        val decoded = decode.decode(wav)
                        // These messages are matched by substring when choosing the toast below,
                        // so rewording them changes which toast appears.
                        check(decoded.frames > 0) { "empty" }
                        // 600_000_000 µs is 10 minutes.
                        check(decoded.durationUs <= 600_000_000L) { "too long" }
                        decoded
                    }
                }
                // Peaks are computed here on the IO dispatcher rather than on the UI context.
                Triple(asset, pcm, Sound.peaks(pcm, 240))
            }
            withContext(ui) {
                // Cleared before the result is checked, so a failed or discarded import never
                // blocks the next one.
                soundBusy = false
                val (asset, pcm, peaks) = result.getOrElse {
                    val msg = it.message.orEmpty()
                    toast(
                        when {
                            "saving" in msg -> "Couldn't save the sound file."
                            "empty" in msg -> "That file has no sound to add."
                            "too long" in msg -> "Sounds up to 10 minutes are supported."
                            else -> "Couldn't read that audio file."
                        }
                    )
                    return@withContext
                }
                if (document != doc.id) return@withContext  // switched project mid flight
                decoded[asset.id] = pcm
                if (replaceClipId != null) updateClip(
                    "Replace sound", live = true
                ) { it.copy(assetId = asset.id, label = label, peaks = peaks) }
                else {
                    val clip = AudioClip(
                        id = "clip-${asset.id}", assetId = asset.id, label = label,
                        startUs = timeUs, peaks = peaks
                    )
                    pause()
                    commit("Add sound") { Sound.add(it, clip) }
                    activeClip = clip.id
                    toast("Sound added")
                }
            }
        }
    }

    fun updateClip(
        label: String = "Change sound",
        live: Boolean = false,
        f: (AudioClip) -> AudioClip,
    ) {
        val clip = clip() ?: return
        change(live, label) { d -> Sound.update(d, clip.id, f) }
        if (playing) startSound()  // apply the change live during playback
    }

    fun moveClip(id: String, startUs: Long) {
        activeClip = id
        commit("Move sound") { Sound.update(it, id) { c -> c.copy(startUs = startUs) } }
        if (playing) startSound()
    }

    fun removeClip() {
        val clip = clip() ?: return
        commit("Remove sound") { Sound.remove(it, clip.id) }
        activeClip = null
        if (playing) startSound()  // the mix changed
    }

    private fun timelineMix(): ShortArray? {
        val audio = doc.audio
        val duration = doc.animation.durationUs
        // The cache key is the clip list (by equality) and the duration. A null mix is cached too,
        // so a silent timeline is not re-mixed on every start.
        mixCache?.let { (a, dur, mix) -> if (a == audio && dur == duration) return mix }
        // Muted clips, zero-volume clips and clips whose audio isn't decoded are left out of the
        // mix.
        val live = audio.filter { !it.muted && it.volume > 0.0 }
            .mapNotNull { clip -> this.decoded[clip.assetId]?.let { clip to it } }
        val mix = if (live.isEmpty()) null else Sound.mix(live, duration, 44100, 2)
        mixCache = Triple(audio, duration, mix)
        return mix
    }

    internal fun startSound() {
        val target = platform ?: return
        // Stopped first so two mixes never play at once. When there is no mix, playback stays
        // silent.
        target.stopSound()
        val mix = timelineMix() ?: return
        val startUs = timeUs
        val d = this
        target.startSound(mix, 44100, startUs) {
            // The end callback may arrive off the UI context, so state changes are moved onto it.
            viewModelScope.launch(d.ui) {
                if (playing || doc.audio.any { clip -> clip.loop }) {
                    // Reached the end: loop resets the transport, otherwise stop.
                    if (settings.loop) setTime(0L)
                    else playing = false
                }
            }
        }
    }

    fun openExport(kind: ExportKind) {
        panel = Panel.None
        export = ExportState.Choosing(kind, ExportOptions())
    }

    /** Updates the wizard's options; ignored unless a format is being chosen. */
    fun setExportOptions(o: ExportOptions) {
        (export as? ExportState.Choosing)?.let { export = it.copy(options = o) }
    }

    /** Starts the export, or retries a failed one, with its chosen options. */
    fun startExport() = when (val e = export) {
        is ExportState.Choosing -> runExport(e.kind, e.options)
        is ExportState.Failed -> runExport(e.kind, e.options)
        else -> Unit
    }

    /** Cancels an in-flight export. */
    fun cancelExport() {
        exportCancel?.cancel()
    }

    /** Closes the wizard (only meaningful when it isn't running). */
    fun closeExport() {
        if (export !is ExportState.Running) export = null
    }

    private fun runExport(kind: ExportKind, options: ExportOptions) {
        // Finishing the open transaction means the export sees the edit in progress.
        if (history.inTransaction) { history.commit(); refresh() }  // finish the pending edit first
        val cancel = CancelSignal()
        exportCancel = cancel
        export = ExportState.Running(kind, options, 0f)
        val d = this
        val job = ExportFlow.Job(
            document = doc,
            kind = kind,
            options = options,
            timeUs = if (mode == Mode.Animate) timeUs else 0L,
            tempDir = exportDir,
            library = library,
            platform = platform,
            pcm = { d.decoded[it.assetId] },
            onProgress = { p ->
                viewModelScope.launch(d.ui) {
                    val e = d.export
                    // Progress is posted asynchronously and can arrive late. It only lands while
                    // this kind is still running, so it never overwrites Done, Failed or a closed
                    // wizard.
                    if (e is ExportState.Running && e.kind == kind) d.export = e.copy(progress = p)
                }
            },
            cancel = cancel,
        )
        exportJob = viewModelScope.launch(Dispatchers.Default) {
            val result = runCatching { ExportFlow.run(job) }
            withContext(ui) {
                // Read before the signal is cleared. A cancelled run fails without a message.
                val cancelled = exportCancel?.cancelled == true
                exportCancel = null
                export = result.fold(
                    onSuccess = { r1 ->
                        lastExport = r1; ExportState.Done(kind, options, r1)
                    },
                    onFailure = {
                        ExportState.Failed(
                            kind,
                            options,
                            failCode(it),
                            if (cancelled) null else it.message
                        )
                    }
                )
            }
        }
    }

    fun pickArchive() { platform?.pickArchive() }
}
