/*
 * Draws a stroke's geometry onto an Android Canvas in the look of a brush preset. draw builds one
 * Paint from the style's stroke color, the given opacity and the stroke width, and turns the
 * geometry into a Path through SceneRenderer. It then branches on the preset's family and variant.
 * Some branches stroke the path directly with width, blur or alpha changes. Others fill it with a
 * tiled bitmap texture that is cached per preset. Tip families stamp small shapes at even steps
 * along the path, with jitter from the noise hash so the same stroke repeats exactly.
 */
package app.zenveto.studio.ui

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Shader
import app.zenveto.core.doc.BrushCatalog
import app.zenveto.core.doc.BrushCatalog.Family
import app.zenveto.core.doc.LayerBlend
import app.zenveto.core.doc.Style
import app.zenveto.core.doc.TonePattern
import app.zenveto.core.path.PathGeometry
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.roundToInt
import kotlin.math.sin

object BrushPresetRenderer {
    /**
     * Texture bitmaps keyed by preset id. Each is built on first use and kept for later calls, and
     * width only changes the shader's scale, so one bitmap serves every width. All access goes
     * through synchronized(textures).
     */
    private val textures = mutableMapOf<String, Bitmap>()

    fun draw(
        canvas: Canvas,
        geometry: PathGeometry,
        style: Style,
        opacity: Double,
        preset: BrushCatalog.Preset,
    ) {
        // A style without a stroke color draws nothing.
        val stroke = style.stroke ?: return
        val color = stroke.argb.toInt()
        // Scales the color's own alpha by opacity and clamps it to 0..255, so opacity above 1
        // cannot overflow. For example, color alpha 200 at opacity 0.5 gives 100.
        val alpha = ((color ushr 24) * opacity).roundToInt().coerceIn(0, 255)
        // The 0.15 floor keeps the width-derived intervals, blur radii and texture scale below
        // above zero.
        val width = style.strokeWidth.toFloat().coerceAtLeast(0.15f)
        val path = SceneRenderer.toPath(geometry)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color
            // Must come after the color assignment, because setting color also sets alpha from the
            // color.
            this.alpha = alpha
            strokeWidth = width
            this.style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }
        // The variant indexes the per-family tables below, so it must lie within each table's
        // length.
        val v = preset.variant
        // This id is matched before the family and gets its own multi-line sputter rendering.
        if (preset.id == "sputtering-1") { drawSputter(canvas, path, paint, width, alpha); return }
        when (preset.family) {
            Family.Pen -> {
                // Pen width factor per variant, giving 14 Pen variants (0..13). For example,
                // variant 5 strokes at 70% of width and variant 12 at 124%.
                paint.strokeWidth *= floatArrayOf(1f, .88f, 1f, .95f, .92f, .70f, .84f, 1.18f, 1.04f, .82f, .62f, .74f, 1.24f, .98f)[v]
                if (v in listOf(9, 10, 12)) paint.strokeCap = Paint.Cap.SQUARE
                // Softens the edge with a blur radius of 9% of width.
                if (v in listOf(1, 3, 6)) paint.maskFilter = BlurMaskFilter(width * .09f, BlurMaskFilter.Blur.NORMAL)
                // Variant 4 stamps filled dots instead of stroking. The radius is
                // width·(.15+.85·sin(πt))·.45, so at width 10 the ends get 0.675 and the middle
                // 4.5, a swelling nib.
                if (v == 4) {
                    paint.style = Paint.Style.FILL
                    val interval = width * .16f
                    val measure = PathMeasure(path, false)
                    val pos = FloatArray(2)
                    val tan = FloatArray(2)
                    do {
                        val len = measure.length
                        // Spacing is 16% of width, at least 0.3 px, and the count is clamped to
                        // 1..1500 per contour. The loop runs 0..n, so both ends get a dot. For
                        // example, length 100 at width 10 gives n=63 and 64 dots.
                        val n = ceil(len / interval.coerceAtLeast(.3f)).toInt().coerceIn(1, 1500)
                        for (i in 0..n) {
                            val t = i.toFloat() / n
                            if (measure.getPosTan(len * t, pos, tan)) canvas.drawCircle(pos[0], pos[1], width * (.15f + .85f * Math.sin(t * Math.PI).toFloat()) * .45f, paint)
                        }
                    } while (measure.nextContour())
                } else {
                    // Variant 11 is a lighter pen at 68% alpha.
                    if (v == 11) paint.alpha = (alpha * .68f).toInt()
                    canvas.drawPath(path, paint)
                }
            }
            Family.Airbrush -> {
                // Six airbrush variants; the blur radius is this fraction of width.
                val blurRatio = floatArrayOf(.38f, .27f, .23f, .17f, .48f, .21f)[v]
                paint.maskFilter = BlurMaskFilter(width * blurRatio, BlurMaskFilter.Blur.NORMAL)
                // Variant 5 draws a narrower, more opaque blurred halo, then a crisp core on top.
                paint.strokeWidth = width * if (v == 5) .62f else .85f
                paint.alpha = (alpha * if (v == 5) .85f else .62f).toInt()
                canvas.drawPath(path, paint)
                if (v == 5) {
                    // Cleared so the 14%-width core is drawn sharp over the halo.
                    paint.maskFilter = null
                    paint.strokeWidth = width * .14f
                    canvas.drawPath(path, paint)
                }
            }
            Family.Dry, Family.Texture, Family.Tone -> {
                // The shader gives grain. SRC_IN keeps only the texture's coverage and paints it
                // the stroke color at full alpha, so transparent texels leave gaps and the paint's
                // alpha alone sets opacity.
                paint.shader = texture(preset, width)
                paint.colorFilter = PorterDuffColorFilter(color or 0xFF000000.toInt(), PorterDuff.Mode.SRC_IN)
                // Width factor: graphite 0.88, Dry .55+.06·variant (variant 3 gives .73), and
                // Texture and Tone 1.2.
                paint.strokeWidth *= when {
                    preset.id == "pencil-graphite" -> .88f
                    preset.family == Family.Dry -> .55f + .06f * v
                    else -> 1.2f
                }
                canvas.drawPath(path, paint)
            }
            Family.Wet -> {
                // Variants 0–3 and 11 and up first lay a wide, faint, blurred underlayer.
                val depth = v < 4 || v >= 11
                if (depth) {
                    // For example, variant 2 gets alpha·.31 and a blur of width·.18.
                    paint.alpha = (alpha * (.22f + (v % 4) * .045f)).toInt()
                    paint.maskFilter = BlurMaskFilter(width * (.09f + (v % 4) * .045f), BlurMaskFilter.Blur.NORMAL)
                    paint.strokeWidth = width * 1.15f
                    canvas.drawPath(path, paint)
                    // Cleared so the textured top pass that follows is not blurred.
                    paint.maskFilter = null
                }
                // The top pass width cycles through .62–.94 of width every five variants.
                paint.strokeWidth = width * (.62f + (v % 5) * .08f)
                paint.alpha = (alpha * if (depth) .57f else .88f).toInt()
                paint.shader = texture(preset, width)
                paint.colorFilter = PorterDuffColorFilter(color or 0xFF000000.toInt(), PorterDuff.Mode.SRC_IN)
                canvas.drawPath(path, paint)
            }
            // These families stamp a shape at each sample along the path.
            Family.Flat, Family.Multiline, Family.Hair, Family.Nature, Family.Light, Family.Strand -> {
                drawTips(canvas, path, paint, width, alpha, preset)
            }
        }
    }

    /**
     * Draws seven thin lines that run beside the path, offset across it with a little jitter,
     * brightest in the middle.
     */
    private fun drawSputter(canvas: Canvas, path: Path, paint: Paint, width: Float, alpha: Int) {
        // Lines are 7.5% of width thick, never thinner than .32.
        paint.strokeWidth = maxOf(.32f, width * .075f)
        val drops = Array(7) { Path() }
        // t falls back to 0 when a new contour starts, and that drop (t < last) starts a new
        // subpath with moveTo instead of joining the contours.
        var last = 1f
        val interval = maxOf(.65f, width * .12f)
        val measure = PathMeasure(path, false)
        val pos = FloatArray(2)
        val tan = FloatArray(2)
        var i = 0
        do {
            val len = measure.length
            val n = ceil(len / interval.coerceAtLeast(.3f)).toInt().coerceIn(1, 1500)
            for (k in 0..n) {
                val t = k.toFloat() / n
                if (measure.getPosTan(len * t, pos, tan)) {
                    val angle = Math.toDegrees(Math.atan2(tan[1].toDouble(), tan[0].toDouble())).toFloat()
                    for (s in drops.indices) {
                        val o = (s - 3) * .12f + (noise(i, s) - .5f) * .075f
                        // (-sin, cos) of the tangent angle is the path normal, so the offset is
                        // sideways to the stroke.
                        val x = pos[0] - sin(Math.toRadians(angle.toDouble())).toFloat() * o * width
                        val y = pos[1] + cos(Math.toRadians(angle.toDouble())).toFloat() * o * width
                        // i counts successful samples across all contours; it seeds the jitter and
                        // marks the first point.
                        if (i == 0 || t < last) drops[s].moveTo(x, y) else drops[s].lineTo(x, y)
                    }
                    last = t
                    i += 1
                }
            }
        } while (measure.nextContour())
        for (s in drops.indices) {
            // Alpha falls from .84 on the centre line to .45 on the two outermost (.84-3·.13).
            paint.alpha = (alpha * (.84f - abs(s - 3) * .13f)).toInt()
            canvas.drawPath(drops[s], paint)
        }
    }

    /**
     * Returns a repeating shader over an n×n bitmap whose ink texels are opaque white and the rest
     * transparent.
     */
    private fun texture(preset: BrushCatalog.Preset, width: Float): BitmapShader {
        val tonePattern = if (preset.family == Family.Tone) {
            // Tone variants 0..5 pick one of six dot, line or cross patterns.
            listOf(LayerBlend.DotL4, LayerBlend.DotL8, LayerBlend.DotL12, LayerBlend.LineH8, LayerBlend.LineV8, LayerBlend.CrossL8)[preset.variant]
        } else null
        val bitmap = synchronized(textures) {
            textures.getOrPut(preset.id) {
                // The tile size follows the tone pattern's pitch; noise and grid textures use 24.
                val n = tonePattern?.tonePitch ?: 24
                val pixels = IntArray(n * n)
                for (i in pixels.indices) {
                    val x = i % n
                    val y = i / n
                    val r = noise(i, preset.variant)
                    // A DiagonalDot tile holds one centred disc of radius .28n; the shader is
                    // later rotated 45° to set the dots on a diagonal.
                    val ink = if (tonePattern?.tonePattern == TonePattern.DiagonalDot) {
                        val d = hypot(x + .5 - n / 2.0, y + .5 - n / 2.0)
                        d < n * .28
                    } else if (tonePattern != null) {
                        // Other tone patterns decide ink by sampling each pixel centre.
                        tonePattern.toneHasInk(x + .5, y + .5, .45)
                    } else if (preset.family == Family.Texture && preset.variant >= 5) {
                        // Texture variants 5 and up are grids of pitch 3, 6 or 9 cycling with the
                        // variant. From variant 8 on, the lines run diagonally along x+y and x-y.
                        val pitch = 3 + ((preset.variant - 5) % 3) * 3
                        // x-y can be negative, so mod keeps the remainder non-negative where %
                        // would not.
                        val diagonal = preset.variant >= 8
                        (if (diagonal) x + y else x) % pitch == 0 || ((if (diagonal) x - y else y).mod(pitch)) == 0
                    } else when {
                        // The remaining textures place ink where noise beats a threshold, so a
                        // higher threshold leaves fewer ink texels. For example, Wet variant 2
                        // uses .27.
                        preset.family == Family.Wet -> r > .13f + (preset.variant % 5) * .07f
                        preset.id == "pencil-graphite" -> r > .075f
                        preset.family == Family.Dry -> r > .22f + (preset.variant % 6) * .085f
                        else -> r > .66f + (preset.variant % 3) * .08f
                    }
                    // -1 is opaque white and 0 is fully transparent.
                    pixels[i] = if (ink) -1 else 0
                }
                Bitmap.createBitmap(pixels, n, n, Bitmap.Config.ARGB_8888)
            }
        }
        val shader = BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
        // Noise and grid textures scale with width (width 18 gives 1, clamped to .55..3); tone
        // patterns keep a fixed pixel pitch.
        val scale = if (tonePattern != null) 1f else (width / 18f).coerceIn(.55f, 3f)
        shader.setLocalMatrix(Matrix().apply { setScale(scale, scale); if (tonePattern?.tonePattern == TonePattern.DiagonalDot) postRotate(45f) })
        return shader
    }

    /**
     * Stamps one family-specific shape at each sample along the path.
     */
    private fun drawTips(canvas: Canvas, path: Path, paint: Paint, width: Float, alpha: Int, preset: BrushCatalog.Preset) {
        val v = preset.variant
        // Spacing as a fraction of width; smaller values give denser stamps.
        val step = when (preset.family) {
            Family.Flat -> .16f; Family.Multiline, Family.Hair -> .10f; Family.Nature, Family.Light -> .62f; Family.Strand -> .48f; else -> .40f
        }
        // Each stamp works in a unit space: moved to the sample, turned to the tangent and scaled
        // by width, so shape coordinates are fractions of width.
        along(path, width * step) { x, y, angle, _, index ->
            canvas.save()
            try {
                // These transforms, and any rotate or scale inside the helpers, are undone by the
                // restore in finally before the next stamp.
                canvas.translate(x, y); canvas.rotate(angle); canvas.scale(width, width)
                // Reset every stamp because the helpers change alpha, style and stroke width. A
                // .08 stroke here is 8% of width.
                paint.alpha = alpha; paint.style = Paint.Style.FILL; paint.strokeWidth = .08f
                when (preset.family) {
                Family.Flat -> {
                    // Variants 2, 4 and 8 jitter more along the stamp's height.
                    val variance = if (v in listOf(2, 4, 8)) .32f else .05f
                    val lift = (noise(index, v) - .5f) * variance
                    // The oval's half height runs from .29 to .51 as the variant goes from 0 to 4
                    // and repeats.
                    val halfHeight = .29f + (v % 5) * 0.055f
                    // Variant 8 scatters five small dots in place of the oval.
                    if (v == 8) repeat(5) { k -> canvas.drawCircle((noise(index + k, 8) - .5f) * .5f, (noise(index + k, 9) - .5f) * .9f, .04f, paint) }
                    else { canvas.rotate((v - 4) * 8f); canvas.drawOval(-.18f, -halfHeight + lift, .18f, halfHeight + lift, paint) }
                }
                Family.Multiline, Family.Hair -> {
                    val hair = preset.family == Family.Hair
                    // Hair has 3..7 bristles; Multiline has variant+1, clamped to 2..4. Either way
                    // n is at least 2, so n-1 below is never zero.
                    val n = if (hair) 3 + (v % 5) else (v + 1).coerceIn(2, 4)
                    val spread = if (!hair && v == 0) .6f else .85f
                    repeat(n) { k ->
                        val y = k.toFloat() / (n - 1) - .5f
                        // Hair bristles waver with a sine of the stamp index, so they wave along
                        // the stroke.
                        val wave = if (hair) sin(index * (.11f + v * .025f) + k).toFloat() * (.025f + v * .012f) else 0f
                        paint.alpha = (alpha * if (hair) .46f + (k % 4) * .09f else 1f).toInt()
                        canvas.drawCircle(0f, y * spread + wave, if (hair) .073f else .095f, paint)
                    }
                    // Multiline variants 4 and up add a faint large dot, centred for variant 4 and
                    // offset by .61 for the rest.
                    if (!hair && v >= 4) { paint.alpha = (alpha * .42f).toInt(); canvas.drawCircle(0f, if (v == 4) 0f else .61f, .21f, paint) }
                }
                Family.Nature -> nature(canvas, paint, v, index)
                Family.Light -> light(canvas, paint, v, alpha)
                Family.Strand -> strand(canvas, paint, v, index)
                else -> {}
                }
            } finally {
                canvas.restore()
            }
        }
    }

    /**
     * Draws one nature motif per variant in the stamp's unit space.
     */
    private fun nature(canvas: Canvas, paint: Paint, v: Int, index: Int) {
        when (v) {
            in 0..2 -> { paint.alpha = (paint.alpha * (.32f + v * .12f)).toInt(); repeat(5) { k -> canvas.drawCircle((noise(index * 5 + k, 4) - .5f) * .8f, (noise(index * 5 + k, 7) - .5f) * .48f, .14f + (k % 3) * .045f, paint) } }
            in 3..5 -> { paint.strokeWidth = .045f + (v - 3) * .02f; for (x in -2..2) canvas.drawLine(0f, .38f, x * .15f, -.25f - abs(x) * .08f, paint) }
            // Variant 6 draws four horizontal bars .17 apart.
            6 -> repeat(4) { k -> canvas.drawRect(-.32f, -.33f + k * .17f, .36f, -.27f + k * .17f, paint) }
            in 7..8 -> { canvas.rotate(index * if (v == 7) 25f else 47f); canvas.drawOval(-.45f, -.15f, .45f, .15f, paint); canvas.rotate(70f); canvas.drawOval(-.24f, -.1f, .24f, .1f, paint) }
            in 9..11 -> { val n = when(v){10->8;11->3;else->5}; repeat(n) { canvas.drawOval(-.105f, -.48f, .105f, -.10f, paint); canvas.rotate(360f / n) }; canvas.drawCircle(0f, 0f, .11f, paint) }
            // Variant 12 is a pointed drop built from two mirrored cubics.
            12 -> { val p = Path().apply { moveTo(0f, -.48f); cubicTo(.52f, .16f, .23f, .45f, 0f, .45f); cubicTo(-.23f, .45f, -.52f, .16f, 0f, -.48f); close() }; canvas.drawPath(p, paint) }
            // Variant 13 draws a single slanted stroke.
            13 -> { paint.strokeWidth = .08f; canvas.drawLine(-.22f, -.36f, .14f, .36f, paint) }
            else -> repeat(6) { canvas.drawLine(0f, 0f, 0f, -.46f, paint); canvas.drawLine(0f, -.27f, -.1f, -.36f, paint); canvas.drawLine(0f, -.27f, .1f, -.36f, paint); canvas.rotate(60f) }
        }
    }

    /**
     * Draws one light motif per variant in the stamp's unit space.
     */
    private fun light(canvas: Canvas, paint: Paint, v: Int, alpha: Int) {
        when (v) {
            // Five nested glow shapes are drawn from largest to smallest, each with alpha
            // (6-r)·alpha·.045 (doubled for variant 1). The outer ring gets .045·alpha, the core
            // .225·alpha, and the overlaps build up in the middle.
            0, 1, 7, 8, 9 -> for (r in 5 downTo 1) { val d = r * if (v == 7) .073f else .095f; paint.alpha = ((6 - r) * alpha * if (v == 1) .09f else .045f).toInt(); when(v){8->canvas.drawRect(-d,-d,d,d,paint);9->canvas.drawPath(polygon(6,d,d),paint);else->canvas.drawCircle(0f,0f,d,paint)} }
            in 2..6 -> canvas.drawPath(polygon(when(v){2->4;3->8;5->6;else->5}, .45f, if(v==6).29f else .15f), paint)
            // Variant 10 draws a heart from two mirrored cubics.
            10 -> { val h=Path().apply{moveTo(0f,.40f);cubicTo(-.98f,-.22f,-.26f,-.72f,0f,-.27f);cubicTo(.26f,-.72f,.98f,-.22f,0f,.40f);close()}; canvas.drawPath(h,paint) }
            else -> { canvas.drawCircle(0f,0f,.32f,paint); paint.alpha = (alpha*.50f).toInt(); canvas.drawCircle(-.11f,-.11f,.09f,paint) }
        }
    }

    /**
     * Draws outline motifs for the Strand family.
     */
    private fun strand(canvas: Canvas, paint: Paint, v: Int, index: Int) {
        // Outlines only; the width stays at .08 unless a case changes it.
        paint.style = Paint.Style.STROKE
        when(v) {
            // Odd stamps are squashed vertically, so the links alternate like a chain.
            0, 1 -> { paint.strokeWidth = if (v == 0) .14f else .07f; if (index % 2 == 1) canvas.scale(1f, .48f); canvas.drawOval(-.39f,-.26f,.39f,.26f,paint) }
            // Variant 2 draws two crossing strokes.
            2 -> { canvas.drawLine(-.26f,-.27f,.21f,.09f,paint); canvas.drawLine(-.23f,.27f,.25f,-.09f,paint) }
            // Evenly spaced slanted dashes: 4, 3 or 2 of them.
            3, 4, 8 -> { val n = when(v){3->4;4->3;else->2}; repeat(n) { k -> val y=(k.toFloat()/n-.5f)*.43f; canvas.drawLine(-.35f,y-.16f,.35f,y+.16f,paint) } }
            // Nested rings; variant 6 puts a four-point star inside, and variant 7 adds a third
            // oval below.
            5, 6, 7 -> { canvas.drawOval(-.34f,-.32f,.34f,.32f,paint); if(v==6) canvas.drawPath(polygon(4,.24f,.14f),paint) else canvas.drawOval(-.19f,-.16f,.19f,.16f,paint); if(v==7) canvas.drawOval(-.24f,.18f,.24f,.47f,paint) }
            else -> { canvas.drawLine(-.35f,0f,.35f,0f,paint); if(index%2==0){canvas.drawLine(-.12f,-.35f,.12f,.35f,paint);canvas.drawLine(.12f,-.35f,-.12f,.35f,paint)} }
        }
    }

    /**
     * Builds a star with 2·points vertices, alternating outer and inner radius and starting
     * straight up (-π/2). For example, (4, .45, .15) is a four-point star.
     */
    private fun polygon(points: Int, outer: Float, inner: Float) = Path().apply {
        repeat(points * 2) { i ->
            val a = i * Math.PI / points - Math.PI / 2
            val r = if (i % 2 == 0) outer else inner
            val x = (cos(a) * r).toFloat()
            val y = (sin(a) * r).toFloat()
            if (i == 0) moveTo(x, y) else lineTo(x, y)
        }
        close()
    }

    /**
     * Samples each contour at n+1 evenly spaced points and calls draw with the position, the
     * tangent angle in degrees, the fraction t and a running index.
     */
    private fun along(path: Path, interval: Float, draw: (Float, Float, Float, Float, Int) -> Unit) {
        var seed = 0
        val measure = PathMeasure(path, false)
        val pos = FloatArray(2)
        val tan = FloatArray(2)
        do {
            val len = measure.length
            // The interval floor of .3 and the cap of 1500 per contour bound the work on long or
            // thin strokes.
            val n = ceil(len / interval.coerceAtLeast(.3f)).toInt().coerceIn(1, 1500)
            for (i in 0..n) {
                val t = i.toFloat() / n
                // seed counts only successful samples and carries across contours, so stamp
                // indices never restart.
                if (measure.getPosTan(len * t, pos, tan)) draw(pos[0], pos[1], Math.toDegrees(Math.atan2(tan[1].toDouble(), tan[0].toDouble())).toFloat(), t, seed++)
            }
        } while (measure.nextContour())
    }

    // Integer hash of (index, seed) mapped to [0, 1].
    private fun noise(index: Int, seed: Int): Float {
        // Int multiplication wraps on overflow, and the result depends only on the two inputs, so
        // equal arguments give equal values.
        var h = index * 73856093 xor seed * 19349663
        h = (h.ushr(16) xor h) * 0x45d9f3b
        h = (h.ushr(16) xor h)
        // The low ten bits over 1023 give 1024 steps, with 0 and 1 both reachable.
        return (h and 1023) / 1023f
    }
}
