package app.zenveto.studio.ui

import android.content.Context
import android.graphics.Bitmap
import android.util.AtomicFile
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import app.zenveto.core.doc.PuppetDeforming2D
import app.zenveto.core.doc.PuppetParts2D
import app.zenveto.core.doc.PuppetRig2D
import app.zenveto.core.doc.PuppetRigCodec
import java.io.File
import java.util.UUID
import org.json.JSONObject

/**
 * Vertex counts are grid points, not cells: 4 columns by 3 rows gives 5 * 4 = 20. hierarchyDepth
 * is 0 when there are no deformers.
 */
private fun statistics(rigDelegate: MutableState<PuppetRig2D>): JSONObject {
    val rig by rigDelegate
    return JSONObject()
        .put("product", "Cyrinko")
        .put("publisher", "Example Publisher")
        .put("nativeFormat", 6)
        .put("modelId", rig.id)
        .put("name", rig.name).put("textures", PuppetParts2D.textures(rig).size).put("parts", rig.parts.size)
        .put("renderVertices", (rig.columns + 1) * (rig.rows + 1))
        .put("manualControls", (rig.meshEdit.columns + 1) * (rig.meshEdit.rows + 1))
        .put("deformers", rig.deformers.size)
        .put("hierarchyDepth", rig.deformers.maxOfOrNull { PuppetDeforming2D.depth(rig.deformers, it.id) } ?: 0)
        .put("poseKeys", rig.animation.keys.size)
        .put("deformerKeys", rig.animation.deformerTracks.sumOf { it.keys.size })
        .put("fps", rig.animation.fps).put("lastFrame", rig.animation.endFrame)
}

private fun copyName(copyNameDelegate: MutableState<String>) = copyNameDelegate.value
private fun setCopyName(copyNameDelegate: MutableState<String>, v: String) { copyNameDelegate.value = v }
private fun snapshot(snapshotDelegate: MutableState<Bitmap?>) = snapshotDelegate.value
private fun setSnapshot(snapshotDelegate: MutableState<Bitmap?>, v: Bitmap) { snapshotDelegate.value = v }

@Composable
private fun saveButton(
    rigDelegate: MutableState<PuppetRig2D>,
    context: Context,
    editor: PuppetRuntime,
    lang: String,
    copyNameDelegate: MutableState<String>,
    messageDelegate: MutableState<String>
) {
    // Blank names are blocked here, and saveCopy trims the name before storing it.
    TextButton(
        onClick = { saveCopy(context, editor, rigDelegate, copyNameDelegate, lang, messageDelegate) },
        enabled = copyName(copyNameDelegate).isNotBlank()
    ) { Text(tr(lang, "Save", "Enregistrer", "Guardar")) }
}

private fun saveCopy(
    context: Context,
    editor: PuppetRuntime,
    rigDelegate: MutableState<PuppetRig2D>,
    copyNameDelegate: MutableState<String>,
    lang: String,
    messageDelegate: MutableState<String>
) {
    try {
        // A fresh random id also names the file, so the copy never overwrites the model it came
        // from.
        val id = UUID.randomUUID().toString()
        val rig = getRig(rigDelegate).copy(id = id, name = copyName(copyNameDelegate).trim())
        val target = File(context.filesDir, "puppet-models/$id.puppet.json").apply { parentFile?.mkdirs() }
        val atomic = AtomicFile(target)
        val output = atomic.startWrite()
        // failWrite discards the partial temp file before rethrowing, so the outer catch reports
        // the error and no half-written model is left behind.
        try { output.write(PuppetRigCodec.encode(rig).toByteArray(Charsets.UTF_8)); atomic.finishWrite(output) }
        catch (error: Exception) { atomic.failWrite(output); throw error }
        // Editor state changes only after finishWrite succeeds, so a failed save leaves the open
        // rig and its file name untouched.
        editor.persist = null; editor.fileName = target.name; setRig(rigDelegate, rig)
        // Undo and redo are cleared so no history from the source document is applied to the copy.
        editor.loaded = true; editor.undo.clear(); editor.redo.clear(); editor.saveAs = false
        setMessage(messageDelegate, tr(lang, "Copy saved", "Copie enregistrée", "Copia guardada"))
    } catch (failure: Exception) {
        setMessage(messageDelegate, failure.message ?: "Save failed")
    }
}
