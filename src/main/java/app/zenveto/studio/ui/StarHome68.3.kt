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

@Composable
fun StarHome68(vm: EditorViewModel, onLanguage: (String) -> Unit, lang: String) {
    StarTheme68(vm) {
        val c = homeButtonColour(vm)
        // Material primary stays the home button colour even in dark mode, where call-to-action
        // accents are white.
        MaterialTheme(colorScheme = MaterialTheme.colorScheme.copy(
            primary = c, onPrimary = homeButtonInk(c)
        )) { StarHomeBody68(vm, onLanguage, lang) }
    }
}

@Composable
private fun StarHomeBody68(vm: EditorViewModel, onLanguage: (String) -> Unit, lang: String, ) {
    // The deleted-project gallery overlays whatever was open.
    if (vm.deletedGalleryOpen) {
        // Returning here keeps the rest of Home out of composition, so state remembered further
        // down is dropped while the gallery shows.
        DeletedGallery(vm, lang) { vm.deletedGalleryOpen = false }
        return
    }
    // Tween Workspace — the rigging-type choice, then the rigging studio.
    val tweenChoice = remember { mutableStateOf(false) }
    // Saveable so an open rigging studio survives configuration changes; the choice flag above is
    // only remembered and resets.
    val riggingOpen = rememberSaveable { mutableStateOf(false) }
    if (riggingOpen.value) {
        RiggingWorkspace(vm, lang) { riggingOpen.value = false }
        return
    }
    // No return here, so the choice dialog is drawn over Home, which keeps composing beneath it.
    if (tweenChoice.value) {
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
    if (animation3d.value) {
        AnimationModelsWorkspace(vm, lang) { animation3d.value = false }
        return
    }
    if (animationChoice.value) {
        AnimationDimensionDialog(
            lang,
            dismiss = { animationChoice.value = false },
            open2d = { onAnimationNewProject(vm, animationChoice) },
            open3d = { animationChoice.value = false; animation3d.value = true },
        )
    }
    // Created before the preview return, so the gallery keeps its scroll position while a preview
    // is open.
    val galleryScroll = rememberLazyStaggeredGridState()
    // The drawing-info / preview panels take over whenever a preview is open.
    if (vm.previewEntry69 != null) {
        DrawingPreview69(vm, lang)
        // Composed alongside the preview so project dialogs can still show over it.
        ProjectDialogs(vm)
        return
    }
    // Keep the view model's UI language in step with the Home-selected language.
    LaunchedEffect(lang) { vm.uiLanguage68 = lang }
    // Re-scan the projects and inspiration library when Home is shown.
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) runs on each entry into composition, so returning from a preview or
        // studio rescans as well.
        vm.refreshProjects()
        vm.refreshInspo68()
    }
    // First-run tour.
    val tutorial = rememberFirstRunTutorial()
    val choosingTheme = tutorial.stage == FirstRunStage.Appearance
    val settings = remember { mutableStateOf(false) }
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
            choosingTheme -> tutorial.advance(FirstRunStage.Complete)
            settings.value -> settings.value = false
        }
    }
    val background = vm.homeBackgroundColour()
    // System-bar inset for the controls.
    val controlsInset = Modifier.systemBarsPadding()

    BoxWithConstraints(Modifier.fillMaxSize().background(background)) {
        starHomeBody68Content(vm, appearanceOpen, controlsInset, tutorial, lang, riggingOpen, animation3d, galleryScroll, settings, importPrompt, choosingTheme, onLanguage)
    }
}
