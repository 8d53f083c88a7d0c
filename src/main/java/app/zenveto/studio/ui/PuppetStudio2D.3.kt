package app.zenveto.studio.ui

import android.graphics.Bitmap
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.unit.dp
import app.zenveto.core.doc.PuppetMesh2D
import app.zenveto.core.doc.PuppetPose2D
import app.zenveto.core.doc.PuppetRig2D
import app.zenveto.core.doc.PuppetRigEvaluator2D
import kotlin.math.min

/**
 * Replaces the whole pose with its defaults. The functions below reset only one field each.
 */
private fun resetRigPose(editor: PuppetRuntime, rigDelegate: MutableState<PuppetRig2D>) {
    editor.change(
        readRig(rigDelegate).copy(
            pose = PuppetPose2D(),
        ),
    )
}

private fun resetLook(editor: PuppetRuntime, rigDelegate: MutableState<PuppetRig2D>) {
    editor.change(
        readRig(rigDelegate).copy(
            pose = readRig(rigDelegate).pose.copy(lookX = 0f, lookY = 0f),
        ),
    )
}

private fun resetScale(editor: PuppetRuntime, rigDelegate: MutableState<PuppetRig2D>) {
    editor.change(
        readRig(rigDelegate).copy(
            pose = readRig(rigDelegate).pose.copy(scale = 1f),
        ),
    )
}

private fun resetOpacity(editor: PuppetRuntime, rigDelegate: MutableState<PuppetRig2D>) {
    editor.change(
        readRig(rigDelegate).copy(
            pose = readRig(rigDelegate).pose.copy(opacity = 1f),
        ),
    )
}

/**
 * Each setter rebuilds the rig from the current state with one pose field changed. The value is
 * passed on unclamped.
 */
private fun setPosX(editor: PuppetRuntime, rigDelegate: MutableState<PuppetRig2D>, value: Float) {
    editor.change(
        readRig(rigDelegate).copy(
            pose = readRig(rigDelegate).pose.copy(posXNorm = value),
        ),
    )
}

private fun setScale(editor: PuppetRuntime, rigDelegate: MutableState<PuppetRig2D>, value: Float) {
    editor.change(
        readRig(rigDelegate).copy(
            pose = readRig(rigDelegate).pose.copy(scale = value),
        ),
    )
}

private fun setLookX(editor: PuppetRuntime, rigDelegate: MutableState<PuppetRig2D>, value: Float) {
    editor.change(
        readRig(rigDelegate).copy(
            pose = readRig(rigDelegate).pose.copy(lookX = value),
        ),
    )
}

private fun setPosY(editor: PuppetRuntime, rigDelegate: MutableState<PuppetRig2D>, value: Float) {
    editor.change(
        readRig(rigDelegate).copy(
            pose = readRig(rigDelegate).pose.copy(posYNorm = value),
        ),
    )
}

private fun setAngle(editor: PuppetRuntime, rigDelegate: MutableState<PuppetRig2D>, value: Float) {
    editor.change(
        readRig(rigDelegate).copy(
            pose = readRig(rigDelegate).pose.copy(angleDegrees = value),
        ),
    )
}

private fun setLookY(editor: PuppetRuntime, rigDelegate: MutableState<PuppetRig2D>, value: Float) {
    editor.change(
        readRig(rigDelegate).copy(
            pose = readRig(rigDelegate).pose.copy(lookY = value),
        ),
    )
}

private fun setOpacity(editor: PuppetRuntime, rigDelegate: MutableState<PuppetRig2D>, value: Float) {
    editor.change(
        readRig(rigDelegate).copy(
            pose = readRig(rigDelegate).pose.copy(opacity = value),
        ),
    )
}

/** Draws the studio canvas: background, snapshot or live rig, grid and editing overlays. */
private fun drawArtwork(
    editor: PuppetRuntime,
    art: PuppetArt2D?,
    snapshotDelegate: MutableState<Bitmap?>,
    rigDelegate: MutableState<PuppetRig2D>,
    meshColour: Int,
    drawScope: DrawScope,
) {
    with(drawScope) {
    // A zero-size canvas would give scale 0, making 1f / scale infinite.
    if (size.width <= 0f || size.height <= 0f) return
    // A background of 0 means no fill is drawn.
    if (editor.background != 0L) drawRect(Color(editor.background))
    // A visible snapshot replaces everything after it, including the grid and overlays.
    val cached = if (editor.snapshotVisible) readSnapshot(snapshotDelegate) else null
    if (cached != null) {
        // Draw the cached snapshot in place of the live render.
        drawIntoCanvas { canvas ->
            canvas.nativeCanvas.drawBitmap(
                cached,
                null,
                RectF(0f, 0f, size.width, size.height),
                Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG),
            )
        }
        return
    }
    val artwork = art ?: return
    val canvas = size
    // Fit the artwork inside the canvas with its aspect ratio kept, then apply zoom. For a
    // 1000x500 canvas and 400x400 art, min(2.5, 1.25) = 1.25, and zoom 2 gives 2.5.
    val scale = min(canvas.width / artwork.width, canvas.height / artwork.height) * editor.zoom
    if (editor.grid) {
        val step = 32.dp.toPx()
        var x = 0f
        while (x < size.width) {
            drawLine(Color.White.copy(alpha = 0.09f), Offset(x, 0f), Offset(x, size.height))
            x += step
        }
        var y = 0f
        while (y < size.height) {
            drawLine(Color.White.copy(alpha = 0.09f), Offset(0f, y), Offset(size.width, y))
            y += step
        }
    }
    // The grid is still drawn when the puppet itself is hidden.
    if (!editor.visible) return
    // The physics draft is only used by the evaluated path below; the editing branches drop
    // physics.
    val source =
        if (editor.physicsOpen) readRig(rigDelegate).copy(physics = editor.physicsDraft)
        else readRig(rigDelegate)
    // While editing the mesh, the rig is drawn at rest: default pose, no deformers, keyforms or physics.
    val renderRig = when {
        editor.meshEditing -> readRig(rigDelegate).copy(
            deformers = emptyList(),
            keyforms = emptyList(),
            pose = PuppetPose2D(),
            physics = emptyList(),
        )
        // While editing a deformer, only the selected one is applied, with the default pose
        // and no keyforms or physics.
        editor.deformerEditing -> readRig(rigDelegate).copy(
            pose = PuppetPose2D(),
            physics = emptyList(),
            deformers = listOfNotNull(
                editor.selectedDeformer?.copy(binding = null),
            ),
            keyforms = emptyList(),
        )
        // While editing keyforms, the rig is drawn without keyforms or physics.
        editor.keyformEditing -> readRig(rigDelegate).copy(
            physics = emptyList(),
            keyforms = emptyList(),
        )
        else -> PuppetRigEvaluator2D.evaluate(source, editor.physicsOutputs)
    }
    val mesh = PuppetMesh2D.vertices(renderRig, artwork.width, artwork.height)
    drawIntoCanvas { canvas ->
        val native = canvas.nativeCanvas
        // The translate, scale and flip are undone by the restore at the end.
        native.save()
        // Centre the scaled artwork. With the numbers above at zoom 1: x = (1000 - 500) / 2 = 250,
        // y = 0.
        native.translate((size.width - artwork.width * scale) / 2f, (size.height - artwork.height * scale) / 2f)
        native.scale(scale, scale)
        if (editor.flip) {
            // Mirror around the artwork's own width, so x maps to width - x and the art stays in
            // the same box.
            native.translate(artwork.width.toFloat(), 0f)
            native.scale(-1f, 1f)
        }
        drawPuppetArt2D(native, artwork, renderRig)
        val white = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
            color = 0xffffffff.toInt()
            style = Paint.Style.STROKE
            // The canvas is already scaled, so dividing by scale keeps strokes about one screen
            // pixel wide.
            strokeWidth = 1f / scale
        }
        if (editor.mesh && !editor.meshEditing) {
            val path = Path()
            // First pass draws the horizontal lines; the second pass draws the vertical lines.
            for (row in 0..readRig(rigDelegate).rows) for (column in 0..readRig(rigDelegate).columns) {
                // Vertices are stored row by row, (rows + 1) x (columns + 1) of them, two floats
                // each. With columns = 3, row 1 and column 2 start at (1 * 4 + 2) * 2 = 12.
                val index = (row * (readRig(rigDelegate).columns + 1) + column) * 2
                if (column == 0) path.moveTo(mesh[index], mesh[index + 1]) else path.lineTo(mesh[index], mesh[index + 1])
                if (column == readRig(rigDelegate).columns) break
            }
            for (column in 0..readRig(rigDelegate).columns) for (row in 0..readRig(rigDelegate).rows) {
                val index = (row * (readRig(rigDelegate).columns + 1) + column) * 2
                if (row == 0) path.moveTo(mesh[index], mesh[index + 1]) else path.lineTo(mesh[index], mesh[index + 1])
                if (row == readRig(rigDelegate).rows) break
            }
            native.drawPath(path, white)
        }
        if (editor.guides) {
            native.drawLine(artwork.width * 0.5f, 0f, artwork.width * 0.5f, artwork.height.toFloat(), white)
            native.drawLine(0f, artwork.height * 0.18f, artwork.width.toFloat(), artwork.height * 0.18f, white)
        }
        if (editor.deformers && !editor.deformerEditing) for (deformer in readRig(rigDelegate).deformers) {
            white.color = if (deformer.id == editor.selectedDeformerId) meshColour else 0xffffffff.toInt()
            native.drawRect(
                artwork.width * deformer.left,
                artwork.height * deformer.top,
                artwork.width * (deformer.left + deformer.width),
                artwork.height * (deformer.top + deformer.height),
                white,
            )
            // Pivot and box are normalised to the artwork size; the radius is divided by scale so
            // it stays the same on screen.
            native.drawCircle(deformer.pivotX * artwork.width, deformer.pivotY * artwork.height, 5f / scale, white)
        }
        // The deformer loop may have left the paint set to meshColour.
        white.color = 0xffffffff.toInt()
        if (editor.showFrame && editor.selected)
            native.drawRect(0f, 0f, artwork.width.toFloat(), artwork.height.toFloat(), white)
        if (editor.deformerEditing)
            drawPuppetDeformerControls(
                native,
                readRig(rigDelegate),
                artwork.width,
                artwork.height,
                scale,
                meshColour,
                editor.selectedDeformer,
                editor.deformerPoint,
                6.dp.toPx(),
            )
        if (editor.meshEditing)
            drawPuppetMeshControls(
                native,
                readRig(rigDelegate),
                artwork.width,
                artwork.height,
                scale,
                meshColour,
                editor.meshVertex,
                6.dp.toPx(),
            )
        native.restore()
    }
    }
}
