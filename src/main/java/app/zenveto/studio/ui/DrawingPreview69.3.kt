package app.zenveto.studio.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import app.zenveto.core.doc.ProjectLibrary

/**
 * Entries of a project's edit menu: open the project's canvas, or open the
 * rename dialog for its info. Each entry closes the menu first.
 */
@Composable
private fun ColumnScope.editMenuItems(
    editMenu: MutableState<Boolean>,
    vm: EditorViewModel,
    entry: ProjectLibrary.Entry,
    lang: String,
) {
    // Click handlers are remembered keyed on editMenu, vm and entry, so a new entry gets a fresh
    // handler rather than one acting on a stale id.
    DropdownMenuItem(
        text = { Text(starText(lang, "Edit Canvas", "Modifier la toile", "Editar lienzo")) },
        onClick = remember(editMenu, vm, entry) { {
            // The menu is closed before opening the project.
            editMenu.value = false
            vm.openProject(entry.id)
        } },
        leadingIcon = { Icon(Icons.Default.Edit, contentDescription = null) },
    )
    DropdownMenuItem(
        text = { Text(starText(lang, "Edit Info", "Modifier les infos", "Editar información")) },
        onClick = remember(editMenu, vm, entry) { {
            editMenu.value = false
            // The dialog is seeded with the id and name held when clicked.
            vm.setDialog(Dialog.Rename(entry.id, entry.name))
        } },
        leadingIcon = { Icon(Icons.Default.Info, contentDescription = null) },
    )
}
