package app.zenveto.studio.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

val desktopInk3D = Color(0xFFDEDEDE)
private val desktopAccent3D = Color(0xFFFFA04D)

// Sidebar tab label, highlighted when it is the selected tab.
@Composable
private fun nativeSidebarTabLabel(name: String, selected: MutableState<String>, scope: RowScope) {
    Text(name, color = if (selected.value == name) desktopAccent3D else desktopInk3D, fontSize = 12.sp)
}

/**
 * The caller owns the selection; a tap only reports the tab name through onSelect.
 */
@Composable
fun NativePropertiesRail3D(selected: String, onSelect: (String) -> Unit) {
    // Scrolling keeps every tab reachable when the rail is shorter than the stacked buttons.
    val tabScroll = rememberScrollState()
    // The rail is as wide as each 34dp button, so the buttons fill it edge to edge.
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
                // Selection is matched by tab name, so two tabs sharing a name would both show the
                // accent tint.
                Icon(tab.icon, null, Modifier.size(17.dp), tint = if (selected == tab.name) desktopAccent3D else desktopInk3D)
            }
        }
    }
}
