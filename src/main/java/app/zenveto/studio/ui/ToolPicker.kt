/*
 * Draws one labelled group of tool buttons for each Mode, in Mode.entries order, with each group's
 * tools taken from the view model. Tapping a button switches to that button's mode, then chooses
 * its tool, then opens the tool panel, so one tap moves between modes.
 */
package app.zenveto.studio.ui

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

// ── tool picker ──────────────────────────────────────────────────────────────
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ToolPicker(vm: EditorViewModel) {
    Mode.entries.forEach { mode ->
        Label(stringResource(modeLabel(mode)))
        Flow {
            val tools = when (mode) {
                Mode.Create -> vm.toolsFor(Mode.Create)
                // Edit always shows Select and Points first, ahead of the tools the view model
                // supplies for Edit.
                Mode.Edit -> listOf(Tool.Select, Tool.Points) + vm.toolsFor(Mode.Edit)
                Mode.Animate -> vm.toolsFor(Mode.Animate)
            }
            tools.forEach { t ->
                val tip = stringResource(t.label)
                // Highlighting compares only vm.tool with this tool, so a tool listed under more
                // than one mode is highlighted in each of them.
                ArtControl(
                    label = tip,
                    selected = vm.tool == t,
                    onClick = {
                        vm.switchMode(mode)
                        vm.chooseTool(t)
                        vm.panel = Panel.Tool
                    },
                ) {
                    // Image key is "tool_" plus the lowercased enum name, e.g. Tool.Pen gives
                    // "tool_pen"; toolIcon(t) is the fallback.
                    ArtImage("tool_" + t.name.lowercase(), Modifier.size(40.dp), fallback = toolIcon(t))
                }
            }
        }
    }
}
