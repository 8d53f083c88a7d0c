package app.zenveto.studio.ui

import app.zenveto.core.doc.BrushCatalog
import app.zenveto.core.doc.BrushGeometry71
import app.zenveto.core.doc.BrushKind71
import app.zenveto.core.doc.Style
import app.zenveto.core.fit.RawStroke
import app.zenveto.core.fit.StrokeSample
import app.zenveto.core.geom.Vec2
import app.zenveto.core.path.PathGeometry
import kotlin.math.cos
import kotlin.math.sin

/** Renders a captured stroke path, respecting the brush preset and brush kind and,
 *  when pressure is on, the stylus pressure along the stroke. */
object BrushRenderer71 {

  /** Draws [geometry] into [canvas]. [raw] carries per-sample pressure when available. */
  fun draw(
    canvas: android.graphics.Canvas,
    geometry: PathGeometry,
    raw: RawStroke?,
    style: Style,
    opacity: Double = 1.0,
  ) {
    // Catalog presets render through BrushPresetRenderer; pressure still scales their
    // width by the average width factor of the samples.
    style.brushPresetId?.let { BrushCatalog.find(it) }?.let { preset ->
      val factor = if (style.pressure) {
        raw?.samples.orEmpty().let { s -> if (s.isEmpty()) 1.0 else s.map { BrushGeometry71.widthFactor(it.pressure) }.average() }
      } else {
        1.0
      }
      BrushPresetRenderer.draw(canvas, geometry, style.copy(strokeWidth = style.strokeWidth * factor), opacity, preset)
      return
    }
    // Without a stroke paint there is nothing to draw.
    val paint2040 = style.stroke ?: return
    val baseArgb = paint2040.argb
    val grain = if (style.brush == BrushKind71.Pencil || style.brush == BrushKind71.Marker) 0.42 else 1.0
    // Alpha is the top byte of the ARGB value, scaled by opacity and grain. Opaque ink with Pencil
    // or Marker at full opacity gives 255 * 0.42 = 107.
    val a = (((baseArgb ushr 24) and 0xFFL).toDouble() * opacity * grain).toInt().coerceIn(0, 255)

    val paint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
      this.style = android.graphics.Paint.Style.STROKE
      strokeCap = android.graphics.Paint.Cap.ROUND
      strokeJoin = android.graphics.Paint.Join.ROUND
      color = (a shl 24) or (baseArgb and 0xFFFFFFL).toInt()
      strokeWidth = style.strokeWidth.toFloat()
    }

    // Consecutive samples at the same point collapse into the latest one.
    val samples = raw?.samples.orEmpty().fold(mutableListOf<StrokeSample>()) { acc, s ->
      val last = acc.lastOrNull()
      if (last != null && last.p == s.p) acc[acc.lastIndex] = s else acc.add(s)
      acc
    }
    val variable = style.pressure && samples.isNotEmpty()
    val uniform = variable &&
      samples.all { kotlin.math.abs(it.pressure - samples.first().pressure) < 1e-4f }
    // Pencil always takes the outline path, since its grain is clipped to the filled silhouette.
    if (variable && !uniform || style.brush == BrushKind71.Pencil) {
      val outline = android.graphics.Path()
      for (contour in geometry.contours) {
        // Samples map one-to-one onto this contour's anchors.
        val samplesAlign = samples.size == contour.anchors.size &&
          samples.indices.all { i -> samples[i].p.distanceTo(contour.anchors[i].p) < 1e-7 }
        val pts = mutableListOf<app.zenveto.core.geom.Vec2>()
        val halfs = mutableListOf<Double>()
        for (i in 0 until contour.segmentCount) {
          val s = contour.segment(i)
          val flat = s.isLine()
          val pLeft = when {
            !variable -> 1f
            samplesAlign -> samples[i].pressure
            else -> BrushGeometry71.pressureAt(raw!!, s.p0)
          }
          val pRight = when {
            !variable -> 1f
            // The modulo keeps the index in range when a contour has as many segments as anchors,
            // wrapping to the first sample.
            samplesAlign -> samples[(i + 1) % samples.size].pressure
            else -> BrushGeometry71.pressureAt(raw!!, s.p3)
          }
          val steps = if (flat) 4 else 12
          for (k in 0..steps) {
            // Segments after the first skip t = 0, which repeats the previous segment's end point.
            if (i > 0 && k == 0) continue
            val t = k.toDouble() / steps
            pts.add(if (flat) s.p0 + (s.p3 - s.p0) * t else s.point(t))
            halfs.add(style.strokeWidth * 0.5 * (if (variable) BrushGeometry71.widthFactor((pLeft + (pRight - pLeft) * t).toFloat()) else 1.0))
          }
        }
        if (pts.size < 2) continue
        val normals = pts.indices.map { i ->
          val tan = when (i) {
            0 -> pts[1] - pts[0]
            pts.lastIndex -> pts[i] - pts[i - 1]
            else -> pts[i + 1] - pts[i - 1]
          }
          // A zero-length tangent from coincident neighbours falls back to a fixed unit normal.
          if (tan.length < 1e-9) Vec2(0.0, 1.0) else tan.normalized().perp()
        }
        // Silhouette: one side, round end cap, the other side reversed, round start cap.
        val left = pts.indices.map { pts[it] + normals[it] * halfs[it] }.toMutableList()
        val endAngle = normals.last().angle
        // Twelve 15° steps sweep a half-turn from the left edge to the right edge around the end
        // point.
        for (k in 1..12) {
          val ang = endAngle - Math.PI * k / 12
          left.add(pts.last() + Vec2(cos(ang), sin(ang)) * halfs.last())
        }
        val right = pts.indices.reversed().map { pts[it] - normals[it] * halfs[it] }
        left.addAll(right)
        val startAngle = (-normals.first()).angle
        for (k in 1..12) {
          val ang = startAngle - Math.PI * k / 12
          left.add(pts.first() + Vec2(cos(ang), sin(ang)) * halfs.first())
        }
        left.forEachIndexed { i, p ->
          if (i == 0) outline.moveTo(p.x.toFloat(), p.y.toFloat()) else outline.lineTo(p.x.toFloat(), p.y.toFloat())
        }
        outline.close()
      }
      paint.style = android.graphics.Paint.Style.FILL
      canvas.drawPath(outline, paint)
      if (style.brush == BrushKind71.Pencil) {
        // Pencil grain: dots scattered on a hashed grid, clipped to the silhouette.
        canvas.save()
        try {
          canvas.clipPath(outline)
          val bb = geometry.bounds().inflate(style.strokeWidth)
          // Grid pitch is a sixth of the width, at least 0.8; a width of 12 gives 2. It grows for
          // large boxes so every cell of the box fits within the cell cap below.
          val bw = bb.maxX - bb.minX
          val bh = bb.maxY - bb.minY
          // Smallest pitch g with (bw / g + 3) * (bh / g + 3) <= 10000 cells.
          val fit = if (bw * bh <= 0.0) 0.0 else
            2 * bw * bh / (kotlin.math.sqrt(9 * (bw + bh) * (bw + bh) + 4 * bw * bh * 9991) - 3 * (bw + bh))
          val grid = maxOf(0.8, style.strokeWidth / 6, fit)
          paint.alpha = (a * 0.7).toInt()
          var drawn = 0
          var gy = kotlin.math.floor(bb.minY / grid).toInt()
          val gy2 = kotlin.math.ceil(bb.maxY / grid).toInt()
          // The cap counts grid cells visited, which bounds the work for very large strokes.
          while (gy <= gy2 && drawn < 10000) {
            var gx = kotlin.math.floor(bb.minX / grid).toInt()
            val gx2 = kotlin.math.ceil(bb.maxX / grid).toInt()
            while (gx <= gx2 && drawn < 10000) {
              // Integer hash of the cell coordinates, wrapping on overflow, so a given cell always
              // gets the same dot and the grain is identical on every redraw.
              val h = (gx * 73856093) xor (gy * 19349663)
              val hh = (h xor (h ushr 16)) * 0x45d9f3b
              val hhh = hh xor (hh ushr 16)
              // Cells whose low three bits are below 4 get a dot. Bits 3-10 and 11-18 offset it
              // within 80% of the cell, and the low bits set a radius of 0.15 to 0.27.
              if (hhh and 7 < 4) {
                val jx = ((hhh ushr 3) and 0xFF) / 255.0
                val jy = ((hhh ushr 11) and 0xFF) / 255.0
                canvas.drawCircle((gx * grid + jx * grid * 0.8).toFloat(), (gy * grid + jy * grid * 0.8).toFloat(), (0.15 + (hhh and 7) * 0.04).toFloat(), paint)
              }
              gx++
              drawn++
            }
            gy++
          }
        } finally {
          // Restoring in finally drops the clip even if drawing throws.
          canvas.restore()
        }
      }
    } else {
      if (uniform) paint.strokeWidth = (style.strokeWidth * BrushGeometry71.widthFactor(samples.first().pressure)).toFloat()
      canvas.drawPath(SceneRenderer.toPath(geometry), paint)
    }
  }
}
