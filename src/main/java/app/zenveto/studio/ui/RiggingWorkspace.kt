package app.zenveto.studio.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Dialog that lets the user pick a tween or a rigging project.
@Composable
fun TweenWorkspaceChoice(lang: String, dismiss: () -> Unit, tween: () -> Unit, rigging: () -> Unit) {
    // Rigging sits in the confirm slot and tween in the dismiss slot; tapping outside the dialog
    // calls dismiss, which picks neither.
    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = {
            TextButton(onClick = rigging) {
                // The icon has no content description because the text beside it already names the
                // choice.
                Icon(CyIcons.Points, null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(6.dp))
                // The same word is given for every language, so this label never changes with
                // lang.
                Text(starText(lang, "Rigging", "Rigging", "Rigging"))
            }
        },
        dismissButton = {
            TextButton(onClick = tween) {
                Icon(CyIcons.Motion, null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(6.dp))
                Text(starText(lang, "Tween", "Interpolation", "Interpolación"))
            }
        },
        title = { Text(starText(lang, "New project", "Nouveau projet", "Nuevo proyecto")) },
    )
}

// Rigging screen: the rigging body wrapped in its theme.
@Composable
fun RiggingWorkspace(vm: EditorViewModel, lang: String, close: () -> Unit) {
    RiggingTheme(vm) { RiggingWorkspaceBody(vm, lang, close) }
}
