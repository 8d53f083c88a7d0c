package app.zenveto.studio.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import app.zenveto.core.doc.LayerBlend
import app.zenveto.core.doc.SceneNode

@Composable
private fun ColumnScope.layerMenuItems(
  active: SceneNode?,
  vm: EditorViewModel,
  editable: Boolean,
  lang: String,
  menu: MutableState<Boolean>,
  name: MutableState<String>,
  rename: MutableState<Boolean>,
) {
  DropdownMenuItem(
    text = { Text(localize(lang, "Rename layer", "Renommer le calque", "Renombrar capa")) },
    onClick = remember(active) { {
      setMenuOpen(menu, false)
      // With no active layer the rename field opens empty.
      setRenameText(name, active?.name ?: "")
      setRenameOpen(rename, true)
    } },
  )
  DropdownMenuItem(
    text = {
      Text(
        localize(
          lang,
          if (active?.locked == true) "Unlock layer" else "Lock layer",
          if (active?.locked == true) "Déverrouiller le calque" else "Verrouiller le calque",
          if (active?.locked == true) "Desbloquear capa" else "Bloquear capa",
        ),
      )
    },
    onClick = remember(active, vm) { {
      setMenuOpen(menu, false)
      // Toggles from the locked flag of the captured layer and does nothing when no layer is
      // active.
      active?.let { vm.setLocked(it.id, !it.locked) }
    } },
  )
  DropdownMenuItem(
    text = { Text(localize(lang, "Duplicate layer", "Dupliquer le calque", "Duplicar capa")) },
    onClick = remember(active, vm) { {
      setMenuOpen(menu, false)
      active?.let { vm.duplicateLayer72(it.id) }
    } },
    enabled = editable,
  )
  // The == true turns a null active layer into false, which disables the item.
  val canMoveUp = active?.let { vm.canReorder(it.id, true) } == true
  DropdownMenuItem(
    text = { Text(localize(lang, "Move layer up", "Monter le calque", "Subir capa")) },
    onClick = remember(active, vm) { {
      setMenuOpen(menu, false)
      active?.let { vm.reorderLayer(it.id, true) }
    } },
    enabled = canMoveUp,
  )
  val canMoveDown = active?.let { vm.canReorder(it.id, false) } == true
  DropdownMenuItem(
    text = { Text(localize(lang, "Move layer down", "Descendre le calque", "Bajar capa")) },
    onClick = remember(active, vm) { {
      setMenuOpen(menu, false)
      active?.let { vm.reorderLayer(it.id, false) }
    } },
    enabled = canMoveDown,
  )
}

private fun SemanticsPropertyReceiver.layerBlendDescription(
  blend: LayerBlend,
  lang: String,
) {
  // Reads as the localized label, a middle dot, then the blend title.
  contentDescription = "${localize(lang, "Layer blend mode", "Mode de fusion", "Modo de fusión")} · ${blend.title}"
}

/** Previews the active layer's opacity from a percentage value. */
private fun previewOpacity(
  vm: EditorViewModel,
  active: SceneNode,
  value: Float,
) {
  // The slider works in percent and the view model takes a fraction, so 50 becomes 0.5f.
  vm.previewLayerOpacity94(active.id, (value / 100f))
}

/** Renames the active layer to the edited text and ends renaming. */
private fun commitRename(
  vm: EditorViewModel,
  active: SceneNode,
  name: MutableState<String>,
  rename: MutableState<Boolean>,
) {
  vm.renameLayer94(active.id, readRenameText(name))
  setRenameOpen(rename, false)
}

@Composable
private fun LayerNameField(s: Studio, name: MutableState<String>) {
  val text = readRenameText(name)
  // Not keyed, so this lambda keeps the first name state it was given. Input is cut to 80
  // characters, so a pasted 100-character name keeps only its first 80.
  val update = remember {
    { value: String -> setRenameText(name, value.take(80)) }
  }
  OutlinedTextField(
    value = text,
    onValueChange = update,
    singleLine = true,
    colors = OutlinedTextFieldDefaults.colors(
      focusedTextColor = s.fg,
      unfocusedTextColor = s.fg,
    ),
  )
}

private fun applyPaperColour(
  vm: EditorViewModel,
  paperColour: MutableState<Long>,
  paperWheel: MutableState<Boolean>,
) {
  vm.canvasPaper94(readPaperColour(paperColour))
  setPaperWheelOpen(paperWheel, false)
}
