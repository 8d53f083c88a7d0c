package app.zenveto.studio.ui

import app.zenveto.core.audio.Pcm
import app.zenveto.core.audio.Sound
import app.zenveto.core.doc.Asset
import app.zenveto.core.doc.AudioClip
import app.zenveto.studio.R

/** Land a finished sound import. An outcome that outlived its project or
 *  screen is dropped. */
internal fun EditorViewModel.importSound(
    outcome: Result<Triple<Asset, Pcm, List<Int>>>, projectId: String,
    replaceClipId: String?, title: String) {
    // Cleared first, so a dropped or failed import still frees the busy state.
    soundBusy = false
    outcome.getOrNull()?.let { (asset, pcm, wave) ->
        if (doc.id != projectId || screen != Screen.Editor) return
        decoded[asset.id] = pcm
        // Replace only through a clip still in the document.
        val replacing = replaceClipId?.takeIf { id -> doc.audio.any { it.id == id } }
        var clipId = replacing ?: ""
        commit(if (replacing != null) "Replace sound" else "Add sound") { d ->
            if (replacing != null) Sound.replace(d, replacing, asset, title, pcm.durationUs, wave)
            else {
                // Derived from the asset id: asset "a7" gives clip "clip-a7".
                clipId = "clip-${asset.id}"
                Sound.add(d, AudioClip(clipId, asset.id, title, 0L,
                    durationUs = pcm.durationUs, waveform = wave), asset)
            }
        }
        activeClip = clipId
        mixCache = null
        // While playing, restart so the new sound joins the mix.
        if (playing) startSound()
    }
    // The failure's message text picks what the user sees. Any other text, or none, shows the
    // unreadable message.
    outcome.exceptionOrNull()?.let { showMessage(when (it.message) {
        "too long" -> R.string.sound_too_long
        "too big" -> R.string.sound_too_big
        else -> R.string.sound_unreadable
    }) }
}
