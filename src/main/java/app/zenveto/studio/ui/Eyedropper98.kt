/*
 * Renders a 21 by 21 bitmap of the document, evaluated at time zero for export and drawn without
 * guides, shifted so the pixel containing the point lands at the centre.
 */
package app.zenveto.studio.ui

import android.graphics.Bitmap
import android.graphics.Canvas

import app.zenveto.core.anim.Evaluator
import app.zenveto.core.anim.Purpose
import app.zenveto.core.doc.Document
import app.zenveto.core.geom.Affine
import app.zenveto.core.geom.Vec2
import kotlin.math.floor

internal object Eyedropper98 {
    fun patch(doc: Document, point: Vec2): Bitmap =
        Bitmap.createBitmap(21, 21, Bitmap.Config.ARGB_8888).also { bitmap ->
            val canvas = Canvas(bitmap)
            // Centres the sampled pixel in the patch.
            val offset = 10.0
            // Flooring picks the containing pixel: point (35.7, 12.2) translates by (-25, -2),
            // putting pixel (35, 12) at (10, 10).
            canvas.concat(SceneRenderer.matrix(Affine.translate(Vec2(
                offset - floor(point.x),
                offset - floor(point.y),
            ))))
            val scene = Evaluator().evaluate(doc, 0L, Purpose.Export)
            SceneRenderer.draw(canvas, doc, scene, guides = false, guideColor = 0)
        }
}
