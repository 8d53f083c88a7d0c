/*
 * Shows a dialog that lets the user import a bitmap whole or choose a pixel-exact crop first,
 * reporting the choice as x, y, width and height in source pixels. The crop rectangle is held as
 * two corner points in bitmap coordinates. Drags on the preview are mapped from view space into
 * bitmap space by sourcePoint, which uses the same fit-and-center rectangle from destination that
 * the preview is drawn into. bounds turns the two corners into the integer rectangle that is both
 * drawn and passed to onImport, so the outline always matches what gets imported.
 */
package app.zenveto.studio

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

import app.zenveto.studio.ui.CyIcons
import app.zenveto.studio.ui.LocalStudio
import app.zenveto.studio.ui.starText

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Opens in ask mode unless initialCrop is true. The confirm button first switches to crop mode,
 * then imports the crop on the next press. "Keep whole photo" always reports (0, 0, width,
 * height). Both dismissing the dialog and the in-body cancel button call onCancel.
 */
@Composable
fun PhotoImport88(bitmap: ImageBitmap, lang: String, onCancel: () -> Unit, initialCrop: Boolean = false, onImport: (Int, Int, Int, Int) -> Unit) {
    // Every state value is keyed on bitmap, so a new bitmap resets the mode to initialCrop and the
    // rectangle to the full image. b is recomputed on each recomposition. For example, corners
    // (10.4, 5.7) and (3.2, 40.1) give x = floor 3.2 = 3, y = floor 5.7 = 5, right = ceil 10.4 =
    // 11 and bottom = ceil 40.1 = 41, which is b = 3, 5, 8, 36.
    val theme = LocalStudio.current; var crop by remember(bitmap) { mutableStateOf(initialCrop) }; var start by remember(bitmap) { mutableStateOf(Offset.Zero) }; var end by remember(bitmap) { mutableStateOf(Offset(bitmap.width.toFloat(), bitmap.height.toFloat())) }; val b = bounds(bitmap, start, end)
    // Every label below passes its English, French and Spanish text in that order, together with
    // lang.
    fun t(en: String, fr: String, es: String) = starText(lang, en, fr, es)
    // The pointerInput is keyed on crop, so dragging is only enabled after the switch to crop
    // mode. A drag start saves the old corners, then collapses both corners to the touched point.
    // Cancelling the drag restores the saved corners, and moving the pointer updates only the end
    // corner. The outline scales b back into view space: with a 1000 px wide bitmap drawn 500 px
    // wide, b[0] = 200 lands 100 px right of r.left. The size label shows the crop size in crop
    // mode and the full bitmap size otherwise.
    AlertDialog(onDismissRequest = onCancel, confirmButton = { Button(onClick = { if (crop) onImport(b[0], b[1], b[2], b[3]) else crop = true }, colors = ButtonDefaults.buttonColors(containerColor = theme.create, contentColor = Color.White)) { Icon(CyIcons.Image, null, Modifier.size(18.dp)); Spacer(Modifier.width(8.dp)); Text(t(if (crop) "Import crop" else "Yes, crop", if (crop) "Importer le recadrage" else "Oui, recadrer", if (crop) "Importar recorte" else "Sí, recortar")) } }, dismissButton = { TextButton(onClick = { onImport(0, 0, bitmap.width, bitmap.height) }, colors = ButtonDefaults.textButtonColors(contentColor = theme.create)) { Icon(CyIcons.Image, null, Modifier.size(18.dp)); Spacer(Modifier.width(8.dp)); Text(t("Keep whole photo", "Garder la photo entière", "Conservar foto completa")) } }, title = { Text(t(if (crop) "Crop photo" else "Crop before importing?", if (crop) "Recadrer la photo" else "Recadrer avant l’import ?", if (crop) "Recortar foto" else "¿Recortar antes de importar?")) },
        text = { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) { Text(t(if (crop) "Drag over the part to keep. Pixels keep their original size." else "Keep the whole photo or choose a crop.", if (crop) "Trace la partie à garder. Les pixels gardent leur taille d’origine." else "Garde la photo entière ou choisis un recadrage.", if (crop) "Arrastra sobre la parte que deseas conservar. Se mantiene el tamaño original." else "Conserva la foto completa o elige un recorte.")); Canvas(Modifier.fillMaxWidth().height(240.dp).pointerInput(bitmap, crop) { if (crop) { var anchor = Offset.Zero; var priorStart = start; var priorEnd = end; detectDragGestures(onDragStart = { p -> priorStart = start; priorEnd = end; anchor = sourcePoint(bitmap, p); start = anchor; end = anchor }, onDragCancel = { start = priorStart; end = priorEnd }, onDrag = { ch, _ -> ch.consume(); end = sourcePoint(bitmap, ch.position) }) } }) { val r = destination(bitmap, size.width, size.height); drawImage(bitmap, dstOffset = IntOffset(r.left, r.top), dstSize = IntSize(r.width, r.height)); if (crop) { val x = r.left + b[0].toFloat() * r.width / bitmap.width; val y = r.top + b[1].toFloat() * r.height / bitmap.height; drawRect(theme.create, Offset(x, y), Size(b[2].toFloat() * r.width / bitmap.width, b[3].toFloat() * r.height / bitmap.height), style = Stroke(3.dp.toPx())) } }; Text("${if (crop) b[2] else bitmap.width} × ${if (crop) b[3] else bitmap.height} px"); TextButton(onClick = onCancel, colors = ButtonDefaults.textButtonColors(contentColor = theme.create)) { Icon(CyIcons.Close, null, Modifier.size(18.dp)); Spacer(Modifier.width(8.dp)); Text(t("Cancel import", "Annuler l’import", "Cancelar importación")) } } }, containerColor = theme.panel, titleContentColor = theme.fg, textContentColor = theme.fg)
}

// Crop rectangle in bitmap pixels as x, y, width, height; at least one pixel each way.
private fun bounds(bitmap: ImageBitmap, start: Offset, end: Offset): IntArray { val x = floor(min(start.x, end.x)).toInt().coerceIn(0, bitmap.width - 1); val y = floor(min(start.y, end.y)).toInt().coerceIn(0, bitmap.height - 1); val right = ceil(max(start.x, end.x)).toInt().coerceIn(x + 1, bitmap.width); val bottom = ceil(max(start.y, end.y)).toInt().coerceIn(y + 1, bitmap.height); return intArrayOf(x, y, right - x, bottom - y) }
// Where the bitmap is drawn: scaled to fit the view and centered.
private fun destination(bitmap: ImageBitmap, viewWidth: Float, viewHeight: Float): IntRect { val scale = min(viewWidth / bitmap.width, viewHeight / bitmap.height); val w = (bitmap.width * scale).roundToInt().coerceAtLeast(1); val h = (bitmap.height * scale).roundToInt().coerceAtLeast(1); return IntRect(((viewWidth - w) / 2f).roundToInt(), ((viewHeight - h) / 2f).roundToInt(), ((viewWidth - w) / 2f).roundToInt() + w, ((viewHeight - h) / 2f).roundToInt() + h) }
// Maps a pointer position in the view to bitmap coordinates, clamped to the bitmap.
private fun PointerInputScope.sourcePoint(bitmap: ImageBitmap, p: Offset): Offset { val r = destination(bitmap, size.width.toFloat(), size.height.toFloat()); return Offset(((p.x - r.left) * bitmap.width / r.width).coerceIn(0f, bitmap.width.toFloat()), ((p.y - r.top) * bitmap.height / r.height).coerceIn(0f, bitmap.height.toFloat())) }
