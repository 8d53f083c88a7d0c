package app.zenveto.studio.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState

// Hides the inspector whenever the layout is not wide.
@Composable
internal fun syncInspector(
    wide: Boolean,
    showInspectorState: MutableState<Boolean>,
) = LaunchedEffect(wide) {
    // Runs on first composition and again on each change of wide. It only ever clears the flag,
    // never reopens the inspector.
    if (!wide) showInspectorState.value = false
}
