package app.zenveto.studio.ui

import app.zenveto.core.audio.Sound
import app.zenveto.core.doc.AudioClip
import java.util.WeakHashMap

// Timeline drags of sound bars and keys, as the timeline calls them.

/** A sound bar being dragged: the edge held (0 start, 1 the whole bar, 2 end), the clip as it was
 *  and the time under the finger at the first move. */
private class AudioDrag(val edge: Int, val clip: AudioClip, var from: Long? = null)

private val audioDrags = WeakHashMap<EditorViewModel, AudioDrag>()

/** The time a key drag picked its key up at, until the key is dropped. */
private val keyDrags = WeakHashMap<EditorViewModel, Long>()

/** Makes clip [id] the active sound. */
fun EditorViewModel.selectSound(id: String) {
    activeClip = id
}

/** Starts dragging the [edge] of sound [id]; the change stays one undo step until [endAudioDrag]. */
fun EditorViewModel.beginAudioDrag(id: String, edge: Int) {
    val c = doc.audio.firstOrNull { it.id == id } ?: return
    activeClip = id
    audioDrags[this] = AudioDrag(edge, c)
}

/** Follows the finger at time [t]: moves the bar, or trims its start or end to [t]. */
fun EditorViewModel.updateAudioDragTo(t: Long) {
    val d = audioDrags[this] ?: return
    val from = d.from ?: t.also { d.from = it }
    val c = d.clip
    val out = Sound.trimOut(c)
    updateClip("Move sound", live = true) {
        when (d.edge) {
            // The start edge: the source is cut further in (or less), the bar's end stays.
            0 -> {
                val inUs = (c.trimInUs + t - c.startUs).coerceIn(0L, out - Sound.MIN_LENGTH_US)
                it.copy(startUs = (c.startUs + inUs - c.trimInUs).coerceAtLeast(0L), trimInUs = inUs)
            }
            2 -> it.copy(trimOutUs = (c.trimInUs + t - c.startUs).coerceIn(c.trimInUs + Sound.MIN_LENGTH_US, c.durationUs))
            else -> it.copy(startUs = (c.startUs + t - from).coerceAtLeast(0L))
        }
    }
}

/** Ends a sound drag, committing it as one step. */
fun EditorViewModel.endAudioDrag() {
    if (audioDrags.remove(this) != null) endLive()
}

/** Shows the playhead where a drag was let go ([to]); [from] is the time of what was held. */
fun EditorViewModel.previewPlayhead(to: Long, from: Long) {
    keyDrags[this] = from
    seek(to)
}

/** Drops the key picked up by the drag at [to]. */
fun EditorViewModel.moveSelectedKeyTo(to: Long) {
    val id = keyTarget() ?: return
    val from = keyDrags.remove(this) ?: return
    moveKeys(id, from, to)
}
