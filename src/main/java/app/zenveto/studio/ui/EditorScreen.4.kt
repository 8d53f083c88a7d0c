package app.zenveto.studio.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

@Composable
private fun TopBar(vm: EditorViewModel, size: WindowSize, compact: Boolean = false) {
    val s = LocalStudio.current
    val wide = size != WindowSize.Compact

    // Phone: two slim rows. Row 1 carries the project identity on its own full
    // line. Row 2 is the tool icon set.
    if (!wide && !compact) {
        Column(
            Modifier.fillMaxWidth().background(s.chrome).hairline(s.line, true).padding(horizontal = 6.dp),
        ) {
            Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                identity(vm, s, Modifier.weight(1f))
            }
            Row(
                Modifier.fillMaxWidth().heightIn(min = 48.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                // Each phone button takes weight 1f, so the five buttons share the row's width
                // equally.
                BarButton(CyIcons.back, stringResource(app.zenveto.studio.R.string.projects), showLabel = false,
                    artId = "projects", compact = false,
                    captionLabel = stringResource(app.zenveto.studio.R.string.rail_projects),
                    modifier = Modifier.weight(1f), onClick = vm::closeProject)
                BarButton(CyIcons.undo, stringResource(app.zenveto.studio.R.string.undo),
                    showLabel = false, enabled = vm.undoAvailable(), artId = "undo", compact = false,
                    modifier = Modifier.weight(1f), onClick = vm::undo)
                BarButton(CyIcons.redo, stringResource(app.zenveto.studio.R.string.redo),
                    showLabel = false, enabled = vm.canRedo, artId = "redo", compact = false,
                    modifier = Modifier.weight(1f), onClick = vm::redo)
                BarButton(CyIcons.layers, stringResource(app.zenveto.studio.R.string.layers),
                    showLabel = false, active = vm.panel == Panel.Layers, artId = "layers", compact = false,
                    modifier = Modifier.weight(1f), onClick = {
                        if (vm.panel == Panel.Layers) vm.closeLayers() else vm.openLayers()
                    })
                BarButton(CyIcons.menu, stringResource(app.zenveto.studio.R.string.menu),
                    showLabel = false, active = vm.panel == Panel.Menu, artId = "menu", compact = false,
                    modifier = Modifier.weight(1f),
                    onClick = { vm.setPanel(if (vm.panel == Panel.Menu) Panel.None else Panel.Menu) })
            }
        }
        // Returns so that the single-row bar below is not drawn as well.
        return
    }

    Row(
        Modifier.fillMaxWidth().heightIn(min = 56.dp).background(s.chrome)
            .hairline(s.line, true).padding(horizontal = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BarButton(CyIcons.back, stringResource(app.zenveto.studio.R.string.projects),
            showLabel = false, artId = "projects", compact = compact, onClick = vm::closeProject)
            // The launcher icon appears only when the window is not Compact.
            if (wide) Image(painterResource(app.zenveto.studio.R.mipmap.ic_launcher), null, Modifier.size(28.dp))
        identity(vm, s, Modifier.weight(1f))
        // Undo shows its text label only on wide windows. Redo never shows one.
        BarButton(CyIcons.undo, stringResource(app.zenveto.studio.R.string.undo),
            showLabel = wide, enabled = vm.undoAvailable(), artId = "undo",
            compact = compact, onClick = vm::undo)
        BarButton(CyIcons.redo, stringResource(app.zenveto.studio.R.string.redo),
            showLabel = false, enabled = vm.canRedo, artId = "redo", compact = compact, onClick = vm::redo)
        if (wide) {
            // On Expanded, the active state and the toggle follow vm.layersVisible rather than the
            // panel. A Layers panel left open still counts as open, so a tap closes it instead of
            // opening it again.
            BarButton(CyIcons.layers, stringResource(app.zenveto.studio.R.string.layers),
                showLabel = true,
                active = if (size == WindowSize.Expanded) vm.layersVisible else vm.panel == Panel.Layers,
                artId = "layers",
                compact = compact,
                onClick = {
                    if (size == WindowSize.Expanded && vm.layersVisible || vm.panel == Panel.Layers)
                        vm.closeLayers() else vm.openLayers()
                })
            // Any open panel is cleared before focus is turned on, so focus mode starts with no
            // panel showing.
            BarButton(CyIcons.focus, stringResource(app.zenveto.studio.R.string.focus),
                showLabel = true, artId = "focus", compact = compact,
                onClick = { vm.setPanel(Panel.None); vm.setFocus(true) })
        }
        // Tapping Menu again returns to Panel.None, so the button works as a toggle.
        BarButton(CyIcons.menu, stringResource(app.zenveto.studio.R.string.menu),
            showLabel = false, active = vm.panel == Panel.Menu, artId = "menu", compact = compact,
            onClick = { vm.setPanel(if (vm.panel == Panel.Menu) Panel.None else Panel.Menu) })
    }
}
