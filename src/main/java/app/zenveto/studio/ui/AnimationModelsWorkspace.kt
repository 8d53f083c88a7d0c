package app.zenveto.studio.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
fun AnimationDimensionDialog(lang: String, dismiss: () -> Unit, open2d: () -> Unit, open3d: () -> Unit) {
    // Dismiss slot opens 2D and confirm slot opens 3D; each label passes English, French and
    // Spanish text for lang.
    AlertDialog(dismiss, dismissButton = { TextButton(open2d) { Text(starText(lang, "2D Animation", "Animation 2D", "Animación 2D")) } }, confirmButton = { TextButton(open3d) { Text(starText(lang, "3D Animation", "Animation 3D", "Animación 3D")) } }, title = { Text(starText(lang, "New animation", "Nouvelle animation", "Nueva animación")) })
}

@Composable
fun AnimationModelsWorkspace(vm: EditorViewModel, lang: String, close: () -> Unit) { NativeMeshWorkspace3D(vm, lang, close) }
