package app.zenveto.studio.ui

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.zenveto.core.doc.PathNode

@Composable
private fun action(label: Int, art: String, enabled: Boolean = true, selected: Boolean = false, run: () -> Unit) = ArtControl(
    label = stringResource(label),
    modifier = Modifier.size(48.dp),
    enabled = enabled,
    selected = selected,
    onClick = run,
) {
    // Non-classic button styles draw the shear63 artwork in place of shear62.
    val variant63 = art == "shear62" && LocalButtonArtStyle63.current != ButtonArtStyle63.Classic
    // This check must come before the shear62 branch, or non-classic styles would still draw
    // ShearArt62.
    if (variant63) ArtImage("shear63", Modifier.size(36.dp), enabled, null)
    else if (art == "shear62") ShearArt62(enabled)
    else if (art == "weather65") WeatherArt65(enabled = false)
    else ArtImage(art, Modifier.size(36.dp), enabled, null)
}

@Composable
private fun property(selected: MutableState<Parameter62>, label: Int, art: String, value: Parameter62, enabled: Boolean = true) {
    // Keyed on both the state and the value, so the same click lambda is reused across
    // recompositions and rebuilt only when either changes.
    val setValue = remember(selected, value) { { selected.value = value } }
    action(label, art, enabled, selected.value == value, setValue)
}

/**
 * Clears compareId when nothing is drawn; differs from applyCompareFull only in compareRawOnly.
 */
private fun applyCompareRawOnly(viewModel: EditorViewModel, drawn: PathNode?) {
    viewModel.compareId = drawn?.id
    viewModel.compareRawOnly = true
}

private fun applyCompareFull(viewModel: EditorViewModel, drawn: PathNode?) {
    viewModel.compareId = drawn?.id
    viewModel.compareRawOnly = false
}
