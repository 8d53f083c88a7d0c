/*
 * Wraps a fixed set of workspace state holders and flags into a no-argument function object, so a
 * back request can be handed around as a plain () -> Unit. Invoking it forwards every captured
 * value, in constructor order, to the file-level back function.
 */
package app.zenveto.studio.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import app.zenveto.core.doc.Mesh3D
import app.zenveto.core.doc.MeshHistory3D
import app.zenveto.core.doc.MeshModel3D

import kotlin.Pair

/**
 * The MutableState holders are read by back at call time, but dirty and lang are plain values
 * fixed when the instance is built.
 */
private class NativeMeshWorkspace3DBackAction(
    private val close: () -> Unit,
    private val sculptBefore: MutableState<MeshModel3D?>,
    private val sculptDraft: MutableState<Mesh3D?>,
    private val model: MutableState<MeshModel3D?>,
    private val viewHistory: MutableState<List<Pair<Int, Boolean>>>,
    private val viewCursor: MutableIntState,
    private val frame: MutableIntState,
    private val keyPreview: MutableState<Boolean>,
    private val history: MutableState<MeshHistory3D>,
    private val message: MutableState<String>,
    private val lang: String,
    private val poseEditor: MutableState<Boolean>,
    private val rigPanel: MutableState<Boolean>,
    private val pending: MutableState<MeshPending3D?>,
    private val suiteScope: MutableState<String?>,
    private val showModels: MutableState<Boolean>,
    private val dirty: Boolean,
    private val leaveAction: MutableState<(() -> Unit)?>
) : () -> Unit {
    /**
     * Argument order must match back's parameter list exactly.
     */
    override fun invoke() = back(close, sculptBefore, sculptDraft, model, viewHistory, viewCursor, frame, keyPreview, history, message, lang, poseEditor, rigPanel, pending, suiteScope, showModels, dirty, leaveAction)
}
