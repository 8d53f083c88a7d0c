package app.zenveto.studio.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zenveto.core.doc.Bone3D
import app.zenveto.core.doc.MeshModel3D

// This part of the file holds the body of the rig panel's content: a scrollable column with
// the armature header, the bone list with its selection and parent labels, and the action
// buttons for binding, posing, editing and deleting bones. Members declared in other parts
// that this code calls:
// private fun tr(lang: String, en: String, fr: String, es: String): String
// private fun setAddFlag(addState: MutableState<Boolean>, value: Boolean)
// private fun setEditRestFlag(editRestState: MutableState<Boolean>, value: Boolean)
// private fun getIssue(issueState: MutableState<String>): String
// private fun setIssue(issueState: MutableState<String>, value: String)
// private fun selectBone(onSelect: (String) -> Unit, bone: Bone3D)
// private fun autoBindMesh(onModel: (MeshModel3D) -> Unit, model: MeshModel3D)
// private fun assignVertices(selected: Bone3D?, onModel: (MeshModel3D) -> Unit, model: MeshModel3D, vertices: Set<*>)
// private fun unbindMesh(onModel: (MeshModel3D) -> Unit, model: MeshModel3D)
@Composable
private fun rigPanelContent(
    model: MeshModel3D,
    selected: Bone3D?,
    onSelect: (String) -> Unit,
    onModel: (MeshModel3D) -> Unit,
    vertices: Set<Int>,
    onPose: (String?) -> Unit,
    lang: String,
    onClose: () -> Unit,
    addState: MutableState<Boolean>,
    editRestState: MutableState<Boolean>,
    issueState: MutableState<String>
) {
    // The column scrolls because its height grows with one row per bone.
    Column(Modifier.padding(10.dp).verticalScroll(rememberScrollState())) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(tr(lang, "3D Armature", "Armature 3D", "Armadura 3D"), Modifier.weight(1f))
            NamedIconButton(
                tr(lang, "Close armature", "Fermer l’armature", "Cerrar armadura"),
                onClick = onClose
            ) { Icon(CyIcons.close, null) }
        }
        Text(
            tr(
                lang,
                "3D bones · separate from home-screen 2D rigging",
                "Os 3D · distincts du rigging 2D de l’accueil",
                "Huesos 3D · separados del rigging 2D de inicio"
            ),
            fontSize = 11.sp
        )
        // Bindings are counted against the mesh vertex total, e.g. "3 bones · 120/480 vertices
        // bound".
        Text(
            "${model.rig.bones.size} ${tr(lang, "bones", "os", "huesos")} · ${model.rig.bindings.size}/${model.mesh.vertices.size} ${tr(lang, "vertices bound", "sommets liés", "vértices vinculados")}",
            Modifier.padding(vertical = 8.dp),
            fontSize = 12.sp
        )
        TextButton(
            {
                // Add bone and Edit rest bone both raise the add flag. Only the edit-rest flag
                // tells them apart, so it is cleared here and set here before the add flag.
                setAddFlag(addState, true)
                setEditRestFlag(editRestState, false)
            }
        ) {
            Icon(CyIcons.plus, null, Modifier.size(18.dp))
            Text(
                tr(lang, "Add bone", "Ajouter un os", "Añadir hueso"),
                Modifier.padding(start = 6.dp)
            )
        }
        if (model.rig.bones.isEmpty()) {
            Text(
                tr(
                    lang,
                    "Add a bone, bind the mesh, then pose it.",
                    "Ajoute un os, lie le maillage, puis pose-le.",
                    "Añade un hueso, vincula la malla y crea una pose."
                ),
                fontSize = 12.sp
            )
        }
        for (b in model.rig.bones) {
            // Selection is matched by id, not by object, so a copied Bone3D with the same id still
            // highlights its row.
            Row(
                Modifier.fillMaxWidth().background(
                    if (selected?.id == b.id) Color(0xFF4A4A4A) else Color.Transparent
                ).clickable { selectBone(onSelect, b) }.padding(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(CyIcons.pivot, null, Modifier.size(16.dp))
                Column(Modifier.padding(start = 6.dp)) {
                    Text(b.name, fontSize = 13.sp)
                    // Root bones get no parent line. A parent id with no matching bone shows "↳ "
                    // with an empty name.
                    b.parent?.let { parent ->
                    val p = model.rig.bones.firstOrNull { it.id == parent }?.name.orEmpty()
                    Text(
                        "↳ $p",
                        fontSize = 10.sp
                    ) }
                }
            }
        }
        HorizontalDivider()
        // Auto-binding needs at least one bone.
        TextButton({ autoBindMesh(onModel, model) }, enabled = model.rig.bones.isNotEmpty()) {
            Text(
                tr(
                    lang,
                    "Auto-bind mesh",
                    "Lier le maillage automatiquement",
                    "Vincular malla automáticamente"
                )
            )
        }
        // Manual assignment needs both a selected bone and a non-empty vertex selection.
        TextButton(
            { assignVertices(selected, onModel, model, vertices) },
            enabled = selected != null && vertices.isNotEmpty()
        ) {
            Text(
                tr(
                    lang,
                    "Assign selected vertices",
                    "Assigner les sommets sélectionnés",
                    "Asignar vértices seleccionados"
                )
            )
        }
        Text(
            tr(
                lang,
                "For manual weights: Edit Mode → Vertex, select vertices, then assign.",
                "Pour une liaison manuelle : mode Édition → Sommet, sélectionne puis assigne.",
                "Para pesos manuales: modo Edición → Vértice, selecciona y asigna."
            ),
            fontSize = 10.sp
        )
        // Unbinding is only enabled when some binding exists.
        TextButton({ unbindMesh(onModel, model) }, enabled = model.rig.bindings.isNotEmpty()) {
            Text(
                tr(
                    lang,
                    "Unbind mesh", "Délier le maillage", "Desvincular malla"
                )
            )
        }
        HorizontalDivider()
        TextButton(
            {
                // The bone is selected before posing, so the selection and the posed bone are the
                // same id.
                val boneId = selected
                if (boneId != null) {
                    onSelect(boneId.id)
                    onPose(boneId.id)
                }
            },
            enabled = selected != null
        ) { Text(tr(lang, "Pose bone", "Poser l’os", "Posar hueso")) }
        // Passing null to onPose targets the whole object's transform rather than a bone.
        TextButton({ onPose(null) }) {
            Text(
                tr(
                    lang, "Object animation transform",
                    "Transformation animée de l’objet", "Transformación animada del objeto"
                )
            )
        }
        TextButton(
            {
                // The edit-rest flag is raised alongside the add flag, which marks this as an edit
                // of the selected bone rather than a new one.
                setEditRestFlag(editRestState, true)
                setAddFlag(addState, true)
            },
            enabled = selected != null && model.rig.bindings.isEmpty() && model.animation.keys.isEmpty()
        ) {
            Text(
                tr(
                    lang,
                    "Edit rest bone",
                    "Modifier l’os au repos",
                    "Editar hueso en reposo"
                )
            )
        }
        TextButton({
            val b = selected
            if (b == null) return@TextButton
            // Deleting is refused while anything is bound or keyed, and while another bone names
            // this one as parent. Both cases set the same message in issueState. Otherwise the
            // bone and its pose entries are removed together, so no pose entry points at a missing
            // bone.
            if (model.rig.bindings.isNotEmpty() || model.animation.keys.isNotEmpty()
            ) setIssue(
                issueState,
                tr(
                    lang,
                    "Unbind, remove keys and child bones first.", "Délie le maillage, retire les clés et les os enfants d’abord.",
                    "Desvincula y elimina primero las claves y los huesos hijos."
                )
            ) else if (model.rig.bones.any { it.parent == b.id }) setIssue(
                issueState,
                tr(
                    lang, "Unbind, remove keys and child bones first.", "Délie le maillage, retire les clés et les os enfants d’abord.",
                    "Desvincula y elimina primero las claves y los huesos hijos."
                )
            )
            else onModel(
                model.copy(
                    rig = model.rig.copy(bones = model.rig.bones.filterNot { it.id == b.id }),
                    pose = model.pose.filterNot { it.bone == b.id })
            )
        }, enabled = selected != null) {
            Text(
                tr(
                    lang,
                    "Delete bone", "Supprimer l’os", "Eliminar hueso"
                )
            )
        }
        // An empty issue string means no message is shown.
        if (getIssue(issueState).isNotEmpty()) Text(
            getIssue(
                issueState
            ), color = Color(0xFFFFC988), fontSize = 12.sp
        )
        Text(
            tr(
                lang,
                "FK and nearest-bone weights. IK and weight painting are not available yet.",
                "Cinématique directe et poids de proximité. IK et peinture des poids à venir.",
                "FK y pesos por proximidad. IK y pintura de pesos aún no disponibles."
            ), fontSize = 10.sp
        )
    }
}
