/*
 * Builds the Compose chrome around a 3D viewport: a two-row menu bar, a navigation overlay, an
 * Item/Tool/View sidebar, a property-tab rail with its command panel, an animation timeline and an
 * outliner. These composables do not own the model; they take the Suite3DView from
 * LocalSuite3DView or a parameter and report each choice through callbacks such as onCommand,
 * onTools, onFrame and onModel. View toggles are the exception and are written straight onto the
 * view. Menu entries are plain strings that are often forwarded unchanged as commands, so labels
 * and command names must stay in step. The rail and the property panel share nativeProperties3D:
 * the rail reports a tab name, and the panel looks that name up and filters catalog groups by its
 * scope.
 */
package app.zenveto.studio.ui

import androidx.compose.material.icons.filled.Circle
import androidx.compose.material.icons.filled.FormatColorFill
import androidx.compose.material.icons.filled.GridOn
import androidx.compose.material.icons.filled.HorizontalRule
import androidx.compose.material.icons.filled.OpenWith
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.ViewInAr
import androidx.compose.material.icons.filled.WaterDrop
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Sort
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import app.zenveto.core.doc.Interpolation3D
import app.zenveto.core.doc.MeshModel3D
import app.zenveto.core.doc.Suite3DCatalog
import kotlinx.coroutines.delay

/**
 * Accent tint marks whatever is active or selected (current pick mode, toggled view flags,
 * selected tab, current keyframe), and the ink colour is the default for text and icons.
 */
private val desktopAccent3D = Color(0xFFFFA04D)
private val desktopInk3D = Color(0xFFDEDEDE)

/**
 * Each entry pairs a tab name, a scope string and an icon. The rail selects tabs by name, and
 * NativePropertyTools3D matches the scope against catalog group scopes. Tabs that share a scope,
 * such as Render and World under "Rendering", show the same command groups.
 */
private val nativeProperties3D = listOf(
    NativeProperty3D("Active Tool", "Modeling", CyIcons.Pen),
    NativeProperty3D("Render", "Rendering", Icons.Filled.PhotoCamera),
    NativeProperty3D("Output", "File I/O", CyIcons.Export),
    NativeProperty3D("View Layer", "Layout", CyIcons.Layers),
    NativeProperty3D("Scene", "Objects", CyIcons.Group),
    NativeProperty3D("World", "Rendering", Icons.Filled.Circle),
    NativeProperty3D("Collection", "Layout", CyIcons.Group),
    NativeProperty3D("Object", "Objects", CyIcons.Square),
    NativeProperty3D("Modifiers", "Modifiers", Icons.Filled.FormatColorFill),
    NativeProperty3D("Particles", "Physics", CyIcons.Star),
    NativeProperty3D("Physics", "Physics", CyIcons.Motion),
    NativeProperty3D("Object Data", "Modeling", CyIcons.Shapes),
    NativeProperty3D("Material", "Materials", CyIcons.Fill),
    NativeProperty3D("Texture", "Painting", Icons.Filled.GridOn),
    NativeProperty3D("Constraints", "Constraints", CyIcons.Pivot),
)

@Composable
private fun DesktopMenu3D(label: String, items: List<String>, action: (String) -> Unit) {
    // Each menu keeps its own open flag in remembered state, so opening one menu does not affect
    // the others.
    var expanded by remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        TextButton(onClick = { expanded = true }, modifier = Modifier.height(36.dp), contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)) {
            Text(label, color = desktopInk3D, fontSize = 12.sp)
        }
        DropdownMenu(expanded, { expanded = false }) {
            items.forEach { item ->
                DropdownMenuItem(text = { Text(item, fontSize = 12.sp) }, onClick = { expanded = false; action(item) })
            }
        }
    }
}

// 3D desktop viewport menus: builds the menu bar (mode, view, select,
// add, object and layout menus) and maps each menu entry to its callback.

@Composable
fun NativeViewportMenus3D(
    lang: String,
    edit: Boolean,
    pick: MeshPick3D,
    onEdit: (Boolean) -> Unit,
    onPick: (MeshPick3D) -> Unit,
    onSelectAll: () -> Unit,
    onDeselect: () -> Unit,
    onNew: () -> Unit,
    onCommand: (String) -> Unit,
    onTools: (String) -> Unit,
    onSidebar: () -> Unit,
    onToolbar: () -> Unit,
    enabled: Boolean,
    poseMode: Boolean = false,
    sculptMode: Boolean = false
) {
    // Without a Suite3DView in the composition local, nothing is drawn, because the View menu,
    // gizmo toggle and shading buttons all act on it.
    val v = LocalSuite3DView.current ?: return
    Column(Modifier.fillMaxWidth().background(Color(0xFF303030))) {
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Titles are checked in a fixed priority, sculpt before edit before pose, so if
            // several flags are true the sculpt title wins. The three strings passed to starText
            // are the English, French and Spanish forms.
            val modeTitle = starText(
                lang,
                if (sculptMode) "Sculpt Mode" else if (edit) "Edit Mode" else if (poseMode) "Pose Mode" else "Object Mode",
                if (sculptMode) "Mode Sculpture" else if (edit) "Mode Édition" else if (poseMode) "Mode Pose" else "Mode Objet",
                if (sculptMode) "Modo Escultura" else if (edit) "Modo Edición" else if (poseMode) "Modo Pose" else "Modo Objeto"
            )
            DesktopMenu3D(
                modeTitle,
                listOf(
                    "Object Mode", "Edit Mode", "Pose Mode", "Sculpt Mode",
                    "Vertex Paint · planned", "Weight Paint · planned", "Texture Paint · planned"
                ),
                {
                    // When enabled is false, every entry in this menu does nothing. Edit and
                    // Object mode go through onEdit, while Pose and Sculpt are sent as commands.
                    // The planned paint entries fall through to onTools("Painting").
                    if (enabled) {
                        when (it) {
                            "Edit Mode" -> onEdit(true)
                            "Object Mode" -> onEdit(false)
                            "Pose Mode" -> onCommand("Pose Mode")
                            "Sculpt Mode" -> onCommand("Sculpt Mode")
                            else -> onTools(if (it.startsWith("Sculpt")) "Sculpting" else "Painting")
                        }
                    }
                }
            )
            // The vertex, edge and face select buttons appear only in edit mode. Each one passes
            // its enum value to onPick, and only the button equal to the current pick gets the
            // accent tint.
            if (edit) MeshPick3D.entries.forEach { item ->
                NamedIconButton(
                    when (item) {
                        MeshPick3D.Vertex -> "Vertex Select (1)"
                        MeshPick3D.Edge -> "Edge Select (2)"
                        MeshPick3D.Face -> "Face Select (3)"
                    },
                    { if (enabled) onPick(item) },
                    Modifier.size(34.dp)
                ) {
                    Icon(
                        when (item) {
                            MeshPick3D.Vertex -> CyIcons.Focus
                            MeshPick3D.Edge -> Icons.Filled.HorizontalRule
                            MeshPick3D.Face -> CyIcons.Square
                        },
                        null,
                        Modifier.size(16.dp),
                        tint = if (item == pick) desktopAccent3D else desktopInk3D
                    )
                }
            }
            // The View menu ignores enabled. Toolbar and Sidebar go to their callbacks, and every
            // other entry string, such as "Fit Model", is handed directly to v.run as the view
            // command.
            DesktopMenu3D(
                starText(lang, "View", "Vue", "Vista"),
                listOf("Front", "Right", "Top", "Fit Model", "Reset View", "Zoom In", "Zoom Out", "Toolbar (T)", "Sidebar (N)"),
                { action -> when (action) { "Toolbar (T)" -> onToolbar(); "Sidebar (N)" -> onSidebar(); else -> v.run(action) } }
            )
            // Select All and Deselect are gated by enabled. Any other entry, here only "Selection
            // tools", opens the Modeling tools.
            DesktopMenu3D(
                starText(lang, "Select", "Sélection", "Seleccionar"),
                listOf("Select All", "Deselect", "Selection tools"),
                { if (enabled) when (it) { "Select All" -> onSelectAll(); "Deselect" -> onDeselect(); else -> onTools("Modeling") } }
            )
            // Only "Mesh" is gated by enabled and creates something via onNew. The planned entries
            // open tools even when disabled: the armature entry opens "Rigging" and the rest open
            // "Objects".
            DesktopMenu3D(
                starText(lang, "Add", "Ajouter", "Añadir"),
                listOf("Mesh", "Curve · planned", "Armature · planned", "Light · planned", "Camera · planned"),
                { if (it == "Mesh") { if (enabled) onNew() } else onTools(if (it == "Armature · planned") "Rigging" else "Objects") }
            )
            // In edit mode, five menus are built from titles. Mesh and Face list real commands
            // sent via onCommand, while the others hold a single "<title> tools" entry. For
            // example, "Vertex tools" ends in "tools" and opens Modeling, and "UV tools" opens UV
            // Editing. Outside edit mode, a Pose menu or an Object menu is shown instead.
            if (edit)
            listOf("Mesh", "Vertex", "Edge", "Face", "UV").forEach { title ->
                DesktopMenu3D(
                    title,
                    when (title) {
                        "Mesh" -> listOf("Subdivide", "Triangulate", "Flip Normals", "Delete")
                        "Face" -> listOf("Extrude Faces", "Inset Faces")
                        else -> listOf("$title tools")
                    },
                    { if (enabled) if (it.endsWith("tools")) onTools(if (title == "UV") "UV Editing" else "Modeling") else onCommand(it) }
                )
            }
            else if (poseMode) DesktopMenu3D("Pose", listOf("Pose selected bone", "Reset pose", "Armature tools"), { if (enabled) onCommand(it) })
            else DesktopMenu3D(starText(lang, "Object", "Objet", "Objeto"), listOf("Move", "Rotate", "Scale", "Mirror", "Subdivision Surface", "Object tools"), { if (enabled) if (it == "Object tools") onTools("Objects") else onCommand(it) })
            // The armature shortcut sends the same "Pose Mode" command as the mode menu's Pose
            // entry.
            TextButton({ if (enabled) onCommand("Pose Mode") }, modifier = Modifier.height(36.dp), contentPadding = PaddingValues(horizontal = 6.dp)) {
                Icon(CyIcons.Pivot, null, Modifier.size(16.dp))
                Spacer(Modifier.width(4.dp))
                Text(starText(lang, "3D Armature", "Armature 3D", "Armadura 3D"), fontSize = 12.sp)
            }
        }
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically) {
            // Only the "Global" orientation is functional. Picking any planned orientation just
            // opens the Layout tools, and the menu label stays "Global".
            DesktopMenu3D(
                "Global",
                listOf("Global", "Local · planned", "Normal · planned", "Gimbal · planned", "View · planned", "Cursor · planned"),
                { if (it != "Global") onTools("Layout") }
            )
            // The pivot menu works the same way: the median point is the only real choice, and the
            // other entries open Layout tools.
            DesktopMenu3D(
                starText(lang, "Median Point", "Point médian", "Punto medio"),
                listOf("Median Point", "Bounding Box Center · planned", "3D Cursor · planned", "Individual Origins · planned", "Active Element · planned"),
                { if (it != "Median Point") onTools("Layout") }
            )
            NamedIconButton(starText(lang, "Snapping · planned", "Magnétisme · prévu", "Ajuste · previsto"), { onTools("Layout") }, Modifier.size(34.dp)) {
                Icon(Icons.Filled.GridOn, null, Modifier.size(17.dp))
            }
            NamedIconButton(starText(lang, "Proportional Editing · planned", "Édition proportionnelle · prévue", "Edición proporcional · prevista"), { onTools("Modeling") }, Modifier.size(34.dp)) {
                Icon(Icons.Filled.WaterDrop, null, Modifier.size(17.dp))
            }
            // The gizmo button flips v.gizmos directly rather than going through a callback.
            // NativeNavigation3D draws nothing while this flag is false.
            NamedIconButton(starText(lang, "Navigation gizmos", "Gizmos de navigation", "Gizmos de navegación"), { v.gizmos = !v.gizmos }, Modifier.size(34.dp)) {
                Icon(Icons.Filled.OpenWith, null, Modifier.size(17.dp), tint = if (v.gizmos) desktopAccent3D else desktopInk3D)
            }
            // Each shading button label doubles as the view command passed to v.run. Material
            // Preview and Rendered are not available, so they open the Rendering tools instead.
            listOf(
                "Overlays" to Icons.Filled.GridOn,
                "X-Ray" to CyIcons.Eye,
                "Wireframe" to Icons.Filled.ViewInAr,
                "Solid" to CyIcons.Fill,
                "Material Preview" to Icons.Filled.Circle,
                "Rendered" to CyIcons.Lightbulb
            ).forEach { (item, icon) ->
                val available = item !in listOf("Material Preview", "Rendered")
                // Solid is active whenever wireframe is off, so exactly one of Wireframe and Solid
                // is highlighted. The two unavailable modes are never highlighted.
                val active = when (item) { "Overlays" -> v.grid; "X-Ray" -> v.xray; "Wireframe" -> v.wireframe; "Solid" -> !v.wireframe; else -> false }
                NamedIconButton(
                    item + if (available) "" else " · planned",
                    {
                        if (available) v.run(item)
                        else onTools("Rendering")
                    },
                    Modifier.size(34.dp)
                ) {
                    Icon(
                        icon,
                        null,
                        Modifier.size(17.dp),
                        tint = if (active) desktopAccent3D else desktopInk3D.copy(alpha = if (available) 1f else 0.45f)
                    )
                }
            }
        }
    }
}

// Native navigation overlay: the axis labels and the zoom/fit buttons.
@Composable
fun NativeNavigation3D() {
    // The overlay is drawn only when a view exists and its gizmos flag is on. The menu bar's gizmo
    // button controls that flag.
    val view = LocalSuite3DView.current ?: return
    if (!view.gizmos) return
    Column(
        Modifier.background(Color(0x88303030)).padding(3.dp),
        horizontalAlignment = Alignment.End,
    ) {
        Row(verticalAlignment = Alignment.Top) {
            // Each axis letter runs the view command it faces: X runs "Right", Y runs "Front" and
            // Z runs "Top". The same command strings appear in the View menu.
            listOf(
                Triple("X", "Right", Color(0xFFFF7373)),
                Triple("Y", "Front", Color(0xFFB6D96A)),
                Triple("Z", "Top", Color(0xFF73B6FF)),
            ).forEach { (axis, command, color) ->
                Text(
                    axis,
                    color = color,
                    fontSize = 12.sp,
                    modifier = Modifier
                        .semantics { contentDescription = "View $axis axis" }
                        .clickable { view.run(command) }
                        .padding(10.dp),
                )
            }
        }
        // The zoom and fit buttons use their label as the view command, matching the View menu
        // entries of the same name.
        Row(verticalAlignment = Alignment.Top) {
            listOf(
                "Zoom In" to CyIcons.Plus,
                "Zoom Out" to CyIcons.Minus,
                "Fit Model" to CyIcons.Focus,
            ).forEach { (command, icon) ->
                NamedIconButton(command, { view.run(command) }, Modifier.size(30.dp)) {
                    Icon(icon, null, Modifier.size(16.dp))
                }
            }
        }
    }
}

@Composable
private fun sidebarTabLabel(
    name: String,
    tab: MutableState<String>
) {
    // The selected tab is marked with a "> " prefix instead of a colour. For example, with
    // tab.value "Tool", the labels read "Item", "> Tool", "View".
    Text(
        text = if ((name == sidebarTab(tab))) ("> $name") else (name),
        fontSize = 11.sp
    )
}

// region sidebar
//// Item/Tool/View sidebar tabs.
@Composable
fun NativeSidebar3DContent(
        lang: String,
        onCommand: (String) -> Unit,
        onTools: (String) -> Unit,
        view: Suite3DView,
        tab: MutableState<String>
) {
    Column(
            modifier = Modifier
                    .padding(6.dp)
                    .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
    ) {
        // The tab buttons write the chosen name into the caller-owned MutableState, so the
        // selected tab survives as long as the caller keeps that state.
        Row(modifier = Modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            for (name in listOf("Item", "Tool", "View")) {
                TextButton(
                        onClick = { sidebarTabClick(name, tab) },
                        contentPadding = PaddingValues(6.dp)
                ) { sidebarTabLabel(name, tab) }
            }
        }
        // Any value other than "Item" or "Tool", including an unexpected string, falls through to
        // the View tab.
        val s = sidebarTab(tab)
        if ((s == "Item")) {
            Text(
                    text = starText(
                            lang,
                            "Transform",
                            "Transformation",
                            "Transformación"
                    ),
                    fontSize = 13.sp
            )
            // The transform buttons send the same Move, Rotate and Scale commands as the Object
            // menu.
            for (command in listOf("Move", "Rotate", "Scale")) {
                TextButton(onClick = { onCommand(command) }) { Text(text = command) }
            }
        } else if ((s == "Tool")) {
            Text(
                    text = starText(
                            lang,
                            "Active mesh tool",
                            "Outil de maillage actif",
                            "Herramienta de malla activa"
                    ),
                    fontSize = 12.sp
            )
            // The Tool tab has only one action, which opens the Modeling tools.
            TextButton(onClick = { onTools("Modeling") }) {
                Text(
                        text = starText(
                                lang,
                                "Tool settings",
                                "Réglages de l’outil",
                                "Ajustes de herramienta"
                        )
                )
            }
        } else {
            Text(
                    text = starText(
                            lang,
                            "View zoom",
                            "Zoom de la vue",
                            "Zoom de vista"
                    ),
                    fontSize = 12.sp
            )
            // The slider writes view.zoom directly, clamped by the slider to 0.25 through 4.0. A
            // zoom set elsewhere outside that range is still shown at the slider's end.
            Slider(
                    value = view.zoom,
                    onValueChange = { v -> view.zoom = v },
                    valueRange = (0.25f..4.0f),
                    modifier = Modifier.semantics {
                        contentDescription = "View zoom"
                    }
            )
            for (
            command in listOf(
                        "Front",
                        "Right",
                        "Top",
                        "Reset View"
                    )
            ) {
                // These buttons reuse the View menu command strings, so v.run receives identical
                // input from both places.
                TextButton(onClick = { view.run(command) }) { Text(text = command) }
            }
        }
    }
}

/**
 * This getter and the setter below are the only access paths the sidebar uses for its tab state.
 */
private fun sidebarTab(tab: MutableState<String>): String {
    return tab.value
}

private fun sidebarTabClick(
    name: String,
    tab: MutableState<String>
) {
    tab.value = name
}

// endregion


// Sidebar tab label, highlighted when it is the selected tab.
@Composable
private fun nativeSidebarTabLabel(name: String, selected: MutableState<String>, scope: RowScope) {
    Text(name, color = if (selected.value == name) desktopAccent3D else desktopInk3D, fontSize = 12.sp)
}

@Composable
fun NativePropertiesRail3D(selected: String, onSelect: (String) -> Unit) {
    // The rail scrolls vertically, so all fifteen tabs stay reachable in a short window.
    val tabScroll = rememberScrollState()
    Column(
        modifier = Modifier
            .width(34.dp)
            .fillMaxHeight()
            .background(Color(0xFF202020))
            .verticalScroll(tabScroll),
    ) {
        nativeProperties3D.forEach { tab ->
            NamedIconButton(
                "${tab.name} Properties",
                { onSelect(tab.name) },
                modifier = Modifier.size(34.dp),
            ) {
                // The tab is highlighted by comparing its name with the caller's selected string,
                // and clicks only report the name. The caller must feed the new selection back in.
                Icon(tab.icon, null, Modifier.size(17.dp), tint = if (selected == tab.name) desktopAccent3D else desktopInk3D)
            }
        }
    }
}


// Draws the property panel for the chosen tab: a header, a detail line for the last
// command that is not implemented yet, and the command rows grouped by the tab's scope.
@Composable
fun NativePropertyTools3D(
    tab: String,
    lang: String,
    implemented: Set<String>,
    onCommand: (String) -> Unit,
) {
    // The not-implemented message is keyed to the tab, so switching tabs clears it.
    var detail by remember(tab) { mutableStateOf<String?>(null) }
    // The tab must match a name in nativeProperties3D exactly; otherwise first throws
    // NoSuchElementException.
    val property = nativeProperties3D.first { it.name == tab }
    Text(
        "${property.name} Properties",
        modifier = Modifier.padding(vertical = 8.dp),
        fontSize = 13.sp,
    )
    detail?.let {
        Text("$it · ${starText(lang, "not implemented yet", "pas encore disponible", "aún no disponible")}", color = Color(0xFFFFC988), fontSize = 11.sp)
    }
    // Only catalog groups whose scope equals the tab's scope are listed. For the "Object" tab,
    // scope "Objects", only groups scoped "Objects" appear.
    Suite3DCatalog.groups.filter { it.scope == property.scope }.forEach { group ->
        Text(group.title, modifier = Modifier.fillMaxWidth().background(Color(0xFF202020)).padding(6.dp), fontSize = 11.sp)
        group.commands.forEach { command ->
            val ready = "${group.scope}|$command" in implemented
            Row(
                Modifier.fillMaxWidth().clickable { if (ready) onCommand(command) else detail = command }.padding(vertical = 9.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(command, modifier = Modifier.weight(1f), fontSize = 12.sp)
                if (!ready) Text(starText(lang, "Planned", "Prévu", "Previsto"), color = desktopInk3D.copy(alpha = .5f), fontSize = 10.sp)
            }
        }
    }
}


/*
 * Timeline panel of the 3D desktop view: transport controls, keyframe buttons,
 * frame range fields, frame slider, keyframe list and a dialog for entering the current frame.
 */
@Composable fun NativeTimeline3D(lang: String, model: MeshModel3D, frame: Int, onFrame: (Int) -> Unit, playing: Boolean, onPlaying: (Boolean) -> Unit, onModel: (MeshModel3D)->Unit, onKey: (Boolean)->Unit, onTransform: ()->Unit, onTools: ()->Unit) {
    // The frame range is read from the model on each recomposition. Edits made through onModel
    // show up only after the caller passes in the updated model.
    val start = model.animation.start; val end = model.animation.end
    val entryInput = remember { mutableStateOf(false) }; val frameText = remember { mutableStateOf("") }; val frameError=remember{mutableStateOf(false)}
    // The playback loop reads the frame through this updated state, so it always advances from the
    // latest frame without restarting the effect each frame.
    val currentFrame = rememberUpdatedState(frame)
    // Playback is switched off when the lifecycle reaches ON_STOP. The observer is removed when
    // the lifecycle owner changes or the timeline leaves composition.
    val lifecycle=androidx.lifecycle.compose.LocalLifecycleOwner.current; DisposableEffect(lifecycle){ val observer=LifecycleEventObserver{_,event->if(event==Lifecycle.Event.ON_STOP){onPlaying(false)}};lifecycle.lifecycle.addObserver(observer);onDispose{lifecycle.lifecycle.removeObserver(observer)} }
    // The effect restarts whenever playing, the range or fps changes, so setting playing to false
    // cancels the running loop. Each tick waits 1000/fps ms, for example 41 ms at 24 fps, and then
    // wraps from the end back to start. With start 1 and end 250, frame 250 is followed by 1.
    LaunchedEffect(playing,start,end,model.animation.fps){ if(playing){while(playing){delay(1000L/model.animation.fps); onFrame(if(currentFrame.value>=end)start else currentFrame.value+1)}} }
    Column(Modifier.fillMaxWidth().background(Color(0xFF252525)).padding(horizontal=6.dp,vertical=2.dp)) {
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),verticalAlignment=Alignment.CenterVertically) {
            DesktopMenu3D("Timeline",listOf("Timeline","Dope Sheet · planned","Graph Editor · planned","NLA Editor · planned")){if(it!="Timeline")onTools()}
            // Both keying entries go through onKey: true inserts a keyframe and false deletes one.
            DesktopMenu3D("Keying",listOf("Insert Keyframe","Delete Keyframe")){onKey(it=="Insert Keyframe")}
            NamedIconButton("Object animation transform",onTransform,Modifier.size(32.dp)){Icon(Icons.Filled.Speed,null)}
            NamedIconButton("Insert Keyframe",{onKey(true)},Modifier.size(32.dp)){Icon(Icons.Filled.Add,null)}
            // Delete is enabled only when a keyframe already sits on the current frame.
            NamedIconButton("Delete Keyframe",{onKey(false)},Modifier.size(32.dp),enabled=model.animation.keys.any{it.frame==frame}){Icon(Icons.Filled.Remove,null)}
            // Auto-key is toggled by sending a model copy with the flag flipped. The dot turns red
            // while it is on.
            NamedIconButton("Auto-Key pose transforms",{onModel(model.copy(animation=model.animation.copy(autoKey=!model.animation.autoKey)))},Modifier.size(32.dp)){Icon(Icons.Filled.Circle,null,Modifier.size(14.dp),tint=if(model.animation.autoKey)Color(0xFFFF7373) else desktopInk3D)}
            // Every transport button except Play/Pause also stops playback. The stepping buttons
            // clamp to the range: Previous at start stays at start, and Next at end stays at end.
            listOf(Triple("First Frame",CyIcons.Back,{onFrame(start);onPlaying(false)}),Triple("Previous Frame",CyIcons.Previous,{onFrame((frame-1).coerceAtLeast(start));onPlaying(false)}),Triple(if(playing)"Pause" else "Play",if(playing)CyIcons.Pause else CyIcons.Play,{onPlaying(!playing)}),Triple("Next Frame",CyIcons.Next,{onFrame((frame+1).coerceAtMost(end));onPlaying(false)}),Triple("Last Frame",CyIcons.Next,{onFrame(end);onPlaying(false)})).forEach { (name,icon,action)-> NamedIconButton(name,action,Modifier.size(32.dp)){Icon(icon,null,Modifier.size(16.dp))} }
            // Opening the frame dialog pauses playback, seeds the text with the current frame and
            // clears any earlier error.
            TextButton({onPlaying(false);frameText.value=frame.toString();frameError.value=false;entryInput.value=true},Modifier.width(50.dp).semantics{contentDescription="Set Current Frame"},contentPadding=PaddingValues(4.dp)){Text(frame.toString(),fontSize=12.sp)}
            // Non-numeric input is ignored. Start is clamped to 1..end, and end is clamped to at
            // least start. The current frame is pulled inside the new bound: with frame 10,
            // setting start to 20 also moves the frame to 20, and with end 100, typing 150 for
            // start gives 100.
            listOf(Triple("Start",start,{value:Int->val s=value.coerceAtLeast(1).coerceAtMost(end); onModel(model.copy(animation=model.animation.copy(start=s))); if(frame<s)onFrame(s)}),Triple("End",end,{value:Int->val e=value.coerceAtLeast(start); onModel(model.copy(animation=model.animation.copy(end=e))); if(frame>e)onFrame(e)})).forEach { (label,value,update)->
                Text(label,fontSize=11.sp); OutlinedTextField(value.toString(),{it.toIntOrNull()?.let(update)},Modifier.width(72.dp).semantics{contentDescription="$label Frame"},textStyle=LocalTextStyle.current.copy(fontSize=11.sp),singleLine=true)
            }
            // The menu entries are numeric strings, so toInt always succeeds for them.
            DesktopMenu3D("${model.animation.fps} fps",listOf("12","24","30","60")){onModel(model.copy(animation=model.animation.copy(fps=it.toInt())))}
            // The entry text goes through Interpolation3D.valueOf, which throws
            // IllegalArgumentException unless the enum has a constant with exactly that name.
            DesktopMenu3D(model.animation.interpolation.name,listOf("Linear","Constant")){onModel(model.copy(animation=model.animation.copy(interpolation=Interpolation3D.valueOf(it))))}
        }
        // The upper bound is at least start+1, so the range is never empty when start equals end.
        // Dragging pauses playback, truncates the float to an Int and clamps it to start..end.
        Slider(frame.toFloat(),{onPlaying(false);onFrame(it.toInt().coerceAtLeast(start).coerceAtMost(end))},Modifier.fillMaxWidth().height(22.dp).semantics{contentDescription="Current Frame"},valueRange=start.toFloat()..maxOf(start+1,end).toFloat())
        // Each keyframe becomes a button that jumps to its frame and pauses playback. The key on
        // the current frame is shown in the accent colour.
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),verticalAlignment=Alignment.CenterVertically){Text("${model.animation.keys.size} ${starText(lang,"keyframes","images clés","fotogramas clave")}",fontSize=10.sp);model.animation.keys.forEach{TextButton({onFrame(it.frame);onPlaying(false)},contentPadding=PaddingValues(horizontal=6.dp,vertical=0.dp),modifier=Modifier.height(28.dp)){Text("◆ ${it.frame}",color=if(it.frame==frame)desktopAccent3D else desktopInk3D,fontSize=11.sp)}}}
    }
    // Input is cut to 5 characters. Confirming accepts only an integer within 1..10000 and
    // otherwise sets the error flag and keeps the dialog open. The accepted number goes to onFrame
    // without being clamped to the start/end range.
    if(entryInput.value)AlertDialog({entryInput.value=false},confirmButton={TextButton({val value=frameText.value.toIntOrNull(); if(value==null||value !in 1..10000)frameError.value=true else {onFrame(value);entryInput.value=false}}){Text(starText(lang,"Set","Définir","Establecer"))}},dismissButton={TextButton({entryInput.value=false}){Text(starText(lang,"Cancel","Annuler","Cancelar"))}},title={Text(starText(lang,"Current Frame","Image actuelle","Fotograma actual"))},text={Column{OutlinedTextField(frameText.value,{frameText.value=it.take(5)},label={Text(starText(lang,"Frame number","Numéro d’image","Número de fotograma"))},singleLine=true); if(frameError.value)Text("1–10000")}})
}

private val outlinerSearchIcon: ImageVector
    get() = Icons.Filled.Search

private val newCollectionIcon: ImageVector
    get() = Icons.AutoMirrored.Filled.Sort

private val cameraVisibilityIcon: ImageVector
    get() = Icons.Outlined.PhotoCamera



// Outliner panel: header with menu and search, filter and new-collection buttons, the search
// field, the expandable scene collection entry, the object row and the hidden-objects notice.
@Composable
fun NativeOutliner3D(lang: String, name: String, visible: Boolean, onVisible: (Boolean) -> Unit, onTools: (String) -> Unit, enabled: Boolean) {
    // Search visibility, query, expansion and the hidden-only filter are all local remembered
    // state, so the caller never sees them.
    var search by remember { mutableStateOf(false) }; var query by remember { mutableStateOf("") }
    var open by remember { mutableStateOf(true) }; var filter by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxWidth().background(Color(0xFF222222)).padding(4.dp)) {

        Row(verticalAlignment = Alignment.CenterVertically) {
            // Choosing "Scene Collection" does nothing, while the planned view layer entry opens
            // the Layout tools.
            DesktopMenu3D("Outliner", listOf("Scene Collection", "View Layer · planned")) { if (it == "Scene Collection") Unit else onTools("Layout") }
            Spacer(Modifier.weight(1f))
            NamedIconButton("Outliner Search", { search = !search }, Modifier.size(30.dp), true) { Icon(outlinerSearchIcon, null, Modifier.size(16.dp)) }
            NamedIconButton("Outliner Filter", { filter = !filter }, Modifier.size(30.dp), true) { Icon(CyIcons.Arrange, null, Modifier.size(16.dp), tint = if (filter) desktopAccent3D else desktopInk3D) }
            NamedIconButton("New Collection · planned", { onTools("Layout") }, Modifier.size(30.dp), false) { Icon(newCollectionIcon, null, Modifier.size(16.dp)) }
        }
        if (search) OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth(), textStyle = LocalTextStyle.current.copy(fontSize = 12.sp), placeholder = { Text(starText(lang, "Search objects", "Chercher des objets", "Buscar objetos"), fontSize = 11.sp) }, singleLine = true)
        // The header row toggles expansion, and its arrow points down while expanded.
        Row(Modifier.fillMaxWidth().clickable { open = !open }.padding(6.dp), verticalAlignment = Alignment.CenterVertically) { Icon(if (open) CyIcons.Down else CyIcons.Next, null, Modifier.size(14.dp)); Text(starText(lang, "Scene Collection", "Collection de scène", "Colección de escena"), Modifier.padding(start = 4.dp), fontSize = 12.sp) }
        // The single object row appears only while expanded and when the name contains the query,
        // ignoring case, so an empty query matches. With the filter on, the row shows only if the
        // object is hidden. For example, with the filter on and visible true, the row is skipped
        // and the notice below appears.
        if (open && name.contains(query, true)) { if (!filter || !visible) Row(Modifier.fillMaxWidth().background(Color(0xFF3B4653)).padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(CyIcons.Group, null, Modifier.size(16.dp)); Text(name, Modifier.weight(1f).padding(4.dp), fontSize = 12.sp)
            // The eye button reports the opposite of the current visibility. The caller must pass
            // the new value back through visible.
            NamedIconButton(starText(lang, "Toggle visibility", "Afficher ou masquer", "Mostrar u ocultar"), { onVisible(!visible) }, Modifier.size(30.dp), enabled) { Icon(if (visible) CyIcons.Eye else CyIcons.EyeOff, null, Modifier.size(16.dp)) }
            NamedIconButton("Camera visibility · planned", { onTools("Objects") }, Modifier.size(30.dp), false) { Icon(cameraVisibilityIcon, null, Modifier.size(16.dp)) }
        } }
        // This notice shows in exactly the case where the hidden-only filter has removed the
        // visible object's row.
        if (filter && visible) Text(starText(lang, "No hidden objects", "Aucun objet masqué", "No hay objetos ocultos"), color = desktopInk3D.copy(.6f), fontSize = 11.sp)
    }
}

// Small helpers for the outliner's search, query, expanded and hidden-only state,
// and for its visibility toggle.
private fun outlinerSearch(search: MutableState<Boolean>): Boolean = search.value
private fun setOutlinerSearch(search: MutableState<Boolean>, value: Boolean) { search.value = value }
private fun outlinerQuery(query: MutableState<String>): String = query.value
private fun setOutlinerQuery(query: MutableState<String>, value: String) { query.value = value }
private fun outlinerExpanded(expanded: MutableState<Boolean>): Boolean = expanded.value
private fun setOutlinerExpanded(expanded: MutableState<Boolean>, value: Boolean) { expanded.value = value }
private fun outlinerHiddenOnly(hiddenOnly: MutableState<Boolean>): Boolean = hiddenOnly.value
private fun setOutlinerHiddenOnly(hiddenOnly: MutableState<Boolean>, value: Boolean) { hiddenOnly.value = value }

private fun toggleOutlinerVisible(onVisible: (Boolean) -> Unit, visible: Boolean) =
    onVisible(!visible)
