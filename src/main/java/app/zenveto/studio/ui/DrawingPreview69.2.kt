/*
 * Shows one library drawing in a preview screen. Back and close first stop film playback, the edit
 * menu opens the entry for editing, and accessibility actions step to the neighbouring entries in
 * projects69. PNG export works in two steps: the entry id is saved, the system create-document
 * picker returns a Uri, and the callback finds the drawing again in vm.projects before rendering
 * it. Export progress and its result reach DrawingPreviewScreen through preparingImage and
 * imageMessage.
 */
package app.zenveto.studio.ui

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts.CreateDocument
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import app.zenveto.core.doc.Document
import app.zenveto.core.doc.DrawingJournal69
import app.zenveto.core.doc.ProjectLibrary
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
private fun DrawingPreview69(
    vm: EditorViewModel,
    entry: ProjectLibrary.Entry,
    projects69: List<ProjectLibrary.Entry>,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val savedMessage = stringResource(R.string.image_saved)
    val failedMessage = stringResource(R.string.image_failed)
    var choosingDrawing by remember { mutableStateOf(false) }
    // Saveable so the id outlives activity recreation while the picker is open; the other state
    // here starts over instead.
    var pendingExportId by rememberSaveable { mutableStateOf<String?>(null) }
    var preparingImage by remember { mutableStateOf(false) }
    var imageMessage by remember { mutableStateOf<String?>(null) }

    // Renders the drawing off the main thread. A returned file is shared; otherwise the
    // image was written to saveTo and the saved message is shown.
    fun outputImage(drawing: Document, saveTo: Uri) {
        preparingImage = true
        // Clears any earlier result so a stale saved or failed message isn't shown during the new
        // render.
        imageMessage = null
        scope.launch {
            try {
                val image: File? = withContext(Dispatchers.IO) {
                    Exporter.renderPng(context, drawing, vm, saveTo)
                }
                if (image != null) {
                    Exporter.share(context, image, ExportKind.Png.mime)
                } else {
                    imageMessage = savedMessage
                }
            } catch (e: CancellationException) {
                // Rethrown so cancelling the coroutine, for example when the composable leaves and
                // scope is cancelled, isn't reported as a failed export.
                throw e
            } catch (e: Exception) {
                imageMessage = failedMessage
            } finally {
                // Runs on success, failure and cancellation, so the progress state can't stay
                // stuck on.
                preparingImage = false
            }
        }
    }

    // The picker proposes the file name passed to launch and returns the chosen Uri, or null if
    // the user backed out.
    val exportImage = rememberLauncherForActivityResult(CreateDocument(ExportKind.Png.mime)) { saveTo ->
        val exportId = pendingExportId
        // Cleared before the lookup so a later callback can't reuse an old id.
        pendingExportId = null
        // Looked up by id in the view model's current list rather than taken from entry, so the
        // export renders the drawing as it is now; a null or unknown id gives null.
        val drawing = vm.projects.firstOrNull { it.id == exportId }?.doc
        // A null Uri means the picker was cancelled, which shows no message.
        if (saveTo != null) {
            if (drawing != null) {
                outputImage(drawing, saveTo)
            } else {
                // The entry is gone from vm.projects by the time the picker returns.
                imageMessage = failedMessage
            }
        }
    }
    val previousLabel = stringResource(R.string.preview_action_previous)
    val nextLabel = stringResource(R.string.preview_action_next)
    // Gives -1 when entry isn't in projects69.
    val position = projects69.indexOfFirst { it.id == entry.id }
    // With position 0 or -1 the index is negative, so getOrNull gives no previous entry.
    val previous = projects69.getOrNull(position - 1)
    // Guarded because for position -1, position + 1 is 0 and would wrongly pick the first entry.
    val next = if (position >= 0) projects69.getOrNull(position + 1) else null

    var info by remember { mutableStateOf<DrawingJournal69.Info?>(null) }
    var files by remember { mutableStateOf<List<File>>(emptyList()) }
    // -1 means nothing is on film; onClose relies on this value.
    var index by remember { mutableStateOf(-1) }
    var fraction by remember { mutableStateOf(0.0) }
    var segment by remember { mutableStateOf<Pair<Document, Document>?>(null) }
    var loadedIndex by remember { mutableStateOf(-1) }
    var held by remember { mutableStateOf<Document?>(null) }
    var playing by remember { mutableStateOf(false) }
    var speed by remember { mutableStateOf(1) }
    var failed by remember { mutableStateOf(false) }
    var showExplanation by remember { mutableStateOf(false) }

    // Closing first stops film playback; only when nothing is on film does it leave the preview.
    val onClose = {
        if (!playing && index < 0) {
            // Clearing the preview entry is what leaves the preview.
            vm.setPreviewEntry69(null)
        } else {
            playing = false
            // Resetting both is what lets the next close actually leave.
            index = -1
        }
    }
    // The system back gesture goes through the same two-stage close as the close button.
    BackHandler(onBack = onClose)

    DrawingPreviewScreen(
        entry = entry,
        files = files,
        index = index,
        playing = playing,
        speed = speed,
        preparingImage = preparingImage,
        imageMessage = imageMessage,
        onExportImage = {
            pendingExportId = entry.id
            exportImage.launch("${entry.title}.png")
        },
        onClose = onClose,
        actions = {
            var editMenu by remember { mutableStateOf(false) }
            IconButton(onClick = { editMenu = true }) {
                Icon(Icons.Filled.Edit, contentDescription = null)
            }
            DropdownMenu(expanded = editMenu, onDismissRequest = { editMenu = false }) {
                // The menu is closed before opening the editor so it doesn't stay expanded.
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.preview_edit)) },
                    onClick = {
                        editMenu = false
                        vm.openForEditing(entry)
                    },
                )
            }
        },
        modifier = Modifier.semantics {
            // An action is added only for a neighbour that exists, so the first and last entries
            // offer one direction.
            customActions = buildList {
                previous?.let {
                    add(CustomAccessibilityAction(previousLabel) {
                        vm.previewProject69(it)
                        // True reports the action as handled.
                        true
                    })
                }
                next?.let {
                    add(CustomAccessibilityAction(nextLabel) {
                        vm.previewProject69(it)
                        true
                    })
                }
            }
        }.testTag("preview_pager"),
    )
}
