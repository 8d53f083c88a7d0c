package app.zenveto.studio.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.zenveto.core.doc.MeshModel3D
import app.zenveto.core.doc.V3

// Rig panel: bone list and tools, plus a dialog to add a new bone or edit the rest pose of the selected one.
@Composable
fun NativeRigPanel3D(
    model: MeshModel3D,
    lang: String,
    selectedId: String?,
    vertices: Set<Int>,
    onSelect: (String) -> Unit,
    onModel: (MeshModel3D) -> Unit,
    onPose: (String) -> Unit,
    onClose: () -> Unit,
) {
    // Falls back to the first bone when selectedId is null or matches no bone, so selected is null
    // only when the rig has no bones.
    val selected = model.rig.bones.find { it.id == selectedId } ?: model.rig.bones.firstOrNull()
    var addBone by remember { mutableStateOf(false) }
    var editRest by remember { mutableStateOf(false) }
    var issue by remember { mutableStateOf("") }
    Surface(modifier = Modifier.width(310.dp).fillMaxHeight(), color = Color(0xF52A2A2A)) {
        RigPanelContent(
            model = model,
            selected = selected,
            onSelectBone = onSelect,
            onModel = onModel,
            selectedWeightVertices = vertices,
            onPosePreview = onPose,
            lang = lang,
            onClose = onClose,
            addBone = addBone,
            onAddBone = { addBone = it },
            editRest = editRest,
            onEditRest = { editRest = it },
            issue = issue,
            onIssue = { issue = it },
        )
    }
    // One dialog serves both adding a bone and editing the rest pose; editRest picks the mode. Its
    // remembered state leaves composition when addBone turns false, so each opening starts fresh.
    if (addBone) {
        // When editing the rest pose, the dialog starts from the selected bone's values
        val restSelected = selected.takeIf { editRest }
        // The default name counts existing bones, so a rig with 3 bones suggests "Bone 4".
        var name by remember { mutableStateOf(restSelected?.name ?: "Bone ${model.rig.bones.size + 1}") }
        // Parenting is offered by default only when adding and a bone exists.
        var parented by remember { mutableStateOf(!editRest && selected != null) }
        // A new bone starts at the selected bone's tail so it chains on. With no bones it runs
        // from (0, -1, 0) to (0, 1, 0), a length of 2.
        val head = restSelected?.head ?: selected?.tail ?: V3(0.0, -1.0, 0.0)
        val tail = restSelected?.tail ?: head + V3(0.0, 2.0, 0.0)
        // Fields stay as strings so partial input such as "-" survives typing. The order is head
        // x, y, z, then tail x, y, z.
        val values = remember {
            mutableStateListOf(head.x.toString(), head.y.toString(), head.z.toString(), tail.x.toString(), tail.y.toString(), tail.z.toString())
        }
        var rejected by remember { mutableStateOf(false) }
        AlertDialog(
            onDismissRequest = { addBone = false },
            confirmButton = {
                rigPanelEditorConfirmButton(restSelected, selected, model, onModel, onSelect, values, name, { name = it }, editRest, { editRest = it }, parented, { parented = it }, { addBone = it }, rejected, { rejected = it }, lang)
            },
            dismissButton = { TextButton(onClick = { addBone = false }) { Text(tr(lang, "Cancel", "Annuler", "Cancelar")) } },
            title = { Text(tr(lang, if (editRest) "Edit rest bone" else "Add 3D bone", if (editRest) "Modifier l’os au repos" else "Ajouter un os 3D", if (editRest) "Editar hueso en reposo" else "Añadir hueso 3D")) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    OutlinedTextField(name, { name = it }, label = { Text(tr(lang, "Name", "Nom", "Nombre")) }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                    Text("${V3(values[0].toDoubleOrNull() ?: 0.0, values[1].toDoubleOrNull() ?: 0.0, values[2].toDoubleOrNull() ?: 0.0).length()} ${tr(lang, "units", "unités", "unidades")}", color = TextSecondary)
                    // Hidden when the rig has no bones, which also makes selected non-null inside.
                    if (selected != null) Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                        Checkbox(parented, { parented = it })
                        Column(Modifier.weight(1f)) {
                            Text(tr(lang, "Parent to selected bone", "Parenter à l’os sélectionné", "Vincular a hueso"))
                            Text(selected.name, color = TextSecondary, maxLines = 1)
                        }
                    }
                    boneEndpointFields(lang, values)
                    if (rejected) Text(tr(lang, "The head and tail cannot be the same.", "La tête et la queue ne peuvent pas être identiques.", "La cabeza y la cola no pueden coincidir."), color = Color(0xfff87171))
                }
            },
        )
    }
}

/**
 * Arguments pass to starText in English, French, Spanish order.
 */
private fun tr(lang: String, en: String, fr: String, es: String) = starText(lang, en, fr, es)
