/*
 * Builds the Compose chrome for a 3D editing screen: a header with menus and workspace tabs, a
 * searchable tool catalogue panel, and a viewport button bar. Each composable hands the user's
 * picks outward rather than acting on them itself. The header calls open with a target name or
 * onCommand with an item label. The panel uses its callbacks or the Suite3DView from
 * LocalSuite3DView, and the view bar calls that view's run directly. The view's grid, wireframe
 * and xray flags are the only shared state read here; open menus, workspace, scope and query stay
 * local to each composable.
 */
package app.zenveto.studio.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.GridOn
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Straighten
import androidx.compose.material.icons.filled.ViewInAr
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.zenveto.core.doc.Suite3DCatalog

/**
 * Defaults to null so screens without a viewport still compose: the tool panel then skips view
 * commands and Suite3DViewBar draws nothing.
 */
val LocalSuite3DView = staticCompositionLocalOf<Suite3DView?> { null }

/**
 * Top menu row, a Scene/View Layer row and a scrollable workspace tab strip, with all navigation
 * routed through open(target) and a few edit commands through onCommand.
 */
@Composable
fun Suite3DHeader(lang: String, onCommand: (String) -> Unit, open: (String) -> Unit) {
    // menu holds the name of the single dropdown currently shown, or null when none is open.
    // workspace only drives the tab highlight, starting at "Layout", and is not read back from the
    // caller.
    var menu by remember { mutableStateOf<String?>(null) }; var workspace by remember { mutableStateOf("Layout") }
    // "File" skips its dropdown and opens "File I/O" directly; "Help" falls into the else list.
    // Selecting an item always closes the menu first, then routes it. Toolbar, Sidebar,
    // Properties, Undo and Redo go to onCommand, and Preferences opens "Preferences". The guide,
    // status and "All tools" items open "", the same target as the search button. Everything else,
    // such as "Render settings", opens "Rendering".
    Column(Modifier.fillMaxWidth().background(Color(0xFF202020))) { Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) { Row(Modifier.weight(1f).horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically) { listOf("File", "Edit", "Render", "Window", "Help").forEach { name -> Box { TextButton({ if (name == "File") open("File I/O") else menu = name }, Modifier.height(36.dp), contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)) { Text(name, color = MaterialTheme.colorScheme.onSurface, fontSize = 12.sp) }; DropdownMenu(menu == name, { menu = null }) { (when (name) { "Render" -> listOf("Render Image · planned", "Render Animation · planned", "Render settings"); "Window" -> listOf("Toolbar (T)", "Sidebar (N)", "Properties", "All tools"); "Edit" -> listOf("Undo", "Redo", "Preferences"); else -> listOf("3D tool guide", "Implementation status") }).forEach { DropdownMenuItem({ Text(it, fontSize = 12.sp) }, { menu = null; when (it) { "Toolbar (T)", "Sidebar (N)", "Properties", "Undo", "Redo" -> onCommand(it); "Preferences" -> open("Preferences"); "3D tool guide", "All tools", "Implementation status" -> open(""); else -> open("Rendering") } }) } } } }; TextButton({ open("") }, Modifier.height(36.dp), contentPadding = PaddingValues(6.dp)) { Icon(Icons.Filled.Search, null, Modifier.size(16.dp)); Spacer(Modifier.width(4.dp)); Text(starText(lang, "All tools", "Tous les outils", "Todas las herramientas"), fontSize = 12.sp) } }
        // Both buttons open "Layout"; the width cap keeps this row from crowding out the menus.
        Row(Modifier.widthIn(max = 240.dp).horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically) { listOf("Scene", "View Layer").forEach { v -> TextButton({ open("Layout") }, Modifier.height(36.dp)) { Icon(CyIcons.Group, null, Modifier.size(14.dp)); Spacer(Modifier.width(4.dp)); Text(v, fontSize = 12.sp); Icon(CyIcons.Down, null, Modifier.size(12.dp)) } } } }
        // Tapping a tab highlights it locally before asking the caller to open the workspace of
        // the same name.
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.Top) { listOf("Layout", "Modeling", "Sculpting", "UV Editing", "Painting", "Shader Nodes", "Animation", "Rendering", "Compositor Nodes", "Geometry Nodes", "Rigging", "Grease Pencil", "Video Editing", "Scripting").forEach { ws -> TextButton({ workspace = ws; open(ws) }, Modifier.height(34.dp).background(if (workspace == ws) Color(0xFF3B3B3B) else Color.Transparent), contentPadding = PaddingValues(horizontal = 9.dp, vertical = 0.dp)) { Text(ws, color = MaterialTheme.colorScheme.onSurface, fontSize = 11.sp) } } }
    }
}

/**
 * Side panel listing Suite3DCatalog commands, filtered by scope chip and search text. The lazy
 * list keys are "scope/title" and "scope/title/command", so each group pair and each command
 * within a group must be distinct.
 */
@Composable
fun Suite3DToolPanel(lang: String, initialScope: String, onClose: () -> Unit, onModels: () -> Unit, onAddModel: () -> Unit, implemented: Set<String> = emptySet(), onCommand: (String) -> Unit = {}) {
    // Keyed on initialScope, so a caller passing a new scope resets the chip selection.
    var scope by remember(initialScope) { mutableStateOf(initialScope) }
    // Only the query survives recreation via rememberSaveable; scope and detail fall back to their
    // initial values.
    var query by rememberSaveable { mutableStateOf("") }
    // Name of the last tapped command, shown with a "not available yet" note, or null for no note.
    var detail by remember { mutableStateOf<String?>(null) }
    val view = LocalSuite3DView.current
    // Commands handled without onCommand: "Models" and "Add model" go to their callbacks, and the
    // rest are passed as-is to the view's run.
    val live = setOf("Front", "Right", "Top", "Zoom In", "Zoom Out", "Reset View", "Grid", "Overlays", "Wireframe", "Solid", "X-Ray", "Models", "Add model")
    val ink = Color(0xFFF1F1F1)
    // Keep only commands matching the selected scope and the search query; groups left empty are dropped.
    val filteredGroups = Suite3DCatalog.groups.mapNotNull { group ->
        val commands = group.commands.filter { command ->
            (scope.isEmpty() || group.scope == scope) &&
                (query.isBlank() || "${group.scope} ${group.title} $command".contains(query, ignoreCase = true))
        }
        // Example: the query "view" matches a group whose title contains it, keeping all of that
        // group's commands even if none names it.
        if (commands.isEmpty()) null else group.copy(commands = commands)
    }
    // Editing the query resets scope to "" so search spans every group, and clears detail. Chips
    // list the catalogue's scopes once each, in first-seen order.
    Surface(Modifier.fillMaxHeight().widthIn(max = 420.dp).fillMaxWidth(.85f), color = Color(0xFF292929), shadowElevation = 8.dp) { Column(Modifier.padding(10.dp)) { Row(verticalAlignment = Alignment.CenterVertically) { Text(starText(lang, "3D tools", "Outils 3D", "Herramientas 3D"), Modifier.weight(1f), color = ink, style = MaterialTheme.typography.titleMedium); NamedIconButton(starText(lang, "Close tools", "Fermer les outils", "Cerrar herramientas"), onClose) { Icon(CyIcons.Close, null, tint = ink) } }; Text(starText(lang, "Tool catalogue · work in progress", "Catalogue d’outils · en développement", "Catálogo de herramientas · en desarrollo"), color = ink.copy(.72f), fontSize = 11.sp); OutlinedTextField(query, { query = it; scope = ""; detail = null }, textStyle = LocalTextStyle.current.copy(color = ink), label = { Text(starText(lang, "Search all tools", "Chercher tous les outils", "Buscar herramientas")) }, singleLine = true, modifier = Modifier.fillMaxWidth()); Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())) { FilterChip(selected = scope.isEmpty(), onClick = { scope = ""; detail = null }, label = { Text(starText(lang, "All", "Tout", "Todo")) }); Suite3DCatalog.groups.map { it.scope }.distinct().forEach { item -> FilterChip(selected = scope == item, onClick = { scope = item; detail = null }, label = { Text(item) }) } }; detail?.let { command ->
            Text(command, color = ink, style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(top = 8.dp))
            // Tapping any row sets detail, enabled or not. Only the small plus icon on enabled
            // rows runs the command. Live commands take the routing in the live set, with view
            // commands doing nothing when no view is provided. Commands that are only in
            // implemented go to onCommand.
            Text(starText(lang, "This tool is not available in Cyrinko yet.", "Cet outil n’est pas encore disponible dans Cyrinko.", "Esta herramienta aún no está disponible en Cyrinko."), color = ink.copy(.75f), fontSize = 12.sp, modifier = Modifier.padding(bottom = 8.dp))
        }; LazyColumn(Modifier.weight(1f)) { if (filteredGroups.isEmpty()) item { Text(starText(lang, "No matching tools", "Aucun outil trouvé", "No se encontraron herramientas"), color = ink, modifier = Modifier.padding(12.dp)) }; filteredGroups.forEach { group -> item(key = "${group.scope}/${group.title}") { Text("${group.scope} · ${group.title}", color = Color(0xFFFFAD61), fontSize = 12.sp, modifier = Modifier.fillMaxWidth().background(Color(0xFF202020)).padding(8.dp)) }; items(group.commands, key = { command -> "${group.scope}/${group.title}/$command" }) { command -> val enabled = command in live || command in implemented; Row(Modifier.fillMaxWidth().clickable(onClick = { detail = command }).padding(start = if (enabled) 22.dp else 10.dp, end = 10.dp, top = 2.dp, bottom = 2.dp), verticalAlignment = Alignment.CenterVertically) { if (enabled) Icon(Icons.Filled.Add, null, Modifier.size(12.dp).clickable { if (command in live) if (command == "Models") onModels() else if (command == "Add model") onAddModel() else view?.run(command) else onCommand(command) }, tint = ink.copy(.72f)); Text(command, color = ink, modifier = Modifier.weight(1f), maxLines = 1) } } } } } }
}

/**
 * Row of viewport buttons bound to the provided Suite3DView.
 */
@Composable
fun Suite3DViewBar(lang: String) {
    // Without a view in the composition, nothing is emitted at all.
    val view = LocalSuite3DView.current ?: return
    Row(Modifier.fillMaxWidth().background(Color(0xFF303030)).horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically) {
        // Each label doubles as the command string passed to run, so it must match a name the view
        // accepts.
        listOf("Front" to CyIcons.Square, "Right" to Icons.Filled.Straighten, "Top" to Icons.Filled.GridOn, "Zoom In" to CyIcons.Plus, "Zoom Out" to CyIcons.Minus, "Reset View" to CyIcons.Focus, "Grid" to Icons.Filled.GridOn, "Wireframe" to Icons.Filled.ViewInAr, "Solid" to CyIcons.Fill, "X-Ray" to CyIcons.Eye).forEach { (name, icon) ->
            val active = when (name) { "Grid" -> view.grid; "Wireframe" -> view.wireframe; "Solid" -> !view.wireframe; "X-Ray" -> view.xray; else -> false }
            // Highlight colour comes from the flags read above and updates only when the view's
            // flags change and the row recomposes.
            NamedIconButton(name, { view.run(name) }, Modifier.size(38.dp)) { Icon(icon, null, Modifier.size(18.dp), tint = if (active) Color(0xFFFFAD61) else Color(0xFFECECEC)) }
        }
    }
}
