package app.zenveto.studio.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Sort
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val outlinerSearchIcon: ImageVector
    get() = Icons.Filled.Search

private val newCollectionIcon: ImageVector
    get() = Icons.AutoMirrored.Filled.Sort

private val cameraVisibilityIcon: ImageVector
    get() = Icons.Outlined.PhotoCamera

private val desktopInk3D = Color(0xFFDEDEDE)

private val desktopAccent3D = Color(0xFFFFA04D)

// Outliner panel: header with menu and search, filter and new-collection buttons, the search
// field, the expandable scene collection entry, the object row and the hidden-objects notice.
@Composable
fun NativeOutliner3D(lang: String, name: String, visible: Boolean, onVisible: (Boolean) -> Unit, onTools: (String) -> Unit, enabled: Boolean) {
    // This panel state is remembered per composition and starts fresh each time the outliner
    // enters it.
    var search by remember { mutableStateOf(false) }; var query by remember { mutableStateOf("") }
    var open by remember { mutableStateOf(true) }; var filter by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxWidth().background(Color(0xFF222222)).padding(4.dp)) {

        Row(verticalAlignment = Alignment.CenterVertically) {
            // Picking "Scene Collection" does nothing; any other entry routes to the Layout tools.
            DesktopMenu3D("Outliner", listOf("Scene Collection", "View Layer · planned")) { if (it == "Scene Collection") Unit else onTools("Layout") }
            Spacer(Modifier.weight(1f))
            NamedIconButton("Outliner Search", { search = !search }, Modifier.size(30.dp), false) { Icon(outlinerSearchIcon, null, Modifier.size(16.dp)) }
            // The accent tint marks that the hidden-only filter is active.
            NamedIconButton("Outliner Filter", { filter = !filter }, Modifier.size(30.dp), false) { Icon(CyIcons.arrange, null, Modifier.size(16.dp), tint = if (filter) desktopAccent3D else desktopInk3D) }
            NamedIconButton("New Collection · planned", { onTools("Layout") }, Modifier.size(30.dp), false) { Icon(newCollectionIcon, null, Modifier.size(16.dp)) }
        }
        if (search) OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth(), textStyle = LocalTextStyle.current.copy(fontSize = 12.sp), placeholder = { Text(starText(lang, "Search objects", "Chercher des objets", "Buscar objetos"), fontSize = 11.sp) }, singleLine = true)
        Row(Modifier.fillMaxWidth().clickable { open = !open }.padding(6.dp), verticalAlignment = Alignment.CenterVertically) { Icon(if (open) CyIcons.down else CyIcons.next, null, Modifier.size(14.dp)); Text(starText(lang, "Scene Collection", "Collection de scène", "Colección de escena"), Modifier.padding(start = 4.dp), fontSize = 12.sp) }
        // The object row needs the collection expanded and the name to contain the query, ignoring
        // case, so an empty query matches every name. While the filter is on, only a hidden object
        // gets a row.
        if (open && name.contains(query, true)) { if (!filter || !visible) Row(Modifier.fillMaxWidth().background(Color(0xFF3B4653)).padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(CyIcons.group, null, Modifier.size(16.dp)); Text(name, Modifier.weight(1f).padding(4.dp), fontSize = 12.sp)
            // The parent owns visibility: this only asks for the negated current value, and the
            // eye icon changes once the parent passes back the new value.
            NamedIconButton(starText(lang, "Toggle visibility", "Afficher ou masquer", "Mostrar u ocultar"), { onVisible(!visible) }, Modifier.size(30.dp), enabled) { Icon(if (visible) CyIcons.eye else CyIcons.eyeOff, null, Modifier.size(16.dp)) }
            NamedIconButton("Camera visibility · planned", { onTools("Objects") }, Modifier.size(30.dp), false) { Icon(cameraVisibilityIcon, null, Modifier.size(16.dp)) }
        } }
        // This shows exactly when the filter hides a visible object, so the row and this notice
        // never appear together.
        if (filter && visible) Text(starText(lang, "No hidden objects", "Aucun objet masqué", "No hay objetos ocultos"), color = desktopInk3D.copy(.6f), fontSize = 11.sp)
    }
}
