/*
 * Decodes missing clip sounds into the shared decoded map, keyed by asset id, then on the ui
 * context drops the cached mix and bumps soundTick.
 */
package app.zenveto.studio.ui

import app.zenveto.core.doc.Document

import kotlinx.coroutines.withContext

/** Decode every clip's sound not yet decoded. */
// ── audio ──
internal suspend fun EditorViewModel.loadSounds(document: Document, platform: Platform) {
    for (c in document.audio) {
        if (decoded.containsKey(c.assetId)) continue
        val a = document.assets.firstOrNull { it.id == c.assetId } ?: continue
        val f = library.assetFile(a).takeIf { it.isFile } ?: continue
        // A failed decode is skipped, so that asset stays undecoded and a later call tries it
        // again.
        runCatching { platform.decode(f) }.getOrNull()?.let { decoded[c.assetId] = it }
    }
    withContext(ui) {
        mixCache = null
        soundTick++
    }
}
