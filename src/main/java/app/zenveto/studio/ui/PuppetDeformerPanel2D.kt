/*
 * Draws two Compose views of the rig's deformers: a tree that lists them parent-first with
 * indentation and lets the user pick one, and a panel that edits the picked one. Both read and
 * write the shared PuppetRuntime: its selection fields, mode flags such as playing, locked or
 * deformerEditing, and can/perform for named commands. The panel edits only between beginDeformer
 * and applyDeformer or cancelDeformer, and while editing it sends every field change to
 * previewDeformer as a modified copy of the node. Command strings also serve as icon keys, so each
 * one passed to deformerIcon must match a RiggingCatalog2D label.
 */
@file:OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
package app.zenveto.studio.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zenveto.core.doc.PuppetDeformer2D
import app.zenveto.core.doc.PuppetDeformerKind2D
import app.zenveto.core.doc.PuppetDeforming2D
import app.zenveto.core.doc.PuppetMeshEditing2D
import app.zenveto.core.doc.RiggingCatalog2D

/**
 * Looks up the catalog entry whose label equals the command; first throws NoSuchElementException
 * when no label matches, so a mistyped command fails during composition.
 */
fun deformerIcon(command: String) = RiggingIcons.command(RiggingCatalog2D.entries.first { it.label == command })

/**
 * Lets a language string pick its text inline by forwarding itself and the English, French and
 * Spanish strings to the top-level starText.
 */
private fun String.starText(en: String, fr: String, es: String) = starText(this, en, fr, es)

/**
 * The command only chooses the 18dp icon, and the button's effect is the separate action, so the
 * icon and the effect can differ, as they do for the parent picker.
 */
@Composable private fun DeformerAction(command: String, label: String, enabled: Boolean = true, action: () -> Unit) { TextButton(action, enabled = enabled) { Icon(deformerIcon(command), null, Modifier.size(18.dp)); Spacer(Modifier.width(5.dp)); Text(label) } }

@Composable fun PuppetDeformerTree2D(r: PuppetRuntime, lang: String) {
    Column(Modifier.fillMaxWidth().padding(4.dp)) {
        // Each command string is used three ways, for the icon, the enable check and the action,
        // so all three must stay spelled the same.
        DeformerAction("Create Warp Deformer", lang.starText("Warp", "Déformer", "Deformar"), r.can("Create Warp Deformer")) { r.perform("Create Warp Deformer") }
        DeformerAction("Create Rotation Deformer", lang.starText("Rotation", "Rotation", "Rotación"), r.can("Create Rotation Deformer")) { r.perform("Create Rotation Deformer") }
        val nodes = r.rig.deformers
        // Depth-first pre-order, where each node is followed at once by its subtree: root A with
        // child B and a second root C gives A, B, C. A node appears only when its parent chain
        // leads to a node with a null parentId.
        fun ordered(parent: String? = null): List<PuppetDeformer2D> = nodes.filter { it.parentId == parent }.flatMap { listOf(it) + ordered(it.id) }
        // Indent is 8dp per level capped at 40dp, so depth 2 gives 16dp and depth 6 gives 40dp
        // rather than 48dp. A click clears the part selection, selects this deformer and sets the
        // deformers flag. Rows are disabled during geometry editing, playback, capture or camera
        // use.
        ordered().forEach { node ->
            TextButton({ r.selectedPartId = null; r.selectedDeformerId = node.id; r.deformers = true }, Modifier.fillMaxWidth().padding(start = (PuppetDeforming2D.depth(nodes, node.id) * 8).coerceAtMost(40).dp), enabled = !r.geometryEditing && !r.playing && !r.captureActive && !r.cameraActive, contentPadding = PaddingValues(2.dp)) {
                // The icon follows the node's kind, and the selected node's name is drawn in the
                // primary color.
                Icon(deformerIcon(if (node.kind == PuppetDeformerKind2D.Warp) "Create Warp Deformer" else "Create Rotation Deformer"), null, Modifier.size(16.dp)); Spacer(Modifier.width(4.dp)); Text(node.name, color = if (node.id == r.selectedDeformerId) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodySmall.copy(fontSize = 11.sp))
            }
        }
        if (nodes.isEmpty()) Text(lang.starText("No deformers yet", "Aucun déformateur", "Sin deformadores"), style = MaterialTheme.typography.bodySmall)
    }
}

@Composable fun PuppetDeformerPanel2D(r: PuppetRuntime, lang: String) {
    // Reruns when the list of ids or the selection changes. If the selected id no longer resolves
    // to a deformer, the selection falls back to the first one, or to null when the rig is empty,
    // so deleting the selected node moves the panel to another node.
    LaunchedEffect(r.rig.deformers.map { it.id }, r.selectedDeformerId) { if (r.selectedDeformer == null) r.selectedDeformerId = r.rig.deformers.firstOrNull()?.id }
    val node = r.selectedDeformer
    Column(Modifier.fillMaxWidth().padding(4.dp)) {
        // While editing, only Apply and Cancel are offered. Otherwise Edit control needs a
        // selected node with no lock, playback or camera, and Reset and Delete defer to r.can.
        if (r.deformerEditing) FlowRow { DeformerAction("Apply", lang.starText("Apply", "Appliquer", "Aplicar")) { r.applyDeformer() }; DeformerAction("Cancel", lang.starText("Cancel", "Annuler", "Cancelar")) { r.cancelDeformer() } }
        else FlowRow { DeformerAction("Arrow Tool", lang.starText("Edit control", "Modifier le contrôle", "Editar control"), node != null && !r.locked && !r.playing && !r.cameraActive) { r.beginDeformer() }; DeformerAction("Reset Deformer", lang.starText("Reset", "Réinitialiser", "Restablecer"), r.can("Reset Deformer")) { r.perform("Reset Deformer") }; DeformerAction("Delete Part / Deformer", lang.starText("Delete branch", "Supprimer la branche", "Eliminar rama"), r.can("Delete Part / Deformer")) { r.perform("Delete Part / Deformer") } }
        // Keeps the editor to at most 155dp of height and lets it scroll inside that.
        if (node != null && r.deformerEditing) Column(Modifier.heightIn(max = 155.dp).verticalScroll(rememberScrollState())) {
            Text(lang.starText(if (r.animationMode) "Apply, then Add key in the timeline" else "Editing this control alone · drag its points", if (r.animationMode) "Appliquer, puis Ajouter une clé" else "Contrôle isolé · déplace ses points", if (r.animationMode) "Aplica y añade una clave" else "Control aislado · arrastra sus puntos"), style = MaterialTheme.typography.labelSmall)
            if (!r.animationMode && !r.keyformEditing) {
                // Keyed by node.id, so the text resets when another deformer is selected but
                // survives the node copies that each preview produces.
                var name by remember(node.id) { mutableStateOf(node.name) }
                // Input is cut to 80 characters. A blank name stays in the field but is not
                // previewed, so the node keeps its last non-blank name.
                OutlinedTextField(name, { name = it.take(80); if (name.isNotBlank()) r.previewDeformer(node.copy(name = name)) }, Modifier.fillMaxWidth(), label = { Text(lang.starText("Name", "Nom", "Nombre")) }, singleLine = true)
                var parentMenu by remember(node.id) { mutableStateOf(false) }
                // Reuses the warp icon. The label shows the parent's name, or None when parentId
                // is null or matches no deformer.
                Box { DeformerAction("Create Warp Deformer", lang.starText("Parent: ", "Parent : ", "Padre: ") + (r.rig.deformers.firstOrNull { it.id == node.parentId }?.name ?: lang.starText("None", "Aucun", "Ninguno"))) { parentMenu = true }
                    DropdownMenu(parentMenu, { parentMenu = false }) { DropdownMenuItem({ Text(lang.starText("None", "Aucun", "Ninguno")) }, { r.previewDeformer(node.copy(parentId = null)); parentMenu = false })
                        // Ids that PuppetDeforming2D.descendants returns for this node are left
                        // out of the menu; None and every other deformer are offered as the
                        // parent.
                        val forbidden = PuppetDeforming2D.descendants(r.rig.deformers, node.id); r.rig.deformers.filter { it.id !in forbidden }.forEach { p -> DropdownMenuItem({ Text(p.name) }, { r.previewDeformer(node.copy(parentId = p.id)); parentMenu = false }) } }
                }
            }
            // Hidden during keyform editing, as are the name, parent and layout fields.
            if (!r.keyformEditing) Row(verticalAlignment = Alignment.Top) { Text(lang.starText("Enabled", "Actif", "Activo")); Switch(node.enabled, { r.previewDeformer(node.copy(enabled = it)) }, Modifier.semantics { contentDescription = lang.starText("Enable deformer", "Activer le déformateur", "Activar deformador") }) }
            // Builds one labeled slider row. The slider gets the value clamped to the range, but
            // the text prints the raw value with two decimals. A range with no width, such as
            // 0..0, disables the slider and gives it 0..1, so the Slider always receives a
            // non-empty range.
            @Composable fun control(label: String, value: Float, range: ClosedFloatingPointRange<Float>, update: (Float) -> Unit) {
                Row(verticalAlignment = Alignment.Top) { Text(label, Modifier.width(105.dp), style = MaterialTheme.typography.bodySmall); Slider(value.coerceIn(range), update, Modifier.weight(1f).semantics { contentDescription = label }, enabled = range.endInclusive > range.start, valueRange = if (range.endInclusive > range.start) range else 0f..1f); Text("%.2f".format(value), Modifier.width(55.dp), style = MaterialTheme.typography.bodySmall) }
            }
            // Each slider previews a copy of the node with one field replaced. In the warp block
            // below, the middle point is index (rows/2)*(columns+1)+columns/2, so 4 rows and 4
            // columns give 2*5+2 = 12. Each drag passes move only the difference from the current
            // offset, on one axis.
            control(lang.starText("Angle", "Angle", "Ángulo"), node.angle, -180f..180f) { r.previewDeformer(node.copy(angle = it)) }
            control("X", node.translationX, -.5f..0.5f) { r.previewDeformer(node.copy(translationX = it)) }
            control("Y", node.translationY, -.5f..0.5f) { r.previewDeformer(node.copy(translationY = it)) }
            control(lang.starText("Scale X", "Échelle X", "Escala X"), node.scaleX, .1f..4f) { r.previewDeformer(node.copy(scaleX = it)) }
            control(lang.starText("Scale Y", "Échelle Y", "Escala Y"), node.scaleY, .1f..4f) { r.previewDeformer(node.copy(scaleY = it)) }
            // The warp sliders move the middle point of the lattice
            if (node.kind == PuppetDeformerKind2D.Warp) { val center = (node.warp.rows / 2) * (node.warp.columns + 1) + node.warp.columns / 2; val point = PuppetMeshEditing2D.offset(node.warp, center); control(lang.starText("Warp X", "Déformer X", "Deformar X"), point.x, -.5f..0.5f) { r.previewDeformer(node.copy(warp = PuppetMeshEditing2D.move(node.warp, center, it - point.x, 0f))) }; control(lang.starText("Warp Y", "Déformer Y", "Deformar Y"), point.y, -.5f..0.5f) { r.previewDeformer(node.copy(warp = PuppetMeshEditing2D.move(node.warp, center, 0f, it - point.y))) } }
            // Left and Top are limited so the box stays inside 0..1: width 0.3 allows left 0..0.7,
            // and width 1 gives 0..0, which disables the slider. Width and Height keep at least
            // 0.01, so left 0.995 gives width the range .01..0.01, which disables that slider too.
            if (!r.animationMode && !r.keyformEditing) {
                control(lang.starText("Left", "Gauche", "Izquierda"), node.left, 0f..(1f - node.width).coerceAtLeast(0f)) { r.previewDeformer(node.copy(left = it)) }
                control(lang.starText("Top", "Haut", "Arriba"), node.top, 0f..(1f - node.height).coerceAtLeast(0f)) { r.previewDeformer(node.copy(top = it)) }
                control(lang.starText("Width", "Largeur", "Ancho"), node.width, .01f..(1f - node.left).coerceAtLeast(.01f)) { r.previewDeformer(node.copy(width = it)) }
                control(lang.starText("Height", "Hauteur", "Alto"), node.height, .01f..(1f - node.top).coerceAtLeast(.01f)) { r.previewDeformer(node.copy(height = it)) }
                // The pivot sliders always range over 0..1 and do not depend on the box sliders.
                control("Pivot X", node.pivotX, 0f..1f) { r.previewDeformer(node.copy(pivotX = it)) }
                control("Pivot Y", node.pivotY, 0f..1f) { r.previewDeformer(node.copy(pivotY = it)) }
            }
        }
    }
}
