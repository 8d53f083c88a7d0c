/*
 * Wraps the undo command as a no-argument callback. Its fourteen constructor parameters match the
 * redo wrapper's one for one, so both actions can be built from the same set of workspace states.
 */
package app.zenveto.studio.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import app.zenveto.core.doc.Mesh3D
import app.zenveto.core.doc.MeshHistory3D
import app.zenveto.core.doc.MeshModel3D

internal class NativeMeshWorkspace3DUndoAction(
    private val sculptBeforeState: MutableState<MeshModel3D?>,
    private val sculptDraftState: MutableState<Mesh3D?>,
    private val modelState: MutableState<MeshModel3D>,
    private val viewHistoryState: MutableState<List<Pair<Int, Boolean>>>,
    private val viewCursorState: MutableIntState,
    private val frameState: MutableIntState,
    private val keyPreviewState: MutableState<Boolean?>,
    private val historyState: MutableState<MeshHistory3D>,
    private val messageState: MutableState<String?>,
    private val lang: String,
    private val playingState: MutableState<Boolean>,
    private val pendingState: MutableState<MeshPending3D?>,
    private val nameState: MutableState<String?>,
    private val selectionState: MutableState<Set<Int>>,
) : () -> Unit {
    override operator fun invoke() {
        // State holders rather than snapshots are passed, so undo acts on current values and can
        // write into them, including the draft and history states; only lang is a value frozen
        // when the instance is created.
        undo(
            sculptBeforeState,
            sculptDraftState,
            modelState,
            viewHistoryState,
            viewCursorState,
            frameState,
            keyPreviewState,
            historyState,
            messageState,
            lang,
            playingState,
            pendingState,
            nameState,
            selectionState,
        )
    }
}
