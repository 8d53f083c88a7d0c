package app.zenveto.studio.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext

@Composable
private fun RiggingWorkspaceBody(vm: EditorViewModel, lang: String, close: () -> Unit) {
    var showFox by remember { mutableStateOf(false) }
    // One runtime per composition, remembered across recompositions and shared with the child
    // panels and dialogs.
    val runtime = remember { PuppetRuntime() }
    val context = LocalContext.current
    var modelOpen by remember { mutableStateOf(false) }
    var showAbout by remember { mutableStateOf(false) }
    // A completed import shows the fox, which allows playback once the mode is "Animation".
    PuppetImport2D(runtime, lang) { showFox = true }
    PuppetParameterDialogs2D(runtime)
    PuppetPhysicsPanel2D(runtime)
    PuppetPhysicsPlayback2D(runtime)
    // Back cancels pending authoring; otherwise it closes, persisting a loaded model first.
    vm.platform?.HandleBack(!runtime.captureActive) {
        when {
            runtime.pendingAuthoring -> runtime.cancelAuthoring()
            // A null persist callback counts as success here, so the workspace still closes.
            runtime.loaded -> if (runtime.persist?.invoke() != false) close() // stays open only if persisting fails
            else -> close()
        }
    }
    val parts = tr(lang, "Parts", "Pièces", "Partes")
    val deformers = tr(lang, "Deformers", "Déformateurs", "Deformadores")
    val parameters = tr(lang, "Parameters", "Paramètres", "Parámetros")
    var browser by remember { mutableStateOf(false) }
    var openMenu by remember { mutableStateOf<String?>(null) } // an open top-level menu drop-down
    // "Modeling" or "Animation"; focusing the Timeline or Scene panel switches to "Animation".
    var modeType by remember { mutableStateOf("Modeling") }
    // Playback runs only in "Animation" while the fox is shown.
    PuppetPlayback2D(runtime, modeType == "Animation" && showFox)
    // Keyed on focusPanel, so this reruns on every focus change; it only ever switches to
    // "Animation", and focusing other panels leaves the mode unchanged.
    LaunchedEffect(runtime.focusPanel) {
        if (setOf("Timeline", "Scene").contains(runtime.focusPanel)) {
            modeType = "Animation"
        }
    }
    if (modelOpen) {
        AlertDialog(
            onDismissRequest = { modelOpen = false },
            confirmButton = { TextButton(onClick = { modelOpen = false }) { Text(tr(lang, "Close", "Fermer", "Cerrar")) } },
            title = { Text(tr(lang, "Open native model", "Ouvrir un modèle natif", "Abrir modelo nativo")) },
            text = { NativeModelPicker(context, runtime, lang) { modelOpen = false; showFox = false } },
        )
    }
    if (showAbout) {
        AlertDialog(
            onDismissRequest = { showAbout = false },
            confirmButton = { TextButton(onClick = { showAbout = false }) { Text(tr(lang, "Close", "Fermer", "Cerrar")) } },
            title = { Text("Zenveto Studio") },
            text = { Text("Rigging workspace") },
        )
    }
    CompositionLocalProvider(LocalPuppetRuntime provides runtime, LocalPuppetLanguage provides lang) {
    }
}
