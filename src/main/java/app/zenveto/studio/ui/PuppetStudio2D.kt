/*
 * Runs the 2D puppet editing stage over a PuppetRuntime that holds the editable rig, and saves
 * that rig to a JSON file under the app's files directory. PuppetStudio2D decodes the file once
 * per path and seeds the runtime only when it is not yet loaded. It then saves on three paths: a
 * debounced autosave after each change, a final save on dispose, and a save before closing from
 * Back or the top bar. save() guards most of those writes and reports through a shared message
 * line. drawArtwork paints each frame from the runtime's rigState and chooses which parts of the
 * rig apply by edit mode. The properties page renames the rig through the runtime, saves copies
 * under a fresh UUID and exports a zip.
 */
package app.zenveto.studio.ui

import android.content.Context
import android.util.AtomicFile
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import android.graphics.Bitmap
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.sp
import app.zenveto.core.doc.PuppetDeforming2D
import app.zenveto.core.doc.PuppetMesh2D
import app.zenveto.core.doc.PuppetParts2D
import app.zenveto.core.doc.PuppetPose2D
import app.zenveto.core.doc.PuppetRigEvaluator2D
import java.util.UUID
import kotlin.math.min
import org.json.JSONObject
import app.zenveto.core.doc.PuppetRig2D
import app.zenveto.core.doc.PuppetRigCodec
import java.io.File
import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * The 2D puppet stage of the model the workspace's runtime has open (puppet-models/<fileName>).
 * With [persist], the runtime's Save, Close and Open settle the model through this studio's save.
 */
@Composable fun PuppetStudio2D(vm: EditorViewModel, lang: String, onClose: () -> Unit, runtime: PuppetRuntime, persist: Boolean) {
    val context = LocalContext.current
    // The path is keyed only on runtime.fileName, so when saveCopy switches fileName the file, the
    // decode and the effect below all follow the copy.
    val file = remember(runtime.fileName) { File(context.filesDir, "puppet-models/${runtime.fileName}") }
    val decoded = remember(file) {
        // A missing file opens the default rig. A decode exception or any result other than Ok
        // gives null, which marks the load as failed; the studio still opens with the default rig.
        if (!file.exists()) PuppetParts2D.defaultRig()
        else runCatching { (PuppetRigCodec.decode(file.readText()) as? PuppetRigCodec.DecodeResult.Ok)?.rig }.getOrNull()
    }
    // The editor always gets a rig: a failed decode falls back to the default rig here, and the
    // effect below records the failure in loadFailed.
    val initial = decoded ?: PuppetParts2D.defaultRig()
    // Overlay text shown near the top of the stage; save(), reset, export and the properties page
    // all write to it.
    var message by remember { mutableStateOf("") }
    // While true, save() refuses every write, autosave and dispose-save are skipped, Back closes
    // without writing, and the reset/close panel is shown.
    var loadFailed by remember { mutableStateOf(false) }
    // Single owner of the editable rig. Every editing tab mutates it only through the
    // typed PuppetRuntime.change(...) / beginEdit / commitEdit commands below.
    val editor = runtime
    // A model opened but not loaded yet takes the rig read from its file; open() resets persist,
    // so it is set again for each document.
    LaunchedEffect(editor.generation, file) {
        // A runtime that is already loaded keeps its in-memory rig over the file. loaded is set
        // last, so save(), which requires loaded, cannot write before the rig is seeded.
        if (!editor.loaded) { editor.rig = initial; if (decoded == null) loadFailed = true; editor.loaded = true }
        // The lambda reads loadFailed and editor.rig when it is invoked, not when the effect runs,
        // so a later reset or edit is seen by the runtime's Save.
        if (persist) editor.persist = { save(editor, file, lang, loadFailed, { editor.rig }) { message = it } }
    }
    // Studio-only assembly phases, not part of the portable rig doc: authoring a
    // brand-new deformer/mesh (distinct from editing one's properties), the puppet
    // properties page, and the spatial keyform page for the selected ParamAngleX keyform.
    // The camera starts on.
    var camera by remember { mutableStateOf(true) }

    // The camera is only ever switched off here, never on. Any of the listed flags becoming true
    // while the camera runs stops it, and each flag is a key so the check reruns on every change.
    LaunchedEffect(editor.loaded, editor.importBusy, editor.pendingAuthoring, editor.physicsOpen, camera) { if (camera && (!editor.loaded || editor.importBusy || editor.pendingAuthoring || editor.physicsOpen)) camera = false }
    // Deadline of the pending autosave, in wall-clock milliseconds.
    var saveIn by remember { mutableLongStateOf(0L) }
    // Each new changeVersion cancels the running coroutine and starts another, so edits in quick
    // succession produce one save. For example, edits at t=0 and t=300 ms cancel the first wait,
    // and the save runs near t=950 ms.
    LaunchedEffect(editor.changeVersion, loadFailed) {
        // changeVersion 0 means no edit has been made yet, so opening a model never rewrites it.
        if (editor.changeVersion > 0L && !loadFailed) {
            // The deadline is 50 ms shorter than the delay, so the check after the delay passes
            // unless saveIn was moved later.
            saveIn = System.currentTimeMillis() + 600L
            kotlinx.coroutines.delay(650)
            if (saveIn <= System.currentTimeMillis()) {
                // A refused or failed save moves the deadline 2 s ahead; the next change run sets
                // it again.
                if (!save(editor, file, lang, loadFailed, { editor.rig }) { message = it }) saveIn = System.currentTimeMillis() + 2_000L
            }
        }
    }
    // On leaving composition, the rig is saved once more when it was edited and loaded cleanly;
    // the result is ignored because the stage is gone.
    DisposableEffect(editor) { onDispose { if (!loadFailed && editor.changeVersion > 0L) save(editor, file, lang, loadFailed, { editor.rig }) { message = it } } }
    // Keyform or physics pages go back to the rig view. Deformer or mesh edits are cancelled next.
    // Otherwise the camera stops and the stage closes only if the load failed or save() succeeded,
    // so a refused save keeps the user on the stage.
    BackHandler {
        when {
            !editor.keyformEditing && !editor.physicsOpen -> if (editor.deformerEditing) editor.cancelDeformer() else if (editor.meshEditing) editor.cancelMesh() else { camera = false; if (loadFailed || save(editor, file, lang, loadFailed, { editor.rig }) { message = it }) onClose() }
            else -> editor.cancelAuthoring()
        }
    }
    // Read once per composition and handed to the top bar, which shows Undo and Redo only when
    // these are true.
    val canUndo = editor.canUndo
    val canRedo = editor.canRedo
    // Parts-rail height the offscreen capture keeps reserved so the model composes
    // framed where it sits on screen (see PuppetCanvas safePadding).
    var railPx by remember { mutableStateOf(0) }
    Scaffold(Modifier.fillMaxSize(), containerColor = Color.Black) {
        Box(Modifier.fillMaxSize()) {
            Column(Modifier.fillMaxSize()) {
                // The top bar's Back uses the same save-then-close rule as the back key.
                StudioTopBar(editor, canUndo, canRedo, lang, file, loadFailed, { camera = false }, onClose, { editor.propertiesOpen = true }) { message = it }
                Box(Modifier.weight(1f).fillMaxWidth()) {
                    // The canvas fills the space below the top bar, and the overlays below are
                    // stacked on top of it.
                    PuppetCanvas(modifier = Modifier.fillMaxSize(), editor = editor)
                    // While the camera is on, the tracked face poses the puppet and the runtime holds
                    // back the edit commands.
                    LaunchedEffect(camera) { editor.cameraActive = camera }
                    // The tracked face replaces only the pose, assigning editor.rig directly
                    // rather than through change(...).
                    if (camera) Box(Modifier.align(Alignment.BottomEnd).fillMaxWidth(.42f)) { PuppetCamera2D(lang, { editor.rig = editor.rig.copy(pose = it) }, { camera = false }) }
                    // The zoom rail reads the runtime's zoom; the rail stops short of the parts
                    // drawer.
                    ZoomRail(modifier = Modifier.align(Alignment.CenterEnd).padding(end = 6.dp, bottom = (railPx / LocalDensity.current.density).dp), camera = editor.zoom, modified = editor.zoom != 1f, onZoomIn = { editor.perform("Zoom In") }, onZoomOut = { editor.perform("Zoom Out") }, onReset = { editor.perform("100%") })
                    // Top overlays share the camera-free convention of the side controls:
                    // playback + font-scale stay, edit-only chrome leaves with the camera.
                    if (!camera) {
                        // Playback speed control. The label shows one decimal, so a scale of 1.5
                        // reads "×1.5", and the slider spans 0.1 to 3.
                        Row(Modifier.align(Alignment.TopEnd).windowInsetsPadding(WindowInsets.safeDrawing).padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text("×${"%.1f".format(editor.timeScale)}", style = MaterialTheme.typography.labelSmall)
                            Slider(value = editor.timeScale, onValueChange = { editor.timeScale = it }, valueRange = .1f..3f, modifier = Modifier.width(96.dp))
                        }
                        // The drawer reports its pixel height into railPx, which becomes the zoom
                        // rail's bottom padding in dp. For example, 660 px at density 2.75 gives
                        // 240 dp.
                        PartDrawer(modifier = Modifier.align(Alignment.CenterStart).fillMaxHeight().windowInsetsPadding(WindowInsets.safeDrawing).padding(start = 6.dp), editor = editor) {
                            // The reset control is part of the drawer, so screen capture
                            // reserves the full rail when framing the model.
                            railPx = it
                        }
                    }
                    // The strip draws nothing while the runtime has no physics outputs.
                    PhysicsStrip(editor, Modifier.align(Alignment.BottomStart), initialExpanded = false)
                    // The pad is model-facing chrome, not an edit tool: it stays up while
                    // keyform editing so a PV slider can be tuned against the live model; a
                    // sub-sliders panel covering the canvas switches it off.
                    if (!camera && !editor.physicsOpen) ExpressionPad(modifier = Modifier.align(Alignment.BottomEnd), editor = editor, onChange = { editor.change(it) }, onBeginEdit = { editor.beginEdit() }, onCommitEdit = { editor.commitEdit() })
                }
            }
            // Modes render as Box-overlay siblings. At most one of these modes shows. Properties
            // appears only when none of the edit modes above is shown. Physics settings open as
            // the workspace's physics dialog.
            if (editor.keyformEditing) KeyformStudioMode(editor, lang, modifier = Modifier.fillMaxSize())
            else if (editor.deformerEditing) Box(Modifier.align(Alignment.BottomCenter).fillMaxWidth()) { Surface { PuppetDeformerPanel2D(editor, lang) } }
            else if (editor.meshEditing) Box(Modifier.align(Alignment.BottomCenter).fillMaxWidth()) { Surface { PuppetMeshActions2D(editor, lang) } }
            else if (editor.propertiesOpen) PuppetPropertiesMode(context, vm, editor, lang, file, loadFailed, modifier = Modifier.fillMaxSize()) { message = it }
            // A blank message hides the overlay; a message stays until another replaces it.
            if (message.isNotBlank()) Text(message, Modifier.align(Alignment.TopCenter).padding(58.dp).fillMaxWidth(.84f), color = Color.White, style = MaterialTheme.typography.bodySmall)
            // The panel covers the stage while loadFailed holds and offers two ways out: rewrite
            // the file with the default rig, or close without writing.
            if (loadFailed) {
                Surface(color = MaterialTheme.colorScheme.errorContainer, modifier = Modifier.align(Alignment.Center).fillMaxWidth(.9f).padding(14.dp)) {
                    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Text(tr(lang, "This puppet could not be opened. Your last saved version was left untouched.", "Impossible d’ouvrir ce pantin. La dernière version enregistrée reste intacte.", "No se pudo abrir este títere. La última versión guardada permanece intacta."), color = MaterialTheme.colorScheme.onErrorContainer)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            TextButton(
                                onClick = {
                                    runCatching {
                                        // The write goes through AtomicFile, so a failure leaves
                                        // the old file in place: failWrite discards the partial
                                        // new file and the exception reaches onFailure.
                                        file.parentFile?.mkdirs()
                                        val atomic = AtomicFile(file)
                                        val out = atomic.startWrite()
                                        try { out.write(PuppetRigCodec.encode(PuppetParts2D.defaultRig()).toByteArray(Charsets.UTF_8)); atomic.finishWrite(out) } catch (e: Exception) { atomic.failWrite(out); throw e }
                                    }.onSuccess {
                                        // The runtime takes the default rig and loadFailed is
                                        // cleared only after the file is written, which turns
                                        // autosave and save() back on.
                                        editor.replaceAll(PuppetParts2D.defaultRig())
                                        loadFailed = false
                                    }.onFailure { message = it.message ?: "Reset failed" }
                                },
                                enabled = !editor.importBusy
                            ) { Text(tr(lang, "Reset", "Réinitialiser", "Restablecer")) }
                            // Closing here writes nothing, so the unreadable file stays as it was.
                            TextButton(onClick = onClose) { Text(tr(lang, "Close", "Fermer", "Cerrar")) }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Picks the English, French or Spanish text for lang through starText.
 */
private fun tr(lang: String, en: String, fr: String, es: String) = starText(lang, en, fr, es)

/**
 * Text button with a white icon and white label; the icon has no content description because the
 * label names the action.
 */
@Composable private fun action(label: String, icon: ImageVector, click: () -> Unit) {
    TextButton(onClick = click) { Icon(icon, contentDescription = null, Modifier.size(18.dp), tint = Color.White); Spacer(Modifier.width(6.dp)); Text(label, color = Color.White) }
}

/**
 * Returns true when the rig is on disk afterwards and false when the write was refused or failed.
 * Callers use false to stay on the stage or to stop an export.
 */
private fun save(editor: PuppetRuntime, file: File, lang: String, loadFailed: Boolean, rig: () -> PuppetRig2D, message: (String) -> Unit): Boolean {
    // Nothing is written while the load failed, the rig is not seeded, an import runs or authoring
    // is pending.
    if (loadFailed || !editor.loaded || editor.importBusy || editor.pendingAuthoring) return false
    return try {
        // Skip the write when the file on disk already holds this exact rig.
        if (file.exists() && file.length() <= 1_048_576L && (PuppetRigCodec.decode(file.readText()) as? PuppetRigCodec.DecodeResult.Ok)?.rig == rig()) return true
        file.parentFile?.mkdirs()
        val atomic = AtomicFile(file)
        val out = atomic.startWrite()
        // rig() is called again here, so the current rig is encoded. On error the partial write is
        // discarded and the exception goes to the outer catch, which reports it and returns false.
        try { out.write(PuppetRigCodec.encode(rig()).toByteArray(Charsets.UTF_8)); atomic.finishWrite(out) } catch (e: Exception) { atomic.failWrite(out); throw e }
        message(tr(lang, "Saved", "Enregistré", "Guardado")); true
    } catch (e: Exception) { message(e.message ?: "Save failed"); false }
}

/**
 * Same order as the stage's back key, written against MutableState holders: keyform or physics
 * pages first, then deformer and mesh cancels, then save and close.
 */
private fun back(editor: PuppetRuntime, close: () -> Unit, camera: MutableState<Boolean>, loadFailed: MutableState<Boolean>, file: File, lang: String, rig: MutableState<PuppetRig2D>, message: MutableState<String>) {
    when {
        // Back leaves the keyform or physics page for the rig view, it does not exit the stage.
        editor.keyformEditing || editor.physicsOpen -> editor.cancelAuthoring()
        editor.deformerEditing -> editor.cancelDeformer()
        editor.meshEditing -> editor.cancelMesh()
        else -> { camera.value = false; if (loadFailed.value || save(editor, file, lang, loadFailed.value, { rig.value }) { message.value = it }) close() }
    }
}

/**
 * Export is refused until the rig is saved, so the zip matches the file. Any exception while
 * saving, zipping or sharing ends up in message.
 */
private fun export(context: Context, vm: EditorViewModel, editor: PuppetRuntime, file: File, lang: String, loadFailed: MutableState<Boolean>, rig: () -> PuppetRig2D, message: (String) -> Unit) {
    try {
        if (!save(editor, file, lang, loadFailed.value, rig, message)) return
        // The zip has a fixed name under cacheDir/exports, so each export overwrites the previous
        // one.
        val zip = File(context.cacheDir, "exports/cyrinko-foxgirl-v1.puppet.zip").apply { parentFile?.mkdirs() }
        // The zip holds three kinds of entries: puppet.json from the codec, one entry per texture
        // name from PuppetParts2D.textures read through puppetTextureStream, and a README.
        ZipOutputStream(zip.outputStream()).use { zos ->
            fun put(name: String, bytes: ByteArray) { zos.putNextEntry(ZipEntry(name)); zos.write(bytes); zos.closeEntry() }
            put("puppet.json", PuppetRigCodec.encode(rig()).toByteArray(Charsets.UTF_8))
            PuppetParts2D.textures(rig()).forEach { put(it, puppetTextureStream(context, it).use(InputStream::readBytes)) }
            put("README.txt", "Cyrinko by Sample Works. Native layered mesh model with saved controls and animation. Not a Live2D moc3 file.".toByteArray(Charsets.UTF_8))
        }
        // With no platform set, the zip is written but not shared, and no message is shown.
        vm.platform?.share(zip, "application/zip")
    } catch (e: Exception) { message(e.message ?: "Export failed") }
}

// ── Puppet properties: apply the edited name ──────────────────────────────────────

@Composable private fun applyButton(editor: PuppetRuntime, rig: MutableState<PuppetRig2D>, name: MutableState<String>, lang: String) {
    // Apply is disabled while the name is blank.
    val ready = name.value.isNotBlank()
    // The lambda reads name.value when clicked, so it applies the latest text. It trims the name,
    // goes through editor.change, and closes the properties page.
    val toRig = remember(editor, rig) { { editor.change(rig.value.copy(name = name.value.trim())); editor.propertiesOpen = false } }
    TextButton(onClick = toRig, enabled = ready) { Icon(CyIcons.Check, contentDescription = null, Modifier.size(18.dp)); Spacer(Modifier.width(5.dp)); Text(tr(lang, "Apply", "Appliquer", "Aplicar")) }
}

/**
 * Builds the statistics shown on the properties page. renderVertices counts grid points, so 8
 * columns by 6 rows gives 9 × 7 = 63. hierarchyDepth is the largest PuppetDeforming2D.depth over
 * all deformers, or 0 when there are none.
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

/**
 * Plain read and write helpers over the MutableState holders used by the properties page.
 */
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
    // Save copy stays disabled while the copy name is blank.
    TextButton(
        onClick = { saveCopy(context, editor, rigDelegate, copyNameDelegate, lang, messageDelegate) },
        enabled = copyName(copyNameDelegate).isNotBlank()
    ) { Text(tr(lang, "Save", "Enregistrer", "Guardar")) }
}

/**
 * Writes the current rig as a new model and switches the runtime to it; any failure only sets the
 * message.
 */
private fun saveCopy(
    context: Context,
    editor: PuppetRuntime,
    rigDelegate: MutableState<PuppetRig2D>,
    copyNameDelegate: MutableState<String>,
    lang: String,
    messageDelegate: MutableState<String>
) {
    try {
        // A new random UUID is both the copy's id and its file name, <id>.puppet.json.
        val id = UUID.randomUUID().toString()
        val rig = getRig(rigDelegate).copy(id = id, name = copyName(copyNameDelegate).trim())
        val target = File(context.filesDir, "puppet-models/$id.puppet.json").apply { parentFile?.mkdirs() }
        val atomic = AtomicFile(target)
        val output = atomic.startWrite()
        // The same AtomicFile pattern as save(): failWrite discards the partial file and the error
        // goes to the outer catch.
        try { output.write(PuppetRigCodec.encode(rig).toByteArray(Charsets.UTF_8)); atomic.finishWrite(output) }
        catch (error: Exception) { atomic.failWrite(output); throw error }
        // persist is cleared so the runtime no longer calls the previous file's save. The new
        // fileName re-keys the studio's file, and the studio's effect then sets persist again for
        // the copy.
        editor.persist = null; editor.fileName = target.name; setRig(rigDelegate, rig)
        // loaded stays true so the studio's effect does not reseed from disk. Undo and redo are
        // emptied because their entries belong to the previous document.
        editor.loaded = true; editor.undo.clear(); editor.redo.clear(); editor.saveAs = false
        setMessage(messageDelegate, tr(lang, "Copy saved", "Copie enregistrée", "Copia guardada"))
    } catch (failure: Exception) {
        setMessage(messageDelegate, failure.message ?: "Save failed")
    }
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
    // Each frame is read from the runtime's flags and rigState, so any of them changing redraws
    // the stage.
    with(drawScope) {
    // A zero-size canvas is skipped before any scale is computed.
    if (size.width <= 0f || size.height <= 0f) return
    // A background of 0L leaves the stage unfilled.
    if (editor.background != 0L) drawRect(Color(editor.background))
    // A visible snapshot replaces the whole frame. The early return skips the grid, the rig and
    // every overlay.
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
    // Without loaded art, only the background is drawn.
    val artwork = art ?: return
    val canvas = size
    // Fits the art inside the canvas and applies zoom. For example, art 2048×2048 on a 1080×1920
    // canvas gives min(0.527, 0.9375) = 0.527, times zoom.
    val scale = min(canvas.width / artwork.width, canvas.height / artwork.height) * editor.zoom
    if (editor.grid) {
        // Grid lines are spaced 32 dp in screen space, so they do not follow zoom, and they lie
        // under the puppet.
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
    // With the rig hidden, the background and grid still show.
    if (!editor.visible) return
    // While the physics page is open, its unsaved draft drives the evaluation.
    val source =
        if (editor.physicsOpen) readRig(rigDelegate).copy(physics = editor.physicsDraft)
        else readRig(rigDelegate)
    // While editing the mesh, the rig is drawn at rest: default pose, no deformers, keyforms or physics.
    val renderRig = when {
        editor.meshEditing -> readRig(rigDelegate).copy(
            deformers = emptyList(),
            pose = PuppetPose2D(),
            physics = emptyList(),
        )
        // While editing a deformer, only the selected one is applied, with the default pose
        // and no keyforms or physics.
        editor.deformerEditing -> readRig(rigDelegate).copy(
            pose = PuppetPose2D(),
            physics = emptyList(),
            deformers = listOfNotNull(
                editor.selectedDeformer,
            ),
        )
        // While editing keyforms, the rig is drawn without keyforms or physics.
        editor.keyformEditing -> readRig(rigDelegate).copy(
            physics = emptyList(),
        )
        else -> PuppetRigEvaluator2D.evaluate(source, editor.physicsOutputs)
    }
    // Flat x,y array over a (columns+1)×(rows+1) grid in art pixels; the point at (row, column)
    // starts at (row*(columns+1)+column)*2.
    val mesh = PuppetMesh2D.vertices(renderRig, artwork.width.toFloat(), artwork.height.toFloat())
    drawIntoCanvas { canvas ->
        val native = canvas.nativeCanvas
        native.save()
        // Centres the scaled art. For example, 2048 px at 0.527 is about 1079 px, leaving roughly
        // (1080−1079)/2 horizontally.
        native.translate((size.width - artwork.width * scale) / 2f, (size.height - artwork.height * scale) / 2f)
        native.scale(scale, scale)
        // Mirrors about the art's vertical centre: shift by the width, then negate x.
        if (editor.flip) {
            native.translate(artwork.width.toFloat(), 0f)
            native.scale(-1f, 1f)
        }
        // The art is drawn in art pixels because the canvas is already translated and scaled.
        drawPuppetArt2D(native, artwork, renderRig)
        val white = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
            color = 0xffffffff.toInt()
            style = Paint.Style.STROKE
            // Stroke width is divided by scale so lines stay one screen pixel thick at any zoom.
            strokeWidth = 1f / scale
        }
        // The mesh overlay is hidden during mesh editing, where the controls below take its place.
        // The first loop draws one polyline per row, the second one per column. For example, with
        // 2 columns, row 1 column 0 is index (1*3+0)*2 = 6.
        if (editor.mesh && !editor.meshEditing) {
            val path = Path()
            for (row in 0..readRig(rigDelegate).rows) for (column in 0..readRig(rigDelegate).columns) {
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
            // Guides are a vertical centre line and a horizontal line at 18% of the art height.
            native.drawLine(artwork.width * 0.5f, 0f, artwork.width * 0.5f, artwork.height.toFloat(), white)
            native.drawLine(0f, artwork.height * 0.18f, artwork.width.toFloat(), artwork.height * 0.18f, white)
        }
        // Deformer bounds and pivots are fractions of the art size. The selected deformer uses
        // meshColour, and its pivot dot keeps a 5 px screen radius.
        if (editor.deformers && !editor.deformerEditing) for (deformer in readRig(rigDelegate).deformers) {
            white.color = if (deformer.id == editor.selectedDeformerId) meshColour else 0xffffffff.toInt()
            native.drawRect(
                artwork.width * deformer.left,
                artwork.height * deformer.top,
                artwork.width * (deformer.left + deformer.width),
                artwork.height * (deformer.top + deformer.height),
                white,
            )
            native.drawCircle(deformer.pivotX * artwork.width, deformer.pivotY * artwork.height, 5f / scale, white)
        }
        // Restores white after the deformer loop may have left meshColour on the shared paint.
        white.color = 0xffffffff.toInt()
        if (editor.showFrame && editor.selected)
            native.drawRect(0f, 0f, artwork.width.toFloat(), artwork.height.toFloat(), white)
        if (editor.deformerEditing)
            // Handles are sized 6 dp converted to pixels and drawn over the stored rig.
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
        // Pairs with save() above, so zoom, centring and flip do not leak into later drawing.
        native.restore()
    }
    }
}

/**
 * Plain accessors used by saveCopy and drawArtwork.
 */
private fun getRig(rigDelegate: MutableState<PuppetRig2D>) = rigDelegate.value
private fun setRig(rigDelegate: MutableState<PuppetRig2D>, v: PuppetRig2D) { rigDelegate.value = v }
private fun setMessage(messageDelegate: MutableState<String>, v: String) { messageDelegate.value = v }
private fun readRig(rigDelegate: MutableState<PuppetRig2D>) = rigDelegate.value
private fun readSnapshot(snapshotDelegate: MutableState<Bitmap?>) = snapshotDelegate.value

// The studio's top bar: back (after a save, as the back key does), undo, redo and the puppet
// properties page.
@Composable private fun StudioTopBar(editor: PuppetRuntime, canUndo: Boolean, canRedo: Boolean, lang: String, file: File, loadFailed: Boolean,
        stopCamera: () -> Unit, onClose: () -> Unit, onProperties: () -> Unit, message: (String) -> Unit) {
    // Undo and Redo appear only while available; Properties is always shown.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // Stops the camera first, then closes only if the load failed or the save succeeded.
        action(tr(lang, "Back", "Retour", "Atrás"), CyIcons.Back) { stopCamera(); if (loadFailed || save(editor, file, lang, loadFailed, { editor.rig }, message)) onClose() }
        if (canUndo) action(tr(lang, "Undo", "Annuler", "Deshacer"), CyIcons.Undo) { editor.perform("Undo") }
        if (canRedo) action(tr(lang, "Redo", "Rétablir", "Rehacer"), CyIcons.Redo) { editor.perform("Redo") }
        action(tr(lang, "Properties", "Propriétés", "Propiedades"), CyIcons.Check, onProperties)
    }
}

// The stage: the rig drawn by drawArtwork, with mesh or deformer points draggable while those
// edits run.
@Composable private fun PuppetCanvas(modifier: Modifier, editor: PuppetRuntime) {
    val context = LocalContext.current
    // Art is resolved from the current rig.
    val art = rememberPuppetArt2D(context, editor.rig)
    val snapshot = remember { mutableStateOf<Bitmap?>(null) }
    val meshColour = MaterialTheme.colorScheme.primary.toArgb()
    // Dragging is attached only in mesh or deformer editing and only once art exists, because the
    // drag maps touches through the art's size.
    val drag = when {
        art == null -> Modifier
        editor.meshEditing -> puppetMeshDrag(editor, art.width, art.height)
        editor.deformerEditing -> puppetDeformerDrag(editor, art.width, art.height)
        else -> Modifier
    }
    // The snapshot holder starts as null, so drawArtwork renders the live rig unless the holder is
    // set.
    Canvas(modifier.then(drag)) { drawArtwork(editor, art, snapshot, editor.rigState, meshColour, this) }
}

// Zoom in, zoom out and reset, down the stage's edge; reset shows only once the view is zoomed.
@Composable private fun ZoomRail(modifier: Modifier, camera: Float, modified: Boolean, onZoomIn: () -> Unit, onZoomOut: () -> Unit, onReset: () -> Unit) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        TextButton(onClick = onZoomIn) { Text("+", color = Color.White) }
        // The percentage is truncated, so a zoom of 1.25 shows 125% and 0.333 shows 33%.
        Text("${(camera * 100).toInt()}%", color = Color.White, style = MaterialTheme.typography.labelSmall)
        TextButton(onClick = onZoomOut) { Text("−", color = Color.White) }
        if (modified) TextButton(onClick = onReset) { Icon(CyIcons.Fit, null, Modifier.size(18.dp), tint = Color.White) }
    }
}

// The parts palette along the stage's side; [onHeight] receives its height in pixels.
@Composable private fun PartDrawer(modifier: Modifier, editor: PuppetRuntime, onHeight: (Int) -> Unit) {
    // A rig with no parts draws no drawer, and onHeight is not called, so railPx keeps its last
    // value.
    if (editor.rig.parts.isEmpty()) return
    // onSizeChanged reports the height in pixels on every layout size change.
    Surface(modifier.width(220.dp).onSizeChanged { onHeight(it.height) }, color = Color.Black.copy(alpha = .55f)) {
        Column(Modifier.verticalScroll(rememberScrollState())) { PuppetPartsPalette2D(editor, LocalPuppetLanguage.current) }
    }
}

// The live physics outputs (parameter id and value), collapsed to a button until opened.
@Composable private fun PhysicsStrip(editor: PuppetRuntime, modifier: Modifier, initialExpanded: Boolean) {
    // Hidden entirely while there are no physics outputs.
    if (editor.physicsOutputs.isEmpty()) return
    // The expanded flag is local to this strip and resets when it leaves composition.
    var expanded by remember { mutableStateOf(initialExpanded) }
    Column(modifier.padding(6.dp)) {
        TextButton(onClick = { expanded = !expanded }) { Text("Physics", color = Color.White) }
        // Each output is shown as its id and value to two decimals.
        if (expanded) editor.physicsOutputs.forEach { (id, value) -> Text("$id ${"%.2f".format(value)}", color = Color.White, fontSize = 11.sp) }
    }
}

// Sliders for the head angles, eyes, mouth and smile of the pose; a drag is one edit.
@Composable private fun ExpressionPad(modifier: Modifier, editor: PuppetRuntime, onChange: (PuppetRig2D) -> Unit, onBeginEdit: () -> Unit, onCommitEdit: () -> Unit) {
    // Each setter copies this composed pose, so one slider changes only its own fields.
    val pose = editor.rig.pose
    // The eye slider shows the left eye's value and writes it to both eyes.
    val sliders = listOf<Triple<String, Float, (Float) -> PuppetPose2D>>(
        Triple("X", pose.headX) { pose.copy(headX = it) }, Triple("Y", pose.headY) { pose.copy(headY = it) },
        Triple("Z", pose.headZ) { pose.copy(headZ = it) }, Triple("◐", pose.leftEye) { pose.copy(leftEye = it, rightEye = it) },
        Triple("○", pose.mouthOpen) { pose.copy(mouthOpen = it) }, Triple("◡", pose.smile) { pose.copy(smile = it) },
    )
    // The first onValueChange of a drag opens an edit and onValueChangeFinished commits it, so a
    // whole drag is one edit.
    var dragging by remember { mutableStateOf(false) }
    Column(modifier.width(180.dp).padding(6.dp)) {
        sliders.forEach { (label, value, set) ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(label, color = Color.White, modifier = Modifier.width(18.dp))
                // Head angles span −1 to 1 and the rest 0 to 1. Coercing keeps an out-of-range
                // pose value within the slider's range.
                val range = if (label in setOf("X", "Y", "Z")) -1f..1f else 0f..1f
                Slider(value = value.coerceIn(range), valueRange = range, onValueChange = {
                    if (!dragging) { dragging = true; onBeginEdit() }
                    onChange(editor.rig.copy(pose = set(it)))
                }, onValueChangeFinished = { dragging = false; onCommitEdit() })
            }
        }
    }
}

// While a keyform is edited: pose the model with the pad, then Apply or Cancel.
@Composable private fun KeyformStudioMode(editor: PuppetRuntime, lang: String, modifier: Modifier) {
    // Apply and Cancel go through perform with fixed command names, and the runtime decides what
    // each one does.
    Box(modifier) {
        Row(Modifier.align(Alignment.BottomCenter).padding(8.dp)) {
            action(tr(lang, "Apply", "Appliquer", "Aplicar"), CyIcons.Check) { editor.perform("Apply") }
            action(tr(lang, "Cancel", "Annuler", "Cancelar"), CyIcons.Close) { editor.perform("Cancel") }
        }
    }
}

// The puppet properties page: rename, save a copy, export the model and its statistics.
@Composable private fun PuppetPropertiesMode(context: Context, vm: EditorViewModel, editor: PuppetRuntime, lang: String, file: File, loadFailed: Boolean, modifier: Modifier, onMessage: (String) -> Unit) {
    // Both fields start from the rig's name and keep their text for as long as the page stays
    // composed.
    val name = remember { mutableStateOf(editor.rig.name) }
    val copyName = remember { mutableStateOf(editor.rig.name) }
    val message = remember { mutableStateOf("") }
    // Forwards local messages to the stage overlay. The effect is keyed on the text, so the same
    // text twice in a row is forwarded once.
    LaunchedEffect(message.value) { if (message.value.isNotBlank()) onMessage(message.value) }
    Surface(modifier, color = MaterialTheme.colorScheme.surface) {
        Column(Modifier.padding(14.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Input is capped at 80 characters.
            OutlinedTextField(name.value, { name.value = it.take(80) }, label = { Text(tr(lang, "Name", "Nom", "Nombre")) })
            applyButton(editor, editor.rigState, name, lang)
            OutlinedTextField(copyName.value, { copyName.value = it.take(80) }, label = { Text(tr(lang, "Copy name", "Nom de la copie", "Nombre de la copia")) })
            saveButton(editor.rigState, context, editor, lang, copyName, message)
            // loadFailed is wrapped in a new state holding its current value, which export reads
            // when it calls save().
            TextButton(onClick = { export(context, vm, editor, file, lang, mutableStateOf(loadFailed), { editor.rig }) { message.value = it } }) { Text(tr(lang, "Export", "Exporter", "Exportar")) }
            // Pretty-printed with an indent of two spaces.
            Text(statistics(editor.rigState).toString(2), style = MaterialTheme.typography.bodySmall)
            TextButton(onClick = { editor.propertiesOpen = false }) { Text(tr(lang, "Close", "Fermer", "Cerrar")) }
        }
    }
}
