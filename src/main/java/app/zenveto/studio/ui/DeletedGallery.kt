/*
 * Shows the view model's deleted projects as a grid of cards for one home space at a time, chosen
 * with a row of pill buttons. The chosen space survives recreation through rememberSaveable. The
 * failure flag uses plain remember, so it does not. A card's Restore action calls vm.restore with
 * the entry id and opens the project it returns. A null result instead raises the failure flag,
 * and the message shows until another space is picked.
 */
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
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.foundation.clickable
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import app.zenveto.core.doc.HomeWorkspace
import app.zenveto.core.doc.ProjectLibrary

/**
 * Dedicated deleted-project gallery.
 */
@Composable
fun DeletedGallery(vm: EditorViewModel, lang: String, close: () -> Unit) {
    // The starting space is vm.homeSpace68, except that Inspo falls back to Drawings. Inspo has no
    // pill in the list below, so it could never be shown or left.
    val s = LocalStudio.current; val restoreFailed = remember { mutableStateOf(false) }; val category = rememberSaveable { mutableStateOf(vm.homeSpace68.takeIf { it != HomeWorkspace.HomeSpace.Inspo } ?: HomeWorkspace.HomeSpace.Drawings) }
    // This list is rebuilt on every recomposition from vm.deletedProjects. Only entries whose
    // projectHome68 equals the chosen space stay; with Elements selected, a deleted Drawings
    // project is hidden.
    val entries: List<ProjectLibrary.Entry> = vm.deletedProjects.filter { vm.projectHome68(it) == category.value }
    // Nothing is registered here when vm.platform is null.
    vm.platform?.HandleBack(true, close)
    Column(Modifier.fillMaxSize().background(s.bg).systemBarsPadding().padding(12.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) { NamedIconButton(localized(lang, "Back", "Retour", "Atrás"), close) { Icon(CyIcons.Back, null, tint = s.fg) }; Text(localized(lang, "Deleted gallery", "Galerie supprimée", "Galería eliminada"), color = s.fg, style = MaterialTheme.typography.titleLarge) }
        Text(localized(lang, "Restore a project to put it back in your gallery.", "Restaure un projet pour le remettre dans ta galerie.", "Restaura un proyecto para devolverlo a tu galería."), color = s.fg, modifier = Modifier.padding(vertical = 12.dp))
        // Picking a space also clears restoreFailed, so an error from one space's card is not
        // shown over another space's list.
        Box(Modifier.fillMaxWidth().padding(bottom = 12.dp), contentAlignment = Alignment.TopStart) { GalleryCategoryButtons(vm, lang, category.value, listOf(HomeWorkspace.HomeSpace.Drawings, HomeWorkspace.HomeSpace.Elements, HomeWorkspace.HomeSpace.Animation, HomeWorkspace.HomeSpace.Tween, HomeWorkspace.HomeSpace.Rigging, HomeWorkspace.HomeSpace.Animation3D)) { category.value = it; restoreFailed.value = false } }
        if (restoreFailed.value) Text(localized(lang, "Could not restore this project. Its deleted copy is still safe.", "Impossible de restaurer ce projet. Sa copie supprimée est conservée.", "No se pudo restaurar el proyecto. Su copia eliminada sigue guardada."), color = s.fg)
        // Both branches take weight(1f), so the empty message or the grid fills the height left
        // under the header, text and pills. Grid columns are as many 180dp-minimum cells as fit.
        // Keying items by id keeps each card tied to its project as entries leave the list after
        // restores. In Restore, a non-null value from vm.restore is passed to vm.openProject.
        // Otherwise run sets the flag that shows the failure text above.
        if (entries.isEmpty()) Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) { Text(localized(lang, "No deleted projects in this category", "Aucun projet supprimé dans cette catégorie", "No hay proyectos eliminados en esta categoría"), color = s.fg) }
        else LazyVerticalGrid(GridCells.Adaptive(180.dp), Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) { items(entries, key = { it.id }) { deleted -> val haptics = LocalHapticFeedback.current; Column(Modifier.semantics(mergeDescendants = true) {}.background(s.panel, RoundedCornerShape(12.dp)).padding(12.dp)) { Box(Modifier.fillMaxWidth().height(120.dp).background(s.bg, RoundedCornerShape(8.dp)), contentAlignment = Alignment.Center) { Icon(spaceIcon(vm.projectHome68(deleted)), null, tint = s.fg) }; Text(deleted.name, color = s.fg, maxLines = 2, modifier = Modifier.padding(top = 8.dp)); Text(editedLabel(deleted.modifiedMs), color = s.fg); Text(spaceTitle(vm.projectHome68(deleted), lang), color = s.fg); NamedTextButton(localized(lang, "Restore", "Restaurer", "Restaurar"), Modifier.padding(top = 8.dp).haptic(haptics) { vm.restore(deleted.id)?.let { vm.openProject(it) } ?: run { restoreFailed.value = true } }) { Icon(CyIcons.Undo, null, tint = s.fg); Text(localized(lang, "Restore", "Restaurer", "Restaurar"), color = s.fg) } } } }
    }
}

/**
 * Forwards the three translations to starText in English, French, Spanish order.
 */
private fun localized(lang: String, en: String, fr: String, es: String): String = starText(lang, en, fr, es)

/** The section buttons of the deleted gallery, one pill per space. */
@Composable
private fun GalleryCategoryButtons(vm: EditorViewModel, lang: String, selected: HomeWorkspace.HomeSpace, spaces: List<HomeWorkspace.HomeSpace>, onSelect: (HomeWorkspace.HomeSpace) -> Unit) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Each pill gets its position index, whether it is the selected space, and
        // vm.homeMotion68. weight(1f) splits the row width evenly. With six spaces, each pill is a
        // sixth of the width left after five 6dp gaps.
        spaces.forEachIndexed { i, space -> JournalPill69(spaceTitle(space, lang), i, space == selected, vm.homeMotion68, Modifier.weight(1f).height(48.dp)) { onSelect(space) } }
    }
}

/** A labelled button row; its click comes with the [modifier]. */
@Composable
private fun NamedTextButton(label: String, modifier: Modifier, content: @Composable () -> Unit) {
    // The caller's modifier, which carries the click, comes before the padding, so the padded area
    // is clickable too. Merging descendants under one contentDescription lets accessibility
    // services read the label once, not the icon and text separately.
    Row(modifier.semantics(mergeDescendants = true) { contentDescription = label }.padding(8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) { content() }
}

/** Clicks with a haptic tick. */
private fun Modifier.haptic(haptics: HapticFeedback, onClick: () -> Unit): Modifier = clickable(role = Role.Button) {
    // The LongPress haptic plays before the action runs, so the tick comes whether or not the
    // action succeeds.
    haptics.performHapticFeedback(HapticFeedbackType.LongPress)
    onClick()
}
