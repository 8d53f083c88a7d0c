package app.zenveto.studio.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import kotlin.Unit

@Composable
fun EditorScreen(vm: EditorViewModel, onExport: (ExportKind) -> Unit, onLanguage: (String) -> Unit, currentLanguage: String) {
    val s = LocalStudio.current
    // Playback clock for the editor.
    PlaybackClock(vm)
    // Background comes before systemBarsPadding, so the chrome colour also fills behind the system
    // bars while the editor content stays inset.
    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .background(s.chrome)
            .systemBarsPadding()
    ) {
        EditorScreenContent(vm, s, currentLanguage, onExport, onLanguage)
    }
}
