package app.zenveto.studio.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.zenveto.core.doc.GroupNode
import app.zenveto.core.doc.LayerBlend
import app.zenveto.core.doc.SceneNode
import app.zenveto.core.doc.Tree

/**
 * Layer panel. While the blend menu is open for a group it shows the blend-mode
 * list in place of the panel; otherwise it shows the panel body plus the rename
 * and background-colour dialogs.
 */
@Composable
fun LayerPanel72(
    vm: EditorViewModel,
    lang: String,
    blendMenuState: MutableState<Boolean> = remember { mutableStateOf(false) },
    bodyHeight: Dp = 220.dp,
    blendHeight: Dp = 108.dp,
) {
    // Picks the English, French or Spanish label for the current language.
    fun t(en: String, fr: String, es: String): String = when (lang) {
        "fr" -> fr
        "es" -> es
        else -> en
    }

    val s = LocalStudio.current
    // Reversed so that each firstOrNull lookup below finds the top of the stack first.
    val nodes = vm.doc.nodes.asReversed()
    // The entered group wins, then the topmost selected node, then the topmost node.
    val active: SceneNode? = nodes.firstOrNull { it.id == vm.entered }
        ?: nodes.firstOrNull { it.id in vm.selection }
        ?: nodes.firstOrNull()
    // Editing also needs this, not just an active node with no locked descendants.
    val ready = vm.layerCommandsReady94()
    // Editable only if nothing in the active subtree is locked.
    val editable = ready && active != null && Tree.walk(listOf(active)).none { it.locked }

    val hintState = remember { mutableStateOf<String?>(null) }
    val menuState = remember { mutableStateOf(false) }
    val addOptionsState = remember { mutableStateOf(false) }
    var blendMenu by blendMenuState
    // Non-group nodes, or no active node, read as Normal.
    val blend = (active as? GroupNode)?.layerBlend ?: LayerBlend.Normal
    val renameState = remember { mutableStateOf(false) }
    var rename by renameState
    val nameState = remember { mutableStateOf("") }
    var name by nameState
    val paperWheelState = remember { mutableStateOf(false) }
    var paperWheel by paperWheelState
    val paperColourState = remember { mutableStateOf(0xFFFFFFFFL) }
    var paperColour by paperColourState

    // Clears the blend hover preview and the entered group when the panel leaves composition, so
    // neither outlives it.
    DisposableEffect(Unit) {
        onDispose {
            vm.blendHover = null
            vm.entered = null
        }
    }

    // The early return means the rename and colour dialogs are not composed while the menu shows.
    // If the active node is not a group, blendMenu can stay true and the body is shown instead.
    if (blendMenu && active is GroupNode) {
        LayerBlendMenu(blend, lang, blendHeight, { blendMenu = false }) { vm.setLayerBlend(active.id, it) }
        return
    }

    BoxWithConstraints(Modifier.fillMaxWidth()) {
        LayerPanelBody(
            bodyHeight, s, active, vm, ready, lang, addOptionsState, editable, nodes, hintState,
            paperColourState, paperWheelState, menuState, nameState, renameState, blend, blendMenuState,
        )
    }

    // Not shown when there is no active node, even if rename is set. The confirm button is
    // disabled for blank input and the name is trimmed, so a whitespace-only name is never passed
    // to renameNode.
    if (rename && active != null) {
        AlertDialog(
            onDismissRequest = { rename = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        vm.renameNode(active.id, name.trim())
                        rename = false
                    },
                    enabled = name.isNotBlank(),
                ) {
                    Icon(CyIcons.Check, null, Modifier.size(18.dp))
                }
            },
            dismissButton = {
                TextButton(onClick = { rename = false }) {
                    Icon(CyIcons.Close, null, Modifier.size(18.dp))
                    Text(t("Cancel", "Annuler", "Cancelar"))
                }
            },
            title = { Text(t("Rename layer", "Renommer le calque", "Renombrar capa")) },
            text = {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    singleLine = true,
                    textStyle = TextStyle(color = s.fg),
                )
            },
            containerColor = s.panel,
            titleContentColor = s.fg,
        )
    }

    // The picker edits only paperColourState. The document colour changes on confirm alone, and
    // cancel or dismiss leaves the edited value in that state for the next opening.
    if (paperWheel) {
        AlertDialog(
            onDismissRequest = { paperWheel = false },
            confirmButton = {
                TextButton(onClick = {
                    vm.setPaperColour(paperColour)
                    paperWheel = false
                }) {
                    Icon(CyIcons.Check, null, Modifier.size(18.dp))
                }
            },
            dismissButton = {
                TextButton(onClick = { paperWheel = false }) {
                    Icon(CyIcons.Close, null, Modifier.size(18.dp))
                    Text(t("Cancel", "Annuler", "Cancelar"))
                }
            },
            title = { Text(t("Background colour", "Couleur du fond", "Color de fondo")) },
            text = { PaperColourPicker(colour = paperColour, lang = lang, onColour = { paperColour = it }) },
            containerColor = s.panel,
            titleContentColor = s.fg,
        )
    }
}
