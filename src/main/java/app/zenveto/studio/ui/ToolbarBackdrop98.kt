package app.zenveto.studio.ui

import android.graphics.Canvas

import androidx.compose.ui.graphics.Color

import app.zenveto.core.anim.EvaluatedScene
import app.zenveto.core.doc.Document
import app.zenveto.core.geom.Affine
import app.zenveto.core.geom.Rect
import app.zenveto.core.geom.Vec2

/**
 * Draws the live document behind a toolbar. The caller passes the viewport and the toolbar's
 * offset, so the result lines up with the editor canvas beneath it.
 */
object ToolbarBackdrop98 {
    /** Near-opaque panel colour in dark mode; a translucent grey otherwise. */
    fun tint(panel: Color, dark: Boolean): Color =
        if (dark) panel.copy(alpha = 0.94f) else Color(0xFF555359).copy(alpha = 0.30f)

    fun draw(
        canvas: Canvas, doc: Document,
        scene: EvaluatedScene,
        view: Affine, offset: Vec2,
        width: Float, height: Float, work: Int,
        darkChecker: Boolean = false, checkerCell: Double = 24.0,
    ) {
        // The work colour fills the whole clipped area before the document is drawn over it.
        canvas.save(); canvas.clipRect(0f, 0f, width, height); canvas.drawColor(work)
        try {
            val m = Affine.translate(offset).times(view)
            canvas.concat(SceneRenderer.matrix(m))
            // Without an opaque paper, show a checkerboard over the visible part of the artboard.
            val opaque = doc.artboard.paper?.let { ((it.argb.toLong() ushr 24) and 0xFF) >= 255L } == true
            if (!opaque) {
                // The toolbar corners are mapped back through the inverse matrix to find the
                // document area actually visible, so the checkerboard covers only that.
                val inv = m.inverse()
                val corners = listOf(Vec2.ZERO, Vec2(width.toDouble(), 0.0),
                    Vec2(0.0, height.toDouble()), Vec2(width.toDouble(), height.toDouble()))
                val visible = Rect.of(corners.map(inv::apply))
                Transparency95.draw(canvas, doc.artboard.width, doc.artboard.height,
                    checkerCell / view.meanScale, visible, darkChecker)
            }
            SceneRenderer.draw(canvas, doc, scene, false, 0)
        } finally { canvas.restore() }
    }
}
