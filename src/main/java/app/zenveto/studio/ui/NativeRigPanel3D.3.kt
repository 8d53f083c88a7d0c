package app.zenveto.studio.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import app.zenveto.core.doc.Bone3D
import app.zenveto.core.doc.MeshModel3D
import app.zenveto.core.doc.RigAnimation3D
import app.zenveto.core.doc.V3
import java.util.UUID

@Composable
private fun ApplyBoneButton(
    rest: Bone3D?,
    selected: Bone3D?,
    model: MeshModel3D,
    onModel: (MeshModel3D) -> Unit,
    onSelect: (String?) -> Unit,
    values: SnapshotStateList<String>,
    boneName: MutableState<String>,
    editRest: MutableState<Boolean>,
    parented: MutableState<Boolean>,
    add: MutableState<Boolean>,
    error: MutableState<Boolean>,
    lang: String,
) {
    // Builds the bone from the text fields and commits it to the model; a parse or check failure flags the error.
    val apply: () -> Unit = remember(rest, selected, model, onModel, onSelect) {
        {
            runCatching {
                // Commas become dots so "1,5" parses; any non-numeric field throws and sets the
                // error flag.
                val numbers = values.map { it.replace(',', '.').toDouble() }
                // Editing reuses the rest bone's id so the map below replaces it in place; a new
                // bone gets a fresh UUID.
                val id = rest?.id ?: UUID.randomUUID().toString()
                val name = boneName.value.ifBlank { "Bone" }
                // Fewer than six values makes the indexing throw, which also sets the error flag.
                val bone = Bone3D(
                    id = id,
                    name = name,
                    start = V3(numbers[0], numbers[1], numbers[2]),
                    end = V3(numbers[3], numbers[4], numbers[5]),
                    parent = if (editRest.value) rest?.parent else if (parented.value) selected?.id else null,
                )
                val nextBones = if (editRest.value) model.rig.bones.map { if (it.id == bone.id) bone else it } else model.rig.bones + bone
                // A throw from the check goes to onFailure, so onModel and onSelect are skipped
                // and the model stays unchanged.
                val nextModel = RigAnimation3D.checked(model.copy(rig = model.rig.copy(bones = nextBones)))
                onModel(nextModel)
                onSelect(bone.id)
            }.onSuccess { add.value = false }.onFailure { error.value = true }
        }
    }
    TextButton(onClick = apply) { Text(tr(lang, "Apply", "Appliquer", "Aplicar")) }
}
