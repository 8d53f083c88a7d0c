/*
 * Loads the texture bitmaps a 2D puppet rig needs and draws the rig onto an Android Canvas.
 * Loading first reads each texture's header to check its dimensions and the total pixel count, and
 * only then decodes them all. The composable runs that load on the IO dispatcher and tags the
 * result with a key built from the rig, so art for a different rig is never returned. Drawing
 * either warps a single texture with a mesh and adds a simple mouth, or draws each part's texture
 * through its own mesh, with optional alpha-masking by another part.
 */
package app.zenveto.studio.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.rememberUpdatedState
import app.zenveto.core.doc.PuppetBlend2D
import app.zenveto.core.doc.PuppetMesh2D
import app.zenveto.core.doc.PuppetPart2D
import app.zenveto.core.doc.PuppetParts2D
import app.zenveto.core.doc.PuppetRig2D
import java.io.File
import java.io.InputStream
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

data class PuppetArt2D(
    val key: String,
    val width: Int,
    val height: Int,
    val images: Map<String, Bitmap>,
)

/**
 * The name must pass PuppetParts2D.textureName first; one bundled name is served from assets,
 * every other name from "puppet-textures" under filesDir, limited to 64 MiB.
 */
fun puppetTextureStream(context: Context, name: String): InputStream {
    require(PuppetParts2D.textureName(name)) { "Invalid texture name" }
    if (name == "foxgirl-v1.png") return context.assets.open("puppets/cyrinko-foxgirl-v1/$name")
    val file = File(File(context.filesDir, "puppet-textures"), name)
    require(file.isFile && file.length() <= 64L * 1024 * 1024) { "Missing or oversized texture: $name" }
    return file.inputStream()
}

/**
 * The key changes when the main texture, canvas size, layeredArt flag or any part texture changes;
 * pose changes leave it alone and so cause no reload.
 */
private fun artKey(r: PuppetRig2D) = "${r.texture}|${r.canvasWidth}x${r.canvasHeight}|${r.layeredArt}|${r.parts.joinToString("|") { it.texture }}"

fun loadPuppetArt2D(context: Context, rig: PuppetRig2D): PuppetArt2D {
    val textures = PuppetParts2D.textures(rig)
    // Bounds-only decoding allocates no pixels; the running total is capped at 16,777,216, so two
    // 4096x2048 textures exactly reach the cap and a third texture fails.
    var pixels = 0L
    for (name in textures) {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        puppetTextureStream(context, name).use { BitmapFactory.decodeStream(it, null, bounds) }
        require(bounds.outWidth in 1..4096 && bounds.outHeight in 1..4096) { "Invalid texture dimensions" }
        pixels += bounds.outWidth.toLong() * bounds.outHeight
        require(pixels <= 16_777_216L) { "Textures exceed mobile memory limits" }
    }
    // Each stream is opened a second time for the full decode; a null result throws with the
    // texture name.
    val images = textures.associateWith { name -> checkNotNull(puppetTextureStream(context, name).use { BitmapFactory.decodeStream(it) }) { "Could not decode texture: $name" } }
    val legacy = images[rig.texture]
    // Layered or part-based rigs use the rig's canvas size; otherwise the size comes from
    // rig.texture, which must then be among the loaded images.
    return PuppetArt2D(artKey(rig), if (rig.layeredArt || rig.parts.isNotEmpty()) rig.canvasWidth else legacy!!.width, if (rig.layeredArt || rig.parts.isNotEmpty()) rig.canvasHeight else legacy!!.height, images)
}

@Composable
fun rememberPuppetArt2D(context: Context, rig: PuppetRig2D, enabled: Boolean = true, onError: (String) -> Unit = {}): PuppetArt2D? {
    val key = artKey(rig)
    val errorHandler = rememberUpdatedState(onError)
    // The load restarts whenever key or enabled changes, and clearing the value first hides old
    // art while loading or when disabled; cancellation is rethrown so the coroutine still stops,
    // and other errors go to the latest onError.
    val art by produceState<PuppetArt2D?>(null, key, enabled) {
        value = null
        if (!enabled) return@produceState
        try { value = withContext(Dispatchers.IO) { loadPuppetArt2D(context, rig) } }
        catch (ex: CancellationException) { throw ex }
        catch (ex: Exception) { errorHandler.value(ex.message ?: "Could not load textures") }
    }
    // Art loaded for an earlier rig is not shown
    return art?.takeIf { it.key == key }
}
private fun blend(mode: PuppetBlend2D): PorterDuff.Mode = when (mode) { PuppetBlend2D.Normal -> PorterDuff.Mode.SRC_OVER; PuppetBlend2D.Multiply -> PorterDuff.Mode.MULTIPLY; PuppetBlend2D.Screen -> PorterDuff.Mode.SCREEN; PuppetBlend2D.Add -> PorterDuff.Mode.ADD }

fun drawPuppetArt2D(c: Canvas, art: PuppetArt2D, rig: PuppetRig2D) {
    val p = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    // Every draw below is clipped to the art bounds until the final restore.
    c.save(); c.clipRect(0f, 0f, art.width.toFloat(), art.height.toFloat())
    if (!rig.layeredArt && rig.parts.isEmpty()) {
        art.images[rig.texture]?.let { img ->
            val verts = PuppetMesh2D.vertices(rig, art.width.toFloat(), art.height.toFloat())
            c.drawBitmapMesh(img, rig.columns, rig.rows, verts, 0, null, 0, p)
            // The mouth vertex index is row (rows*0.218) times (columns+1) plus column
            // (columns*0.5); with 20 rows and 10 columns that is 4*11+5=49, so x and y are
            // verts[98] and verts[99], and the oval's height grows with open.
            val open = if (rig.builtinFace) rig.pose.mouthOpen.coerceIn(0f, 1f) else 0f
            // Built-in mouth drawn at a fixed mesh vertex of the single-texture face
            if (open > 0.05f) { val idx = (rig.rows * 0.218f).toInt() * (rig.columns + 1) + (rig.columns * 0.5f).toInt(); val cx = verts[idx * 2]; val cy = verts[idx * 2 + 1]; val rx = art.width * 0.012f; val ry = art.height * 0.009f * open; p.color = Color.rgb(67,27,43); c.drawOval(cx-rx,cy-ry,cx+rx,cy+ry,p); p.color = Color.rgb(232,129,152); c.drawOval(cx-rx*0.6f,cy+ry*0.2f,cx+rx*0.6f,cy+ry*0.8f,p) }
        }
    } else rig.parts.forEach { part -> if (part.visible && part.opacity > 0f) {
        // Parts are drawn in list order; one whose clipToId names a missing, hidden or fully
        // transparent part is not drawn at all.
        if (part.clipToId == null) drawPart(art,p,c,rig,part,part.opacity,blend(part.blend))
        else rig.parts.firstOrNull { it.id == part.clipToId }?.takeIf { it.visible && it.opacity > 0f }?.let { base ->
            // Part is masked by the alpha of its clip base, then composited with its own opacity and blend
            val clip = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply { alpha = (part.opacity * 255).toInt(); xfermode = PorterDuffXfermode(blend(part.blend)) }
            // The part is drawn at full alpha inside this layer, and its opacity and blend apply
            // only when the layer is composited back.
            val outer = c.saveLayer(RectF(0f, 0f, art.width.toFloat(), art.height.toFloat()), clip)
            drawPart(art, p, c, rig, part)
            val mask = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN) }
            // DST_IN keeps the part's pixels only where the base has alpha, scaled by the base's
            // own opacity.
            val inner = c.saveLayer(RectF(0f, 0f, art.width.toFloat(), art.height.toFloat()), mask)
            drawPart(art, p, c, rig, base, base.opacity)
            // The mask layer must be restored before the outer layer so the masking happens before
            // the part is blended onto the canvas.
            c.restoreToCount(inner); c.restoreToCount(outer)
        }
    } }
    c.restore()
}

/**
 * The grid is capped at 32 columns by 48 rows, and only the deformer chain for the part's
 * deformerId applies, mapped into the part's rectangle.
 */
private fun partVertices(rig: PuppetRig2D, art: PuppetArt2D, p: PuppetPart2D): FloatArray {
    val local = rig.copy(
        columns = rig.columns.coerceAtMost(32),
        rows = rig.rows.coerceAtMost(48),
        deformers = PuppetParts2D.chain(rig, p.deformerId),
    )
    return PuppetMesh2D.vertices(
        local,
        art.width.toFloat(),
        art.height.toFloat(),
        p.left,
        p.top,
        p.width,
        p.height,
    )
}

private fun drawPart(art: PuppetArt2D, p: Paint, c: Canvas, rig: PuppetRig2D, part: PuppetPart2D, alpha: Float = 1f, mode: PorterDuff.Mode = PorterDuff.Mode.SRC_OVER) {
val img = art.images[part.texture] ?: return
// The Paint is shared across calls, so alpha and xfermode are set on every call; SRC_OVER clears
// the xfermode.
p.alpha = (255 * alpha).toInt().coerceIn(0, 255); p.xfermode = if (mode == PorterDuff.Mode.SRC_OVER) null else PorterDuffXfermode(mode)
// These caps must match the ones in partVertices so the vertex array fits the mesh size.
c.drawBitmapMesh(img, rig.columns.coerceAtMost(32), rig.rows.coerceAtMost(48), partVertices(rig, art, part), 0, null, 0, p)
}
