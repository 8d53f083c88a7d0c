/*
 * Bundles the mesh workspace's state into one object that can be passed anywhere a (String) ->
 * Unit callback is expected. The constructor captures the state holders along with a few plain
 * values. Each call to invoke passes every captured field, in declaration order, plus the command
 * string to the top-level NativeMeshWorkspace3D$command function. No state is kept beyond the
 * captured references.
 */
package app.zenveto.studio.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import app.zenveto.core.doc.Mesh3D
import app.zenveto.core.doc.MeshHistory3D
import app.zenveto.core.doc.MeshModel3D
import app.zenveto.core.doc.Sample3D
import app.zenveto.core.doc.SculptBrush3D
import app.zenveto.core.doc.Transform3D

import java.io.File

import kotlinx.coroutines.CoroutineScope

/**
 * Most fields are MutableState or Compose primitive state holders, so the forwarded function reads
 * and writes their current values at call time. By contrast, sampled, dirty, lang, folder, context
 * and vm are fixed when the instance is built. If dirty changes later, invoke still passes the
 * value from construction until a new instance is created.
 */
internal class NativeMeshWorkspaceCommand18(
    private val poseEditor: MutableState<Boolean>,
    private val sculptBefore: MutableState<MeshModel3D?>,
    private val sculptBrush: MutableState<SculptBrush3D>,
    private val view: Suite3DView,
    private val pending: MutableState<MeshPending3D?>,
    private val playing: MutableState<Boolean>,
    private val edit: MutableState<Boolean>,
    private val poseMode: MutableState<Boolean>,
    private val keyPreview: MutableState<Boolean>,
    private val rigPanel: MutableState<Boolean>,
    private val suiteScope: MutableState<String?>,
    private val sculpt: MutableState<Boolean>,
    private val selection: MutableState<Set<Int>>,
    private val sculptSubtract: MutableState<Boolean>,
    private val selectedBone: MutableState<String?>,
    private val model: MutableState<MeshModel3D?>,
    private val sampled: Sample3D?,
    private val busy: MutableState<Boolean>,
    private val poseTarget: MutableState<String?>,
    private val poseBase: MutableState<Sample3D?>,
    private val poseDraft: MutableState<Transform3D?>,
    private val showModels: MutableState<Boolean>,
    private val frame: androidx.compose.runtime.MutableIntState,
    private val viewHistory: MutableState<List<Pair<Int, Boolean>>>,
    private val viewCursor: androidx.compose.runtime.MutableIntState,
    private val history: MutableState<MeshHistory3D?>,
    private val message: MutableState<String?>,
    private val lang: String,
    private val showSidebar: MutableState<Boolean>,
    private val showToolbar: MutableState<Boolean>,
    private val showInspector: MutableState<Boolean>,
    private val pick: MutableState<MeshPick3D?>,
    private val computed: MutableState<MeshPending3D?>,
    private val preview: MutableState<MeshModel3D?>,
    private val coroutine: CoroutineScope,
    private val colour: androidx.compose.runtime.MutableLongState,
    private val colourOpen: MutableState<Boolean>,
    private val saved: MutableState<MeshModel3D?>,
    private val currentFile: MutableState<File?>,
    private val name: MutableState<String>,
    private val visible: MutableState<Boolean>,
    private val dirty: Boolean,
    private val leaveAction: MutableState<(() -> Unit)?>,
    private val folder: File,
    private val models: MutableState<List<MeshLibraryEntry3D>>,
    private val context: Context,
    private val vm: EditorViewModel,
    private val sculptDraft: MutableState<Mesh3D?>
) : (String) -> Unit {

    // Arguments are positional and must match the target function's parameter order exactly.
    // Several of them share a type, such as the many MutableState<Boolean> fields, so swapping two
    // would still compile while handing one flag's state to another parameter. The command string
    // goes last. The target's result becomes this call's result, and overriding the Unit-returning
    // interface requires it to be Unit.
    override fun invoke(command: String) = `NativeMeshWorkspace3D$command`(poseEditor,
            sculptBefore, sculptBrush, view, pending, playing, edit, poseMode,
            keyPreview, rigPanel, suiteScope, sculpt, selection, sculptSubtract, selectedBone, model,
            sampled, busy, poseTarget, poseBase, poseDraft, showModels,
            frame, viewHistory, viewCursor, history, message, lang, showSidebar,
            showToolbar, showInspector, pick, computed, preview, coroutine,
            colour, colourOpen, saved, currentFile, name, visible, dirty, leaveAction,
            folder, models, context, vm, sculptDraft, command)
}
