package app.zenveto.studio.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.height
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val desktopAccent3D = Color(0xFFFFA04D)
private val desktopInk3D = Color(0xFFDEDEDE)

private val nativeProperties3D = listOf(
    NativeProperty3D("Active Tool", "Modeling", CyIcons.pen),
    NativeProperty3D("Render", "Rendering", CyIcons.camera98),
    NativeProperty3D("Output", "File I/O", CyIcons.export),
    NativeProperty3D("View Layer", "Layout", CyIcons.layers),
    NativeProperty3D("Scene", "Objects", CyIcons.group),
    NativeProperty3D("World", "Rendering", CyIcons.topCircle),
    NativeProperty3D("Collection", "Layout", CyIcons.group),
    NativeProperty3D("Object", "Objects", CyIcons.square),
    NativeProperty3D("Modifiers", "Modifiers", CyIcons.bucketSettings),
    NativeProperty3D("Particles", "Physics", CyIcons.star),
    NativeProperty3D("Physics", "Physics", CyIcons.motion),
    NativeProperty3D("Object Data", "Modeling", CyIcons.shapes),
    NativeProperty3D("Material", "Materials", CyIcons.fill),
    NativeProperty3D("Texture", "Painting", CyIcons.topGrid),
    NativeProperty3D("Constraints", "Constraints", CyIcons.pivot),
)

@Composable
private fun DesktopMenu3D(label: String, items: List<String>, action: (String) -> Unit) {
    // Each menu keeps its own open state across recompositions. It resets to closed if the menu
    // leaves composition.
    var expanded by remember { mutableStateOf(false) }
    // The Box places the dropdown relative to the button.
    Box(contentAlignment = Alignment.TopStart) {
        // Vertical padding is zero so the 12sp label fits inside the fixed 36dp height.
        TextButton(onClick = { expanded = true }, modifier = Modifier.height(36.dp), contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)) {
            Text(label, color = desktopInk3D, fontSize = 12.sp)
        }
        // Tapping outside or pressing back closes the menu through this callback. Choosing an item
        // sets the menu closed before calling action, so action always runs with the menu already
        // shut.
        DropdownMenu(expanded, { expanded = false }) {
            // An empty list still opens, showing an empty menu.
            items.forEach { item ->
                DropdownMenuItem(text = { Text(item, fontSize = 12.sp) }, onClick = { expanded = false; action(item) })
            }
        }
    }
}
