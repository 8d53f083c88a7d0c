package app.zenveto.studio.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Create
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MenuDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import app.zenveto.core.doc.SceneNode

// Items of the add-layer dropdown menu; each action first closes the menu, then runs.
@Composable
private fun ColumnScope.LayerMenuItems(
    s: Studio, vm: EditorViewModel, active: SceneNode?, lang: String, ready: Boolean,
    editable: Boolean, addOptions: MutableState<Boolean>
) {
    // Disabled items keep the foreground colour at 48% alpha, so they match the enabled items but
    // read as inactive.
    val itemColors = MenuDefaults.itemColors(
        textColor = s.fg,
        leadingIconColor = s.fg,
        disabledTextColor = s.fg.copy(alpha = 0.48f),
        disabledLeadingIconColor = s.fg.copy(alpha = 0.48f),
    )
    // Keyed on lang as well as vm and active, so the new folder gets a label in the current
    // language. The trailing true is the only difference from the vector-layer call.
    val onFolder = remember(vm, active, lang) {
        {
            addOptions.closeAndRun {
                // A null active id is passed through as is when nothing is selected.
                vm.addDrawingLayer68(active?.id, t(lang, "Folder", "Dossier", "Carpeta"), true)
            }
        }
    }
    val onVector = remember(vm, active, lang) {
        {
            addOptions.closeAndRun {
                vm.addDrawingLayer68(active?.id, t(lang, "Vector layer", "Calque vectoriel", "Capa vectorial"))
            }
        }
    }
    // With no active layer this only closes the menu. Nothing is duplicated.
    val onDuplicateLayer = remember(active, vm) {
        { addOptions.closeAndRun { active?.let { vm.duplicateLayer72(it.id) } } }
    }
    val onAddFromCanvas = remember(vm, active) {
        { addOptions.closeAndRun { vm.addLayerFromCanvas(active?.id) } }
    }
    DropdownMenuItem(
        text = { Text(t(lang, "Add folder", "Ajouter un dossier", "Añadir carpeta")) },
        onClick = onFolder,
        leadingIcon = { Icon(Icons.Default.Add, contentDescription = null) },
        enabled = ready,
        colors = itemColors,
    )
    DropdownMenuItem(
        text = { Text(t(lang, "Add vector layer", "Ajouter un calque vectoriel", "Añadir capa vectorial")) },
        onClick = onVector,
        leadingIcon = { Icon(Icons.Default.Create, contentDescription = null) },
        enabled = ready,
        colors = itemColors,
    )
    DropdownMenuItem(
        text = { Text(t(lang, "Add 3D layer", "Ajouter un calque 3D", "Añadir capa 3D")) },
        onClick = {},
        leadingIcon = { Icon(Icons.Default.Build, contentDescription = null) },
        enabled = false,
        colors = itemColors,
    )
    DropdownMenuItem(
        text = { Text(t(lang, "Add adjustment layer", "Ajouter un calque de réglage", "Añadir capa de ajuste")) },
        onClick = {},
        leadingIcon = { Icon(Icons.Default.Settings, contentDescription = null) },
        enabled = false,
        colors = itemColors,
    )
    // Gated on editable rather than ready, unlike the add items.
    DropdownMenuItem(
        text = { Text(t(lang, "Duplicate layer", "Dupliquer le calque", "Duplicar capa")) },
        onClick = onDuplicateLayer,
        leadingIcon = { Icon(Icons.Default.AddCircle, contentDescription = null) },
        enabled = editable,
        colors = itemColors,
    )
    DropdownMenuItem(
        text = { Text(t(lang, "Add layer from canvas", "Ajouter un calque depuis la toile", "Añadir capa desde el lienzo")) },
        onClick = onAddFromCanvas,
        leadingIcon = { Icon(Icons.Default.Edit, contentDescription = null) },
        enabled = ready,
        colors = itemColors,
    )
}

/**
 * The menu is closed before the action runs, so it stays closed even if the action throws.
 */
private fun androidx.compose.runtime.MutableState<Boolean>.closeAndRun(action: () -> Unit) {
    setAddOptions(this, false)
    action()
}

private fun addDrawingLayerDefault(vm: EditorViewModel, active: SceneNode?) {
    vm.addDrawingLayer68(active?.id)
}
