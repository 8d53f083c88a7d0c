package app.zenveto.studio.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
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
import app.zenveto.core.doc.Suite3DCatalog

internal val desktopInk3D = Color(0xFFDEDEDE)

// Draws the property panel for the chosen tab: a header, a detail line for the last
// command that is not implemented yet, and the command rows grouped by the tab's scope.
@Composable
fun NativePropertyTools3D(
    tab: String,
    lang: String,
    implemented: Set<String>,
    onCommand: (String) -> Unit,
) {
    // Keyed on tab, so switching tabs clears the not-implemented notice.
    var detail by remember(tab) { mutableStateOf<String?>(null) }
    // Throws NoSuchElementException if no entry in nativeProperties3D has this tab's name.
    val property = nativeProperties3D.first { it.name == tab }
    Text(
        "${property.name} Properties",
        modifier = Modifier.padding(vertical = 8.dp),
        fontSize = 13.sp,
    )
    detail?.let {
        Text("$it · ${starText(lang, "not implemented yet", "pas encore disponible", "aún no disponible")}", color = Color(0xFFFFC988), fontSize = 11.sp)
    }
    Suite3DCatalog.groups.filter { it.scope == property.scope }.forEach { group ->
        Text(group.title, modifier = Modifier.fillMaxWidth().background(Color(0xFF202020)).padding(6.dp), fontSize = 11.sp)
        group.commands.forEach { command ->
            val ready = "${group.scope}|$command" in implemented
            // Tapping an unready row shows the notice instead of calling onCommand.
            Row(
                Modifier.fillMaxWidth().clickable { if (ready) onCommand(command) else detail = command }.padding(vertical = 9.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(command, modifier = Modifier.weight(1f), fontSize = 12.sp)
                // Only unready rows get the muted label.
                if (!ready) Text(starText(lang, "Planned", "Prévu", "Previsto"), color = desktopInk3D.copy(alpha = .5f), fontSize = 10.sp)
            }
        }
    }
}
