package app.zenveto.studio.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// 3D desktop viewport menus: builds the menu bar (mode, view, select,
// add, object and layout menus) and maps each menu entry to its callback.
private val desktopInk3D = Color(0xFFDEDEDE)
private val desktopAccent3D = Color(0xFFFFA04D)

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
    // Without a LocalSuite3DView in scope nothing is drawn at all, not even the mode menu.
    val v = LocalSuite3DView.current ?: return
    Column(Modifier.fillMaxWidth().background(Color(0xFF303030))) {
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Sculpt takes priority over edit, and edit over pose, so the title shows a single
            // mode even if several flags are set.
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
                    // When disabled, every mode entry is ignored. The planned paint modes fall
                    // through to the else branch and open the Painting tool panel.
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
            // The select-mode buttons appear only in edit mode. The current pick is tinted with
            // the accent colour.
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
                            MeshPick3D.Vertex -> CyIcons.focus
                            MeshPick3D.Edge -> CyIcons.topLine
                            MeshPick3D.Face -> CyIcons.square
                        },
                        null,
                        Modifier.size(16.dp),
                        tint = if (item == pick) desktopAccent3D else desktopInk3D
                    )
                }
            }
            // The View menu is not gated by enabled. Apart from the two panel toggles, each label
            // is passed to v.run as is, so renaming an entry changes the action sent.
            DesktopMenu3D(
                starText(lang, "View", "Vue", "Vista"),
                listOf("Front", "Right", "Top", "Fit Model", "Reset View", "Zoom In", "Zoom Out", "Toolbar (T)", "Sidebar (N)"),
                { action -> when (action) { "Toolbar (T)" -> onToolbar(); "Sidebar (N)" -> onSidebar(); else -> v.run(action) } }
            )
            DesktopMenu3D(
                starText(lang, "Select", "Sélection", "Seleccionar"),
                listOf("Select All", "Deselect", "Selection tools"),
                { if (enabled) when (it) { "Select All" -> onSelectAll(); "Deselect" -> onDeselect(); else -> onTools("Modeling") } }
            )
            // Only "Mesh" checks enabled. The planned entries open a tool panel even when the
            // viewport is disabled.
            DesktopMenu3D(
                starText(lang, "Add", "Ajouter", "Añadir"),
                listOf("Mesh", "Curve · planned", "Armature · planned", "Light · planned", "Camera · planned"),
                { if (it == "Mesh") { if (enabled) onNew() } else onTools(if (it == "Armature · planned") "Rigging" else "Objects") }
            )
            // In edit mode, entries ending in "tools" open a tool panel (UV Editing for the UV
            // menu, otherwise Modeling). All other entries are sent verbatim as command names.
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
            // This sends the same "Pose Mode" command as the mode menu entry, so both controls
            // stay in step.
            TextButton({ if (enabled) onCommand("Pose Mode") }, modifier = Modifier.height(36.dp), contentPadding = PaddingValues(horizontal = 6.dp)) {
                Icon(CyIcons.pivot, null, Modifier.size(16.dp))
                Spacer(Modifier.width(4.dp))
                Text(starText(lang, "3D Armature", "Armature 3D", "Armadura 3D"), fontSize = 12.sp)
            }
        }
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically) {
            // Only "Global" is implemented. Any other pick opens the Layout tool panel instead of
            // changing orientation, and this is not gated by enabled.
            DesktopMenu3D(
                "Global",
                listOf("Global", "Local · planned", "Normal · planned", "Gimbal · planned", "View · planned", "Cursor · planned"),
                { if (it != "Global") onTools("Layout") }
            )
            // Same pattern as the orientation menu: anything but "Median Point" opens the Layout
            // panel.
            DesktopMenu3D(
                starText(lang, "Median Point", "Point médian", "Punto medio"),
                listOf("Median Point", "Bounding Box Center · planned", "3D Cursor · planned", "Individual Origins · planned", "Active Element · planned"),
                { if (it != "Median Point") onTools("Layout") }
            )
            NamedIconButton(starText(lang, "Snapping · planned", "Magnétisme · prévu", "Ajuste · previsto"), { onTools("Layout") }, Modifier.size(34.dp)) {
                Icon(CyIcons.grid, null, Modifier.size(17.dp))
            }
            NamedIconButton(starText(lang, "Proportional Editing · planned", "Édition proportionnelle · prévue", "Edición proporcional · prevista"), { onTools("Modeling") }, Modifier.size(34.dp)) {
                Icon(CyIcons.droplet, null, Modifier.size(17.dp))
            }
            // This toggles the view state directly, even when the viewport is disabled.
            NamedIconButton(starText(lang, "Navigation gizmos", "Gizmos de navigation", "Gizmos de navegación"), { v.gizmos = !v.gizmos }, Modifier.size(34.dp)) {
                Icon(CyIcons.moveLayer98, null, Modifier.size(17.dp), tint = if (v.gizmos) desktopAccent3D else desktopInk3D)
            }
            listOf(
                "Overlays" to CyIcons.topGrid,
                "X-Ray" to CyIcons.eye,
                "Wireframe" to CyIcons.meshForm,
                "Solid" to CyIcons.fill,
                "Material Preview" to CyIcons.topCircle,
                "Rendered" to CyIcons.lightbulb
            ).forEach { (item, icon) ->
                val available = item !in listOf("Material Preview", "Rendered")
                // "Solid" counts as active whenever wireframe is off, so exactly one of Wireframe
                // and Solid is lit. Material Preview and Rendered are never shown as active.
                val active = when (item) { "Overlays" -> v.grid; "X-Ray" -> v.xray; "Wireframe" -> v.wireframe; "Solid" -> !v.wireframe; else -> false }
                NamedIconButton(
                    item + if (available) "" else " · planned",
                    {
                        // Only available items reach v.run, so the label passed never carries the
                        // " · planned" suffix.
                        if (available) v.run(item)
                        else onTools("Rendering")
                    },
                    Modifier.size(34.dp)
                ) {
                    // Active items use the accent colour. Inactive planned items are dimmed to 45%
                    // alpha, and inactive available items keep full ink.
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
