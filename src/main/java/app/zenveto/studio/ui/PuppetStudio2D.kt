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
import app.zenveto.core.doc.PuppetParts2D
import app.zenveto.core.doc.PuppetRig2D
import app.zenveto.core.doc.PuppetRigCodec
import java.io.File
import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@Composable fun PuppetStudio2D(vm: EditorViewModel, onClose: () -> Unit) {
    val context = LocalContext.current
    val lang = rememberUiLanguage()
    val initial = remember {
        // A missing file, a decode exception or any result other than Ok all fall back to the
        // default rig, so the studio always opens with a rig.
        runCatching { PuppetRigCodec.decode(File(context.filesDir, "puppet/rig.json").takeIf(File::exists)?.readText() ?: "") as? PuppetRigCodec.DecodeResult.Ok }
            .getOrNull()?.rig ?: PuppetParts2D.defaultRig()
    }
    val file = remember { File(context.filesDir, "puppet/rig.json") }
    var message by remember { mutableStateOf("") }
    var loadFailed by remember { mutableStateOf(false) }
    // Single owner of the editable rig. Every editing tab mutates it only through the
    // typed PuppetRuntime.change(...) / beginEdit / commitEdit commands below.
    val editor = rememberPuppet(initial = initial)
    // Studio-only assembly phases, not part of the portable rig doc: authoring a
    // brand-new deformer/mesh (distinct from editing one's properties), the puppet
    // properties page, and the spatial keyform page for the selected ParamAngleX keyform.
    // The camera starts on.
    var camera by remember { mutableStateOf(true) }

    // This only ever switches the camera off. Once it is turned off here, it stays off after the
    // blocking state clears.
    LaunchedEffect(editor.loaded, editor.importBusy, editor.pendingAuthoring, editor.physicsOpen, camera) { if (camera && (!editor.loaded || editor.importBusy || editor.pendingAuthoring || editor.physicsOpen)) camera = false }
    var saveIn by remember { mutableLongStateOf(0L) }
    // Each changeVersion bump restarts this effect and cancels the pending wait, so the save runs
    // only after 650 ms without edits. For an edit at t=0, saveIn is 600 and the check at 650
    // passes.
    LaunchedEffect(editor.changeVersion, loadFailed) {
        if (editor.changeVersion > 0L && !loadFailed) {
            saveIn = System.currentTimeMillis() + 600L
            kotlinx.coroutines.delay(650)
            if (saveIn <= System.currentTimeMillis()) {
                // A failed save moves saveIn 2 s ahead and keeps the message, which shows the
                // error.
                if (!save(editor, file, lang, loadFailed, { editor.rig }) { message = it }) saveIn = System.currentTimeMillis() + 2_000L
            }
        }
    }
    // Leaving the composition saves any edits made since open, unless loading failed.
    DisposableEffect(editor) { onDispose { if (!loadFailed && editor.changeVersion > 0L) save(editor, file, lang, loadFailed, { editor.rig }) { message = it } } }
    BackHandler {
        when {
            // Close happens only after a successful save, or when the load failed and there is
            // nothing to save. A failed save keeps the studio open with the error shown.
            !editor.keyformEditing && !editor.physicsOpen -> if (editor.deformerEditing) editor.cancelDeformer() else if (editor.meshEditing) editor.cancelMesh() else { camera = false; if (loadFailed || save(editor, file, lang, loadFailed, { editor.rig }) { message = it }) onClose() }
            else -> editor.cancelAuthoring()
        }
    }
    val canUndo = editor.canUndo
    val canRedo = editor.canRedo
    // Parts-rail height the offscreen capture keeps reserved so the model composes
    // framed where it sits on screen (see PuppetCanvas safePadding).
    var railPx by remember { mutableStateOf(0) }
    Scaffold(Modifier.fillMaxSize(), containerColor = Color.Black) {
        Box(Modifier.fillMaxSize()) {
            Column(Modifier.fillMaxSize()) {
                StudioTopBar(editor, canUndo, canRedo, lang, file, loadFailed, { camera = false }, onClose, { editor.propertiesOpen = true }) { message = it }
                Box(Modifier.weight(1f).fillMaxWidth()) {
                    PuppetCanvas(modifier = Modifier.fillMaxSize(), editor = editor)
                    // Pins deform the mesh only when the camera is off and no edit mode or panel
                    // is open.
                    val pinReady = !camera && !editor.keyformEditing && !editor.deformerEditing && !editor.meshEditing && !editor.drawEditing && !editor.physicsOpen && !editor.propertiesOpen
                    // Proxy pins follow the persisted setting (Settings → Mesh → Proxy pins) and
                    // project off the live posed mesh; picking a pin starts the warp.
                    ProxyPins(vm = vm, info = vm.rigPinInfo, deform = pinReady, transform = editor.deformTransform, warp = editor.warp, onPick = { d -> editor.beginWarp("mesh:"); if (!editor.warp.pick(d, true)) editor.endWarp() })
                    // The pan pad and zoom rail read the same runtime camera + motion gate the
                    // canvas gestures do; the rail stops short of the parts drawer, which
                    // keeps the reset button it owns.
                    if (vm.zoomControls) ZoomRail(modifier = Modifier.align(Alignment.CenterEnd).padding(end = 6.dp, bottom = (railPx / LocalDensity.current.density).dp), camera = editor.camera, reducedMotion = editor.reducedMotion, modified = editor.motionModified, onZoomIn = { editor.zoomStep(1) }, onZoomOut = { editor.zoomStep(-1) }, onReset = { editor.resetCamera() })
                    // Top overlays share the camera-free convention of the side controls:
                    // playback + font-scale stay, edit-only chrome leaves with the camera.
                    if (!camera) {
                        Row(Modifier.align(Alignment.TopEnd).windowInsetsPadding(WindowInsets.safeDrawing).padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text("×${"%.1f".format(editor.timeScale)}", style = MaterialTheme.typography.labelSmall)
                            // The playback speed ranges from 0.1× to 3×.
                            Slider(value = editor.timeScale, onValueChange = { editor.timeScale = it }, valueRange = .1f..3f, modifier = Modifier.width(96.dp))
                            StudioFontScale(vm, lang)
                        }
                        PartDrawer(modifier = Modifier.align(Alignment.CenterStart).fillMaxHeight().windowInsetsPadding(WindowInsets.safeDrawing).padding(start = 6.dp), editor = editor) {
                            // The reset control is part of the drawer, so screen capture
                            // reserves the full rail when framing the model.
                            railPx = it
                        }
                    }
                    PhysicsStrip(editor, Modifier.align(Alignment.BottomStart), initialExpanded = false)
                    // The pad is model-facing chrome, not an edit tool: it stays up while
                    // keyform editing so a PV slider can be tuned against the live model; a
                    // sub-sliders panel covering the canvas switches it off.
                    if (!camera && !editor.physicsOpen && !editor.keyformsOpen && !editor.drawEditing && editor.warp == null) ExpressionPad(modifier = Modifier.align(Alignment.BottomEnd), editor = editor, onChange = { editor.change(it) }, onBeginEdit = { editor.beginEdit() }, onCommitEdit = { editor.commitEdit() })
                }
            }
            // Modes and authoring sheets render as Box-overlay siblings.
            val betweenModes = !editor.sheetOpen && !editor.brushOpen && !editor.warp.isOpen && !editor.moveTab
            // At most one of these modes shows. Properties appears only when none of the edit
            // modes above is shown.
            if (betweenModes && editor.keyformEditing) KeyformStudioMode(editor, lang, modifier = Modifier.fillMaxSize())
            else if (betweenModes && editor.deformerEditing) DeformerStudioMode(editor, lang, modifier = Modifier.fillMaxSize())
            else if (betweenModes && editor.meshEditing) MeshStudioMode(vm, editor, lang, modifier = Modifier.fillMaxSize())
            else if (betweenModes && editor.drawEditing) DrawOrderStudioMode(editor, lang, modifier = Modifier.fillMaxSize())
            else if (editor.propertiesOpen) PuppetPropertiesMode(editor, lang, modifier = Modifier.fillMaxSize())
            // Physics and the author sheet are drawn after the modes, so they sit on top of them.
            if (editor.physicsOpen) PhysicsStudioMode(editor, lang, modifier = Modifier.fillMaxSize())
            if (editor.sheetOpen) DeformerAuthorSheet(editor, lang, modifier = Modifier.fillMaxSize())
            if (message.isNotBlank()) Text(message, Modifier.align(Alignment.TopCenter).padding(58.dp).fillMaxWidth(.84f), color = Color.White, style = MaterialTheme.typography.bodySmall)
            if (loadFailed) {
                Surface(color = MaterialTheme.colorScheme.errorContainer, modifier = Modifier.align(Alignment.Center).fillMaxWidth(.9f).padding(14.dp)) {
                    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Text(tr(lang, "This puppet could not be opened. Your last saved version was left untouched.", "Impossible d’ouvrir ce pantin. La dernière version enregistrée reste intacte.", "No se pudo abrir este títere. La última versión guardada permanece intacta."), color = MaterialTheme.colorScheme.onErrorContainer)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            TextButton(
                                onClick = {
                                    runCatching {
                                        file.parentFile?.mkdirs()
                                        val atomic = AtomicFile(file)
                                        val out = atomic.startWrite()
                                        // The default rig is written to disk atomically first. The
                                        // editor and loadFailed change only after the write
                                        // succeeds, so a failed reset leaves both as they were.
                                        try { out.write(PuppetRigCodec.encode(PuppetParts2D.defaultRig()).toByteArray(Charsets.UTF_8)); atomic.finishWrite(out) } catch (e: Exception) { atomic.failWrite(out); throw e }
                                    }.onSuccess {
                                        editor.replaceAll(PuppetParts2D.defaultRig())
                                        // While importBusy is set, save() refuses to write, the
                                        // camera is switched off and this button is disabled.
                                        editor.importBusy = true
                                        loadFailed = false
                                    }.onFailure { message = it.message ?: "Reset failed" }
                                },
                                enabled = !editor.importBusy
                            ) { Text(tr(lang, "Reset", "Réinitialiser", "Restablecer")) }
                            TextButton(onClick = onClose) { Text(tr(lang, "Close", "Fermer", "Cerrar")) }
                        }
                    }
                }
            }
        }
    }
}

/**
 * The arguments are English, French and Spanish, in that order.
 */
private fun tr(lang: String, en: String, fr: String, es: String) = starText(lang, en, fr, es)

@Composable private fun action(label: String, icon: ImageVector, click: () -> Unit) {
    TextButton(onClick = click) { Icon(icon, contentDescription = null, Modifier.size(18.dp), tint = Color.White); Spacer(Modifier.width(6.dp)); Text(label, color = Color.White) }
}

private fun save(editor: PuppetRuntime, file: File, lang: String, loadFailed: Boolean, rig: () -> PuppetRig2D, message: (String) -> Unit): Boolean {
    // Saving is refused while loading failed, before the rig is loaded, during an import or with
    // authoring pending. Callers treat false as "do not close or export".
    if (loadFailed || !editor.loaded || editor.importBusy || editor.pendingAuthoring) return false
    return try {
        // Skip the write when the file on disk already holds this exact rig.
        if (file.exists() && file.length() <= 1_048_576L && (PuppetRigCodec.decode(file.readText()) as? PuppetRigCodec.DecodeResult.Ok)?.rig == rig()) return true
        file.parentFile?.mkdirs()
        val atomic = AtomicFile(file)
        val out = atomic.startWrite()
        // failWrite discards the partial temp file so the previous rig.json survives. The rethrow
        // reaches the outer catch, which reports the error and returns false.
        try { out.write(PuppetRigCodec.encode(rig()).toByteArray(Charsets.UTF_8)); atomic.finishWrite(out) } catch (e: Exception) { atomic.failWrite(out); throw e }
        message(tr(lang, "Saved", "Enregistré", "Guardado")); true
    } catch (e: Exception) { message(e.message ?: "Save failed"); false }
}

/**
 * Unlike the BackHandler, this checks keyform and physics first, so those pages cancel before
 * deformer or mesh editing.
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

private fun export(context: Context, vm: EditorViewModel, editor: PuppetRuntime, file: File, lang: String, loadFailed: MutableState<Boolean>, rig: () -> PuppetRig2D, message: (String) -> Unit) {
    try {
        // Export runs only after a successful save, so the zip matches what is on disk.
        if (!save(editor, file, lang, loadFailed.value, rig, message)) return
        // The fixed name means each export overwrites the previous zip in the cache.
        val zip = File(context.cacheDir, "exports/cyrinko-foxgirl-v1.puppet.zip").apply { parentFile?.mkdirs() }
        ZipOutputStream(zip.outputStream()).use { zos ->
            fun put(name: String, bytes: ByteArray) { zos.putNextEntry(ZipEntry(name)); zos.write(bytes); zos.closeEntry() }
            put("puppet.json", PuppetRigCodec.encode(rig()).toByteArray(Charsets.UTF_8))
            // Textures are stored under their own names. A repeated name makes putNextEntry throw,
            // and the catch reports it.
            PuppetParts2D.textures(rig()).forEach { put(it, context.puppetTextureStream(it).use(InputStream::readBytes)) }
            put("README.txt", "Cyrinko by Sample Works. Native layered mesh model with saved controls and animation. Not a Live2D moc3 file.".toByteArray(Charsets.UTF_8))
        }
        // With no platform the zip is still written but not shared.
        vm.platform?.share(zip, "application/zip")
    } catch (e: Exception) { message(e.message ?: "Export failed") }
}

// ── Puppet properties: apply the edited name ──────────────────────────────────────

@Composable private fun applyButton(editor: PuppetRuntime, rig: MutableState<PuppetRig2D>, name: MutableState<String>, lang: String) {
    // A blank name disables Apply. The applied name is trimmed.
    val ready = name.value.isNotBlank()
    // The cached lambda reads rig.value and name.value when clicked, so it always applies the
    // current text.
    val toRig = remember(editor, rig) { { editor.change(rig.value.copy(name = name.value.trim())); editor.propertiesOpen = false } }
    TextButton(onClick = toRig, enabled = ready) { Icon(CyIcons.Check, contentDescription = null, Modifier.size(18.dp)); Spacer(Modifier.width(5.dp)); Text(tr(lang, "Apply", "Appliquer", "Aplicar")) }
}
