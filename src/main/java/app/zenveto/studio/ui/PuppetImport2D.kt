/*
 * Turns a picked PSD, PNG or JPEG into a puppet rig in two stages, with the user confirming in
 * between. preparePuppetImport2D reads the file and writes one PNG texture per layer into a fresh
 * cache directory. It then builds a new, extended or re-imported rig and returns it as a
 * PuppetPendingImport2D, which owns that directory. commitPuppetImport2D copies those textures
 * into app storage and writes the rig manifest atomically. The composable runs this flow: a
 * request opens the picker, preparation runs on IO, and a confirm dialog commits the result.
 * Cancel, dismiss or disposal deletes the directory instead.
 */
package app.zenveto.studio.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.AtomicFile
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import app.zenveto.core.doc.PuppetBlend2D
import app.zenveto.core.doc.PuppetPart2D
import app.zenveto.core.doc.PuppetParts2D
import app.zenveto.core.doc.PuppetPsd2D
import app.zenveto.core.doc.PuppetRig2D
import app.zenveto.core.doc.PuppetRigCodec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.util.UUID

/**
 * Loads the whole content URI into memory and pairs it with a model name. The name is the
 * provider's display name, or "Imported model" when the query returns no cursor, no row or a null
 * value.
 */
@Throws(FileNotFoundException::class)
private fun readPuppetInput(context: Context, uri: Uri): Pair<String, ByteArray> {
    val displayName = context.contentResolver.query(
        uri,
        arrayOf(android.provider.OpenableColumns.DISPLAY_NAME),
        null,
        null,
        null,
    )?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
        ?: "Imported model"
    val output = ByteArrayOutputStream()
    val input = context.contentResolver.openInputStream(uri) ?: error("Could not open selected file")
    input.use { stream ->
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        while (true) {
            val read = stream.read(buffer)
            if (read < 0) break
            // The limit is checked before each write, so a file of exactly 134,217,728 bytes (128
            // MiB) passes. Any read that would go past it throws IllegalArgumentException.
            require(output.size().toLong() + read <= 134_217_728L) {
                "File exceeds mobile import limit"
            }
            output.write(buffer, 0, read)
        }
    }
    // The extension is dropped and the name is capped at 80 characters. For example, "hero.v2.png"
    // gives "hero.v2", and ".png" leaves a blank name, which falls back to "Imported model".
    return displayName.substringBeforeLast('.').ifBlank { "Imported model" }.take(80) to output.toByteArray()
}

/**
 * Builds the pending import but does not touch stored models. Every texture goes into a fresh
 * cache directory, and any exception deletes that directory before it is rethrown. On success the
 * directory is handed to the caller through the returned value.
 */
fun preparePuppetImport2D(
    context: Context,
    uri: Uri,
    source: PuppetRig2D,
    mode: String,
    targetFile: String,
): PuppetPendingImport2D {
    val (name, bytes) = readPuppetInput(context, uri)
    // PSD files begin with the "8BPS" signature; anything else is decoded as a single bitmap layer
    val document = if (bytes.take(4).toByteArray().contentEquals("8BPS".toByteArray(Charsets.UTF_8))) {
        PuppetPsd2D.decode(bytes)
    } else {
        // Bounds-only decoding reads just the header, so the size is checked before pixel memory
        // is allocated. When the header cannot be read, BitmapFactory leaves the dimensions at -1,
        // and the require fails.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        require(
            bounds.outWidth in 1..4096 &&
                bounds.outHeight in 1..4096 &&
                bounds.outWidth.toLong() * bounds.outHeight <= 8_388_608L,
        ) {
            "Use an 8-bit RGB PSD, PNG or JPEG within mobile limits"
        }
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            ?: error("Could not decode image")
        // The pixel cap allows 4096 × 2048 (exactly 8,388,608 pixels) but rejects 4096 × 4096,
        // even though each side is within 1..4096.
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        // A plain image becomes one visible, fully opaque, normal-blend layer at origin 0,0 that
        // fills the whole canvas.
        val layer = PuppetPsd2D.Raster(
            name,
            "image",
            0,
            0,
            bitmap.width,
            bitmap.height,
            pixels,
            true,
            1f,
            PuppetBlend2D.Normal,
            null,
        )
        // The ARGB ints are already copied into the array, so the decoded bitmap can be released
        // here.
        bitmap.recycle()
        PuppetPsd2D.Document(layer.width, layer.height, listOf(layer), emptyList())
    }
    // A random directory name keeps textures from separate imports apart until they are committed
    // or discarded.
    val directory = File(context.cacheDir, "puppet-import-${UUID.randomUUID()}")
    directory.mkdirs()
    try {
        // If several parts share a sourceKey, associateBy keeps the last one.
        val existing = source.parts.associateBy { it.sourceKey }
        // All ids are assigned before any part is built, so a clip link can point to a layer that
        // comes later in the list. On Reimport, a layer keeps the non-blank id of the existing
        // part with the same key; all other layers get a new UUID.
        val layerIds = document.layers.associate { layer ->
            layer.key to
                if (mode == "Reimport") existing[layer.key]?.id?.takeIf(String::isNotBlank) ?: UUID.randomUUID().toString()
                else UUID.randomUUID().toString()
        }
        val parts = document.layers.map { layer ->
            val textureId = "${UUID.randomUUID()}.png"
            // If PNG encoding fails, check throws, and the outer catch deletes the directory. The
            // bitmap is recycled in both cases.
            val bitmap = Bitmap.createBitmap(layer.pixels, layer.width, layer.height, Bitmap.Config.ARGB_8888)
            try {
                FileOutputStream(File(directory, textureId)).use { output ->
                    check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, output))
                }
            } finally {
                bitmap.recycle()
            }
            // Only Reimport carries over a matching part's locked flag and deformer binding; the
            // other modes start unlocked and unbound.
            val previous = if (mode == "Reimport") existing[layer.key] else null
            // Positions are stored as fractions of the canvas. For example, a layer at left 512,
            // width 256 in a 1024-wide document gets left 0.5 and width 0.25.
            PuppetPart2D(
                id = layerIds.getValue(layer.key),
                name = layer.name,
                texture = textureId,
                left = layer.left.toFloat() / document.width,
                top = layer.top.toFloat() / document.height,
                width = layer.width.toFloat() / document.width,
                height = layer.height.toFloat() / document.height,
                visible = layer.visible,
                locked = previous?.locked ?: false,
                opacity = layer.opacity,
                blend = layer.blend,
                clipToId = layer.clipBase?.let { baseKey -> layerIds[baseKey] ?: error("Missing imported clipping base") },
                deformerId = previous?.deformerId,
                sourceKey = layer.key,
            )
        }
        val result = when (mode) {
            "Reimport" -> {
                // This check runs after the textures are written, so a failure here still relies
                // on the catch to delete them.
                require(source.parts.isNotEmpty()) { "Open an imported model before re-importing" }
                // Only parts with no source key or the "builtin" key survive a re-import. Every
                // previously imported part is replaced by the new layer set.
                val retained = source.parts.filter { it.sourceKey.isEmpty() || it.sourceKey == "builtin" }
                val importedParts = parts + retained
                // Clip links to removed ids are cleared, and keyforms drop entries for parts that
                // no longer exist, so nothing points to a missing part.
                val validIds = importedParts.map { it.id }.toSet()
                source.copy(
                    canvasWidth = document.width,
                    canvasHeight = document.height,
                    layeredArt = true,
                    parts = importedParts.map { part ->
                        if (part.clipToId == null || part.clipToId in validIds) part else part.copy(clipToId = null)
                    },
                    parameters = source.parameters.map { parameter ->
                        parameter.copy(keyforms = parameter.keyforms.map { keyform ->
                            keyform.copy(parts = keyform.parts.filter { it.id in validIds })
                        })
                    },
                )
            }
            "Add" ->
                source.copy(
                    parts = (if (source.parts.isEmpty() && !source.layeredArt) {
                        // A plain single-texture rig is first wrapped as a "builtin" part, so its
                        // artwork stays visible beside the added layers. Added parts get an empty
                        // sourceKey, so a later Reimport keeps them and never matches them to
                        // layers.
                        listOf(
                            PuppetPart2D(
                                UUID.randomUUID().toString(),
                                source.name,
                                source.texture,
                                sourceKey = "builtin",
                            ),
                        )
                    } else source.parts) + parts.map { it.copy(sourceKey = "") },
                    layeredArt = true,
                )
            else -> PuppetRig2D(
                id = UUID.randomUUID().toString(),
                name = name,
                texture = parts.first().texture,
                columns = 80,
                rows = 120,
                canvasWidth = document.width,
                canvasHeight = document.height,
                layeredArt = true,
                parts = parts,
            )
        }
        // Both checks run before returning, so an invalid or unencodable rig still triggers the
        // cleanup below. The encoded text is discarded; only an exception from encoding matters
        // here.
        require(PuppetParts2D.valid(result)) { "Too many parts or invalid imported layer links" }
        PuppetRigCodec.encode(result)
        return PuppetPendingImport2D(result, directory, document.warnings, mode, targetFile)
    } catch (error: Throwable) {
        directory.deleteRecursively()
        throw error
    }
}

/**
 * Mode "New" always gets a fresh UUID filename; the other modes overwrite the target file.
 */
fun commitPuppetImport2D(context: Context, p: PuppetPendingImport2D): String {
    val fileName = if (p.mode == "New") "${UUID.randomUUID()}.puppet.json" else p.targetFile
    // The pattern allows only letters, digits, underscore, dot and hyphen, followed by the
    // required suffix. So "dir/x.puppet.json" is rejected because it contains a slash.
    require(Regex("[A-Za-z0-9_.-]+\\.puppet\\.json").matches(fileName) && !fileName.contains("..")) { "Invalid model filename" }
    // The rig is encoded before any texture is copied, so an encoding failure leaves app storage
    // unchanged.
    val text = PuppetRigCodec.encode(p.rig)
    val copied = mutableListOf<File>()
    val textureRoot = File(context.filesDir, "puppet-textures")
    textureRoot.mkdirs()
    try {
        for (source in p.directory.listFiles().orEmpty()) {
            require(PuppetParts2D.textureName(source.name))
            val destination = File(textureRoot, source.name)
            // Existing textures are never overwritten. Each copied file is recorded so that a
            // later failure can remove exactly what this commit added.
            require(!destination.exists())
            source.copyTo(destination)
            copied += destination
        }
        val manifestFile = File(context.filesDir, "puppet-models/$fileName")
        manifestFile.parentFile?.mkdirs()
        // AtomicFile only replaces the manifest when finishWrite succeeds. failWrite discards the
        // partial write, so the previous model file stays readable.
        val manifest = AtomicFile(manifestFile)
        val stream = manifest.startWrite()
        try {
            stream.write(text.toByteArray(Charsets.UTF_8))
            manifest.finishWrite(stream)
        } catch (error: Exception) {
            manifest.failWrite(stream)
            throw error
        }
        // The cache directory is deleted only after the manifest is written.
        p.directory.deleteRecursively()
        return fileName
    } catch (error: Throwable) {
        copied.forEach(File::delete)
        throw error
    }
}
/**
 * Shows the import dialogs for a PuppetRuntime and reports a successful commit through onImported.
 */
@Composable
fun PuppetImport2D(
    runtime: PuppetRuntime,
    lang: String,
    onImported: () -> Unit,
) {
    fun tr(en: String, fr: String, es: String) = starText(lang, en, fr, es)
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var pending by remember { mutableStateOf<PuppetPendingImport2D?>(null) }
    var error by remember { mutableStateOf("") }
    // These copies are taken when the import is requested, so the picker callback prepares against
    // that rig, mode and target even if the runtime changes while the picker is open.
    var importRig by remember { mutableStateOf(runtime.rig) }
    var importMode by remember { mutableStateOf("New") }
    var importTarget by remember { mutableStateOf(runtime.fileName) }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) { runtime.importBusy = false; return@rememberLauncherForActivityResult }
        scope.launch {
            runCatching {
                withContext(Dispatchers.IO) { preparePuppetImport2D(context, uri, importRig, importMode, importTarget) }
            }.onSuccess { pending = it }.onFailure { fail -> error = fail.message ?: "Import failed" }
            // The busy flag is cleared after both success and failure; any error message appears
            // in the error dialog.
            runtime.importBusy = false
        }
    }
    // Resetting importRequested restarts this effect, and the early return makes that second run
    // do nothing.
    LaunchedEffect(runtime.importRequested) {
        if (!runtime.importRequested) return@LaunchedEffect
        runtime.importRequested = false
        importRig = runtime.rig; importMode = runtime.importMode; importTarget = runtime.fileName
        runtime.importBusy = true
        picker.launch("*/*")
    }
    // An import that is still pending when this UI leaves composition never reaches commit, so its
    // cache directory is deleted here.
    DisposableEffect(Unit) {
        onDispose {
            pending?.directory?.deleteRecursively()
        }
    }
    // The progress dialog ignores dismiss requests, so it closes only when the busy flag is
    // cleared.
    if (runtime.importBusy) AlertDialog(
        onDismissRequest = {},
        confirmButton = {},
        title = { Text(tr("Importing artwork", "Importation du dessin", "Importando dibujo")) },
        text = { CircularProgressIndicator(modifier = Modifier.size(28.dp)) },
    )
    pending?.let { imported ->
        AlertDialog(
            onDismissRequest = { imported.directory.deleteRecursively(); pending = null },
            confirmButton = {
                TextButton(onClick = {
                    runtime.importBusy = true
                    scope.launch {
                        // If the commit fails, pending stays set, so the confirm dialog remains
                        // and the user can retry or cancel.
                        runCatching { withContext(Dispatchers.IO) { commitPuppetImport2D(context, imported) } }
                            .onSuccess {
                                pending = null
                                // The rig is adopted only when this commit overwrote the file that
                                // is currently open. A "New" commit leaves the runtime's rig
                                // unchanged.
                                if (imported.mode != "New" && imported.targetFile == runtime.fileName) runtime.adoptImported(imported.rig, runtime.fileName)
                                onImported()
                            }.onFailure { failure -> error = failure.message ?: "Import failed" }
                        runtime.importBusy = false
                    }
                }) { Icon(CyIcons.Check, null, modifier = Modifier.size(18.dp)); Spacer(Modifier.width(5.dp)); Text(tr("Import", "Importer", "Importar")) }
            },
            dismissButton = { TextButton(onClick = { imported.directory.deleteRecursively(); pending = null }) { Icon(CyIcons.Close, null, modifier = Modifier.size(18.dp)); Spacer(Modifier.width(5.dp)); Text(tr("Cancel", "Annuler", "Cancelar")) } },
            title = { Text(tr("Import artwork", "Importer le dessin", "Importar dibujo")) },
            text = {
                Column(Modifier.heightIn(max = 330.dp).verticalScroll(rememberScrollState())) {
                    Text(imported.rig.name)
                    // The layer count is the rig's total part count, so it includes any retained
                    // or builtin parts.
                    Text("${imported.rig.canvasWidth} × ${imported.rig.canvasHeight} · ${imported.rig.parts.size} ${tr("layers", "calques", "capas")}")
                    Text(
                        when (imported.mode) {
                            "New" -> tr("Creates a separate model.", "Crée un modèle séparé.", "Crea un modelo separado.")
                            "Reimport" -> tr("Updates artwork while preserving matching part IDs and rig bindings. Undo restores the previous model.", "Actualise le dessin en conservant les identifiants et liens correspondants. Annuler restaure le modèle précédent.", "Actualiza el dibujo conservando identificadores y vínculos. Deshacer restaura el modelo anterior.")
                            else -> tr("Adds image layers to the current model.", "Ajoute les calques au modèle actuel.", "Añade capas al modelo actual.")
                        },
                    )
                    // These are the warnings returned by PSD decoding; a plain PNG or JPEG import
                    // has none.
                    imported.warnings.forEach { warning -> Text(warning, style = MaterialTheme.typography.bodySmall) }
                }
            },
        )
    }
    // Any non-blank message keeps this dialog open until it is closed, which resets the message to
    // empty.
    if (error.isNotBlank()) AlertDialog(
        onDismissRequest = { error = "" },
        confirmButton = { TextButton(onClick = { error = "" }) { Text(tr("Close", "Fermer", "Cerrar")) } },
        title = { Text(tr("Import unavailable", "Import impossible", "No se pudo importar")) },
        text = { Text(error) },
    )
}
