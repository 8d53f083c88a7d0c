package app.zenveto.studio.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.zenveto.core.doc.Document
import app.zenveto.core.doc.ProjectLibrary
import kotlinx.coroutines.CoroutineScope
import java.io.File

/**
 * Export, Select and Share buttons for one library entry; all dialog and progress state is owned
 * by the caller.
 */
@Composable
private fun FlowRowScope.DrawingActions(
    doc: Document,
    lang: String,
    secondary: ButtonColors,
    pendingExportId: MutableState<String?>,
    entry: ProjectLibrary.Entry,
    saveImage: ManagedActivityResultLauncher<String, Uri?>,
    imageMessage: MutableState<String>,
    failedMessage: String,
    scope: CoroutineScope,
    context: Context,
    vm: EditorViewModel,
    doneMessage: String,
    preparingImage: MutableState<Boolean>,
    choosingDrawing: MutableState<Boolean>,
) {
    // Export: remember which entry is being saved, then ask for a PNG target file.
    PreviewAction(
        icon = CyIcons.Export,
        label = lang.starText("Export", "Exporter", "Exportar"),
        colors = secondary,
        enabled = !preparingImage.value && pendingExportId.value == null,
        onClick = {
            pendingExportId.value = entry.id
            try {
                saveImage.launch(ExportFlow.fileName(doc, ExportKind.Png))
            } catch (_: Exception) {
                // Clear the pending id if the picker cannot launch; otherwise Export and Share
                // stay disabled, because both require it to be null.
                pendingExportId.value = null
                imageMessage.value = failedMessage
            }
        },
    )
    PreviewAction(
        icon = CyIcons.Select,
        label = lang.starText("Select", "Choisir", "Elegir"),
        colors = secondary,
        onClick = { choosingDrawing.value = true },
    )
    // Uses the same enabled rule as Export, so a share cannot start while an image is being
    // prepared or an export is pending.
    PreviewAction(
        icon = CyIcons.Share,
        label = lang.starText("Share", "Partager", "Compartir"),
        colors = secondary,
        enabled = !preparingImage.value && pendingExportId.value == null,
        onClick = {
            outputImage(
                scope = scope,
                busy = preparingImage,
                message = imageMessage,
                context = context,
                doneMessage = doneMessage,
                failedMessage = failedMessage,
                vm = vm,
                doc = doc,
                uri = null,
            )
        },
    )
}

@Composable
private fun FlowRowScope.AuditActions(
    showExplanation: MutableState<Boolean>,
    primary: ButtonColors,
    secondary: ButtonColors,
    lang: String,
) {
    Button(
        onClick = {},
        enabled = false,
        colors = primary,
    ) {
        Text("GIF")
    }
    TextButton(
        onClick = { showExplanation.value = !showExplanation.value },
        colors = secondary,
    ) {
        Text(lang.starText("Why?", "Pourquoi ?", "¿Por qué?"))
    }
}

/**
 * Playback controls; index, fraction and speed are shared with the caller.
 */
@Composable
private fun FlowRowScope.ArtworkActions(
    playing: MutableState<Boolean>,
    index: MutableState<Int>,
    files: MutableState<List<File>>,
    fraction: MutableState<Double>,
    primary: ButtonColors,
    secondary: ButtonColors,
    speed: MutableState<Int>,
    lang: String,
) {
    Button(
        onClick = {
            if (playing.value) {
                playing.value = false
            } else {
                // Restart from the first frame when playback is stopped or has reached the end.
                if (index.value < 0 || index.value >= files.value.lastIndex) {
                    // With five files lastIndex is 4, so index 4 (last frame) or -1 resets to
                    // frame 0 before playing. With an empty list lastIndex is -1, so every Play
                    // resets to 0.
                    fraction.value = 0.0
                    index.value = 0
                }
                playing.value = true
            }
        },
        colors = primary,
    ) {
        Text(
            if (playing.value) lang.starText("Pause", "Pause", "Pausa")
            else lang.starText("Play", "Lire", "Reproducir")
        )
    }
    // Index -1 falls under Play's reset check, so the next Play starts again from frame 0.
    TextButton(
        onClick = {
            playing.value = false
            index.value = -1
        },
        colors = secondary,
    ) {
        Text(lang.starText("Artwork", "Dessin", "Dibujo"))
    }
    // Cycles the playback speed through 1×, 2× and 4×.
    TextButton(
        onClick = { speed.value = if (speed.value == 4) 1 else speed.value * 2 },
        colors = secondary,
    ) {
        Text("${speed.value}×")
    }
}
