package app.zenveto.studio.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.zenveto.core.doc.RiggingCatalog2D

/*
 * Part of the rigging workspace screen. This lays out the top bar with its
 * back, title, mode and tool buttons, the menu row and the toolbar row, then
 * shows the controls dialog and the body panels for the chosen mode.
 */
@Composable
private fun RiggingWorkspaceBodyContent(
    runtime: PuppetRuntime,
    close: () -> Unit,
    lang: String,
    mode: androidx.compose.runtime.MutableState<String>,
    foxOpen: androidx.compose.runtime.MutableState<Boolean>,
    grid: androidx.compose.runtime.MutableState<Boolean>,
    browser: androidx.compose.runtime.MutableState<Boolean>,
    openMenu: androidx.compose.runtime.MutableState<String?>,
    vm: EditorViewModel,
    modelPicker: androidx.compose.runtime.MutableState<Boolean>,
    about: androidx.compose.runtime.MutableState<Boolean>,
    parts: String,
    deformers: String,
    parameters: String
) {
    val colors = MaterialTheme.colorScheme
    Column(
        Modifier
            .fillMaxSize()
            .background(colors.surface)
            .systemBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {

        // Each row scrolls sideways with its own scroll state, so buttons stay reachable on narrow
        // screens instead of being clipped.
        Row(
            Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Back is disabled for the whole capture, so a capture cannot be left through it.
            NamedIconButton(
                text = tr(lang, "Back", "Retour", "Atrás"),
                onClick = {
                    when {
                        // Back cancels a pending part authoring instead of
                        // leaving the workspace.
                        runtime.pendingAuthoring -> runtime.cancelAuthoring()
                        // A loaded puppet is persisted first; close() runs
                        // unless the save reports failure. Without a persist
                        // hook the workspace closes right away.
                        runtime.loaded -> { if (runtime.persist?.invoke() != false) close() }
                        else -> close()
                    }
                },
                enabled = !runtime.captureActive
            ) { BackButtonLabel(colors, lang) }
            Text(
                tr(lang, "Rigging", "Rigging", "Rigging"),
                color = colors.onSurface,
                style = MaterialTheme.typography.titleLarge
            )
            Spacer(Modifier.width(8.dp))
            // The raw mode value is shown untranslated.
            Text(
                mode.value,
                color = colors.onSurface,
                style = MaterialTheme.typography.bodyMedium
            )
            Spacer(Modifier.width(8.dp))
            TextButton(
                onClick = {
                    openModel(runtime, foxOpen)
                },
                // Disabled while a capture or a part authoring is in progress.
                enabled = !runtime.captureActive && !runtime.pendingAuthoring
            ) { Text("Open") }
            // The strings passed to setMode must match the comparison below, where only "Modeling"
            // is singled out.
            TextButton(
                onClick = {
                    setMode(mode, "Modeling")
                },
                enabled = !runtime.captureActive && !runtime.pendingAuthoring
            ) { Text("Modeling") }
            TextButton(
                onClick = {
                    setMode(mode, "Animation")
                },
                enabled = !runtime.captureActive && !runtime.pendingAuthoring
            ) { Text("Animation") }
            TextButton(
                onClick = {
                    setMode(mode, "FA")
                },
                enabled = !runtime.captureActive && !runtime.pendingAuthoring
            ) { Text("FA") }

            Spacer(Modifier.width(12.dp))

            // The grid toggle has no enabled condition, so it stays usable during capture and part
            // authoring.
            TextButton(
                onClick = {
                    setGridShown(grid, !isGridShown(grid))
                }
            ) {
                // Arguments to tr follow English, French, Spanish order. The label names the
                // action the next tap performs, not the current state.
                Text(
                    tr(
                        lang,
                        if (isGridShown(grid)) "Hide Grid" else "Show Grid",
                        if (isGridShown(grid)) "Masquer la grille" else "Afficher la grille",
                        if (isGridShown(grid)) "Ocultar cuadrícula" else "Mostrar cuadrícula"
                    )
                )
            }

            TextButton(
                onClick = {
                    setBrowserOpen(browser, true)
                },
                enabled = !runtime.pendingAuthoring && !runtime.captureActive
            ) { Text(tr(lang, "Controls", "Contrôles", "Controles")) }
        }

        Row(
            Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Start
        ) {
            // first() throws NoSuchElementException when no group is named "TopMenus", so the
            // catalog name must match exactly.
            val topMenus = RiggingCatalog2D.groups.first { it.name == "TopMenus" }.entries

            topMenus.forEach { menu ->
                Box(contentAlignment = Alignment.TopStart) {
                    TextButton(
                        onClick = {
                            setOpenMenu(openMenu, menu.label)
                        }
                    ) { Text(menu.label) }

                    // openMenu holds a single label, so at most one dropdown shows at a time and
                    // opening another replaces it. The menu is composed only while its label
                    // matches, so expanded is always true, and dismissing clears the label to
                    // null. Menus that share a label would open together.
                    if (getOpenMenu(openMenu) == menu.label) {
                        DropdownMenu(
                            expanded = true,
                            onDismissRequest = {
                                setOpenMenu(openMenu, null)
                            },
                            modifier = Modifier
                                .heightIn(max = 480.dp)
                                .widthIn(max = 380.dp)
                        ) {
                            dropdownMenuContent(colors, lang, menu, close, vm, runtime, foxOpen, modelPicker, about, openMenu)
                        }
                    }
                }
            }
        }

        Row(
            Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Start
        ) {
            // Labels are dispatched by exact text, so renaming a catalog entry sends it to
            // perform() instead of a mode switch. "FA (Form Animation)" sets the short "FA" value
            // the top bar button also uses. first() throws NoSuchElementException if no group has
            // this name.
            val tools = RiggingCatalog2D.groups
                .first { it.name == "Toolbar & Modes" }
                .entries
                .map { e -> e.label }

            tools.forEach { tool ->
                NamedIconButton(
                    text = tool,
                    onClick = {
                        when (tool) {
                            "Modeling" -> setMode(mode, "Modeling")
                            "Animation" -> setMode(mode, "Animation")
                            "FA (Form Animation)" -> setMode(mode, "FA")
                            "Parameter Controller" -> runtime.focusPanel = "Parameters"
                            else -> perform(runtime, close, vm, foxOpen, modelPicker, about, tool)
                        }
                    },
                    enabled = isToolAvailable(runtime, tool)
                ) {
                    Icon(
                        imageVector = RiggingIcons.named(tool),
                        contentDescription = null,
                        modifier = Modifier.size(22.dp),
                        tint = colors.onSurface
                    )
                }
            }
        }

        if (isBrowserOpen(browser)) {
            // Dismissal and the close button clear the same flag, so either one hides the dialog.
            AlertDialog(
                onDismissRequest = {
                    setBrowserOpen(browser, false)
                },
                confirmButton = {
                    TextButton(
                        onClick = {
                            setBrowserOpen(browser, false)
                        }
                    ) {
                        Icon(
                            imageVector = CyIcons.Close,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp)
                        )
                        Spacer(Modifier.width(6.dp))
                        Text(tr(lang, "Close", "Fermer", "Cerrar"))
                    }
                },
                title = {
                    Text(
                        tr(
                            lang,
                            "All 311 rigging controls",
                            "Les 311 contrôles de rigging",
                            "Los 311 controles de rigging"
                        )
                    )
                },
                text = {
                    ControlBrowser(colors, close, vm, lang, runtime, browser, openMenu, foxOpen, modelPicker, about)
                }
            )
        }

        // These labels reach the panels by position and are all Strings, as are parts, deformers
        // and parameters, so swapped arguments still compile. The two panel calls take them in
        // different orders.
        val noModel = tr(lang, "No model open", "Aucun modèle ouvert", "No hay ningún modelo abierto")
        val project = tr(lang, "Project", "Projet", "Proyecto")
        val scene = tr(lang, "Scene", "Scène", "Escena")
        val toolDetails = tr(lang, "Tool Details", "Détails de l'outil", "Detalles de la herramienta")
        val inspector = tr(lang, "Inspector", "Inspecteur", "Inspector")
        val timeline = tr(lang, "Timeline", "Chronologie", "Línea de tiempo")

        // Anything other than "Modeling" falls to the animation panels, so both "Animation" and
        // "FA" show them, and any new mode string would land here too.
        if (getMode(mode) == "Modeling") {
            // weight(1f) gives the body all the height left under the three rows.
            BoxWithConstraints(Modifier.fillMaxWidth().weight(1f)) {
                ModelingPanels(runtime, parts, project, deformers, toolDetails, inspector, parameters, vm, lang, noModel, foxOpen, grid)
            }
        } else {
            BoxWithConstraints(Modifier.fillMaxWidth().weight(1f)) {
                AnimationPanels(runtime, project, parts, deformers, scene, toolDetails, inspector, parameters, lang, timeline, vm, noModel, foxOpen, grid, mode)
            }
        }
    }
}
