/*
 * Compose UI for browsing and editing the 2D puppet parameters held by a PuppetRuntime. The panel
 * lists folders and parameters, lets the selected parameter be scrubbed with a slider or set from
 * a keyform, and sends toolbar and menu commands through r.performParameter, enabled by
 * r.canParameter. No edit mutates the rig in place: each builds a new rig with
 * PuppetParameters2D.withValue or copy and passes it to r.checkedChange. The dialogs composable
 * shows the settings, folder and notice dialogs while their runtime flags are set, and each dialog
 * clears its own flag when closed. PuppetChoice2D is the dropdown helper the settings dialog uses.
 */
package app.zenveto.studio.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zenveto.core.doc.PuppetParameter2D
import app.zenveto.core.doc.PuppetParameterSource2D
import app.zenveto.core.doc.PuppetParameters2D
import java.util.UUID
import kotlin.math.abs

@Composable
fun PuppetParameterPanel2D(r: PuppetRuntime) {
    // Any one of these runtime states disables the slider and the keyform buttons; the command
    // buttons ignore busy and use canParameter instead.
    val busy = !r.loaded || r.locked || r.playing || r.cameraActive || r.captureActive || r.pendingAuthoring || r.importBusy
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(6.dp)) {
        Row(Modifier.horizontalScroll(rememberScrollState())) {
            listOf("New Parameter", "New Blend Shape Parameter", "New Folder", "Parameter Bookmarks").forEach { command ->
                NamedIconButton(command, { r.performParameter(command) }, Modifier.size(34.dp), r.canParameter(command)) {
                    Icon(deformerIcon(command), null, Modifier.size(20.dp))
                }
            }
        }
        // Selecting a folder clears the parameter selection, and selecting a parameter does the
        // reverse, so at most one of the two is set from this panel.
        r.rig.parameterFolders.forEach { folder ->
            TextButton({ r.selectedParameterFolder = folder; r.selectedParameterId = null }) { Text("▸ $folder") }
        }
        // Map of current values keyed by parameter id, computed from the whole rig; when an id has
        // no entry, the stored p.value is shown instead.
        val values = PuppetParameters2D.values(r.rig)
        // Only the parameter list honours the bookmarks-only flag; folders are listed either way.
        r.rig.parameters.filter { !r.parameterBookmarksOnly || it.bookmark }.forEach { p ->
            TextButton({ r.selectedParameterId = p.id; r.selectedParameterFolder = null }) {
                Text("${if (r.selectedParameterId == p.id) "●" else "○"} ${p.name}${if (p.folder.isNotEmpty()) " · ${p.folder}" else ""}")
            }
            if (r.selectedParameterId == p.id) {
                // Keyed on id, stored value and computed value, so the local slider state is
                // seeded again after any committed change. Dragging only updates this local value.
                var value by remember(p.id, p.value, values[p.id]) { mutableFloatStateOf(values[p.id] ?: p.value) }
                Text("${p.source} · %.2f".format(value))
                // The value is clamped into min..max for display, and the rig changes once per
                // drag in onValueChangeFinished, not on every frame.
                Slider(value.coerceIn(p.min, p.max), { value = it }, Modifier.semantics { contentDescription = "${p.name} value" }, !busy, p.min..p.max, onValueChangeFinished = { r.checkedChange(PuppetParameters2D.withValue(r.rig, p.id, value)) })
                Row(Modifier.horizontalScroll(rememberScrollState())) {
                    // Each keyform button commits that keyform's value at once, without going
                    // through the slider state.
                    p.keyforms.forEach { key -> TextButton({ r.checkedChange(PuppetParameters2D.withValue(r.rig, p.id, key.value)) }, enabled = !busy) { Text("◆ %.2f".format(key.value)) } }
                }
            }
        }
        listOf(
            "Parameter Settings", "Add 2 Keyforms", "Add 3 Keyforms", "Edit Keyforms Manually",
            "Delete Keyform", "Reflect Motion", "Reset Parameter", "Link / Unlink Parameters",
            "Repeat / Loop Parameter", "Extended Interpolation (Linear / Curved)", "Delete Parameter",
        ).forEach { command ->
            TextButton({ r.performParameter(command) }, enabled = r.canParameter(command), contentPadding = PaddingValues(2.dp)) {
                Icon(deformerIcon(command), null, Modifier.size(16.dp)); Spacer(Modifier.width(4.dp))
                Text(command, style = MaterialTheme.typography.bodySmall.copy(fontSize = 11.sp))
            }
        }
    }
}
@Composable
fun PuppetParameterDialogs2D(r: PuppetRuntime) {
    if (r.parameterSettingsOpen) {
        // When creating, old is null and the defaults apply: a blend shape starts at 0..1 and a
        // plain parameter at -1..1, both with max 1 and default 0.
        val old = if (r.parameterCreating) null else r.selectedParameter
        // These remember calls have no keys, so edits survive recomposition while the dialog is
        // open. Closing it drops the block from composition, so the next open starts from fresh
        // values.
        var name by remember { mutableStateOf(old?.name ?: if (r.parameterBlend) "Blend shape" else "Parameter") }
        var min by remember { mutableStateOf((old?.min ?: if (r.parameterBlend) 0f else -1f).toString()) }
        var max by remember { mutableStateOf((old?.max ?: 1f).toString()) }; var defaultValue by remember { mutableStateOf((old?.defaultValue ?: 0f).toString()) }
        var source by remember { mutableStateOf(old?.source ?: PuppetParameterSource2D.Manual) }; var folder by remember { mutableStateOf(old?.folder ?: "") }
        var linked by remember { mutableStateOf(old?.linkedTo) }; var bookmark by remember { mutableStateOf(old?.bookmark ?: false) }; var error by remember { mutableStateOf("") }
        // Save requires all three fields to parse as finite floats, min < max, the default inside
        // the range and a non-blank name. For example, min "0" and max "0" fails. The current
        // value is clamped into the new range, so 1.5 under -1..1 becomes 1. New parameters get a
        // random UUID. The whole candidate rig must then pass PuppetParameters2D.valid before it
        // is committed and selected.
        AlertDialog(
            onDismissRequest = { r.parameterSettingsOpen = false },
            confirmButton = { TextButton(onClick = {
                val lo = min.toFloatOrNull(); val hi = max.toFloatOrNull(); val d = defaultValue.toFloatOrNull()
                // NaN and infinite values fail the abs checks
                if (lo == null || hi == null || d == null || !(abs(lo) <= Float.MAX_VALUE) || !(abs(hi) <= Float.MAX_VALUE) || !(abs(d) <= Float.MAX_VALUE) || lo >= hi || d !in lo..hi || name.isBlank()) { error = "Enter a valid name, range and default."; return@TextButton }
                val parameter = (old ?: PuppetParameter2D(UUID.randomUUID().toString(), name)).copy(name = name.trim(), min = lo, max = hi, defaultValue = d, value = (old?.value ?: d).coerceIn(lo, hi), source = source, folder = folder, bookmark = bookmark, linkedTo = linked, blendShape = old?.blendShape ?: r.parameterBlend)
                val next = r.rig.copy(parameters = if (old == null) r.rig.parameters + parameter else r.rig.parameters.map { if (it.id == parameter.id) parameter else it })
                if (!PuppetParameters2D.valid(next)) error = "Invalid range, keyforms or cyclic link. Existing keys must stay inside the range." else { r.checkedChange(next); r.selectedParameterId = parameter.id; r.parameterSettingsOpen = false }
            }) { Text("Save") } },
            dismissButton = { TextButton(onClick = { r.parameterSettingsOpen = false }) { Text("Cancel") } },
            title = { Text(if (old == null) "New Parameter" else "Parameter Settings") },
            text = { Column(Modifier.heightIn(max = 480.dp).verticalScroll(rememberScrollState())) {
                // The name is capped at 80 characters while typing and trimmed on save.
                OutlinedTextField(name, { name = it.take(80) }, label = { Text("Name") })
                OutlinedTextField(min, { min = it }, label = { Text("Minimum") })
                OutlinedTextField(max, { max = it }, label = { Text("Maximum") })
                OutlinedTextField(defaultValue, { defaultValue = it }, label = { Text("Default") })
                // Enum names round-trip through valueOf, so every choice offered maps back to an
                // entry.
                PuppetChoice2D("Input", source.name, PuppetParameterSource2D.entries.map { it.name }) { source = PuppetParameterSource2D.valueOf(it) }
                // An empty folder string means no folder, and PuppetChoice2D displays it as
                // "None".
                PuppetChoice2D("Folder", folder, listOf("") + r.rig.parameterFolders) { folder = it }
                // The parameter being edited is excluded, so it cannot link to itself. The
                // selection is matched back by name, so the first parameter with that name wins.
                // Picking "None" finds no match and clears the link.
                val choices = r.rig.parameters.filter { it.id != old?.id }
                PuppetChoice2D("Link", choices.firstOrNull { it.id == linked }?.name ?: "None", listOf("None") + choices.map { it.name }) { v ->
                    linked = choices.firstOrNull { it.name == v }?.id
                }
                Row { Text("Bookmark"); Switch(bookmark, { bookmark = it }) }
                Text(error)
            } })
    }
    if (r.parameterFolderOpen) {
        var name by remember { mutableStateOf("") }
        // Create stays disabled for a blank name or one that, once trimmed, is already in the
        // list, which keeps folder names unique.
        AlertDialog({ r.parameterFolderOpen = false }, confirmButton = { TextButton({ r.checkedChange(r.rig.copy(parameterFolders = r.rig.parameterFolders + name.trim())); r.parameterFolderOpen = false }, enabled = name.isNotBlank() && r.rig.parameterFolders.contains(name.trim()).not()) { Text("Create") } },
            dismissButton = { TextButton({ r.parameterFolderOpen = false }) { Text("Cancel") } }, title = { Text("Parameter folder") },
            text = { OutlinedTextField(name, { name = it.take(80) }, label = { Text("Name") }) })
    }
    // Any non-empty notice shows this dialog, and setting it back to "" dismisses it.
    if (r.notice.isNotEmpty()) AlertDialog({ r.notice = "" }, confirmButton = { TextButton({ r.notice = "" }) { Text("OK") } }, title = { Text("Parameters") }, text = { Text(r.notice) })
}
/**
 * The open flag is local to each dropdown. Empty items and empty values are shown as "None", and
 * selecting an item reports it, then closes the menu.
 */
@Composable fun PuppetChoice2D(label: String, value: String, choices: List<String>, onSelect: (String) -> Unit) {
    var open by remember { mutableStateOf(false) }; Box { TextButton({ open = true }) { Text("$label: ${value.ifEmpty { "None" }} ▾") }
        androidx.compose.material3.DropdownMenu(open, { open = false }) { choices.forEach { item -> DropdownMenuItem(text = { Text(item.ifEmpty { "None" }) }, onClick = { onSelect(item); open = false }) } } }
}
