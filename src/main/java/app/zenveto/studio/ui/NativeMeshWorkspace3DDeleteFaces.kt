/*
 * Packages the delete-faces command as a no-argument callback. The constructor captures fourteen
 * state holders, a CoroutineScope and the language string, and each call hands all sixteen, in
 * declaration order, to the top-level deleteFaces function.
 */
package app.zenveto.studio.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import app.zenveto.core.doc.MeshHistory3D
import app.zenveto.core.doc.MeshModel3D

import kotlinx.coroutines.CoroutineScope

/**
 * Implementing () -> Unit lets an instance stand wherever a plain callback is expected.
 */
internal class NativeMeshWorkspace3DDeleteFaces(
    private val modelState: MutableState<MeshModel3D>,
    private val lang: String,
    private val messageState: MutableState<String?>,
    private val poseEditorState: MutableState<Boolean>,
    private val editState: MutableState<Boolean>,
    private val pickState: MutableState<MeshPick3D>,
    private val selectionState: MutableState<Set<Int>>,
    private val scope: CoroutineScope,
    private val busyState: MutableState<Boolean>,
    private val pendingState: MutableState<MeshPending3D?>,
    private val playingState: MutableState<Boolean>,
    private val viewHistoryState: MutableState<List<Pair<Int, Boolean>>>,
    private val viewCursorState: MutableIntState,
    private val frameState: MutableIntState,
    private val keyPreviewState: MutableState<Boolean?>,
    private val historyState: MutableState<MeshHistory3D>,
) : () -> Unit {
    override operator fun invoke() {
        // The holders are passed rather than their values, so deleteFaces sees each state as it is
        // at call time and can write back into it; lang is fixed when the instance is built.
        deleteFaces(
            modelState,
            lang,
            messageState,
            poseEditorState,
            editState,
            pickState,
            selectionState,
            scope,
            busyState,
            pendingState,
            playingState,
            viewHistoryState,
            viewCursorState,
            frameState,
            keyPreviewState,
            historyState,
        )
    }
}
