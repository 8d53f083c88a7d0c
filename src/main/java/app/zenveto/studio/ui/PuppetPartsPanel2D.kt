/*
 * Builds two Compose panels for a 2D puppet rig held in a PuppetRuntime: a palette that lists
 * parts with visibility, lock and selection controls, and an inspector that edits the selected
 * part. Both panels read and write selection through r.selectedPartId and r.selectedDeformerId,
 * and the inspector draws nothing while r.selectedPart is null. Named commands go through
 * r.perform and are gated by r.can. Inspector edits build a modified copy of the rig and hand it
 * to r.change only when PuppetParts2D.valid accepts it. Labels come from starText with English,
 * French and Spanish variants picked by lang.
 */
package app.zenveto.studio.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import app.zenveto.core.doc.PuppetBlend2D
import app.zenveto.core.doc.PuppetPart2D
import app.zenveto.core.doc.PuppetParts2D

@Composable
fun PuppetPartsPalette2D(r: PuppetRuntime, lang: String) {
    fun tr(a: String, b: String, c: String) = starText(lang, a, b, c)
    // Select the first part when nothing is selected yet.
    LaunchedEffect(r.generation, r.rig.parts.map { it.id }) {
        if (r.selectedPart == null && r.selectedDeformerId == null) r.selectedPartId = r.rig.parts.firstOrNull()?.id
    }
    TextButton(onClick = { r.perform("New Part") }, enabled = r.can("New Part")) {
        Icon(CyIcons.Image, null, Modifier.size(18.dp)); Spacer(Modifier.width(4.dp))
        Text(tr("Import part", "Importer un calque", "Importar capa"))
    }
    // The rig's last part is listed first, so the list reads in reverse of rig.parts order.
    r.rig.parts.asReversed().forEach { part ->
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            // Each row button first selects its own part and clears the deformer selection, so
            // perform runs with this row's part selected. The accessibility label names the action
            // the press will take, for example "Hide " plus the name while the part is visible.
            IconButton({ r.selectedPartId = part.id; r.selectedDeformerId = null; r.perform("Show / Hide") }, Modifier.size(28.dp).semantics { contentDescription = tr(if (part.visible) "Hide " else "Show ", if (part.visible) "Masquer " else "Afficher ", if (part.visible) "Ocultar " else "Mostrar ") + part.name }, enabled = r.partUiEnabled) {
                Icon(deformerIcon("Show / Hide"), null, Modifier.size(16.dp), tint = MaterialTheme.colorScheme.onSurface.copy(alpha = if (part.visible) 1f else .4f))
            }
            // Locking is also disabled while keyform editing is active.
            IconButton({ r.selectedPartId = part.id; r.selectedDeformerId = null; r.perform("Lock / Unlock") }, Modifier.size(28.dp).semantics { contentDescription = tr(if (part.locked) "Unlock " else "Lock ", if (part.locked) "Déverrouiller " else "Verrouiller ", if (part.locked) "Desbloquear " else "Bloquear ") + part.name }, enabled = r.partUiEnabled && !r.keyformEditing) {
                Icon(deformerIcon("Lock / Unlock"), null, Modifier.size(16.dp), tint = MaterialTheme.colorScheme.onSurface.copy(alpha = if (part.locked) 1f else .4f))
            }
            // Pressing the name only selects the part and moves focus to the Inspector panel; it
            // is disabled during geometry editing, import, playback or capture.
            TextButton({ r.selectedPartId = part.id; r.selectedDeformerId = null; r.focusPanel = "Inspector" }, Modifier.weight(1f), contentPadding = PaddingValues(0.dp), enabled = !r.geometryEditing && !r.importBusy && !r.playing && !r.captureActive) {
                Text(part.name, color = if (r.selectedPartId == part.id) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

@Composable
fun PuppetPartInspector2D(r: PuppetRuntime, lang: String) {
    fun tr(a: String, b: String, c: String) = starText(lang, a, b, c)
    // Replaces the part with the matching id in a copied rig; if validation rejects the result,
    // the edit is dropped without any message.
    fun change(p: PuppetPart2D, value: PuppetPart2D) {
        val rig = r.rig.copy(parts = r.rig.parts.map { if (it.id == p.id) value else it })
        if (PuppetParts2D.valid(rig)) r.change(rig)
    }
    @Composable fun slider(p: PuppetPart2D, enabled: Boolean, label: String, value: Float, range: ClosedFloatingPointRange<Float>, update: (Float) -> Unit) {
        // The local value is keyed on the part, the label and the incoming value, so an outside
        // change to the part resets the slider. Dragging only changes this local copy, and update
        // runs once, when the drag finishes.
        var v by remember(p.id, label, value) { mutableFloatStateOf(value) }
        Text("$label · ${"%.2f".format(v)}", style = MaterialTheme.typography.labelSmall)
        // An empty range, for example width 1 giving X the range 0..0, disables the slider and
        // swaps in 0..1 so that Slider still gets a valid range.
        Slider(v.coerceIn(range), { v = it }, Modifier.semantics { contentDescription = label }, enabled = enabled && range.endInclusive > range.start, valueRange = if (range.endInclusive > range.start) range else 0f..1f, onValueChangeFinished = { update(v) })
    }
    val p = r.selectedPart ?: return
    // Locked parts are read-only in every control below.
    val canEdit = r.partUiEnabled && !p.locked
    var name by remember(p.id, p.name) { mutableStateOf(p.name) }
    // The draft name is capped at 120 characters and resets when the selected part or its stored
    // name changes.
    OutlinedTextField(name, { name = it.take(120) }, Modifier.fillMaxWidth(), enabled = canEdit && !r.keyformEditing, label = { Text(tr("Part name", "Nom du calque", "Nombre de capa")) })
    TextButton({ change(p, p.copy(name = name.trim())) }, enabled = canEdit && !r.keyformEditing && name.isNotBlank() && name != p.name) {
        Icon(CyIcons.Check, null, Modifier.size(16.dp)); Spacer(Modifier.width(4.dp)); Text(tr("Apply name", "Renommer", "Renombrar"))
    }
    slider(p, canEdit, tr("Opacity", "Opacité", "Opacidad"), p.opacity, 0f..1f) { change(p, p.copy(opacity = it)) }
    // Each range keeps the part inside the unit square: with left 0.3, X runs 0..(1 - width) and
    // Width runs 1e-4..0.7.
    slider(p, canEdit, "X", p.left, 0f..(1f - p.width).coerceAtLeast(0f)) { change(p, p.copy(left = it)) }
    slider(p, canEdit, "Y", p.top, 0f..(1f - p.height).coerceAtLeast(0f)) { change(p, p.copy(top = it)) }
    slider(p, canEdit, tr("Width", "Largeur", "Ancho"), p.width, 1e-4f..(1f - p.left).coerceAtLeast(1e-4f)) { change(p, p.copy(width = it)) }
    slider(p, canEdit, tr("Height", "Hauteur", "Alto"), p.height, 1e-4f..(1f - p.top).coerceAtLeast(1e-4f)) { change(p, p.copy(height = it)) }
    // One string tracks which dropdown is open, so at most one menu shows at a time; an empty
    // string means none is open.
    var menu by remember(p.id) { mutableStateOf("") }
    Box { TextButton({ menu = "blend" }, enabled = canEdit && !r.keyformEditing) { Icon(deformerIcon("Multiply Color"), null, Modifier.size(16.dp)); Text(tr("Blend: ", "Fusion : ", "Mezcla: ") + p.blend.name) }; DropdownMenu(menu == "blend", { menu = "" }) { PuppetBlend2D.entries.forEach { mode -> DropdownMenuItem({ Text(mode.name) }, { change(p, p.copy(blend = mode)); menu = "" }) } } }
    // Choosing "Global regions" stores a null deformerId; when the id matches no deformer, the
    // button also shows Global.
    Box { TextButton({ menu = "parent" }, enabled = canEdit && !r.keyformEditing) { Icon(deformerIcon("Create Warp Deformer"), null, Modifier.size(16.dp)); Text(tr("Deformer: ", "Déformateur : ", "Deformador: ") + (r.rig.deformers.firstOrNull { it.id == p.deformerId }?.name ?: tr("Global", "Global", "Global"))) }; DropdownMenu(menu == "parent", { menu = "" }) { DropdownMenuItem({ Text(tr("Global regions", "Régions globales", "Regiones globales")) }, { change(p, p.copy(deformerId = null)); menu = "" }); r.rig.deformers.forEach { d -> DropdownMenuItem({ Text(d.name) }, { change(p, p.copy(deformerId = d.id)); menu = "" }) } } }
    // Only parts that come before this one in rig.parts are offered as clip sources, because
    // takeWhile stops at the part itself.
    Box { TextButton({ menu = "clip" }, enabled = canEdit && !r.keyformEditing) { Icon(deformerIcon("Mask / Clipping Toggle"), null, Modifier.size(16.dp)); Text(tr("Clip: ", "Masque : ", "Máscara: ") + (r.rig.parts.firstOrNull { it.id == p.clipToId }?.name ?: tr("None", "Aucun", "Ninguno"))) }; DropdownMenu(menu == "clip", { menu = "" }) { DropdownMenuItem({ Text(tr("None", "Aucun", "Ninguno")) }, { change(p, p.copy(clipToId = null)); menu = "" }); r.rig.parts.takeWhile { it.id != p.id }.forEach { source -> DropdownMenuItem({ Text(source.name) }, { change(p, p.copy(clipToId = source.id)); menu = "" }) } } }
    // These actions go through perform and are enabled by can, not by canEdit, so locking does not
    // gate them here.
    listOf("Draw Order Up" to tr("Forward", "Avancer", "Adelante"), "Draw Order Down" to tr("Backward", "Reculer", "Atrás"), "Delete Part / Deformer" to tr("Delete part", "Supprimer le calque", "Eliminar capa")).forEach { (command, label) ->
        TextButton({ r.perform(command) }, enabled = r.can(command)) { Icon(deformerIcon(command), null, Modifier.size(16.dp)); Spacer(Modifier.width(4.dp)); Text(label) }
    }
}
