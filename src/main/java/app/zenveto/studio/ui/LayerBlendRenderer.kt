package app.zenveto.studio.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import app.zenveto.core.anim.EvaluatedScene
import app.zenveto.core.anim.RenderItem
import app.zenveto.core.doc.Artboard
import app.zenveto.core.doc.Document
import app.zenveto.core.doc.GroupNode
import app.zenveto.core.doc.LayerBlend
import app.zenveto.core.doc.SceneNode
import kotlin.math.roundToInt

/**
 * Renders a scene into an offscreen buffer and composites its layer stacks
 * with their blend modes, clipping and screen tones before drawing the
 * result onto the target canvas.
 */
object LayerBlendRenderer {
    fun draw(canvas: Canvas, doc: Document, scene: EvaluatedScene, includeGuides: Boolean, guideColor: Int) {
        val a = doc.artboard
        // The buffer's longer side is capped at 2048 pixels.
        val scale = minOf(1.0, 2048.0 / maxOf(a.width, a.height))
        // An artboard of 4096×1024 gives scale 0.5 and a 2048×512 buffer. The floor of 1 keeps
        // createBitmap from getting a zero size for tiny artboards.
        val bw = (a.width * scale).roundToInt().coerceAtLeast(1)
        val bh = (a.height * scale).roundToInt().coerceAtLeast(1)
        val flat = doc.copy(artboard = a.copy(paper = null)) // transparent base: capture layers, not paper
        val bitmap = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888)
        val clipMask = mutableMapOf<String, String>() // clipped group id -> layer it is clipped to
        indexClipping(clipMask, doc.nodes)
        val maskOwners = clipMask.values.toSet()
        try {
            // Only this outermost call starts from the paper color. Nested renders for isolated
            // layers use the transparent default, so paper is never composited twice.
            val result = drawRender(
                bw, bh, maskOwners, bitmap, a, flat, scene, includeGuides, guideColor, clipMask, scene.items,
                a.paper?.argb?.toInt() ?: 0,
            )
            // drawRender used the bitmap as scratch space, so the final composite is written back
            // before drawing.
            bitmap.setPixels(result, 0, bw, 0, 0, bw, bh)
            // Pixelated artboards are scaled up without bitmap filtering so they stay blocky.
            val paint = Paint().apply { isFilterBitmap = !a.pixelated }
            canvas.drawBitmap(bitmap, null, RectF(0f, 0f, a.width.toFloat(), a.height.toFloat()), paint)
        } finally { bitmap.recycle() }
    }

    /**
     * Composites [items] onto a buffer filled with [base]. Runs of items sharing
     * the same top layer are rendered together; a layer that clips, blends, is
     * clipped to or preserves alpha is rendered in isolation (recursively, with
     * that layer stripped) and then composited with its opacity and blend.
     *
     * @return this frame's ARGB composite.
     */
    private fun drawRender(
        bw: Int,
        bh: Int,
        maskOwners: Set<String>,
        bitmap: Bitmap,
        a: Artboard,
        flat: Document,
        scene: EvaluatedScene,
        includeGuides: Boolean,
        guideColor: Int,
        clipMask: Map<String, String>,
        items: List<RenderItem>,
        base: Int = 0x00000000,
    ): IntArray {
        val dst = IntArray(bw * bh)
        java.util.Arrays.fill(dst, base)
        val masks = mutableMapOf<String, ByteArray>() // owner layer id -> its pixel coverage (0..255)
        var i = 0
        while (i < items.size) {
            // Items merge only while they are adjacent and share an equal first layer. The same
            // layer reappearing after another one starts a new chunk.
            val topLayer = items[i].layers72.firstOrNull()
            val start = i
            i++
            if (topLayer != null) {
                // Gather the whole contiguous chunk of its stack.
                while (i < items.size && items[i].layers72.firstOrNull() == topLayer) i++
            } else if (!items[start].style.preserveLayerAlpha && items[start].nodeId !in maskOwners) {
                // Plain items without a layer stack are drawn together in one pass.
                while (i < items.size && items[i].layers72.isEmpty() &&
                    !items[i].style.preserveLayerAlpha && items[i].nodeId !in maskOwners) i++
            }
            val chunk = items.subList(start, i)
            val owner = topLayer?.id ?: items[start].nodeId
            // A layerless item that preserves alpha or owns a mask always forms a chunk of one,
            // because the merging loop above is skipped for it.
            val protectAlpha = topLayer == null && items[start].style.preserveLayerAlpha
            // Isolate when the chunk is a clip source, preserves alpha, or holds a
            // clipped or non-normal layer.
            val isolate = owner in maskOwners
                || chunk.any { it.style.preserveLayerAlpha || it.layers72.any { l -> l.clipped || l.blend != LayerBlend.Normal } }
            if (isolate && topLayer != null) {
                // Render the stack below this layer with the layer's opacity factored
                // out, then composite it with that opacity and the layer's blend.
                if (topLayer.opacity > 0.0) {
                    val inner = chunk.map { item ->
                        item.copy(
                            opacity = (item.opacity / topLayer.opacity).coerceIn(0.0, 1.0),
                            layers72 = item.layers72.drop(1),
                        )
                    }
                    // Nested renders start transparent and drop one layer per level, so the
                    // recursion ends once no layers remain.
                    val layerPixels = drawRender(
                        bw,
                        bh,
                        maskOwners,
                        bitmap,
                        a,
                        flat,
                        scene,
                        includeGuides,
                        guideColor,
                        clipMask,
                        inner,
                    )
                    // A clipped layer keeps only what lies over the coverage of the
                    // layer it is clipped to.
                    val clip = clipMask[owner]?.let(masks::get)
                    // The stored coverage is this layer's final alpha after opacity and clipping.
                    // It stays 0 wherever a pixel is skipped.
                    val myMask = if (owner in maskOwners) ByteArray(dst.size) else null
                    // Screen-tone modes draw plain ink only where the tone has ink
                    // for the pixel's darkness.
                    val ink = topLayer.blend.isScreenTone
                    for (k in layerPixels.indices) {
                        val px = layerPixels[k]
                        // Alpha 200 at opacity 0.5 over clip coverage 128 gives 200 × 0.5 ×
                        // 128/255 ≈ 50. masks holds only layers composited earlier in this same
                        // call, so a clip target without an entry gives coverage 0.
                        val alpha = (px ushr 24) * topLayer.opacity *
                            (if (topLayer.clipped) (clip?.let { it[k].toInt() and 0xFF } ?: 0) / 255.0 else 1.0)
                        val alphaInt = alpha.roundToInt()
                        if (alphaInt == 0) continue
                        val effective = if (!ink) (alphaInt shl 24) or (px and 0x00FFFFFF)
                        else {
                            // Pixel centers are mapped back to artboard units. With a buffer half
                            // the artboard's width, column 10 samples x = 21.0.
                            val ax = (k % bw + 0.5) * a.width / bw
                            val ay = (k / bw + 0.5) * a.height / bh
                            val r = (px ushr 16) and 0xFF
                            val g = (px ushr 8) and 0xFF
                            val b = px and 0xFF
                            // Luma-weighted darkness, where white gives 0 and black gives 1.
                            val darkness = 1 - (r * 0.3 + g * 0.59 + b * 0.11) / 255
                            // Ink is black (RGB zero) at the computed alpha. Pixels without ink
                            // are skipped and leave no coverage.
                            if (topLayer.blend.toneHasInk(ax, ay, darkness)) (alphaInt shl 24) else continue
                        }
                        myMask?.set(k, alphaInt.toByte())
                        dst[k] = topLayer.blend.composite(dst[k], effective)
                    }
                    myMask?.let { masks[owner] = it }
                }
            } else {
                // A plain chunk draws straight into dst. An isolated one draws into a transparent
                // buffer so it can be composited and measured on its own.
                val mine = if (isolate) IntArray(dst.size) else dst
                // Loading the buffer first lets SceneRenderer draw over what is already there. The
                // scale below maps artboard units to buffer pixels.
                bitmap.setPixels(mine, 0, bw, 0, 0, bw, bh)
                val c = Canvas(bitmap)
                c.scale(bw.toFloat() / a.width.toFloat(), bh.toFloat() / a.height.toFloat())
                SceneRenderer.draw(c, flat, scene.copy(items = chunk), includeGuides, guideColor, false)
                bitmap.getPixels(mine, 0, bw, 0, 0, bw, bh)
                if (isolate) {
                    // Record the chunk's coverage for layers clipped to it, then
                    // composite it over what is below.
                    if (owner in maskOwners) masks[owner] = ByteArray(mine.size) { k -> (mine[k] ushr 24).toByte() }
                    for (k in mine.indices) {
                        val px = mine[k]
                        // With protectAlpha the result keeps dst's alpha, so the item only
                        // recolors pixels that already have coverage.
                        if (px ushr 24 != 0) dst[k] = if (protectAlpha) preserveAlpha(dst[k], px) else LayerBlend.Normal.composite(dst[k], px)
                    }
                }
            }
        }
        return dst
    }

    /**
     * Records, at every nesting level, which sibling each clipping group clips
     * to: the one directly before it in its sibling list.
     */
    private fun indexClipping(sink: MutableMap<String, String>, siblings: List<SceneNode>) {
        siblings.forEachIndexed { index, node ->
            if (node is GroupNode) {
                // The first sibling has nothing below it, so its clip flag is ignored.
                if (node.clipToLayerBelow && index > 0) {
                    sink[node.id] = siblings[index - 1].id
                }
                // Only group children are searched, while any node kind can be a clip target.
                indexClipping(sink, node.children)
            }
        }
    }

    /**
     * Mixes [source]'s color into [base] by [source]'s alpha while keeping
     * [base]'s alpha; a fully transparent [base] stays transparent.
     */
    fun preserveAlpha(base: Int, source: Int): Int {
        val aa = base ushr 24
        // A transparent base yields 0, which drops its color too.
        if (aa == 0) return 0
        val ab = source ushr 24
        var out = aa shl 24
        for (shift in 0..16 step 8) {
            val cu = (base ushr shift) and 0xFF
            val cs = (source ushr shift) and 0xFF
            // Channels are rounded to nearest. Source alpha 128 mixing channel 0 toward 255 gives
            // (128 × 255 + 127) / 255 = 128.
            val mixed = ((255 - ab) * cu + ab * cs + 127) / 255
            out = out or (mixed shl shift)
        }
        return out
    }

}
