package app.zenveto.studio.ui

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import app.zenveto.core.doc.Mesh3D
import app.zenveto.core.doc.MeshHistory3D
import app.zenveto.core.doc.MeshModel3D
import app.zenveto.core.doc.Sample3D
import app.zenveto.core.doc.SculptBrush3D
import app.zenveto.core.doc.Transform3D

import java.io.File

import kotlinx.coroutines.CoroutineScope

/** Binds the workspace state to the command handler, which then only needs the command string. */
private fun nativeMeshWorkspace3DCommand(
    poseEditor: MutableState<Boolean>,
    sculptBefore: MutableState<MeshModel3D?>,
    sculptBrush: MutableState<SculptBrush3D>,
    view: Suite3DView,
    pending: MutableState<MeshPending3D?>,
    playing: MutableState<Boolean>,
    edit: MutableState<Boolean>,
    poseMode: MutableState<Boolean>,
    keyPreview: MutableState<Boolean>,
    rigPanel: MutableState<Boolean>,
    suiteScope: MutableState<String>,
    sculpt: MutableState<Boolean>,
    selection: MutableState<Set<Int>>,
    sculptSubtract: MutableState<Boolean>,
    selectedBone: MutableState<String?>,
    model: MutableState<MeshModel3D?>,
    sampled: Sample3D,
    busy: MutableState<Boolean>,
    poseTarget: MutableState<String?>,
    poseBase: MutableState<Sample3D?>,
    poseDraft: MutableState<Transform3D?>,
    showModels: MutableState<Boolean>,
    frame: MutableIntState,
    viewHistory: MutableState<List<Pair<Int, Boolean>>>,
    viewCursor: MutableIntState,
    history: MutableState<MeshHistory3D?>,
    message: MutableState<String?>,
    lang: String,
    showSidebar: MutableState<Boolean>,
    showToolbar: MutableState<Boolean>,
    showInspector: MutableState<Boolean>,
    pick: MutableState<MeshPick3D?>,
    computed: MutableState<MeshPending3D?>,
    preview: MutableState<MeshModel3D?>,
    coroutine: CoroutineScope,
    colour: MutableLongState,
    colourOpen: MutableState<Boolean>,
    saved: MutableState<MeshModel3D?>,
    currentFile: MutableState<File?>,
    name: MutableState<String>,
    visible: MutableState<Boolean?>,
    dirty: Boolean,
    leaveAction: MutableState<(() -> Unit)?>,
    folder: File,
    models: MutableState<List<MeshLibraryEntry3D>>,
    context: Context,
    vm: EditorViewModel,
    sculptDraft: MutableState<Mesh3D?>,
): (String) -> Unit = {
    command(
        poseEditor, sculptBefore, sculptBrush, view, pending, playing, edit, poseMode, keyPreview, rigPanel,
        suiteScope, sculpt, selection, sculptSubtract, selectedBone, model, sampled, busy, poseTarget, poseBase,
        poseDraft, showModels, frame, viewHistory, viewCursor, history, message, lang, showSidebar, showToolbar,
        showInspector, pick, computed, preview, coroutine, colour, colourOpen, saved, currentFile, name, visible,
        dirty, leaveAction, folder, models, context, vm, sculptDraft, it,
    )
}
