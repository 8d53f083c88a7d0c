/*
 * Draws the studio's home screen in Compose. StarHome68 wraps everything in StarTheme68, which
 * supplies the dark flag, accent and studio colours through composition locals, and in a Material
 * colour scheme built from the home button colour. StarHomeBody68 first checks the flags and
 * view-model fields that let a full-screen workspace, the deleted gallery or a drawing preview
 * replace the home. Only if none is set does it hand off to starHomeBody68Content, which lays out
 * the backdrop, header, draggable staggered gallery, add button, appearance sheet, import prompt
 * and dialogs. The boolean MutableState flags are remembered in StarHomeBody68 and passed down, so
 * the add button and dialogs can flip them and the next recomposition switches screens.
 */
package app.zenveto.studio.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridScope
import androidx.compose.foundation.lazy.staggeredgrid.LazyVerticalStaggeredGrid
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.foundation.lazy.staggeredgrid.rememberLazyStaggeredGridState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zenveto.core.doc.HomeWorkspace
import app.zenveto.core.doc.HomeWorkspace.HomeSpace
import app.zenveto.core.doc.HomeWorkspace.MenuTheme
import app.zenveto.core.doc.ProjectLibrary
import app.zenveto.studio.R
import java.io.File

/**
 * Defaults to false outside StarTheme68, which provides vm.darkHome69 here; StarInk and
 * StarEmpty68 read it to choose white ink.
 */
val LocalJournalDark69 = staticCompositionLocalOf { false }
/** True where drawing settings panels sit on a dark ground and draw their ink white. */
val LocalWhiteDrawingSettings = staticCompositionLocalOf { false }
/**
 * StarTheme68 replaces this default with its call-to-action colour: white on the dark home, else
 * the home button colour. StarPurple reads it.
 */
val LocalStarAccent68 = staticCompositionLocalOf { Color(0xFFCC0202) }
/**
 * Fixed colour for the empty-state star on the light home; on the dark home StarEmpty68 uses white
 * instead.
 */
val StarOrange = Color(0xFFF5A15D)

// White ink when either the white drawing settings or the dark journal is active.
val StarInk: Color
    /**
     * A composable getter, so it reads the nearest providers on each call and must be used during
     * composition. Outside StarTheme68 both locals default to false, giving the fixed non-white
     * ink.
     */
    @Composable get() {
        val dark = LocalWhiteDrawingSettings.current || LocalJournalDark69.current
        return if (dark) Color.White else Color(0xFF302344)
    }
/**
 * Returns whatever LocalStarAccent68 holds, so under StarTheme68 it is white on the dark home and
 * the home button colour otherwise.
 */
val StarPurple: Color
    @Composable get() = LocalStarAccent68.current

/**
 * Each section title comes from starText with English, French and Spanish forms; Inspo and Rigging
 * use one fixed string in every language. The when has no else, so adding a HomeSpace value will
 * not compile until it gets a branch here.
 */
fun spaceTitle(space: HomeWorkspace.HomeSpace, l: String): String = when (space) {
    HomeWorkspace.HomeSpace.Drawings -> starText(l, "Masterpieces", "Chefs-d’œuvre", "Obras maestras")
    HomeWorkspace.HomeSpace.Elements -> starText(l, "Elements", "Éléments", "Elementos")
    HomeWorkspace.HomeSpace.Animation -> starText(l, "Animations", "Animations", "Animaciones")
    HomeWorkspace.HomeSpace.Tween -> starText(l, "Puppet", "Marionnette", "Marioneta")
    HomeWorkspace.HomeSpace.Inspo -> "Inspo"
    HomeWorkspace.HomeSpace.Rigging -> "Rigging"
    HomeWorkspace.HomeSpace.Animation3D -> starText(l, "3D Animation", "Animation 3D", "Animación 3D")
}

/**
 * Exhaustive over HomeSpace like spaceTitle, so a new section needs an icon here before the code
 * compiles.
 */
fun spaceIcon(s: HomeWorkspace.HomeSpace): ImageVector = when (s) {
    HomeWorkspace.HomeSpace.Drawings -> CyIcons.Pen
    HomeWorkspace.HomeSpace.Elements -> CyIcons.Star
    HomeWorkspace.HomeSpace.Animation -> CyIcons.Frames
    HomeWorkspace.HomeSpace.Tween -> CyIcons.Motion
    HomeWorkspace.HomeSpace.Inspo -> CyIcons.Image
    HomeWorkspace.HomeSpace.Rigging -> CyIcons.Points
    HomeWorkspace.HomeSpace.Animation3D -> CyIcons.MeshForm
}

/** The home's wave, star and button colours: the user's choice for the menu theme, else the default. */
fun homeWaveColour(vm: EditorViewModel): Color = Color(vm.homeAppearance68[HomeWorkspace.AppearanceColour.Waves] ?: 0xFFF5A5A2)
/**
 * Looks up the user's saved colour for this part in homeAppearance68; a missing entry falls back
 * to the literal default. The stored value is read as a 32-bit ARGB number.
 */
fun homeStarColour(vm: EditorViewModel): Color = Color(vm.homeAppearance68[HomeWorkspace.AppearanceColour.Stars] ?: 0xFFF5A15D)
/**
 * Same lookup for the button part. StarTheme68 and StarHome68 both derive their accent and
 * Material primary colour from this result.
 */
fun homeButtonColour(vm: EditorViewModel): Color = Color(vm.homeAppearance68[HomeWorkspace.AppearanceColour.Buttons] ?: 0xFF7852CB)
/** Ink that reads on [c]. */
fun homeButtonInk(c: Color): Color = if (c.luminance() > 0.5f) Color(0xFF302344) else Color.White
/** A button's fill: the button colour, or white on the dark home. */
fun homeButtonSurface(c: Color, dark: Boolean): Color = if (dark) Color.White else c

/**
 * The dark home overrides every menu theme. On the light home, Original and FrutigerAero have no
 * branch of their own and fall to the else ground, while the four listed themes each get their
 * own.
 */
fun EditorViewModel.homeBackgroundColour(): Color = if (darkHome69) DarkStudio.bg
    else when (menuTheme) {
        HomeWorkspace.MenuTheme.Forest -> Color(0xFFF4F0E1)
        HomeWorkspace.MenuTheme.Ocean -> Color(0xFFEBD8B6)
        HomeWorkspace.MenuTheme.JapaneseInk -> Color(0xFFF4EBDD)
        HomeWorkspace.MenuTheme.Gyaru -> Color(0xFFFFE1EE)
        else -> Color(0xFFFFFDFB)
    }

/**
 * The label serves as the icon's content description, the click action's accessibility label and
 * the text for IconLabel. The default modifier gives a 48dp touch target around a 34dp icon. A
 * caller passing its own modifier replaces that size.
 */
@Composable
fun StarIcon68(label: String, icon: ImageVector, selected: Boolean = false, enabled: Boolean = true, modifier: Modifier = Modifier.size(48.dp), iconTint: Color? = null, selectedIconTint: Color? = null, onClick: () -> Unit) {
    IconLabel(label) {
        Box(
            modifier.clickable(enabled = enabled, onClickLabel = label, onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            // When selected, only selectedIconTint is used, and iconTint is ignored even if it is
            // set. A null result becomes Color.Unspecified, which makes Icon draw the vector in
            // its own colours with no tint.
            val tint = if (selected) selectedIconTint else iconTint
            Icon(icon, label, Modifier.size(34.dp), tint = tint ?: Color.Unspecified)
        }
    }
}

/**
 * Everything inside content sees the dark flag, the call-to-action colour and a studio palette
 * whose create and edit colours match that call-to-action.
 */
@Composable
fun StarTheme68(vm: EditorViewModel, content: @Composable () -> Unit) {
    val dark = vm.darkHome69
    // Dark mode uses white for every call-to-action; light uses the home button colour.
    val cta = if (dark) Color.White else homeButtonColour(vm)
    // The dark or light studio palette is copied so that only create and edit change. The rest of
    // either palette stays as defined elsewhere.
    CompositionLocalProvider(
        LocalJournalDark69 provides dark,
        LocalStarAccent68 provides cta,
        LocalStudio provides (if (dark) DarkStudio else LightStudio).copy(
            create = cta,
            edit = cta
        )
    ) { content() }
}

/**
 * The Material primary is the home button colour even on the dark home, where the star accent is
 * white. Material parts such as the switches therefore keep the button colour, with onPrimary
 * chosen by luminance for readability.
 */
@Composable
fun StarHome68(vm: EditorViewModel, onLanguage: (String) -> Unit, lang: String) {
    StarTheme68(vm) {
        val c = homeButtonColour(vm)
        MaterialTheme(colorScheme = MaterialTheme.colorScheme.copy(
            primary = c, onPrimary = homeButtonInk(c)
        )) { StarHomeBody68(vm, onLanguage, lang) }
    }
}

/**
 * Decides which single screen is shown, checking in a fixed order: deleted gallery, rigging
 * studio, 3D studio, then drawing preview. Each match returns early, so later checks and the home
 * grid are skipped. The two choice dialogs do not return; they draw over whatever follows.
 */
@Composable
private fun StarHomeBody68(vm: EditorViewModel, onLanguage: (String) -> Unit, lang: String, ) {
    // The deleted-project gallery overlays whatever was open.
    if (vm.deletedGalleryOpen) {
        // Closing the gallery clears the view-model flag, and the next recomposition falls through
        // to the other checks.
        DeletedGallery(vm, lang) { vm.deletedGalleryOpen = false }
        return
    }
    // Tween Workspace — the rigging-type choice, then the rigging studio.
    val tweenChoice = remember { mutableStateOf(false) }
    val riggingOpen = rememberSaveable { mutableStateOf(false) }
    // Checked before the tween dialog, so while the rigging studio is open nothing else on the
    // home is drawn.
    if (riggingOpen.value) {
        RiggingWorkspace(vm, lang) { riggingOpen.value = false }
        return
    }
    if (tweenChoice.value) {
        // Tween leads to the New Project dialog. Rigging closes the choice and opens the rigging
        // studio, which the riggingOpen check above shows on the next recomposition.
        TweenWorkspaceChoice(
            lang,
            dismiss = { tweenChoice.value = false },
            tween = { onTweenNewProject(vm, tweenChoice) },
            rigging = { tweenChoice.value = false; riggingOpen.value = true },
        )
    }
    // The animation-dimension choice (2D or 3D).
    val animationChoice = remember { mutableStateOf(false) }
    // The 3D Animation + Modelling studio.
    val animation3d = rememberSaveable { mutableStateOf(false) }
    // Like rigging, the 3D studio replaces the whole home and returns before any later state is
    // remembered.
    if (animation3d.value) {
        AnimationModelsWorkspace(vm, lang) { animation3d.value = false }
        return
    }
    // Open 2D closes the choice and opens New Project. Open 3D switches to the 3D studio through
    // the animation3d flag.
    if (animationChoice.value) {
        AnimationDimensionDialog(
            lang,
            dismiss = { animationChoice.value = false },
            open2d = { onAnimationNewProject(vm, animationChoice) },
            open3d = { animationChoice.value = false; animation3d.value = true },
        )
    }
    // Remembered before the preview check, so the grid's scroll position survives while a preview
    // is open. The earlier returns sit above this line, so opening a studio or the deleted gallery
    // drops it.
    val galleryScroll = rememberLazyStaggeredGridState()
    // The drawing-info / preview panels take over whenever a preview is open.
    if (vm.previewEntry69 != null) {
        // Project dialogs stay available during a preview, because the full home path below, which
        // also shows them, is not reached.
        DrawingPreview69(vm, lang)
        ProjectDialogs(vm)
        return
    }
    // Keep the view model's UI language in step with the Home-selected language.
    LaunchedEffect(lang) { vm.uiLanguage68 = lang }
    // Re-scan the projects and inspiration library when Home is shown.
    LaunchedEffect(Unit) {
        // Placed after the early returns, so it runs again whenever the grid comes back from a
        // preview or studio, rescanning projects after those screens close.
        vm.refreshProjects()
        vm.refreshInspo68()
    }
    // First-run tour.
    val tutorial = rememberFirstRunTutorial()
    // Derived on every recomposition from the tutorial stage, so the appearance sheet opens by
    // itself when the tour reaches its Appearance stage.
    val choosingTheme = tutorial.stage == FirstRunStage.Appearance
    val settings = remember { mutableStateOf(false) }
    // The sheet is shown either by the user's toggle or by the tutorial stage; closing it has to
    // clear both, which closeAppearance and the back handler do.
    val appearanceOpen = settings.value || choosingTheme
    val importPrompt = remember { mutableStateOf(false) }
    // Device back closes the import prompt while it is showing.
    vm.platform?.HandleBack(importPrompt.value) {
        importPrompt.value = false
    }
    // One back dismisses whichever appearance layer is showing — the theme picker
    // only appears on top of settings, so check it first.
    vm.platform?.HandleBack(appearanceOpen) {
        when {
            // Back during the theme stage jumps straight to Complete and ends the tour. Done in
            // the sheet goes through closeAppearance, which advances to the Drawing stage instead.
            choosingTheme -> tutorial.advance(FirstRunStage.Complete)
            settings.value -> settings.value = false
        }
    }
    val background = vm.homeBackgroundColour()
    // System-bar inset for the controls.
    val controlsInset = Modifier.systemBarsPadding()

    // BoxWithConstraints supplies maxWidth and maxHeight, which starHomeBody68Content uses for the
    // grid's column size and the sheet's height limit.
    BoxWithConstraints(Modifier.fillMaxSize().background(background)) {
        starHomeBody68Content(vm, appearanceOpen, controlsInset, tutorial, lang, riggingOpen, animation3d, galleryScroll, settings, importPrompt, choosingTheme, onLanguage)
    }
}

// Small read and write helpers for the StarHome screen's boolean UI state, the
// new-project dialog handlers, and the closing of the appearance panel.
private fun readTweenChoice(tweenChoiceState: MutableState<Boolean>): Boolean = tweenChoiceState.value
private fun writeTweenChoice(tweenChoiceState: MutableState<Boolean>, value: Boolean) {
    tweenChoiceState.value = value
}

private fun readRiggingOpen(riggingOpenState: MutableState<Boolean>): Boolean = riggingOpenState.value
private fun writeRiggingOpen(riggingOpenState: MutableState<Boolean>, value: Boolean) {
    riggingOpenState.value = value
}

private fun readAnimationChoice(animationChoiceState: MutableState<Boolean>): Boolean = animationChoiceState.value
private fun writeAnimationChoice(animationChoiceState: MutableState<Boolean>, value: Boolean) {
    animationChoiceState.value = value
}

private fun readAnimation3d(animation3dState: MutableState<Boolean>): Boolean = animation3dState.value
private fun writeAnimation3d(animation3dState: MutableState<Boolean>, value: Boolean) {
    animation3dState.value = value
}

private fun readSettings(settingsState: MutableState<Boolean>): Boolean = settingsState.value
private fun writeSettings(settingsState: MutableState<Boolean>, value: Boolean) {
    settingsState.value = value
}

private fun readImportPrompt(importPromptState: MutableState<Boolean>): Boolean = importPromptState.value
private fun writeImportPrompt(importPromptState: MutableState<Boolean>, value: Boolean) {
    importPromptState.value = value
}

/** Hides the animation choice and opens the New Project dialog. */
private fun onAnimationNewProject(
    vm: EditorViewModel,
    animationChoiceState: MutableState<Boolean>,
) {
    writeAnimationChoice(animationChoiceState, false)
    vm.dialog = Dialog.NewProject
}

/** Closes the appearance panel and advances the tutorial when a theme is being chosen. */
private fun closeAppearance(
    choosingTheme: Boolean,
    tutorial: FirstRunTutorial,
    settingsState: MutableState<Boolean>,
) {
    writeSettings(settingsState, false)
    if (choosingTheme) tutorial.advance(FirstRunStage.Drawing)
}

/** Hides the tween choice and opens the New Project dialog. */
private fun onTweenNewProject(
    vm: EditorViewModel,
    tweenChoiceState: MutableState<Boolean>,
) {
    writeTweenChoice(tweenChoiceState, false)
    vm.dialog = Dialog.NewProject
}

/*
 * Body content of the home screen: the backdrop, the header row with the
 * wordmark and settings icon, the reorderable gallery grid, the add button,
 * the import prompt and the welcome and project dialogs.
 */
@Composable
internal fun BoxWithConstraintsScope.starHomeBody68Content(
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
  // Minimum cell width for the adaptive grid. On a 411dp-wide screen, 40dp of side padding leaves
  // 371dp, and (371 + 14) / (150 + 14) gives 2 columns. At 800dp wide, (760 + 14) / (210 + 14)
  // gives 3 columns.
  val adaptiveColumns = if (maxWidth < 600.dp) 150.dp else 210.dp
  // The home is blurred behind the new project dialog.
  val contentBlur = if (vm.dialog == Dialog.NewProject) 12.dp else 0.dp

  // The blur is applied only to this Box. The appearance sheet, import prompt, toast and dialogs
  // drawn after it are siblings and stay sharp.
  Box(
    Modifier.fillMaxSize().blur(contentBlur),
    contentAlignment = Alignment.TopStart,
  ) {
    // Drawn first so it lies behind the header and grid, using the workspace palette and the
    // gentle-motion flag.
    JournalBackdrop69(vm.homeWorkspace.palette(), vm.homeMotion68, Modifier.fillMaxSize())

    Column(
      modifier = Modifier.fillMaxSize().then(controlsInset),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      // The leading weighted spacer pushes the wordmark and palette button to the end of the row.
      Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        Spacer(Modifier.weight(1f))
        // The wordmark takes the same three colours the user edits in the appearance sheet, so
        // changes show in the header at once.
        CyrinkoWordmark(
          Modifier,
          28.dp,
          listOf(homeWaveColour(vm), homeStarColour(vm), homeButtonColour(vm)),
        )
        Spacer(Modifier.width(8.dp))
        // The selected state follows only the settings toggle. When the tutorial opens the sheet,
        // the icon does not show as selected.
        StarIcon68(
          starText(lang, "Appearance and settings", "Apparence et r\u00e9glages", "Apariencia y ajustes"),
          CyIcons.Palette,
          settingsDelegate.value,
          iconTint = StarPurple,
        ) { settingsDelegate.value = !settingsDelegate.value }
      }

      // The three drag states are keyed on the section, so switching sections starts with no
      // dragged item and zero offsets.
      val section = vm.homeSpace68
      val entries = vm.galleryProjects(section)
      // Used as a key of the pointer input, so the reorder gesture restarts whenever the set of
      // ids in the section changes.
      val entryIds = entries.map { it.id }.toSet()
      val draggedId = remember(section) { mutableStateOf<String?>(null) }
      val pointer = remember(section) { mutableStateOf(Offset.Zero) }
      val grabOffset = remember(section) { mutableStateOf(Offset.Zero) }
      // Reorders gallery entries by dragging them.
      val dragModifier = Modifier.pointerInput(section, entryIds) {
        reorderGestures(galleryScroll, entryIds, draggedId, pointer, grabOffset, vm, section)
      }
      // The edge zone for auto-scrolling during a drag, in pixels. At a density of 2.75, 72dp
      // gives 198px.
      val edgePx = with(LocalDensity.current) { 72.dp.toPx() }
      // Keyed on the dragged id, so the effect restarts when a drag begins, switches item or ends,
      // and dragScroll68 always runs with the current id and edge size.
      LaunchedEffect(starHomeBody68DraggedId(draggedId), edgePx) {
        dragScroll68(galleryScroll, edgePx, draggedId, pointer)
      }
      // The weight makes the grid fill the column below the header. The 100dp bottom padding lets
      // the last cards scroll clear of the add button at the bottom end.
      LazyVerticalStaggeredGrid(
        columns = StaggeredGridCells.Adaptive(adaptiveColumns),
        modifier = Modifier.weight(1f).then(dragModifier),
        state = galleryScroll,
        contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 100.dp),
        verticalItemSpacing = 14.dp,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
      ) {
        // The grid scope is passed on so the section's cells can be added from a plain function.
        starHomeBody68GalleryContent(vm, entries, lang, galleryScroll, pointer, grabOffset, draggedId, section, this)
      }
    }

    // In Inspo the add button imports photos, and its label changes to match; every other section
    // reads as Create.
    val inspoMode = vm.homeSpace68 == HomeWorkspace.HomeSpace.Inspo
    val addDescription = if (inspoMode) starText(lang, "Import inspiration", "Importer une inspiration", "Importar inspiraci\u00f3n") else starText(lang, "Create", "Cr\u00e9er", "Crear")
    // Aligned to the bottom end of the blurred Box and padded by the system-bar inset, so it stays
    // clear of navigation bars.
    JournalAdd69(
      label = addDescription,
      motion = vm.homeMotion68,
      modifier = Modifier.align(Alignment.BottomEnd).then(controlsInset).padding(18.dp),
    ) {
      // The add button's action depends only on the current home space; see onHomeSpaceSelected.
      onHomeSpaceSelected(vm, riggingOpenDelegate, animation3dDelegate, importPromptDelegate)
    }
  }

  if (appearanceOpen) {
    // The sheet sits 60dp below the top, under the header row, and is at most 340dp wide. Its
    // height is capped at maxHeight minus 76dp: on an 800dp-tall window, at most 724dp.
    FloatingSheet(
      modifier = Modifier.align(Alignment.TopEnd).then(controlsInset).padding(top = 60.dp, end = 12.dp)
        .widthIn(max = 340.dp).fillMaxWidth().heightIn(max = maxHeight - 76.dp),
    ) {
      // The outer BoxWithConstraints scope is passed explicitly because StarHomeContent is an
      // extension on that scope.
      appearanceSection(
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

  if (importPromptDelegate.value) {
    // Tapping outside, Cancel or device back only hides the prompt. Only the confirm button goes
    // on to the photo picker.
    AlertDialog(
      onDismissRequest = { importPromptDelegate.value = false },
      title = { Text(starText(lang, "Add inspiration", "Ajouter une inspiration", "A\u00f1adir inspiraci\u00f3n")) },
      text = { Text(starText(lang, "Choose photos to keep here. You can close the photo picker with \u00d7 or Back.", "Choisis des images \u00e0 garder ici. Ferme le s\u00e9lecteur avec \u00d7 ou Retour.", "Elige im\u00e1genes para guardar aqu\u00ed. Cierra el selector con \u00d7 o Atr\u00e1s.")) },
      confirmButton = {
        TextButton(onClick = { onPickInspiration(vm, importPromptDelegate) }) {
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
  // Drawn after the sheet and dialogs, so the toast lies above them at the bottom centre.
  MessageToast(vm, Modifier.align(Alignment.BottomCenter).then(controlsInset).padding(12.dp))
  ProjectDialogs(vm)
  // The welcome shows only while no dialog is open. Its action switches to Drawings and opens New
  // Project, which also blurs the home behind it.
  if (vm.dialog == null) {
    FirstRunWelcome(tutorial, lang) {
      vm.homeSpace68 = HomeWorkspace.HomeSpace.Drawings
      vm.dialog = Dialog.NewProject
    }
  }
}

/** The gallery cells: the saved inspiration photos in Inspo, else the section's projects keyed by id. */
private fun starHomeBody68GalleryContent(
  vm: EditorViewModel,
  entries: List<ProjectLibrary.Entry>,
  lang: String,
  galleryScroll: androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridState,
  pointer: MutableState<Offset>,
  grabOffset: MutableState<Offset>,
  draggedId: MutableState<String?>,
  section: HomeWorkspace.HomeSpace,
  scope: LazyStaggeredGridScope,
) {
  // Inspo cells come from vm.inspo68 and are keyed by file name, cast to File. Other sections are
  // keyed by project id. Compose lazy layouts require unique keys, so two files with one name, or
  // two entries with one id, cannot sit in the grid together.
  if (section == HomeWorkspace.HomeSpace.Inspo) {
    val files: List<Any> = vm.inspo68
    val cell = StarHome68ItemsContent(files, vm, lang)
    scope.items(files.size, StarHome68ItemsIndexedKey({ _, f -> (f as File).name }, files), StarHome68ItemsIndexedContentType(files)) { i -> cell(this, i, currentComposer, 0) }
  } else {
    // Only project cells get the scroll and drag states, so reordering applies to projects and not
    // to inspiration photos.
    val cell = StarHome68ItemContent(entries, galleryScroll, pointer, grabOffset, draggedId, vm, section)
    scope.items(entries.size, StarHome68ItemsIndexedKey({ _, e -> (e as ProjectLibrary.Entry).id }, entries), StarHome68ItemsIndexedContentType(entries)) { i -> cell(this, i) }
  }
}

/**
 * Plain reader and writer functions for the drag states, so code that runs outside composition can
 * use the MutableState holders created in starHomeBody68Content; this reader also keys the
 * auto-scroll effect.
 */
fun starHomeBody68DraggedId(draggedIdDelegate: androidx.compose.runtime.MutableState<String?>): String? = draggedIdDelegate.value

fun starHomeBody68SetDraggedId(draggedIdDelegate: androidx.compose.runtime.MutableState<String?>, value: String?) { draggedIdDelegate.value = value }

fun starHomeBody68PointerOffset(pointerDelegate: androidx.compose.runtime.MutableState<Offset>): Offset = pointerDelegate.value

fun starHomeBody68SetPointer(pointerDelegate: androidx.compose.runtime.MutableState<Offset>, value: Offset) { pointerDelegate.value = value }

fun starHomeBody68GrabOffset(grabOffsetDelegate: androidx.compose.runtime.MutableState<Offset>): Offset = grabOffsetDelegate.value

fun starHomeBody68SetGrabOffset(grabOffsetDelegate: androidx.compose.runtime.MutableState<Offset>, value: Offset) { grabOffsetDelegate.value = value }

// Opens the creation flow that matches the current home space.
private fun onHomeSpaceSelected(
    vm: EditorViewModel,
    riggingOpen: MutableState<Boolean>,
    animation3d: MutableState<Boolean>,
    importPrompt: MutableState<Boolean>,
) {
    // Drawings, Elements, Animation and Tween all open New Project directly. Inspo shows the
    // import prompt. Rigging and Animation3D flip flags that StarHomeBody68 turns into full-screen
    // studios on the next recomposition.
    when (vm.homeSpace68) {
        HomeSpace.Animation -> vm.dialog = Dialog.NewProject
        HomeSpace.Tween -> vm.dialog = Dialog.NewProject
        HomeSpace.Inspo -> writeImportPrompt(importPrompt, true)
        HomeSpace.Rigging -> writeRiggingOpen(riggingOpen, true)
        HomeSpace.Animation3D -> writeAnimation3d(animation3d, true)
        else -> vm.dialog = Dialog.NewProject
    }
}

/**
 * Wraps the settings content in an InspectorFrame whose close action also advances the tutorial
 * when the theme stage opened the sheet.
 */
@Composable
private fun appearanceSection(
    lang: String,
    choosingTheme: Boolean,
    tutorial: FirstRunTutorial,
    settings: MutableState<Boolean>,
    vm: EditorViewModel,
    boxScope: BoxWithConstraintsScope,
    onLanguage: (String) -> Unit,
) {
    val title = starText(lang, "Make it yours", "À ton image", "A tu manera")
    InspectorFrame(title, null, onClose = { closeAppearance(choosingTheme, tutorial, settings) }) {
        // Re-enters the outer BoxWithConstraintsScope, which StarHomeContent needs as its
        // receiver.
        with(boxScope) { StarHomeContent(vm, lang, onLanguage, tutorial, choosingTheme, settings) }
    }
}

// This file is an excerpt: one part of a larger class of the home screen. It holds the
// content of the home body that shows the appearance, tutorial and setting rows, and the
// helpers that the body calls. Members used here but declared in other parts:
//
// fun starText(lang: String, en: String, fr: String, es: String): String
// @Composable fun StarInk: Color
// private fun closeAppearance(choosingTheme: Boolean, tutorial: FirstRunTutorial, settingsDelegate: MutableState<Boolean>)
// @Composable private fun MenuThemePicker(vm: EditorViewModel, lang: String)
private fun onPickInspiration(vm: EditorViewModel, importPrompt: MutableState<Boolean>) {
    // The prompt is hidden before the picker is asked for. With no platform, tapping Choose photos
    // only closes the prompt.
    importPrompt.value = false
    vm.platform?.pickInspiration()
}

/**
 * During the tutorial's theme stage, the top of the panel holds an instruction with Skip and Done.
 * Otherwise it offers a button to replay the tour. The shared settings follow: dark mode, gallery
 * frames, menu theme, three colours, gentle motion and the menu panel.
 */
@Composable
private fun BoxWithConstraintsScope.StarHomeContent(vm: EditorViewModel, lang: String, onLanguage: (String) -> Unit, tutorial: FirstRunTutorial, choosingTheme: Boolean, settings: MutableState<Boolean>) {
    if (choosingTheme) {
        Text(starText(lang, "Pick a menu theme and try the colours. Tap Done when it feels like yours.", "Choisis un thème et essaie les couleurs. Appuie sur Terminé quand il te plaît.", "Elige un tema y prueba los colores. Pulsa Listo cuando te guste."), color = LocalStudio.current.fg)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            // Skip ends the tour at Complete. Done goes through closeAppearance, which clears the
            // settings toggle and moves the tour to its Drawing stage.
            TutorialButton(CyIcons.Close, starText(lang, "Skip", "Passer", "Saltar")) { tutorial.advance(FirstRunStage.Complete) }
            TutorialButton(CyIcons.Check, starText(lang, "Done", "Terminé", "Listo")) { closeAppearance(choosingTheme, tutorial, settings) }
        }
    }
    if (!choosingTheme) {
        // Closes the settings toggle first, then restarts the tour at Welcome; with both cleared,
        // appearanceOpen becomes false.
        TutorialButton(CyIcons.Play, starText(lang, "See tutorial", "Voir le tutoriel", "Ver tutorial")) {
            settings.value = false
            tutorial.advance(FirstRunStage.Welcome)
        }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(starText(lang, "Dark mode", "Mode sombre", "Modo oscuro"), Modifier.weight(1f), color = StarInk)
        // Changing dark mode changes what StarTheme68 provides, so the ink, accent and studio
        // palette switch on the next recomposition.
        Switch(vm.darkHome69, { vm.changeDarkHome69(it) })
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        val label = starText(lang, "Gallery frames", "Cadres de la galerie", "Marcos de galería")
        Text(label, Modifier.weight(1f), color = StarInk)
        // This switch carries its label as a content description; the other switches in this panel
        // set none.
        Switch(vm.galleryFrames, { vm.changeGalleryFrames(it) }, modifier = Modifier.semantics { contentDescription = label })
    }
    MenuThemePicker(vm, lang)
    // Labels follow the menu theme: with Ocean the first two read Wave colour and Starfish colour,
    // with Forest they read Forest colour and Leaf colour. toArgb gives an Int, which is negative
    // when alpha is high; toLong keeps that sign, so masking with 0xffffffffL leaves the plain
    // 32-bit ARGB value as a positive Long.
    listOf(
        Triple(HomeWorkspace.AppearanceColour.Waves, starText(lang, if (vm.menuTheme == MenuTheme.Forest) "Forest colour" else "Wave colour", if (vm.menuTheme == MenuTheme.Forest) "Couleur de la forêt" else "Couleur des vagues", if (vm.menuTheme == MenuTheme.Forest) "Color del bosque" else "Color de las ondas"), homeWaveColour(vm)),
        Triple(HomeWorkspace.AppearanceColour.Stars, starText(lang, when(vm.menuTheme){MenuTheme.Ocean->"Starfish colour";MenuTheme.Original->"Star colour";MenuTheme.Forest->"Leaf colour";MenuTheme.JapaneseInk->"Petal colour";else->"Detail colour"}, when(vm.menuTheme){MenuTheme.Ocean->"Couleur des étoiles de mer";MenuTheme.Original->"Couleur des étoiles";MenuTheme.Forest->"Couleur des feuilles";MenuTheme.JapaneseInk->"Couleur des pétales";else->"Couleur des détails"}, when(vm.menuTheme){MenuTheme.Ocean->"Color de las estrellas de mar";MenuTheme.Original->"Color de las estrellas";MenuTheme.Forest->"Color de las hojas";MenuTheme.JapaneseInk->"Color de los pétalos";else->"Color de los detalles"}), homeStarColour(vm)),
        Triple(HomeWorkspace.AppearanceColour.Buttons, starText(lang, "Button colour", "Couleur des boutons", "Color de los botones"), homeButtonColour(vm))
    ).forEach { (part, label, current) -> ColourWheelButton94(label, current.toArgb().toLong() and 0xffffffffL, lang, false, true) { vm.changeHomeAppearanceColour(part, it) } }
    // This label uses the studio foreground rather than StarInk like the two switch rows above.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(starText(lang, "Gentle motion", "Animations douces", "Movimiento suave"), Modifier.weight(1f), color = LocalStudio.current.fg)
        Switch(vm.homeMotion68, { vm.changeHomeMotion68(it) })
    }
    // Passes null as the second argument and forwards language changes through onLanguage.
    MenuPanel(vm, null, onLanguage, lang)
}

// Labelled field that opens a dropdown for choosing the menu theme.
@Composable
private fun MenuThemePicker(vm: EditorViewModel, lang: String) {
    val studio = LocalStudio.current
    // Plain remember, so the dropdown starts closed each time the appearance sheet is reopened.
    var expanded by remember { mutableStateOf(false) }
    val fieldShape = RoundedCornerShape(10.dp)
    // Both strings change with expanded and feed the field's semantics, so accessibility services
    // hear the action and the open or closed state.
    val pickerState =
        stringResource(
            if (expanded) R.string.menu_theme_close else R.string.menu_theme_open,
        )
    val pickerValue =
        stringResource(
            if (expanded) R.string.section_expanded else R.string.section_collapsed,
        )
    Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Text(
            text = starText(lang, "Menu theme", "Thème du menu", "Tema del menú"),
            modifier = Modifier.weight(1f),
            color = studio.fg
        )
        // With weights 1 and 1.35, the field takes 1.35 / 2.35 of the row, about 57%, and the
        // label the rest.
        Box(Modifier.weight(1.35f), contentAlignment = Alignment.TopStart) {
            // The clip comes before the background so the fill follows the rounded shape.
            // Clickable comes before padding, so the padded area is part of the tap target.
            Row(
                modifier = Modifier.fillMaxWidth()
                    .clip(fieldShape)
                    .background(studio.panel)
                    .border(1.dp, studio.line, fieldShape)
                    .clickable(role = Role.Button) { expanded = !expanded }
                    .semantics {
                        contentDescription = pickerState
                        stateDescription = pickerValue
                    }
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = if (expanded) CyIcons.Up else CyIcons.Down,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = studio.fg,
                )
                Spacer(Modifier.width(8.dp))
                Text(text = menuThemeTitle(lang, vm.menuTheme), color = studio.fg)
            }
            // Anchored to the Box around the field, so the menu opens below it. Dismissing by
            // tapping outside only collapses it.
            DropdownMenu(
                expanded = expanded,
                onDismissRequest = { expanded = false },
                shape = fieldShape,
                containerColor = studio.panel,
                tonalElevation = 0.dp,
                border = BorderStroke(1.dp, studio.line),
            ) {
                // Disabled colours are set to the foreground at 48% alpha, although every item
                // here is enabled.
                val menuItemColors = MenuDefaults.itemColors(
                    textColor = studio.fg,
                    leadingIconColor = studio.fg,
                    trailingIconColor = studio.fg,
                    disabledTextColor = studio.fg.copy(alpha = 0.48f),
                    disabledLeadingIconColor = studio.fg.copy(alpha = 0.48f),
                )
                // Lists every MenuTheme in declaration order. Choosing one changes the theme
                // through the view model and closes the menu.
                HomeWorkspace.MenuTheme.entries.forEach { theme ->
                    val selected = theme == vm.menuTheme
                    DropdownMenuItem(
                        text = { menuThemeLabel(theme, studio.fg, lang) },
                        onClick = {
                            vm.changeMenuTheme(theme)
                            expanded = false
                        },
                        leadingIcon = {
                            if (selected) {
                                Icon(
                                    imageVector = CyIcons.Check,
                                    contentDescription = null,
                                    modifier = Modifier.size(18.dp),
                                    tint = studio.fg,
                                )
                            } else {
                                // An empty 18dp spacer, the same size as the check icon, keeps the
                                // titles of unselected themes aligned with the selected one.
                                Spacer(Modifier.size(18.dp))
                            }
                        },
                        colors = menuItemColors,
                    )
                }
            }
        }
    }
}

private fun isMenuExpanded(value: MutableState<Boolean>) = value.value

private fun setMenuExpanded(value: MutableState<Boolean>, expanded: Boolean) {
    value.value = expanded
}

/**
 * Exhaustive over MenuTheme with no else, so a new theme needs a title here. The field and the
 * dropdown items both use this mapping.
 */
private fun menuThemeTitle(
    lang: String,
    theme: HomeWorkspace.MenuTheme,
) = when (theme) {
    HomeWorkspace.MenuTheme.Original -> starText(lang, "Original", "Original", "Original")
    HomeWorkspace.MenuTheme.Forest -> starText(lang, "Forest", "Forêt", "Bosque")
    HomeWorkspace.MenuTheme.JapaneseInk -> starText(lang, "Japanese Ink", "Encre japonaise", "Tinta japonesa")
    HomeWorkspace.MenuTheme.Ocean -> starText(lang, "Beach", "Plage", "Playa")
    HomeWorkspace.MenuTheme.FrutigerAero -> "Frutiger Aero"
    HomeWorkspace.MenuTheme.Gyaru -> "Gyaru"
}

@Composable
private fun menuThemeLabel(
    theme: HomeWorkspace.MenuTheme,
    ink: Color,
    lang: String,
) {
    Text(menuThemeTitle(lang, theme), color = ink)
}

/**
 * A centred empty-state block: a star icon that is white on the dark home and StarOrange
 * otherwise, a title in JournalScript69, and a smaller subtitle in StarInk at 75% alpha.
 */
@Composable
private fun StarEmpty68(
    title: String,
    sub: String,
) {
    val dark = LocalJournalDark69.current
    Column(
        Modifier.fillMaxWidth().padding(vertical = 30.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            CyIcons.Star,
            null,
            Modifier.size(35.dp),
            tint = if (dark) Color.White else StarOrange,
        )
        Text(
            title,
            color = StarInk,
            fontSize = 24.sp,
            fontFamily = JournalScript69,
            modifier = Modifier.padding(top = 12.dp),
        )
        Text(
            sub,
            color = StarInk.copy(alpha = 0.75f),
            fontSize = 12.sp,
            modifier = Modifier.padding(top = 6.dp),
        )
    }
}
