package app.zenveto.studio.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.staggeredgrid.LazyVerticalStaggeredGrid
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import app.zenveto.core.doc.HomeWorkspace

/*
 * Body content of the home screen: the backdrop, the header row with the
 * wordmark and settings icon, the reorderable gallery grid, the add button,
 * the import prompt and the welcome and project dialogs.
 */
@Composable
private fun BoxWithConstraintsScope.starHomeBody68Content(
  vm: EditorViewModel,
  appearanceOpen: Boolean,
  controlsInset: Modifier,
  tutorial: FirstRunTutorial,
  lang: String,
  riggingOpenDelegate: MutableState<Boolean>,
  animation3dDelegate: MutableState<Boolean>,
  galleryScroll: androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridState,
  settingsDelegate: MutableState<Boolean>,
  importPromptDelegate: MutableState<Boolean>,
  choosingTheme: Boolean,
  onLanguage: (String) -> Unit,
) {
  // Minimum cell width: under 600dp each column is at least 150dp. A 400dp-wide screen leaves
  // 360dp after the 20dp side padding, which fits two columns with 14dp spacing.
  val adaptiveColumns = if (maxWidth < 600.dp) 150.dp else 210.dp
  // The home is blurred behind the new project dialog.
  val contentBlur = if (vm.dialog == Dialog.NewProject) 12.dp else 0.dp

  // Only this box is blurred. The sheet, toast and dialogs drawn after it stay sharp.
  Box(
    Modifier.fillMaxSize().blur(contentBlur),
    contentAlignment = Alignment.TopStart,
  ) {
    JournalBackdrop69(vm, Modifier.fillMaxSize())

    Column(
      modifier = Modifier.fillMaxSize().then(controlsInset),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        Spacer(Modifier.weight(1f))
        CyrinkoWordmark(
          Modifier,
          28.dp,
          listOf(homeWaveColour(vm), homeStarColour(vm), homeButtonColour(vm)),
        )
        Spacer(Modifier.width(8.dp))
        StarIcon68(
          starText(lang, "Appearance and settings", "Apparence et r\u00e9glages", "Apariencia y ajustes"),
          CyIcons.palette,
          settingsDelegate.value,
          tint = getStarPurple(),
        ) { settingsDelegate.value = !settingsDelegate.value }
      }

      val section = vm.homeSpace68
      val entries = vm.galleryProjects(section)
      val entryIds = entries.map { it.id }.toSet()
      // Drag state is keyed on the section, so switching section drops any half-finished drag.
      val draggedId = remember(section) { mutableStateOf<String?>(null) }
      val pointer = remember(section) { mutableStateOf(Offset.Zero) }
      val grabOffset = remember(section) { mutableStateOf(Offset.Zero) }
      // Reorders gallery entries by dragging them.
      val dragModifier = Modifier.pointerInput(section, entryIds) {
        // The gesture block restarts whenever the section or the set of entry ids changes, so it
        // never reorders ids that are no longer shown.
        starHomeReorder(galleryScroll, entryIds, draggedId, pointer, grabOffset, vm, section)
      }
      // Edge zone for auto-scroll, converted with the current density. At density 2.0 it is 144px.
      val edgePx = with(LocalDensity.current) { 72.dp.toPx() }
      // Keyed on the dragged id, so edge scrolling starts when a drag begins and is cancelled when
      // it ends or moves to another entry.
      LaunchedEffect(starHomeBody68DraggedId(draggedId), edgePx) {
        starHomeScrollEdge(galleryScroll, edgePx, draggedId, pointer)
      }
      // The 100dp bottom padding lets the last row scroll up past the add button floating at the
      // bottom end.
      LazyVerticalStaggeredGrid(
        columns = StaggeredGridCells.Adaptive(adaptiveColumns),
        modifier = Modifier.weight(1f).then(dragModifier),
        state = galleryScroll,
        contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 100.dp),
        verticalItemSpacing = 14.dp,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
      ) {
        starHomeBody68GalleryContent(vm, entries, lang, galleryScroll, pointer, grabOffset, draggedId, section, this)
      }
    }

    // In the inspiration space the add button imports photos instead of creating a project.
    val inspoMode = vm.homeSpace68 == HomeWorkspace.HomeSpace.Inspo
    val addDescription = if (inspoMode) starText(lang, "Import inspiration", "Importer une inspiration", "Importar inspiraci\u00f3n") else starText(lang, "Create", "Cr\u00e9er", "Crear")
    JournalAdd69(
      text = addDescription,
      theme = vm.menuTheme,
      motion = vm.homeMotion68,
      modifier = Modifier.align(Alignment.BottomEnd).then(controlsInset).padding(18.dp),
      buttonColour = homeButtonColour(vm),
      starColour = homeStarColour(vm),
    ) {
      starHomeBody68AddAction(vm, riggingOpenDelegate, animation3dDelegate, importPromptDelegate)
    }
  }

  if (appearanceOpen) {
    // Capped at the height minus the 60dp top offset and a 16dp margin. On a 700dp-tall screen the
    // sheet is at most 624dp.
    FloatingSheet(
      modifier = Modifier.align(Alignment.TopEnd).then(controlsInset).padding(top = 60.dp, end = 12.dp)
        .widthIn(max = 340.dp).fillMaxWidth().heightIn(max = maxHeight - 76.dp),
    ) {
      starHome68SheetContent(
        lang,
        choosingTheme,
        tutorial,
        settingsDelegate,
        vm,
        this@starHomeBody68Content,
        onLanguage,
      )
    }
  }

  // Both dismissal and Cancel only close the prompt. The picker is opened only from the confirm
  // button.
  if (importPromptDelegate.value) {
    AlertDialog(
      onDismissRequest = { importPromptDelegate.value = false },
      title = { Text(starText(lang, "Add inspiration", "Ajouter une inspiration", "A\u00f1adir inspiraci\u00f3n")) },
      text = { Text(starText(lang, "Choose photos to keep here. You can close the photo picker with \u00d7 or Back.", "Choisis des images \u00e0 garder ici. Ferme le s\u00e9lecteur avec \u00d7 ou Retour.", "Elige im\u00e1genes para guardar aqu\u00ed. Cierra el selector con \u00d7 o Atr\u00e1s.")) },
      confirmButton = {
        TextButton(onClick = { starHomeBody68OpenPicker(vm, importPromptDelegate) }) {
          Text(starText(lang, "Choose photos", "Choisir des photos", "Elegir fotos"))
        }
      },
      dismissButton = {
        TextButton(onClick = { importPromptDelegate.value = false }) {
          Text(starText(lang, "Cancel", "Annuler", "Cancelar"))
        }
      },
    )
  }
  MessageToast(vm, Modifier.align(Alignment.BottomCenter).then(controlsInset).padding(12.dp))
  ProjectDialogs(vm)
  // The welcome appears only when no other dialog is open, so it never stacks over one. Its action
  // moves to Drawings and opens the new project dialog, which also blurs the home.
  if (vm.dialog == null) {
    FirstRunWelcome(tutorial, lang) {
      vm.homeSpace68 = HomeWorkspace.HomeSpace.Drawings
      vm.dialog = Dialog.NewProject
    }
  }
}

/**
 * Reading the value during composition subscribes the caller, so the effect above re-keys when the
 * dragged id changes.
 */
fun starHomeBody68DraggedId(draggedIdDelegate: androidx.compose.runtime.MutableState<String?>): String? = draggedIdDelegate.value

fun starHomeBody68SetDraggedId(draggedIdDelegate: androidx.compose.runtime.MutableState<String?>, value: String?) { draggedIdDelegate.value = value }

fun starHomeBody68PointerOffset(pointerDelegate: androidx.compose.runtime.MutableState<Offset>): Offset = pointerDelegate.value

fun starHomeBody68SetPointer(pointerDelegate: androidx.compose.runtime.MutableState<Offset>, value: Offset) { pointerDelegate.value = value }

fun starHomeBody68GrabOffset(grabOffsetDelegate: androidx.compose.runtime.MutableState<Offset>): Offset = grabOffsetDelegate.value

fun starHomeBody68SetGrabOffset(grabOffsetDelegate: androidx.compose.runtime.MutableState<Offset>, value: Offset) { grabOffsetDelegate.value = value }
