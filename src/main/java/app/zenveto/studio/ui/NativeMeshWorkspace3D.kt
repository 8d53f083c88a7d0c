/*
 * Runs a standalone mesh editor in which every edit goes through a MeshHistory3D. The header and
 * the viewport menus send command names to one local dispatcher. It runs mesh operations through
 * record, so each success becomes a history step and each failure becomes an on-screen message.
 * The model state mirrors history.current, and it is what the viewport draws. The selection holds
 * indices of faces, edges or vertices, depending on the pick mode, so it is cleared whenever the
 * mesh or the pick kind changes.
 */
package app.zenveto.studio.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

import app.zenveto.core.doc.Mesh3D
import app.zenveto.core.doc.MeshHistory3D
import app.zenveto.core.doc.MeshModel3D
import app.zenveto.core.doc.MeshOps3D

/**
 * The native 3D mesh workspace: the header and the viewport menus over the mesh viewport, with
 * the mesh commands of the menus, selection, undo and redo. Back closes it.
 */
@Composable
fun NativeMeshWorkspace3D(vm: EditorViewModel, lang: String, close: () -> Unit) {
    // The view object is created once for this composition and handed to the header, menus and
    // viewport below through LocalSuite3DView.
    val view = remember { Suite3DView() }
    var history by remember { mutableStateOf(MeshHistory3D(MeshModel3D())) }
    // model is kept as its own state and is reassigned from history.current after every change.
    // The result of history.apply is not used, so reading history.current is how the new model is
    // obtained.
    var model by remember { mutableStateOf(history.current) }
    var edit by remember { mutableStateOf(false) }
    var pick by remember { mutableStateOf(MeshPick3D.Face) }
    var selection by remember { mutableStateOf(emptySet<Int>()) }
    var message by remember { mutableStateOf<String?>(null) }
    // Applies an edit to the model through the history; a failed edit leaves the model as it was.
    fun record(operation: (Mesh3D) -> Mesh3D) {
        // On success the selection is cleared, because stored indices may not name the same
        // elements after the mesh changes. The message is cleared too, so a stale error goes away.
        runEditResult(model, operation).onSuccess { next ->
            history.apply(next)
            model = history.current
            selection = emptySet()
            message = null
        }.onFailure { message = it.message }
    }
    // Face edits run on the selected faces from the highest index down, so earlier indices stay valid.
    fun faces(operation: (Mesh3D, Int) -> Mesh3D) {
        // In Edge or Vertex pick mode, or with nothing selected, face commands do nothing.
        if (pick != MeshPick3D.Face || selection.isEmpty()) return
        // The whole fold runs inside one record, so all selected faces change in a single history
        // step. For example, selection {2, 7} applies the operation to face 7 first and then to
        // face 2.
        record { mesh -> selection.sortedDescending().fold(mesh, operation) }
    }
    fun command(cmd: String) {
        // Names not listed here are ignored. Undo and Redo clear the selection but leave any error
        // message shown.
        when (cmd) {
            "Undo" -> { model = history.undo(); selection = emptySet() }
            "Redo" -> { model = history.redo(); selection = emptySet() }
            "Subdivide" -> record(MeshOps3D::subdivide)
            "Subdivision Surface" -> record(MeshOps3D::subdivisionSurface)
            "Triangulate" -> record(MeshOps3D::triangulate)
            "Flip Normals" -> record(MeshOps3D::flipNormals)
            "Mirror" -> record { MeshOps3D.mirror(it, 0) }
            "Delete" -> faces(MeshOps3D::deleteFace)
            "Extrude Faces" -> faces { mesh, face -> MeshOps3D.extrudeFace(mesh, face, 0.25) }
            "Inset Faces" -> faces { mesh, face -> MeshOps3D.insetFace(mesh, face, 0.25) }
        }
    }
    vm.platform?.HandleBack(true, close)
    CompositionLocalProvider(LocalSuite3DView provides view) {
        Column(Modifier.fillMaxSize().background(Color(0xFF303030))) {
            // The header uses the same dispatcher as the menus, so Undo, Redo and the mesh
            // commands behave the same from either place.
            Suite3DHeader(lang, ::command) {}
            NativeViewportMenus3D(
                lang, edit, pick,
                onEdit = { edit = it; selection = emptySet() },
                onPick = { pick = it; selection = emptySet() },
                onSelectAll = {
                    val mesh = model.mesh
                    selection = when (pick) { MeshPick3D.Face -> mesh.faces.indices; MeshPick3D.Edge -> mesh.edges().indices; MeshPick3D.Vertex -> mesh.vertices.indices }.toSet()
                },
                onDeselect = { selection = emptySet() },
                onNew = {
                    history = MeshHistory3D(MeshModel3D())
                    model = history.current
                    selection = emptySet()
                },
                onCommand = ::command,
                onTools = {},
                onSidebar = {},
                onToolbar = {},
                enabled = true,
            )
            // A tap toggles the tapped index in the selection, whatever kind of element the
            // current pick mode uses.
            NativeMeshViewport3D(model, edit, pick, selection, edit, true, Modifier.weight(1f).fillMaxWidth()) { index ->
                selection = if (index in selection) selection - index else selection + index
            }
            message?.let { Text(it, color = Color.White) }
        }
    }
}
