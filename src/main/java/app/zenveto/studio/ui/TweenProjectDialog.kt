/*
 * Dialog that gathers a name, aspect ratio, short-side resolution, frame rate and background for a
 * new video project. Its settings live in remembered local state that the filter chips write to.
 * On each recomposition the canvas size is worked out again from the ratio and resolution, and the
 * resolution label shows it. Confirming passes the trimmed name, canvas size, fps and chosen
 * background Paint to vm.createTweenProject. If that call throws, the failed flag is set and an
 * error line appears; dismissing or cancelling sets vm.dialog to null.
 */
package app.zenveto.studio.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.zenveto.core.doc.Paint

/** New project: name, format presets, resolution, fps, background. Creates a
 *  preconfigured video project (canvas + fps). */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun TweenProjectDialog(vm: EditorViewModel) {
    val lang = vm.uiLanguage68
    var name by remember { mutableStateOf("") }
    var ratio by remember { mutableStateOf("16:9") }
    var resolution by remember { mutableStateOf(1080) } // target short side
    var fps by remember { mutableStateOf(30) }
    var bg by remember { mutableStateOf(0) }            // 0 black,1 white,2 transparent
    var failed by remember { mutableStateOf(false) }

    val ratios = listOf("16:9" to (16 to 9), "9:16" to (9 to 16), "1:1" to (1 to 1),
        "4:5" to (4 to 5), "4:3" to (4 to 3))
    // ratio is only ever set from the chips built off this same list, so first always finds a
    // match and cannot throw.
    val (rw, rh) = ratios.first { it.first == ratio }.second
    // Resolution = the short side; long side follows the ratio; both rounded to an even size.
    val m = minOf(rw, rh)
    // Adding m before dividing by 2m rounds half of each side to the nearest integer, and doubling
    // makes it even. For example, 16:9 at 1080 gives (17280+9)/18*2 = 1920 by (9720+9)/18*2 =
    // 1080, and 16:9 at 480 gives 854 by 480.
    val canvasW = (resolution * rw + m) / (m * 2) * 2; val canvasH = (resolution * rh + m) / (m * 2) * 2
    // The order of this list must match the bg index. The Transparent entry carries a null Paint,
    // which is passed on unchanged as the project background.
    val bgs = listOf(starText(lang, "Black", "Noir", "Negro") to Paint(0xFF000000L),
        starText(lang, "White", "Blanc", "Blanco") to Paint(0xFFFFFFFFL), starText(lang, "Transparent", "Transparent", "Transparente") to null)

    AlertDialog(
        onDismissRequest = { vm.dialog = null },
        title = { Text(starText(lang, "New video project", "Nouveau projet vidéo", "Nuevo proyecto de vídeo")) },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // take(60) caps the name on every edit, including pasted text.
                OutlinedTextField(value = name, onValueChange = { name = it.take(60) },
                    label = { Text(starText(lang, "Project name", "Nom du projet", "Nombre del proyecto")) }, singleLine = true)

                Text(starText(lang, "Aspect ratio", "Format", "Relación de aspecto"))
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    ratios.forEach { (r, _) ->
                        FilterChip(selected = ratio == r, onClick = { ratio = r }, label = { Text(r) })
                    }
                }

                // Because canvasW and canvasH are recomputed from state, this label updates as
                // soon as the ratio or resolution changes.
                Text("${starText(lang, "Resolution", "Résolution", "Resolución")} · $canvasW × $canvasH")
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    // These values are short-side sizes fed into the canvas formula above. They
                    // are not fixed heights: in 9:16 the short side is the width.
                    listOf(480, 720, 1080).forEach { r ->
                        FilterChip(selected = resolution == r, onClick = { resolution = r },
                            label = { Text("${r}p") })
                    }
                }

                Text(starText(lang, "Frame rate", "Images par seconde", "Fotogramas por segundo"))
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    listOf(24, 30, 60).forEach { f ->
                        FilterChip(selected = fps == f, onClick = { fps = f }, label = { Text("$f fps") })
                    }
                }

                Text(starText(lang, "Background", "Arrière-plan", "Fondo"))
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    bgs.forEachIndexed { i, (bl, _) ->
                        FilterChip(selected = bg == i, onClick = { bg = i }, label = { Text(bl) })
                    }
                }

                if (failed) Text(starText(lang, "Could not create the project.", "Création impossible.", "No se pudo crear el proyecto."))
            }
        },
        confirmButton = {
            Button(onClick = {
                runCatching {
                    // A name that is blank after trimming falls back to the localized dialog
                    // title, so createTweenProject never receives an empty name from here.
                    vm.createTweenProject((name.trim()).ifBlank { starText(lang, "New video project", "Nouveau projet vidéo", "Nuevo proyecto de vídeo") },
                        canvasW, canvasH, fps, bgs[bg].second)
                }.onFailure { failed = true }
            }) { Text(starText(lang, "Create project", "Créer le projet", "Crear proyecto")) }
        },
        dismissButton = { TextButton(onClick = { vm.dialog = null }) { Text(starText(lang, "Cancel", "Annuler", "Cancelar")) } },
    )
}
