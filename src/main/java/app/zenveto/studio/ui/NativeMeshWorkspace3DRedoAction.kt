/*
 * Wraps the redo command as a no-argument callback whose fields carry the sculpt, model,
 * view-history, playback, selection and history states. Each call forwards them to the top-level
 * redo function in the same order and with the same types the undo wrapper uses.
 */
package app.zenveto.studio.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import app.zenveto.core.doc.Mesh3D
import app.zenveto.core.doc.MeshHistory3D
import app.zenveto.core.doc.MeshModel3D

internal class NativeMeshWorkspace3DRedoAction(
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
        // Mutable holders are forwarded, so redo reads current values and can store its results in
        // them; lang is the string captured at construction and does not follow later language
        // changes.
        redo(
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
