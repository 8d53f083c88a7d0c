package app.zenveto.studio.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Native navigation overlay: the axis labels and the zoom/fit buttons.
@Composable
fun NativeNavigation3D() {
    // Without a current 3D view the overlay draws nothing.
    val view = LocalSuite3DView.current ?: return
    // Hiding gizmos removes both rows, not just the axis labels.
    if (!view.gizmos) return
    Column(
        Modifier.background(Color(0x88303030)).padding(3.dp),
        horizontalAlignment = Alignment.End,
    ) {
        Row(verticalAlignment = Alignment.Top) {
            // Each letter runs the paired view command, not the letter itself: tapping "Y" runs
            // "Front".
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
        Row(verticalAlignment = Alignment.Top) {
            // Each string is both the button's name and the command sent to view.run, so renaming
            // a label also changes the command.
            listOf(
                "Zoom In" to CyIcons.plus,
                "Zoom Out" to CyIcons.minus,
                "Fit Model" to CyIcons.focus,
            ).forEach { (command, icon) ->
                NamedIconButton(command, { view.run(command) }, Modifier.size(30.dp)) {
                    // The icon gets no description; the command string is given to
                    // NamedIconButton.
                    Icon(icon, null, Modifier.size(16.dp))
                }
            }
        }
    }
}
