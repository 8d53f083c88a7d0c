/*
 * Keeps a single rendered bitmap and reuses it while both the document and the evaluated scene are
 * equal to the last ones. A change to either triggers a fresh render that replaces the cache.
 */
package app.zenveto.studio.ui

import android.graphics.Bitmap

import app.zenveto.core.anim.EvaluatedScene
import app.zenveto.core.doc.Document

import kotlin.math.max
import kotlin.math.min

class ZoomDisplayCache {
    private var doc: Document? = null
    private var scene: EvaluatedScene? = null
    private var rendered: Bitmap? = null

    fun bitmap(document: Document, evaluated: EvaluatedScene): Bitmap {
        val existing = rendered
        if (existing != null && doc == document && scene == evaluated) return existing
        // Caps the longer artboard side at 2048 px and never upscales; e.g. 4096×1000 gives 0.5.
        val scale = min(1.0, 2048.0 / max(document.artboard.width, document.artboard.height)).toFloat()
        return SceneRenderer.renderBitmap(document, evaluated, scale, false).also {
            doc = document
            scene = evaluated
            rendered = it
        }
    }
}
