/*
 * Maps key-down events in the mesh workspace to state toggles and to the file-level record, undo,
 * redo, save, start and deleteFaces functions, and reports whether the event was consumed. The
 * when branches in handle form a priority chain. A busy flag blocks everything. An open pose
 * editor answers only Escape. A pending operation answers only Escape or Enter. Only after these
 * checks are undo, save and the single-letter shortcuts considered. All state is shared through
 * the MutableState holders passed in, so each event sees current values.
 */
package app.zenveto.studio.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import app.zenveto.core.doc.Mesh3D
import app.zenveto.core.doc.MeshHistory3D
import app.zenveto.core.doc.MeshModel3D

import java.io.File

import kotlin.Pair

import kotlinx.coroutines.CoroutineScope

// Keyboard shortcuts for the mesh workspace; returns true when the key press is consumed.
private class NativeMeshWorkspace3DKeyHandler(
    private val busy: MutableState<Boolean>,
    private val poseEditor: MutableState<Boolean>,
    private val pending: MutableState<MeshPending3D?>,
    private val computed: MutableState<MeshPending3D?>,
    private val preview: MutableState<MeshModel3D?>,
    private val model: MutableState<MeshModel3D?>,
    private val viewHistory: MutableState<List<Pair<Int, Boolean>>>,
    private val viewCursor: MutableIntState,
    private val frame: MutableIntState,
    private val keyPreview: MutableState<Boolean>,
    private val history: MutableState<MeshHistory3D>,
    private val message: MutableState<String>,
    private val sculptBefore: MutableState<MeshModel3D?>,
    private val sculptDraft: MutableState<Mesh3D?>,
    private val lang: String,
    private val playing: MutableState<Boolean>,
    private val name: MutableState<String>,
    private val selection: MutableState<Set<Int>>,
    private val folder: File,
    private val currentFile: MutableState<File?>,
    private val saved: MutableState<MeshModel3D?>,
    private val models: MutableState<List<MeshLibraryEntry3D>>,
    private val showSidebar: MutableState<Boolean>,
    private val showToolbar: MutableState<Boolean>,
    private val poseMode: MutableState<Boolean>,
    private val edit: MutableState<Boolean>,
    private val pick: MutableState<MeshPick3D>,
    private val coroutine: CoroutineScope,
) : (KeyEvent) -> Boolean {
    /**
     * Delegates to handle so an instance has the (KeyEvent) -> Boolean shape of Compose key
     * callbacks.
     */
    override fun invoke(event: KeyEvent): Boolean = handle(event)

    private fun handle(event: KeyEvent): Boolean {
        // Only KeyDown is handled, and any other event type returns false, so a shortcut does not
        // fire again on key release.
        val ks = if (event.type == KeyEventType.KeyDown) {
            when {
                // While busy, returns false so the event is left unconsumed and no branch runs,
                // not even save or undo.
                busy.value -> false
                // With the pose editor open, Escape closes it and every other key falls to the
                // next branch unconsumed, so workspace shortcuts cannot change the model beneath
                // it.
                event.key == Key.Escape && poseEditor.value -> {
                    poseEditor.value = false
                    true
                }
                poseEditor.value -> false
                // Escape discards the pending operation without recording anything.
                event.key == Key.Escape && pending.value != null -> {
                    pending.value = null
                    true
                }
                // Enter commits only when computed equals pending, so a preview computed for an
                // earlier pending value is never recorded. Otherwise Enter falls through and is
                // ignored.
                event.key == Key.Enter && pending.value != null && pending.value == computed.value -> {
                    // If preview is null, nothing is recorded, yet pending is still cleared and
                    // the key is consumed.
                    preview.value?.let { mesh -> record(model, viewHistory, viewCursor, frame, keyPreview, history, message, mesh) }
                    pending.value = null
                    true
                }
                // Any other key while an operation is pending is left unconsumed.
                pending.value != null -> false
                // Shift selects the direction: Ctrl+Z undoes and Ctrl+Shift+Z redoes.
                event.isCtrlPressed && event.key == Key.Z -> {
                    if (event.isShiftPressed) redo(sculptBefore, sculptDraft, model, viewHistory, viewCursor, frame, keyPreview, history, message, lang, playing, pending, name, selection) else undo(sculptBefore, sculptDraft, model, viewHistory, viewCursor, frame, keyPreview, history, message, lang, playing, pending, name, selection)
                    true
                }
                // This branch sits above the plain S branch, so with Ctrl held, S saves instead of
                // starting Scale.
                event.isCtrlPressed && event.key == Key.S -> {
                    save(folder, busy, pending, poseEditor, sculptBefore, lang, message, model, name, currentFile, viewHistory, viewCursor, frame, keyPreview, history, saved, models)
                    true
                }
                // Remaining Ctrl or Alt combinations are not consumed, which keeps chords such as
                // Ctrl+G or Alt+N out of the single-letter branches below.
                event.isCtrlPressed || event.isAltPressed -> false
                event.key == Key.N -> {
                    showSidebar.value = !showSidebar.value
                    true
                }
                event.key == Key.T -> {
                    showToolbar.value = !showToolbar.value
                    true
                }
                // Tab always leaves pose mode, flips edit mode and empties the selection.
                event.key == Key.Tab -> {
                    poseMode.value = false
                    edit.value = !edit.value; selection.value = emptySet(); true
                }
                // One, Two and Three force edit mode and pick vertex, edge or face. The selection
                // is emptied on every press, even when the same pick is chosen again.
                event.key == Key.One -> {
                    edit.value = true; pick.value = MeshPick3D.Vertex; selection.value = emptySet(); true
                }
                event.key == Key.Two -> {
                    edit.value = true; pick.value = MeshPick3D.Edge; selection.value = emptySet(); true
                }
                event.key == Key.Three -> {
                    edit.value = true; pick.value = MeshPick3D.Face; selection.value = emptySet(); true
                }
                event.key == Key.G -> { start(busy, poseEditor, model, lang, message, playing, pending, edit, pick, selection, computed, preview, "Move"); true }
                event.key == Key.R -> { start(busy, poseEditor, model, lang, message, playing, pending, edit, pick, selection, computed, preview, "Rotate"); true }
                event.key == Key.S -> { start(busy, poseEditor, model, lang, message, playing, pending, edit, pick, selection, computed, preview, "Scale"); true }
                event.key == Key.E -> { start(busy, poseEditor, model, lang, message, playing, pending, edit, pick, selection, computed, preview, "Extrude"); true }
                event.key == Key.I -> { start(busy, poseEditor, model, lang, message, playing, pending, edit, pick, selection, computed, preview, "Inset"); true }
                // X and Delete both call deleteFaces, and the key is consumed whatever deleteFaces
                // does.
                event.key == Key.X || event.key == Key.Delete -> { deleteFaces(model, lang, message, poseEditor, edit, pick, selection, coroutine, busy, pending, playing, viewHistory, viewCursor, frame, keyPreview, history); true }
                else -> false
            }
        } else false
        // False means the event was not consumed.
        return ks
    }
}
