package app.zenveto.studio.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.zenveto.core.doc.HomeWorkspace.HomeSpace

// Opens the creation flow that matches the current home space.
private fun onHomeSpaceSelected(
    vm: EditorViewModel,
    riggingOpen: MutableState<Boolean>,
    animation3d: MutableState<Boolean>,
    importPrompt: MutableState<Boolean>,
) {
    // Animation, Tween and any unlisted space all open the new-project dialog; only Inspo, Rigging
    // and Animation3D raise their own flag instead.
    when (vm.homeSpace68) {
        HomeSpace.Animation -> vm.dialog = Dialog.NewProject
        HomeSpace.Tween -> vm.dialog = Dialog.NewProject
        HomeSpace.Inspo -> setImportPrompt(importPrompt, true)
        HomeSpace.Rigging -> setRiggingOpen(riggingOpen, true)
        HomeSpace.Animation3D -> setAnimation3d(animation3d, true)
        else -> vm.dialog = Dialog.NewProject
    }
}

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
    // Dismissal goes through closeAppearance with the theme-choice and tutorial state, not only
    // the settings flag.
    InspectorFrame(title, null, onDismiss = { closeAppearance(choosingTheme, tutorial, settings) }) {
        AppearanceContent(choosingTheme, lang, tutorial, vm, boxScope, onLanguage, settings)
    }
}
