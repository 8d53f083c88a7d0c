package app.zenveto.studio.ui

import androidx.compose.runtime.MutableState

// Small read and write helpers for the StarHome screen's boolean UI state, the
// new-project dialog handlers, and the closing of the appearance panel.
private fun readTweenChoice(tweenChoiceState: MutableState<Boolean>): Boolean = tweenChoiceState.value
private fun writeTweenChoice(tweenChoiceState: MutableState<Boolean>, value: Boolean) {
    // Assigning a MutableState value makes Compose recompose the code that reads this state.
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
    // The animation choice is cleared before the New Project dialog is set, so only the dialog
    // stays requested.
    writeAnimationChoice(animationChoiceState, false)
    vm.dialog = Dialog.NewProject
}

/** Closes the appearance panel and advances the tutorial when a theme is being chosen. */
private fun closeAppearance(
    choosingTheme: Boolean,
    tutorial: FirstRunTutorial,
    settingsState: MutableState<Boolean>,
) {
    // The panel closes on every call, whether or not a theme is being chosen.
    writeSettings(settingsState, false)
    // The tutorial moves to the Drawing stage only while a theme is being chosen; otherwise
    // closing the panel leaves the tutorial stage unchanged.
    if (choosingTheme) tutorial.advance(FirstRunStage.Drawing)
}

/** Hides the tween choice and opens the New Project dialog. */
private fun onTweenNewProject(
    vm: EditorViewModel,
    tweenChoiceState: MutableState<Boolean>,
) {
    // The tween choice is cleared the same way before the New Project dialog is set.
    writeTweenChoice(tweenChoiceState, false)
    vm.dialog = Dialog.NewProject
}
