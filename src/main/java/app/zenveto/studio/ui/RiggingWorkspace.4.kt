package app.zenveto.studio.ui

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Body of the model picker. It shows the bundled model first, then the saved models once they are
 * loaded. Each button closes the picker before it opens its model.
 */
@Composable
private fun ModelPickerList(
    context: Context,
    lang: String,
    modelPicker: MutableState<Boolean>,
    tr: (String, String, String) -> String,
    openDefaultModel: () -> Unit,
    openModel: (String) -> Unit,
) {
    Column(Modifier.verticalScroll(rememberScrollState())) {
        // The bundled model needs no loading, so it can be picked before the saved list arrives.
        TextButton(onClick = { modelPicker.value = false; openDefaultModel() }) { Text("ZenvetoAI") }
        // Saved models as (file, name) pairs; null until loading is done
        val saved by produceState<List<Pair<String, String>>?>(null) { value = RiggingWorkspaceExtras.savedModels(context, lang) }
        // Only null shows this text. An empty loaded list shows no text and no rows, and the
        // loader has no keys, so a later change of lang does not reload.
        if (saved == null) Text(tr("Loading models…", "Chargement des modèles…", "Cargando modelos…"))
        saved?.forEach { (file, name) ->
            TextButton(onClick = { modelPicker.value = false; openModel(file) }) {
                Icon(CyIcons.Points, null, Modifier.size(18.dp)); Spacer(Modifier.width(6.dp))
                // The file under the name tells apart saved models that share a name.
                Column { Text(name); Text(file, style = MaterialTheme.typography.labelSmall) }
            }
        }
    }
}

/** Wraps the workspace content in the default Material theme. */
@Composable
private fun WorkspaceTheme(content: @Composable () -> Unit) {
    MaterialTheme { content() }
}
