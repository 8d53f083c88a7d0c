/*
 * Applies canvas-wide edits by composing one affine matrix onto every top-level node and setting
 * new artboard dimensions. Trim, resize, rotations and flips all go through transformed, which
 * refuses animated drawings and any locked layer; canvasSize changes only the artboard.
 */
package app.zenveto.core.doc

import app.zenveto.core.anim.Animation
import app.zenveto.core.geom.Affine
import app.zenveto.core.geom.Transform
import app.zenveto.core.geom.Vec2

/** Whole-canvas operations that transform every addressable layer together. */
object CanvasEdits73 {
    /**
     * Both sides must be finite and between 1 and 16384.
     */
    private fun dimensions(w: Double, h: Double) =
        require(w.isFinite() && h.isFinite() && w in 1.0..16384.0 && h in 1.0..16384.0)

    fun canvasSize(d: Document, w: Double, h: Double): Document {
        dimensions(w, h)
        return d.copy(artboard = d.artboard.copy(width = w, height = h))
    }

    private fun transformed(
        d: Document,
        m: Affine,
        w: Double = d.artboard.width,
        h: Double = d.artboard.height,
    ): Document {
        dimensions(w, h)
        require(d.animation == Animation()) {
            "Animated drawings require track-aware canvas transformations"
        }
        // allNodes covers nested layers too, so one locked child blocks the whole edit.
        require(allNodes(d).none { it.locked }) {
            "Unlock layers before transforming the whole canvas"
        }
        val nodes = d.nodes.map {
            // The canvas matrix multiplies on the left, so it acts after each node's own
            // transform.
            it.withBase(Transform.fromMatrix(m * it.transform.matrix()))
        }
        return d.copy(artboard = d.artboard.copy(width = w, height = h), nodes = nodes)
    }

    fun trim(d: Document, x: Double, y: Double, w: Double, h: Double): Document {
        // The trim rectangle must lie within the current artboard; its origin is shifted to 0,0.
        dimensions(w, h); require(x.isFinite() && y.isFinite() && x >= 0 && y >= 0 &&
            x + w <= d.artboard.width && y + h <= d.artboard.height)
        return transformed(d, Affine.translate(-x, -y), w, h)
    }

    fun resize(d: Document, w: Double, h: Double): Document {
        dimensions(w, h)
        // Example: 800×600 resized to 400×300 scales both axes by 0.5.
        return transformed(d, Affine.scale(w / d.artboard.width, h / d.artboard.height), w, h)
    }

    /**
     * The shift by the old height restores non-negative x after rotating, and width and height
     * swap.
     */
    fun rotateRight(d: Document): Document =
        transformed(d, Affine.translate(Vec2(d.artboard.height, 0.0)) *
            Affine.rotate(Math.PI / 2), d.artboard.height, d.artboard.width)

    fun rotateLeft(d: Document): Document =
        transformed(d, Affine.translate(Vec2(0.0, d.artboard.width)) *
            Affine.rotate(-Math.PI / 2), d.artboard.height, d.artboard.width)

    /**
     * x maps to width − x, so on a 200-wide canvas x = 30 becomes 170.
     */
    fun flipHorizontal(d: Document): Document =
        transformed(d, Affine.translate(Vec2(d.artboard.width, 0.0)) * Affine.scale(-1.0, 1.0))

    fun flipVertical(d: Document): Document =
        transformed(d, Affine.translate(Vec2(0.0, d.artboard.height)) * Affine.scale(1.0, -1.0))
}
