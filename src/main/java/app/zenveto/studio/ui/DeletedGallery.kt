package app.zenveto.studio.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import app.zenveto.core.doc.HomeWorkspace
import app.zenveto.core.doc.ProjectLibrary

/**
 * Dedicated deleted-project gallery.
 */
@Composable
fun DeletedGallery(vm: EditorViewModel, lang: String, close: () -> Unit) {
    // Inspo is not among the category buttons, so it falls back to Drawings to keep a selectable
    // category. The category survives recreation, but the restore error uses plain remember and
    // resets.
    val s = LocalStudio.current; val restoreFailed = remember { mutableStateOf(false) }; val category = rememberSaveable { mutableStateOf(vm.homeSpace68.takeIf { it != HomeWorkspace.HomeSpace.Inspo } ?: HomeWorkspace.HomeSpace.Drawings) }
    // Recomputed on every recomposition, so a restored project drops out of the list as soon as
    // deletedProjects changes.
    val entries: List<ProjectLibrary.Entry> = vm.deletedProjects.filter { vm.projectHome68(it) == category.value }
    // Back closes the gallery; when platform is null, nothing handles back here.
    vm.platform?.HandleBack(true, close)
    Column(Modifier.fillMaxSize().background(s.bg).systemBarsPadding().padding(12.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) { NamedIconButton(localized(lang, "Back", "Retour", "Atrás"), close) { Icon(CyIcons.back, null, tint = s.fg) }; Text(localized(lang, "Deleted gallery", "Galerie supprimée", "Galería eliminada"), color = s.fg, style = MaterialTheme.typography.titleLarge) }
        Text(localized(lang, "Restore a project to put it back in your gallery.", "Restaure un projet pour le remettre dans ta galerie.", "Restaura un proyecto para devolverlo a tu galería."), color = s.fg, modifier = Modifier.padding(vertical = 12.dp))
        // Switching category clears the restore error so it does not carry over to another
        // category.
        Box(Modifier.fillMaxWidth().padding(bottom = 12.dp), contentAlignment = Alignment.TopStart) { GalleryCategoryButtons(vm, lang, category.value, listOf(HomeWorkspace.HomeSpace.Drawings, HomeWorkspace.HomeSpace.Elements, HomeWorkspace.HomeSpace.Animation, HomeWorkspace.HomeSpace.Tween, HomeWorkspace.HomeSpace.Rigging, HomeWorkspace.HomeSpace.Animation3D)) { category.value = it; restoreFailed.value = false } }
        if (restoreFailed.value) Text(localized(lang, "Could not restore this project. Its deleted copy is still safe.", "Impossible de restaurer ce projet. Sa copie supprimée est conservée.", "No se pudo restaurar el proyecto. Su copia eliminada sigue guardada."), color = s.fg)
        // A null result from restore means it failed; the flag shows the error, and the project is
        // opened only on success. Items are keyed by id so cells keep their state when the list
        // changes. weight(1f) lets the grid or empty box take the height left.
        if (entries.isEmpty()) Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) { Text(localized(lang, "No deleted projects in this category", "Aucun projet supprimé dans cette catégorie", "No hay proyectos eliminados en esta categoría"), color = s.fg) }
        else LazyVerticalGrid(GridCells.Adaptive(180.dp), Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) { items(entries, key = { it.id }) { deleted -> val haptics = LocalStudioHaptics.current; Column(Modifier.semantics(mergeDescendants = true) {}.background(s.panel, RoundedCornerShape(12.dp)).padding(12.dp)) { Box(Modifier.fillMaxWidth().height(120.dp).background(s.bg, RoundedCornerShape(8.dp)), contentAlignment = Alignment.Center) { Icon(if (deleted.checkpoints.isNotEmpty()) CyIcons.anim else CyIcons.noImage, null, tint = s.fg) }; Text(deleted.title, color = s.fg, maxLines = 2, modifier = Modifier.padding(top = 8.dp)); Text(vm.projectDateLabel(deleted.date), color = s.fg); Text(vm.projectCategoryLabel(deleted), color = s.fg); NamedTextButton(localized(lang, "Restore", "Restaurer", "Restaurar"), Modifier.padding(top = 8.dp).haptic(haptics) { vm.restore(deleted.id)?.let { vm.openSavedProject(it) } ?: run { restoreFailed.value = true } }) { Icon(CyIcons.undo, null, tint = s.fg); Text(localized(lang, "Restore", "Restaurer", "Restaurar"), color = s.fg) } } } }
    }
}

/**
 * Arguments are passed to starText in English, French, Spanish order.
 */
private fun localized(lang: String, en: String, fr: String, es: String): String = starText(lang, en, fr, es)
