package app.zenveto.studio.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.staggeredgrid.rememberLazyStaggeredGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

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
            onDraw = { tweenChoice.value = false },
            onAuto = {
                tweenChoice.value = false
                vm.createSketch(SketchKind.ModelRigging)
            },
            onThreeD = { tweenChoice.value = false; riggingOpen.value = true },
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
            onDraw = { animationChoice.value = false },
            onAuto = {
                animationChoice.value = false
                vm.createSketch(SketchKind.ModelAnimation)
            },
            onThreeD = { animationChoice.value = false; animation3d.value = true },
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
    var importPrompt by remember { mutableStateOf(false) }
    // Device back closes the import prompt while it is showing.
    vm.platform?.HandleBack(importPrompt) {
        importPrompt = false
    }
    // One back dismisses whichever appearance layer is showing — the theme picker
    // only appears on top of settings, so check it first.
    vm.platform?.HandleBack(appearanceOpen) {
        when {
            choosingTheme -> tutorial.skip()
            settings.value -> settings.value = false
        }
    }
    val background = homeBackgroundColour(vm)
    // System-bar inset for the controls.
    val controlsInset = Modifier.systemBarsPadding()

    BoxWithConstraints(Modifier.fillMaxSize().background(background)) { }
}
