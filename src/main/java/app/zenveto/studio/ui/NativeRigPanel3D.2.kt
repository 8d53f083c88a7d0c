package app.zenveto.studio.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zenveto.core.doc.Bone3D
import app.zenveto.core.doc.MeshModel3D
import app.zenveto.core.doc.RigAnimation3D

private fun selectBone(onSelect: (String?) -> Unit, bone: Bone3D) = onSelect(bone.id)

private fun bindNearestModel(onModel: (MeshModel3D) -> Unit, model: MeshModel3D) =
    onModel(RigAnimation3D.bindNearest(model))

/**
 * With no bone selected nothing is assigned, onModel is not called, and the result is null.
 */
private fun assignVertices(selected: Bone3D?, onModel: (MeshModel3D) -> Unit, model: MeshModel3D, vertices: Set<Int>) =
    selected?.let { bone -> onModel(RigAnimation3D.assign(model, vertices, bone.id)) }

/**
 * Only the bone list is emptied; every other rig and model field is carried over by copy.
 */
private fun clearRigBones(onModel: (MeshModel3D) -> Unit, model: MeshModel3D) =
    onModel(model.copy(rig = model.rig.copy(bones = emptyList())))

/**
 * values must hold at least six entries, indexed head X, Y, Z then tail X, Y, Z; fewer entries
 * make the field loop throw.
 */
@Composable
private fun rigBindingContent(selected: Bone3D?, values: SnapshotStateList<String>, boneName: MutableState<String>, lang: String, editRest: MutableState<Boolean>, parented: MutableState<Boolean>, error: MutableState<Boolean>) {
    var name by boneName
    Column(
        modifier = Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState()),
    ) {
        OutlinedTextField(
            value = name,
            onValueChange = { name = it.take(120) },
            label = { Text(localize(lang, "Bone name", "Nom de l’os", "Nombre del hueso")) },
            singleLine = true,
        )
        // The parent checkbox appears only outside rest editing and with a selected bone, which is
        // the parent offered.
        if (!editRest.value && selected != null) {
            var keepParent by parented
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = keepParent, onCheckedChange = { keepParent = it })
                Text(localize(lang, "Child of ", "Enfant de ", "Hijo de ") + selected.name, fontSize = 12.sp)
            }
        }
        // Head X/Y/Z followed by tail X/Y/Z coordinates.
        repeat(6) { index ->
            OutlinedTextField(values[index], { values[index] = it.take(18) }, label = {
                Text("${if (index < 3) "Head " else "Tail "}${listOf("X", "Y", "Z")[index % 3]}")
            }, modifier = Modifier.fillMaxWidth(), singleLine = true)
        }
        if (error.value) Text(localize(lang, "Enter finite coordinates and a non-zero bone length.", "Saisis des coordonnées valides et une longueur non nulle.", "Introduce coordenadas válidas y una longitud mayor que cero."), fontSize = 12.sp)
    }
}
