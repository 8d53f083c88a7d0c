/*
 * Builds the Compose panels for editing a 3D model's armature and its pose transforms.
 * NativeRigPanel3D keeps three remembered states (add-dialog flag, rest-edit flag, issue text) and
 * passes them to rigPanelContent, whose buttons set them; when the add flag is on, a dialog is
 * shown whose ApplyBoneButton parses six coordinate texts into a Bone3D. The model is never
 * changed in place: each edit builds a new MeshModel3D with copy and hands it to onModel.
 * NativePosePanel3D separately edits a Transform3D through sliders and a numeric-entry dialog,
 * reporting each change through onChange and leaving Apply and Cancel to its caller.
 */
package app.zenveto.studio.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zenveto.core.doc.Bone3D
import app.zenveto.core.doc.MeshModel3D
import app.zenveto.core.doc.RigAnimation3D
import app.zenveto.core.doc.Transform3D
import app.zenveto.core.doc.V3
import java.util.Locale
import java.util.UUID

// Rig panel: bone list and tools, plus a dialog to add a new bone or edit the rest pose of the selected one.
@Composable
fun NativeRigPanel3D(
    model: MeshModel3D,
    lang: String,
    selectedId: String?,
    vertices: Set<Int>,
    onSelect: (String) -> Unit,
    onModel: (MeshModel3D) -> Unit,
    onPose: (String?) -> Unit,
    onClose: () -> Unit,
) {
    // If selectedId is null or matches no bone, the first bone is used, so the panel's actions
    // target the first bone even when the caller selected nothing; selected is null only when the
    // rig has no bones.
    val selected = model.rig.bones.find { it.id == selectedId } ?: model.rig.bones.firstOrNull()
    // These states live here rather than in rigPanelContent because the dialog below, outside the
    // Surface, reads them while the panel's buttons write them.
    val addState = remember { mutableStateOf(false) }
    val editRestState = remember { mutableStateOf(false) }
    val issueState = remember { mutableStateOf("") }
    var addBone by addState
    val editRest by editRestState
    Surface(modifier = Modifier.width(310.dp).fillMaxHeight(), color = Color(0xF52A2A2A)) {
        rigPanelContent(model, selected, onSelect, onModel, vertices, onPose, lang, onClose, addState, editRestState, issueState)
    }
    // The dialog is composed only while the flag is set, so its remember calls are forgotten on
    // close and each opening recomputes the defaults from the current selection.
    if (addBone) {
        // When editing the rest pose, the dialog starts from the selected bone's values
        val restSelected = selected.takeIf { editRest }
        // With two bones and no rest edit, the default name is "Bone 3".
        val nameState = remember { mutableStateOf(restSelected?.name ?: "Bone ${model.rig.bones.size + 1}") }
        var name by nameState
        // Parenting starts checked only when adding and a bone is selected; in rest-edit mode
        // ApplyBoneButton keeps the bone's own parent and ignores this flag.
        val parentedState = remember { mutableStateOf(!editRest && selected != null) }
        var parented by parentedState
        // A new bone starts at the selected bone's tail, continuing the chain; with no bones, head
        // is (0,-1,0) and tail becomes (0,1,0), a length of 2.
        val head = restSelected?.head ?: selected?.tail ?: V3(0.0, -1.0, 0.0)
        val tail = restSelected?.tail ?: head + V3(0.0, 2.0, 0.0)
        val values = remember {
            // Order matters: indices 0..2 are head X/Y/Z and 3..5 are tail X/Y/Z, as read by the
            // length preview and by ApplyBoneButton.
            mutableStateListOf(head.x.toString(), head.y.toString(), head.z.toString(), tail.x.toString(), tail.y.toString(), tail.z.toString())
        }
        // Set to true by ApplyBoneButton whenever parsing, the model check or a callback fails.
        val rejectedState = remember { mutableStateOf(false) }
        val rejected by rejectedState
        AlertDialog(
            onDismissRequest = { addBone = false },
            confirmButton = {
                ApplyBoneButton(restSelected, selected, model, onModel, onSelect, values, nameState, editRestState, parentedState, addState, rejectedState, lang)
            },
            dismissButton = { TextButton(onClick = { addBone = false }) { Text(tr(lang, "Cancel", "Annuler", "Cancelar")) } },
            title = { Text(tr(lang, if (editRest) "Edit rest bone" else "Add 3D bone", if (editRest) "Modifier l’os au repos" else "Ajouter un os 3D", if (editRest) "Editar hueso en reposo" else "Añadir hueso 3D")) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    OutlinedTextField(name, { name = it }, label = { Text(tr(lang, "Name", "Nom", "Nombre")) }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                    // Live length of tail minus head; a field that does not parse counts as 0.0
                    // here, so head (0,-1,0) and tail (0,1,0) show "2.0 units".
                    Text("${V3((values[3].toDoubleOrNull() ?: 0.0) - (values[0].toDoubleOrNull() ?: 0.0), (values[4].toDoubleOrNull() ?: 0.0) - (values[1].toDoubleOrNull() ?: 0.0), (values[5].toDoubleOrNull() ?: 0.0) - (values[2].toDoubleOrNull() ?: 0.0)).length()} ${tr(lang, "units", "unités", "unidades")}", color = LocalStudio.current.fg2)
                    // The checkbox only affects adding a bone, because a rest edit takes its
                    // parent from the existing bone.
                    if (selected != null) Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                        Checkbox(parented, { parented = it })
                        Column(Modifier.weight(1f)) {
                            Text(tr(lang, "Parent to selected bone", "Parenter à l’os sélectionné", "Vincular a hueso"))
                            Text(selected.name, color = LocalStudio.current.fg2, maxLines = 1)
                        }
                    }
                    boneEndpointFields(lang, values)
                    // Shown after any failed Apply, whether from unparseable text or from the
                    // model check.
                    if (rejected) Text(tr(lang, "The head and tail cannot be the same.", "La tête et la queue ne peuvent pas être identiques.", "La cabeza y la cola no pueden coincidir."), color = Color(0xfff87171))
                }
            },
        )
    }
}

/**
 * Passes the English, French and Spanish strings, in that order, to starText with the current
 * language.
 */
private fun tr(lang: String, en: String, fr: String, es: String) = starText(lang, en, fr, es)

private fun selectBone(onSelect: (String) -> Unit, bone: Bone3D) = onSelect(bone.id)

/**
 * The bindings themselves come from RigAnimation3D.bindNearest; this only forwards the returned
 * model.
 */
private fun bindNearestModel(onModel: (MeshModel3D) -> Unit, model: MeshModel3D) =
    onModel(RigAnimation3D.bindNearest(model))

/**
 * Does nothing when no bone is selected, since let runs only on a non-null bone.
 */
private fun assignVertices(selected: Bone3D?, onModel: (MeshModel3D) -> Unit, model: MeshModel3D, vertices: Set<Int>) =
    selected?.let { bone -> onModel(RigAnimation3D.assign(model, vertices, bone.id)) }

/**
 * Empties the bone list; copy keeps every other rig field, including bindings, as it was.
 */
private fun clearRigBones(onModel: (MeshModel3D) -> Unit, model: MeshModel3D) =
    onModel(model.copy(rig = model.rig.copy(bones = emptyList())))

/**
 * Alternative bone form with the name capped at 120 characters and six coordinate fields capped at
 * 18 characters each; the parent checkbox appears only when adding, not when editing a rest bone,
 * and the error flag shows a validation message.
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
            label = { Text(tr(lang, "Bone name", "Nom de l’os", "Nombre del hueso")) },
            singleLine = true,
        )
        // In rest-edit mode the parent is fixed, so the choice is offered only for a new bone
        // under a selected one.
        if (!editRest.value && selected != null) {
            var keepParent by parented
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = keepParent, onCheckedChange = { keepParent = it })
                Text(tr(lang, "Child of ", "Enfant de ", "Hijo de ") + selected.name, fontSize = 12.sp)
            }
        }
        // Head X/Y/Z followed by tail X/Y/Z coordinates.
        repeat(6) { index ->
            OutlinedTextField(values[index], { values[index] = it.take(18) }, label = {
                Text("${if (index < 3) "Head " else "Tail "}${listOf("X", "Y", "Z")[index % 3]}")
            }, modifier = Modifier.fillMaxWidth(), singleLine = true)
        }
        if (error.value) Text(tr(lang, "Enter finite coordinates and a non-zero bone length.", "Saisis des coordonnées valides et une longueur non nulle.", "Introduce coordenadas válidas y una longitud mayor que cero."), fontSize = 12.sp)
    }
}

/**
 * Renders the dialog's Apply button; on success it closes the dialog through add, and on any
 * failure it sets error and leaves the dialog open.
 */
@Composable
private fun ApplyBoneButton(
    rest: Bone3D?,
    selected: Bone3D?,
    model: MeshModel3D,
    onModel: (MeshModel3D) -> Unit,
    onSelect: (String) -> Unit,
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
            // The remember keys cover values captured directly, while the text, flags and values
            // list are read through their state objects at click time, so they need not be keys.
            runCatching {
                // A comma is accepted as decimal separator, so "1,5" becomes 1.5; text such as
                // "abc" throws and runCatching turns it into the error flag.
                val numbers = values.map { it.replace(',', '.').toDouble() }
                // A rest edit keeps the bone's id so references to it stay valid; a new bone gets
                // a random UUID.
                val id = rest?.id ?: UUID.randomUUID().toString()
                // A blank or whitespace-only name is stored as "Bone".
                val name = boneName.value.ifBlank { "Bone" }
                // Parent rule: a rest edit keeps the existing parent, a new bone takes the
                // selected bone's id only if the checkbox is ticked, otherwise none.
                val bone = Bone3D(
                    id = id,
                    name = name,
                    head = V3(numbers[0], numbers[1], numbers[2]),
                    tail = V3(numbers[3], numbers[4], numbers[5]),
                    parent = if (editRest.value) rest?.parent else if (parented.value) selected?.id else null,
                )
                // A rest edit replaces the bone with the same id in place, keeping list order;
                // adding appends to the end.
                val nextBones = if (editRest.value) model.rig.bones.map { if (it.id == bone.id) bone else it } else model.rig.bones + bone
                // Anything RigAnimation3D.checked throws is caught by runCatching, so a rejected
                // model never reaches onModel.
                val nextModel = RigAnimation3D.checked(model.copy(rig = model.rig.copy(bones = nextBones)))
                onModel(nextModel)
                // Selecting the new or edited bone after the model update makes the panel
                // highlight it.
                onSelect(bone.id)
            }.onSuccess { add.value = false }.onFailure { error.value = true }
        }
    }
    // The click runs the remembered lambda, so it sees the model from the last recomposition in
    // which its keys changed.
    TextButton(onClick = apply) { Text(tr(lang, "Apply", "Appliquer", "Aplicar")) }
}

/**
 * Edits one Transform3D in three groups (Translate, Rotate, Scale) of X/Y/Z values; every slider
 * move or accepted numeric entry calls onChange with a new copy, and Apply is enabled only while
 * valid is true.
 */
@Composable
fun NativePosePanel3D(
    value: Transform3D,
    title: String,
    lang: String,
    valid: Boolean,
    onChange: (Transform3D) -> Unit,
    onApply: () -> Unit,
    onCancel: () -> Unit,
) {
    // Holds the group and axis being typed in; a non-null value opens the numeric-entry dialog
    // below.
    var numericFor by remember { mutableStateOf<Pair<String, Int>?>(null) }
    var numericInput by remember { mutableStateOf("") }
    var numericError by remember { mutableStateOf(false) }

    // Any group name other than Translate and Rotate maps to scale.
    fun vector(group: String): V3 = when (group) {
        "Translate" -> value.translation
        "Rotate" -> value.rotation
        else -> value.scale
    }

    // Replaces one axis of the chosen group's vector and reports the new transform.
    fun change(group: String, axis: Int, n: Double) {
        val old = vector(group)
        // Axis 0 is x, 1 is y and any other index is z.
        val v = when (axis) {
            0 -> old.copy(x = n)
            1 -> old.copy(y = n)
            else -> old.copy(z = n)
        }
        onChange(
            when (group) {
                "Translate" -> value.copy(translation = v)
                "Rotate" -> value.copy(rotation = v)
                else -> value.copy(scale = v)
            }
        )
    }

    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(title)
        // Each group yields three rows, so nine rows in all, each with a value button and a
        // slider.
        listOf("Translate", "Rotate", "Scale").forEach { group ->
            val vec = vector(group)
            listOf("X", "Y", "Z").forEachIndexed { axis, label ->
                val n = when (axis) {
                    0 -> vec.x
                    1 -> vec.y
                    else -> vec.z
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Opening the dialog seeds the text with the current value and clears any
                    // earlier error.
                    TextButton({
                        numericFor = group to axis
                        numericInput = n.toString()
                        numericError = false
                    }) {
                        // Locale.ROOT keeps the decimal point a dot in every locale, so 1.234
                        // shows as "X · 1.23".
                        Text("$label · ${String.format(Locale.ROOT, "%.2f", n)}", fontSize = 11.sp)
                    }
                    // Slider ranges are -180..180 for rotation, 0.05..3 for scale and -3..3 for
                    // translation; the scale minimum keeps the slider from reaching zero.
                    Slider(
                        value = n.toFloat(),
                        valueRange = if (group == "Rotate") -180f..180f else (if (group == "Scale") 0.05f else -3f)..3f,
                        onValueChange = { change(group, axis, it.toDouble()) },
                        modifier = Modifier.weight(1f)
                    )
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onCancel) { Text(starText(lang, "Cancel", "Annuler", "Cancelar")) }
            // The caller decides validity; this panel only reflects it.
            TextButton(onApply, enabled = valid) { Text(starText(lang, "Apply", "Appliquer", "Aplicar")) }
        }
    }

    // Destructuring gives the group and axis chosen by the value button.
    numericFor?.let { (group, axis) ->
        AlertDialog(
            onDismissRequest = { numericFor = null },
            confirmButton = { // Only finite values inside the group's range are accepted.
                TextButton({
                    // A comma is turned into a dot first, so "1,5" parses as 1.5.
                    val raw = numericInput.replace(',', '.').toDoubleOrNull()
                    // Uses the same bounds as the sliders, so typed values cannot go beyond what
                    // the slider allows.
                    val range = if (group == "Rotate") -180.0..180.0 else (if (group == "Scale") 0.05 else -3.0)..3.0
                    // For Scale, "0,01" parses to 0.01, which is below 0.05, so the error shows
                    // and the dialog stays open; "NaN" parses but fails isFinite.
                    if (raw != null && raw.isFinite() && raw in range) { change(group, axis, raw); numericFor = null }
                    else numericError = true
                }) { Text(starText(lang, "Apply", "Appliquer", "Aplicar")) } },
            dismissButton = { TextButton({ numericFor = null }) { Text(starText(lang, "Cancel", "Annuler", "Cancelar")) } },
            title = { Text("${group} ${listOf("X","Y","Z")[axis]}") },
            text = {
                Column {
                    // Input is capped at 20 characters.
                    OutlinedTextField(numericInput, { numericInput = it.take(20) }, singleLine = true, label = { Text(starText(lang, "Value", "Valeur", "Valor")) })
                    if (numericError) Text(starText(lang, "Enter a value within range.", "Saisis une valeur dans les limites.", "Introduce un valor dentro del rango."))
                }
            }
        )
    }
}

/** Head X/Y/Z then tail X/Y/Z fields of the bone dialog; values holds the six texts. */
@Composable
private fun boneEndpointFields(lang: String, values: SnapshotStateList<String>) = repeat(6) { index ->
    OutlinedTextField(values[index], { values[index] = it.take(18) }, label = {
        Text("${if (index < 3) tr(lang, "Head ", "Tête ", "Cabeza ") else tr(lang, "Tail ", "Queue ", "Cola ")}${listOf("X", "Y", "Z")[index % 3]}")
    }, modifier = Modifier.fillMaxWidth(), singleLine = true)
}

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
    // The whole panel scrolls, so long bone lists and the action buttons stay reachable at a fixed
    // 310 dp width.
    Column(Modifier.padding(10.dp).verticalScroll(rememberScrollState())) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(tr(lang, "3D Armature", "Armature 3D", "Armadura 3D"), Modifier.weight(1f))
            NamedIconButton(
                tr(lang, "Close armature", "Fermer l’armature", "Cerrar armadura"),
                onClick = onClose
            ) { Icon(CyIcons.Close, null) }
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
        // Compares the number of bindings with the mesh's vertex count, e.g. "3 bones · 120/480
        // vertices bound".
        Text(
            "${model.rig.bones.size} ${tr(lang, "bones", "os", "huesos")} · ${model.rig.bindings.size}/${model.mesh.vertices.size} ${tr(lang, "vertices bound", "sommets liés", "vértices vinculados")}",
            Modifier.padding(vertical = 8.dp),
            fontSize = 12.sp
        )
        // Clearing the rest-edit flag makes the dialog open as a new bone instead of editing the
        // selected one.
        TextButton(
            {
                setAddFlag(addState, true)
                setEditRestFlag(editRestState, false)
            }
        ) {
            Icon(CyIcons.Plus, null, Modifier.size(18.dp))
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
        // The highlighted row follows the fallback selection, so the first bone is highlighted
        // when selectedId matches nothing.
        for (b in model.rig.bones) {
            Row(
                Modifier.fillMaxWidth().background(
                    if (selected?.id == b.id) Color(0xFF4A4A4A) else Color.Transparent
                ).clickable { selectBone(onSelect, b) }.padding(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(CyIcons.Pivot, null, Modifier.size(16.dp))
                Column(Modifier.padding(start = 6.dp)) {
                    Text(b.name, fontSize = 13.sp)
                    // A parent id with no matching bone shows an empty name after the arrow.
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
        // Enabled only when bones exist, since there is nothing to bind to otherwise.
        TextButton({ bindNearestModel(onModel, model) }, enabled = model.rig.bones.isNotEmpty()) {
            Text(
                tr(
                    lang,
                    "Auto-bind mesh",
                    "Lier le maillage automatiquement",
                    "Vincular malla automáticamente"
                )
            )
        }
        // Needs both a target bone and at least one selected vertex.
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
        // Enabled only while bindings exist.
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
                // The selected bone may be the first-bone fallback rather than selectedId, so it
                // is selected explicitly before posing so caller and panel agree.
                val boneId = selected
                if (boneId != null) {
                    onSelect(boneId.id)
                    onPose(boneId.id)
                }
            },
            enabled = selected != null
        ) { Text(tr(lang, "Pose bone", "Poser l’os", "Posar hueso")) }
        // A null id asks the caller to pose the whole object instead of a bone.
        TextButton({ onPose(null) }) {
            Text(
                tr(
                    lang, "Object animation transform",
                    "Transformation animée de l’objet", "Transformación animada del objeto"
                )
            )
        }
        // Rest edits are allowed only with no bindings and no animation keys; the rest-edit flag
        // is set before the dialog flag so the dialog opens in edit mode.
        TextButton(
            {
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
        // Deletion is refused with the same message when bindings or animation keys exist, or when
        // any bone has this one as parent.
        TextButton({
            val b = selected
            if (b == null) return@TextButton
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
        // The issue text stays visible until something sets it to a different value.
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

/**
 * Helpers that read or write the shared panel states; writing a MutableState triggers
 * recomposition of the readers.
 */
private fun setAddFlag(addState: MutableState<Boolean>, value: Boolean) { addState.value = value }

private fun setEditRestFlag(editRestState: MutableState<Boolean>, value: Boolean) { editRestState.value = value }

private fun getIssue(issueState: MutableState<String>): String = issueState.value

private fun setIssue(issueState: MutableState<String>, value: String) { issueState.value = value }

/** Removes every vertex binding; the bones stay. */
private fun unbindMesh(onModel: (MeshModel3D) -> Unit, model: MeshModel3D) =
    onModel(model.copy(rig = model.rig.copy(bindings = emptyList())))
