/*
 * Lets the user edit a puppet rig's deformation grid in the viewport. A pointer-input modifier
 * maps touches into normalized image coordinates, picks the nearest grid point and passes each
 * drag delta to the runtime. A row of buttons sends Apply, Cancel, Mirror Mesh and Clear to
 * r.perform. A Canvas routine draws the grid lines and point handles. Points are indexed row by
 * row, (columns+1)*(rows+1) in all, each at its regular grid spot plus an offset from
 * PuppetMeshEditing2D.offset. The hit test and the drawing use the same position formula, so they
 * must change together.
 */
@file:OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
package app.zenveto.studio.ui

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

import app.zenveto.core.doc.PuppetMeshEdit2D
import app.zenveto.core.doc.PuppetMeshEditing2D
import app.zenveto.core.doc.PuppetRig2D

/** Lets the user drag mesh points in the viewport while mesh editing is on. */
@Composable
internal fun puppetMeshDrag(
  r: PuppetRuntime,
  width: Int,
  height: Int,
): Modifier {
  // Hit radius in view pixels; it is compared squared against squared distances.
  val hit = with(LocalDensity.current) { 28.dp.toPx() }
  // The gesture block restarts whenever editing, generation, zoom, flip or the image size changes,
  // so the scale and flip it captures stay current.
  return Modifier.pointerInput(r.meshEditing, r.generation, r.zoom, r.flip, width, height) {
    if (!r.meshEditing) return@pointerInput
    // Fits the image inside the view, keeping its aspect ratio, then applies zoom; e.g. a 1000x500
    // view showing a 2000x1000 image at zoom 2 gives min(0.5, 0.5) * 2 = 1.
    fun scale(): Float =
      minOf(size.width.toFloat() / width, size.height.toFloat() / height) * r.zoom
    // -1 means no point is grabbed; before keeps the mesh from the start of the drag so a cancel
    // can restore it.
    var selected = -1
    var before: PuppetMeshEdit2D? = null
    detectDragGestures(
      onDragStart = { p ->
        val s = scale()
        val x0 = (size.width - width * s) / 2f
        val y0 = (size.height - height * s) / 2f
        var u = (p.x - x0) / (width * s)
        val v = (p.y - y0) / (height * s)
        if (r.flip) u = 1f - u
        val mesh = r.rig.meshEdit
        // Picks the nearest mesh point within the hit radius, or none.
        var best = hit * hit
        selected = -1
        before = mesh
        repeat((mesh.columns + 1) * (mesh.rows + 1)) { i ->
          val off = PuppetMeshEditing2D.offset(mesh, i)
          // Column is i % (columns+1) and row is i / (columns+1); with 4 columns, i = 7 is column
          // 2, row 1, so x = 0.5 before its offset.
          val px = (i % (mesh.columns + 1)).toFloat() / mesh.columns + off.x
          val py = (i / (mesh.columns + 1)).toFloat() / mesh.rows + off.y
          // Distances are measured in view pixels, so the hit radius stays the same on screen at
          // any zoom.
          val dx = (u - px) * width * s
          val dy = (v - py) * height * s
          val d = dx * dx + dy * dy
          // best starts at hit², so points outside the radius are never picked; on ties the later
          // index wins.
          if (d <= best) {
            best = d
            selected = i
          }
        }
        r.meshVertex = selected
      },
      onDragEnd = {
        selected = -1
      },
      onDragCancel = {
        // Restores the mesh as it was before the drag.
        val original = before
        if (original != null) r.previewMesh(original)
        selected = -1
      },
      onDrag = { change, drag ->
        if (selected >= 0) {
          // The change is consumed only while a point is held, so other drags still reach other
          // handlers.
          change.consume()
          val s = scale()
          // Pixel deltas become normalized units, e.g. width 1000 and s 0.5 turn a 10 px drag into
          // 0.02; x is negated under flip to match the mirrored u.
          r.moveMeshPoint(selected, drag.x / (width * s) * if (r.flip) -1f else 1f, drag.y / (height * s))
        }
      },
    )
  }
}

@Composable
internal fun PuppetMeshActions2D(r: PuppetRuntime, lang: String) {
  fun tr(a: String, b: String, c: String): String = starText(lang, a, b, c)
  Column {
    Text(
      tr("Drag a mesh point, then Apply or Cancel", "Déplace un point, puis Appliquer ou Annuler", "Mueve un punto y aplica o cancela"),
      style = MaterialTheme.typography.labelSmall,
    )
    FlowRow(
      Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
      // Each button passes an action name to r.perform and looks up its icon by the same name.
      TextButton({ r.perform("Apply") }) {
        Icon(RiggingIcons.named("Apply", "Inspector & Tool Details"), null, Modifier.size(20.dp))
        Spacer(Modifier.width(5.dp))
        Text(tr("Apply", "Appliquer", "Aplicar"))
      }
      TextButton({ r.perform("Cancel") }) {
        Icon(RiggingIcons.named("Cancel", "Inspector & Tool Details"), null, Modifier.size(20.dp))
        Spacer(Modifier.width(5.dp))
        Text(tr("Cancel", "Annuler", "Cancelar"))
      }
      TextButton({ r.perform("Mirror Mesh") }) {
        Icon(RiggingIcons.named("Mirror Mesh", "Inspector & Tool Details"), null, Modifier.size(20.dp))
        Spacer(Modifier.width(5.dp))
        Text(tr("Mirror mesh", "Miroir du maillage", "Reflejar malla"))
      }
      TextButton({ r.perform("Clear") }) {
        Icon(RiggingIcons.named("Clear", "Inspector & Tool Details"), null, Modifier.size(20.dp))
        Spacer(Modifier.width(5.dp))
        Text(tr("Reset points", "Réinitialiser les points", "Restablecer puntos"))
      }
    }
  }
}

/**
 * Draws in image coordinates; the stroke width and radii are divided by scale so they keep a fixed
 * size on screen when the canvas is scaled by that factor.
 */
internal fun drawPuppetMeshControls(
  c: Canvas,
  rig: PuppetRig2D,
  width: Int,
  height: Int,
  scale: Float,
  colour: Int,
  selected: Int,
  radiusPx: Float,
) {
  val mesh = rig.meshEdit
  fun point(i: Int): Pair<Float, Float> {
    val off = PuppetMeshEditing2D.offset(mesh, i)
    return ((i % (mesh.columns + 1)).toFloat() / mesh.columns + off.x) * width to
      ((i / (mesh.columns + 1)).toFloat() / mesh.rows + off.y) * height
  }
  val pen = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
    color = colour
    style = Paint.Style.STROKE
    strokeWidth = 1.5f / scale
  }
  // Each point draws only its edges to the right and below, so every edge is drawn once.
  for (j in 0..mesh.rows) {
    for (i in 0..mesh.columns) {
      val n = (mesh.columns + 1) * j + i
      val (x, y) = point(n)
      if (i < mesh.columns) {
        val (a, b) = point(n + 1)
        c.drawLine(x, y, a, b, pen)
      }
      if (j < mesh.rows) {
        // n + columns + 1 is the point directly below n.
        val (a, b) = point(n + mesh.columns + 1)
        c.drawLine(x, y, a, b, pen)
      }
      // The selected point is filled white and drawn larger.
      pen.style = Paint.Style.FILL
      // The one Paint is shared, so its style and colour are reset after each circle for the next
      // lines.
      pen.color = if (n == selected) Color.WHITE else colour
      // E.g. radiusPx 10 at scale 2 gives 6.5 for the selected point and 5 for the others.
      c.drawCircle(x, y, (if (n == selected) 1.3f * radiusPx else radiusPx) / scale, pen)
      pen.style = Paint.Style.STROKE
      pen.color = colour
    }
  }
}
