/*
 * Builds the 2D puppet rigging screen: a dialog for choosing between a tween and a rigging
 * project, then the workspace with a top bar, menus and a toolbar built from RiggingCatalog2D,
 * tabbed palettes, and a stage that shows either the puppet studio or a grid placeholder.
 * RiggingWorkspaceBody creates one PuppetRuntime and a set of MutableState flags, provides the
 * runtime and language through composition locals, and passes the rest down as parameters. Menu
 * items, toolbar buttons and the control browser all go through available() to enable an entry and
 * perform() to run it; both read and change the runtime and those flags. Any action that replaces,
 * closes or leaves a loaded document first calls runtime.persist and goes ahead only if it returns
 * true. The mode string picks between the modeling and animation layouts, and runtime.focusPanel
 * selects the matching palette tab.
 */
package app.zenveto.studio.ui

import android.content.Context
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.withFrameNanos
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import app.zenveto.core.doc.PuppetRigCodec
import app.zenveto.core.doc.RiggingCatalog2D
import app.zenveto.studio.R
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Dialog that lets the user pick a tween or a rigging project.
@Composable
fun TweenWorkspaceChoice(lang: String, dismiss: () -> Unit, tween: () -> Unit, rigging: () -> Unit) {
    // The confirm slot starts a rigging project and the dismiss slot starts a tween project;
    // tapping outside or pressing back calls dismiss, which starts neither.
    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = {
            TextButton(onClick = rigging) {
                Icon(CyIcons.Points, null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(6.dp))
                // The title is the same in all three languages, but it still goes through
                // starText, like every other label.
                Text(starText(lang, "Rigging", "Rigging", "Rigging"))
            }
        },
        dismissButton = {
            TextButton(onClick = tween) {
                Icon(CyIcons.Motion, null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(6.dp))
                Text(starText(lang, "Tween", "Interpolation", "Interpolación"))
            }
        },
        title = { Text(starText(lang, "New project", "Nouveau projet", "Nuevo proyecto")) },
    )
}

// Rigging screen: the rigging body wrapped in its theme.
@Composable
fun RiggingWorkspace(vm: EditorViewModel, lang: String, close: () -> Unit) {
    // RiggingTheme gets the view model, so the theme can depend on editor state; the body draws
    // inside it.
    RiggingTheme(vm) { RiggingWorkspaceBody(vm, lang, close) }
}

/**
 * Owns the workspace state: the runtime, the dialog flags, the open menu and the mode. It mounts
 * the import, parameter, physics and playback helpers, then provides the runtime and language to
 * the content tree.
 */
@Composable
private fun RiggingWorkspaceBody(vm: EditorViewModel, lang: String, close: () -> Unit) {
    // True while the puppet studio replaces the placeholder stage; a finished import, opening a
    // model and starting a new model set it, and closing the studio clears it.
    val showFox = remember { mutableStateOf(false) }
    // Remembered, so one runtime lives as long as this composition and is shared by every panel
    // below.
    val runtime = remember { PuppetRuntime() }
    val context = LocalContext.current
    val modelOpen = remember { mutableStateOf(false) }
    val showAbout = remember { mutableStateOf(false) }
    // The trailing lambda runs when an import finishes and shows the studio for the new rig.
    PuppetImport2D(runtime, lang) { showFox.value = true }
    PuppetParameterDialogs2D(runtime)
    PuppetPhysicsPanel2D(runtime)
    PuppetPhysicsPlayback2D(runtime)
    // Back cancels pending authoring; otherwise it closes, persisting a loaded model first.
    vm.platform?.HandleBack(!runtime.captureActive) {
        when {
            runtime.pendingAuthoring -> runtime.cancelAuthoring()
            runtime.loaded -> if (runtime.persist?.invoke() != false) close() // stays open only if persisting fails
            else -> close()
        }
    }
    // These localized titles become palette tab names, so they must match the strings that
    // paletteControls, paletteTabIcon and the focus map in RiggingPalette recognise.
    val parts = tr(lang, "Parts", "Pièces", "Partes")
    val deformers = tr(lang, "Deformers", "Déformateurs", "Deformadores")
    val parameters = tr(lang, "Parameters", "Paramètres", "Parámetros")
    val browser = remember { mutableStateOf(false) }
    // Holds the label of the one top menu whose drop-down is shown; null means none is shown.
    // Opening another menu replaces the value, so at most one is open.
    val openMenu = remember { mutableStateOf<String?>(null) } // an open top-level menu drop-down
    // "Modeling" or "Animation"; focusing the Timeline or Scene panel switches to "Animation".
    val modeType = remember { mutableStateOf("Modeling") }
    // The runtime enables its timeline commands only in animation mode.
    LaunchedEffect(modeType.value) { runtime.animationMode = modeType.value != "Modeling" }
    // Playback runs only in "Animation" while the fox is shown.
    PuppetPlayback2D(runtime, modeType.value == "Animation" && showFox.value)
    // Runs once on first composition and again on each focus change. It only ever switches into
    // "Animation" and never back to modeling.
    LaunchedEffect(runtime.focusPanel) {
        if (setOf("Timeline", "Scene").contains(runtime.focusPanel)) {
            modeType.value = "Animation"
        }
    }
    // Model picker dialog. Its first button opens the bundled default model and each further
    // button opens a saved file; both go through openModel, so a loaded document is persisted
    // first.
    if (modelOpen.value) {
        AlertDialog(
            onDismissRequest = { modelOpen.value = false },
            confirmButton = { TextButton(onClick = { modelOpen.value = false }) { Text(tr(lang, "Close", "Fermer", "Cerrar")) } },
            title = { Text(tr(lang, "Open native model", "Ouvrir un modèle natif", "Abrir modelo nativo")) },
            text = { ModelPickerList(context, lang, modelOpen, { en, fr, es -> tr(lang, en, fr, es) }, { openModel(runtime, showFox) }) { openModel(runtime, showFox, it) } },
        )
    }
    // About dialog, shown when perform() sets the about flag from its menu entry.
    if (showAbout.value) {
        AlertDialog(
            onDismissRequest = { showAbout.value = false },
            confirmButton = { TextButton(onClick = { showAbout.value = false }) { Text(tr(lang, "Close", "Fermer", "Cerrar")) } },
            title = { Text("Zenveto Studio") },
            text = { Text("Rigging workspace") },
        )
    }
    CompositionLocalProvider(LocalPuppetRuntime provides runtime, LocalPuppetLanguage provides lang) {
        // The runtime is passed twice; the second copy is the grid parameter, which is only read
        // and written through grid().
        RiggingWorkspaceBodyContent(runtime, close, lang, modeType, showFox, runtime, browser, openMenu, vm, modelOpen, showAbout, parts, deformers, parameters)
    }
}

// Helpers behind RiggingWorkspaceBody: state accessors, model opening, and deciding
// which menu actions are available and carrying them out.
internal fun foxOpen(fox: MutableState<Boolean>): Boolean = fox.value

/**
 * Setter overloads share the getter's name, and Kotlin picks one by the number of arguments.
 */
internal fun foxOpen(fox: MutableState<Boolean>,
    value: Boolean) { fox.value = value }

internal fun modelPicker(modelPicker: MutableState<Boolean>): Boolean = modelPicker.value

internal fun modelPicker(modelPicker: MutableState<Boolean>,
    value: Boolean) { modelPicker.value = value }

internal fun about(about: MutableState<Boolean>): Boolean = about.value

internal fun about(about: MutableState<Boolean>,
    value: Boolean) { about.value = value }

/**
 * Returns without opening when a model is loaded and its persist hook reports failure. With
 * nothing loaded, or no hook, it opens the named model straight away and shows the studio.
 */
internal fun openModel(runtime: PuppetRuntime, fox: MutableState<Boolean>,
        name: String = "cyrinko-foxgirl-v1.puppet.json") {
    // Settle the open document first, then load the model.
    val current = runtime.persist
    if (runtime.loaded && current != null && !current()) return
    runtime.open(name)
    foxOpen(fox, true)
}

// Whether a menu entry can be used in the current runtime state.
internal fun available(runtime: PuppetRuntime, label: String): Boolean {
    // The first three checks apply to every label: nothing is available while an import runs or a
    // capture is active, and during pending authoring only labels in PuppetRuntime.meshAllowed
    // pass. After that the label decides.
    return !runtime.importBusy && !runtime.captureActive
        && (!runtime.pendingAuthoring || label in PuppetRuntime.meshAllowed)
        && when (label) {
        "Re-import PSD" -> (runtime.loaded && runtime.rig.parts.isNotEmpty() && !runtime.cameraActive && !runtime.playing) ||
            runtime.can(label)
        "Import Image / PSD", "Home", "Open", "Open Recent",
        "New (Model / Animation / Form Animation)", "Exit",
        "Close", "Check for Updates", "Sample Models",
        "About Live2D Cubism Editor", "Show/Hide Grid", "Modeling",
        "Animation", "FA (Form Animation)", "Parameter Controller" -> true
        else -> label.endsWith(" Palette") ||
            runtime.can(label)
    }
}

/**
 * Runs one catalog label. It checks available() again, so a label reached from any caller does
 * nothing while disabled. Labels not matched below go to runtime.perform, except palette entries,
 * which change focusPanel.
 */
internal fun perform(runtime: PuppetRuntime, onClose: () -> Unit, vm: EditorViewModel,
        fox: MutableState<Boolean>, modelPicker: MutableState<Boolean>,
        about: MutableState<Boolean>,
        label: String) {
    if (!available(runtime, label)) return
    when (label) {
        "Import Image / PSD" -> if (!runtime.pendingAuthoring && !runtime.cameraActive && !runtime.playing) {
            // Importing replaces the rig: settle persistence first.
            val persist = runtime.persist
            // Persist runs only when a model is loaded and a hook exists; a false result leaves
            // the import unrequested.
            if (!runtime.loaded || persist == null || persist()) {
                // The import is requested through runtime fields, importMode followed by
                // importRequested, rather than by a direct call.
                runtime.importMode = "New"
                runtime.importRequested = true
            }
        }
        "Re-import PSD" -> if (runtime.loaded && runtime.rig.parts.isNotEmpty()
                && !runtime.pendingAuthoring && !runtime.cameraActive && !runtime.playing) {
            // Same persistence gate as New import.
            val persist = runtime.persist
            // Unlike a new import, this does not check runtime.loaded, because the outer condition
            // already requires it.
            if (persist == null || persist()) {
                runtime.importMode = "Reimport"
                runtime.importRequested = true
            }
        }
        "Close" -> {
            // Stop playback and settle the open document before closing it.
            runtime.playing = false
            val persist = runtime.persist
            if (!runtime.loaded || persist == null || persist()) {
                foxOpen(fox, false)
                // Clearing persist as well as loaded means a later action will not persist a
                // document that is no longer open.
                runtime.loaded = false
                runtime.persist = null
            }
        }
        // Loading replaces the current rig, so the current document must settle first.
        "Sample Models" -> openModel(runtime, fox)
        "Exit", "Home" -> {
            // Settle the open document first, then close.
            val persist = runtime.persist
            // "Exit" and "Home" both leave the workspace through the caller's onClose, under the
            // same persist gate.
            if (!runtime.loaded || persist == null || persist()) onClose()
        }
        "Show/Hide Grid" -> runtime.grid = !runtime.grid
        "Open", "Open Recent" -> modelPicker(modelPicker, true)
        "New (Model / Animation / Form Animation)" -> {
            // Settle persistence before starting the new model.
            val persist = runtime.persist
            if (!runtime.loaded || persist == null || persist()) {
                // newStarter runs only after persist succeeds, and the studio is then shown for
                // the new rig.
                runtime.newStarter()
                foxOpen(fox, true)
            }
        }
        "Check for Updates" -> vm.platform?.openUpdates()
        "About Live2D Cubism Editor" -> { about(about, true) }
        else -> {
            // Map the singular "<Name> Palette" entry back to the tab title the
            // switcher keys on (Parameter→Parameters, Deformer→Deformers); other
            // names are used as they are.
            if (label.endsWith(" Palette")) {
                // For example, "Parameter Palette" becomes "Parameter", then "Parameters";
                // "Timeline Palette" becomes "Timeline" as is.
                val base = label.removeSuffix(" Palette")
                val tab = when (base) {
                    "Parameter" -> "Parameters"
                    "Deformer" -> "Deformers"
                    else -> base
                }
                // RiggingPalette watches focusPanel and selects the tab whose English name matches
                // it.
                runtime.focusPanel = tab
            }
            else runtime.perform(label)
        }
    }
}

/**
 * Local shorthand for starText with the English, French and Spanish strings in that order.
 */
private fun tr(lang: String, en: String, fr: String, es: String): String = starText(lang, en, fr, es)

internal fun readBrowser(browser: MutableState<Boolean>): Boolean = browser.value

internal fun writeBrowser(browser: MutableState<Boolean>, value: Boolean) { browser.value = value }

internal fun readOpenMenu(openMenu: MutableState<String?>): String? = openMenu.value

internal fun writeOpenMenu(openMenu: MutableState<String?>, value: String?) { openMenu.value = value }

internal fun mode(mode: MutableState<String>): String = mode.value

internal fun mode(mode: MutableState<String>,
    value: String) { mode.value = value }

/**
 * Takes the runtime itself and reads or writes its grid flag, which RiggingStage uses to draw or
 * skip the grid.
 */
internal fun grid(grid: PuppetRuntime): Boolean = grid.grid

internal fun grid(grid: PuppetRuntime,
    value: Boolean) { grid.grid = value }

/**
 * Body of the model picker. It shows the bundled model first, then the saved models once they are
 * loaded. Each button closes the picker before it opens its model.
 */
@Composable
private fun ModelPickerList(
    context: Context,
    lang: String,
    modelPicker: MutableState<Boolean>,
    tr: (String, String, String) -> String,
    openDefaultModel: () -> Unit,
    openModel: (String) -> Unit,
) {
    // The list scrolls, because the number of saved models has no upper bound.
    Column(Modifier.verticalScroll(rememberScrollState())) {
        // Listed first and always present, so the picker can open the bundled model even before
        // the saved list loads.
        TextButton(onClick = { modelPicker.value = false; openDefaultModel() }) { Text("ZenvetoAI") }
        // Saved models as (file, name) pairs; null until loading is done
        val saved by produceState<List<Pair<String, String>>?>(null) { value = RiggingWorkspaceExtras.savedModels(context, lang) }
        // produceState has no keys, so the list loads once each time the picker enters
        // composition; the loading text shows until then.
        if (saved == null) Text(tr("Loading models…", "Chargement des modèles…", "Cargando modelos…"))
        saved?.forEach { (file, name) ->
            TextButton(onClick = { modelPicker.value = false; openModel(file) }) {
                Icon(CyIcons.Points, null, Modifier.size(18.dp)); Spacer(Modifier.width(6.dp))
                // Shows the model name over its file name, so two models with the same name can
                // still be told apart.
                Column { Text(name); Text(file, style = MaterialTheme.typography.labelSmall) }
            }
        }
    }
}

/** Wraps the workspace content in the default Material theme. */
@Composable
private fun WorkspaceTheme(content: @Composable () -> Unit) {
    // Uses MaterialTheme with its defaults.
    MaterialTheme { content() }
}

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
    grid: PuppetRuntime,
    browser: androidx.compose.runtime.MutableState<Boolean>,
    openMenu: androidx.compose.runtime.MutableState<String?>,
    vm: EditorViewModel,
    modelPicker: androidx.compose.runtime.MutableState<Boolean>,
    about: androidx.compose.runtime.MutableState<Boolean>,
    parts: String,
    deformers: String,
    parameters: String
) {
    // Panels below read colors from the Material color scheme; RiggingStage reads LocalStudio
    // instead.
    val colors = MaterialTheme.colorScheme
    Column(
        Modifier
            .fillMaxSize()
            .background(colors.surface)
            .systemBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {

        // The top bar scrolls sideways, so its buttons stay reachable on narrow screens rather
        // than being clipped.
        Row(
            Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Repeats the system back handler's logic, so the on-screen button and hardware back
            // act the same way.
            NamedIconButton(
                label = tr(lang, "Back", "Retour", "Atrás"),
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
            Text(
                mode.value,
                color = colors.onSurface,
                style = MaterialTheme.typography.bodyMedium
            )
            Spacer(Modifier.width(8.dp))
            // Always opens the bundled default model through openModel, with no picker.
            TextButton(
                onClick = {
                    openModel(runtime, foxOpen)
                },
                // Disabled while a capture or a part authoring is in progress.
                enabled = !runtime.captureActive && !runtime.pendingAuthoring
            ) { Text("Open") }
            // The mode buttons are disabled during capture and authoring, so the layout cannot
            // switch under an active operation.
            TextButton(
                onClick = {
                    mode(mode, "Modeling")
                },
                enabled = !runtime.captureActive && !runtime.pendingAuthoring
            ) { Text("Modeling") }
            TextButton(
                onClick = {
                    mode(mode, "Animation")
                },
                enabled = !runtime.captureActive && !runtime.pendingAuthoring
            ) { Text("Animation") }
            // "FA" is a mode of its own, but it shares the animation layout because only
            // "Modeling" selects the modeling panels.
            TextButton(
                onClick = {
                    mode(mode, "FA")
                },
                enabled = !runtime.captureActive && !runtime.pendingAuthoring
            ) { Text("FA") }

            Spacer(Modifier.width(12.dp))

            // Not gated by available(), so the grid toggles in any runtime state.
            TextButton(
                onClick = {
                    grid(grid, !grid(grid))
                }
            ) {
                // The label shows the action, not the state: with the grid on, it reads "Hide
                // Grid".
                Text(
                    tr(
                        lang,
                        if (grid(grid)) "Hide Grid" else "Show Grid",
                        if (grid(grid)) "Masquer la grille" else "Afficher la grille",
                        if (grid(grid)) "Ocultar cuadrícula" else "Mostrar cuadrícula"
                    )
                )
            }

            // Opens the dialog that lists every catalog control.
            TextButton(
                onClick = {
                    writeBrowser(browser, true)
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
            // Requires a catalog group named "TopMenus"; first() throws if there is none. Each
            // entry in it becomes one menu button.
            val topMenus = RiggingCatalog2D.groups.first { it.name == "TopMenus" }.entries

            topMenus.forEach { menu ->
                Box(contentAlignment = Alignment.TopStart) {
                    TextButton(
                        onClick = {
                            writeOpenMenu(openMenu, menu.label)
                        }
                    ) { Text(menu.label) }

                    // The drop-down is composed only for the menu that is open, and always with
                    // expanded = true; closing it means clearing openMenu.
                    if (readOpenMenu(openMenu) == menu.label) {
                        DropdownMenu(
                            expanded = true,
                            onDismissRequest = {
                                writeOpenMenu(openMenu, null)
                            },
                            modifier = Modifier
                                .heightIn(max = 480.dp)
                                .widthIn(max = 380.dp)
                        ) {
                            // Passes all the state that perform() needs, so menu items act exactly
                            // like toolbar and browser entries.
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
            // The toolbar lists the labels of the "Toolbar & Modes" group in catalog order;
            // first() throws if the group is missing.
            val tools = RiggingCatalog2D.groups
                .first { it.name == "Toolbar & Modes" }
                .entries
                .map { e -> e.label }

            // Mode tools and "Parameter Controller" are handled here and never reach perform().
            // "FA (Form Animation)" maps to the shorter "FA" mode string that the layout check
            // uses.
            tools.forEach { tool ->
                NamedIconButton(
                    label = tool,
                    onClick = {
                        when (tool) {
                            "Modeling" -> mode(mode, "Modeling")
                            "Animation" -> mode(mode, "Animation")
                            "FA (Form Animation)" -> mode(mode, "FA")
                            "Parameter Controller" -> runtime.focusPanel = "Parameters"
                            else -> perform(runtime, close, vm, foxOpen, modelPicker, about, tool)
                        }
                    },
                    enabled = available(runtime, tool)
                ) {
                    // RiggingIcons.named resolves the icon from the label text.
                    Icon(
                        imageVector = RiggingIcons.named(tool),
                        contentDescription = null,
                        modifier = Modifier.size(22.dp),
                        tint = colors.onSurface
                    )
                }
            }
        }

        // Both the close button and dismissing the dialog clear the same flag; picking a control
        // also clears it, inside ControlBrowser.
        if (readBrowser(browser)) {
            AlertDialog(
                onDismissRequest = {
                    writeBrowser(browser, false)
                },
                confirmButton = {
                    TextButton(
                        onClick = {
                            writeBrowser(browser, false)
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

        // The placeholder message appears whenever the studio is not shown, in either layout.
        val noModel = tr(lang, "No model open", "Aucun modèle ouvert", "No hay ningún modelo abierto")
        val project = tr(lang, "Project", "Projet", "Proyecto")
        val scene = tr(lang, "Scene", "Scène", "Escena")
        val toolDetails = tr(lang, "Tool Details", "Détails de l'outil", "Detalles de la herramienta")
        val inspector = tr(lang, "Inspector", "Inspecteur", "Inspector")
        val timeline = tr(lang, "Timeline", "Chronologie", "Línea de tiempo")

        // Only "Modeling" picks the modeling layout; "Animation" and "FA" both get
        // AnimationPanels. weight(1f) gives the panels the height left under the three rows.
        if (mode(mode) == "Modeling") {
            BoxWithConstraints(Modifier.fillMaxWidth().weight(1f)) {
                RiggingWorkspaceContent(runtime, parts, project, deformers, toolDetails, inspector, parameters, vm, lang, noModel, foxOpen, grid)
            }
        } else {
            BoxWithConstraints(Modifier.fillMaxWidth().weight(1f)) {
                AnimationPanels(runtime, project, parts, deformers, scene, toolDetails, inspector, parameters, lang, timeline, vm, noModel, foxOpen, grid, mode)
            }
        }
    }
}

// Lays out the two palette columns (sized from the available width, hidden in solo mode)
// and the stage area, which shows the 2D studio while it is open.
@Composable
private fun BoxWithConstraintsScope.RiggingWorkspaceContent(
    runtime: PuppetRuntime,
    parts: String,
    project: String,
    deformers: String,
    toolDetails: String,
    inspector: String,
    parameters: String,
    vm: EditorViewModel,
    lang: String,
    noModel: String,
    foxOpen: MutableState<Boolean>,
    grid: PuppetRuntime
) {
    // The palette widths are fractions of this width. For example, at 1000 dp the two columns take
    // 180 dp and 220 dp, and the stage gets the remaining 600 dp through weight(1f).
    val maxWidth = this.maxWidth
    val showGrid = grid(grid)
    Row(
        Modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Solo mode hides both palette columns, so the stage's weight(1f) fills the full width.
        if (!runtime.solo) {
            Column(
                Modifier.width(maxWidth * 0.18f).fillMaxHeight(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Each title is split on " / " into tabs, so this palette gets two tabs.
                RiggingPalette("$parts / $project", Modifier.weight(1f))
                RiggingPalette("$deformers / Log", Modifier.weight(1f))
            }
        }
        if (!runtime.solo) {
            Column(
                Modifier.width(maxWidth * 0.22f).fillMaxHeight(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The weights add up to 1, so the three palettes share the column's height as 22
                // %, 32 % and 46 %.
                RiggingPalette(toolDetails, Modifier.weight(0.22f))
                RiggingPalette(inspector, Modifier.weight(0.32f))
                RiggingPalette(parameters, Modifier.weight(0.46f))
            }
        }
        Box(
            Modifier.weight(1f).fillMaxHeight(),
            contentAlignment = Alignment.TopStart
        ) {
            if (foxOpen.value) {
                // The remembered lambda is kept across recompositions and captures the foxOpen and
                // runtime of the first composition. Closing hides the studio and marks the runtime
                // as not loaded.
                PuppetStudio2D(vm, lang, remember {
                    {
                        foxOpen.value = false
                        runtime.loaded = false
                    }
                }, runtime, true)
            } else {
                // The placeholder gets the grid flag read at the top of this function.
                RiggingStage(noModel, Modifier.fillMaxSize(), showGrid)
            }
        }
    }
}

// Palette composable: a row of tabs and, under it, the panel for the selected tab.
@Composable
private fun RiggingPalette(
    modifier: Modifier,
    colors: ColorScheme,
    tabs: List<String>,
    runtime: PuppetRuntime?,
    selected: MutableState<Int>,
) {
    // A thin border separates neighbouring palettes.
    Column(
        modifier = modifier
            .border(1.dp, colors.outlineVariant),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .background(colors.surfaceVariant),
            verticalAlignment = Alignment.Top,
        ) {
            // Each tab button writes its index into selected; the focus effect in the title
            // overload writes the same state, so the last writer wins.
            tabs.forEachIndexed { index, tab ->
                TextButton(
                    onClick = { selected.value = index },
                    contentPadding = PaddingValues(horizontal = 4.dp, vertical = 0.dp),
                ) {
                    // Only the text color marks the active tab; the icon looks the same either
                    // way.
                    val active = index == selected.value
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy((-2).dp),
                    ) {
                        Image(
                            painter = painterResource(paletteTabIcon(tab, index)),
                            contentDescription = null,
                            contentScale = ContentScale.Fit,
                            modifier = Modifier
                                .size(30.dp)
                                .padding(top = 2.dp),
                        )
                        Text(tab, fontSize = 9.sp, lineHeight = 9.sp, color = if (active) colors.primary else colors.onSurfaceVariant, maxLines = 2, textAlign = TextAlign.Center)
                    }
                }
            }
        }
        // An out-of-range selection falls back to the first tab.
        val currentTab = tabs.getOrElse(selected.value) { tabs.first() }
        val controls = paletteControls(currentTab)
        // The branches are tried in order and the first match wins. Parts and Inspector get their
        // custom panels only when the rig has parts or a part is selected; otherwise they fall
        // through to the list of catalog commands.
        when {
            // Spanish "Inspector" equals the English title, which is why the Inspector set has
            // only two names.
            runtime != null && currentTab in setOf("Parameters", "Paramètres", "Parámetros") -> PuppetParameterPanel2D(runtime)
            runtime != null && currentTab in setOf("Deformers", "Déformateurs", "Deformadores") -> Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
            ) { PuppetDeformerTree2D(runtime, LocalPuppetLanguage.current) }
            runtime != null && runtime.rig.parts.isNotEmpty() && currentTab in setOf("Parts", "Pièces", "Partes") -> Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
            ) { PuppetPartsPalette2D(runtime, LocalPuppetLanguage.current) }
            runtime != null && runtime.selectedPart != null && currentTab in setOf("Inspector", "Inspecteur") -> Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
            ) { PuppetPartInspector2D(runtime, LocalPuppetLanguage.current) }
            else -> Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(8.dp),
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    controls.forEach { entry ->
                        val available = runtime?.can(entry.label) == true
                        TextButton(
                            onClick = { runtime?.perform(entry.label) },
                            modifier = Modifier.heightIn(min = 28.dp),
                            enabled = available,
                            colors = ButtonDefaults.textButtonColors(
                                disabledContentColor = colors.onSurface.copy(alpha = 0.75f),
                            ),
                            contentPadding = PaddingValues(horizontal = 4.dp, vertical = 0.dp),
                        ) {
                            // Command icons come from the catalog entry, not from its label text
                            // as in the toolbar.
                            val commandIcon = RiggingIcons.command(entry)
                            Icon(
                                imageVector = commandIcon,
                                contentDescription = null,
                                modifier = Modifier.size(16.dp),
                            )
                            Spacer(Modifier.width(6.dp))
                            Text(text = entry.label, style = MaterialTheme.typography.bodySmall.copy(fontSize = 10.sp))
                        }
                    }
                }
                Text(
                    text = "",
                    color = colors.onSurface.copy(alpha = 0.7f),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

// Maps a localized palette tab title to the catalog entries of its group.
private fun paletteControls(tab: String): List<RiggingCatalog2D.Entry> = when (tab) {
    "Parameters", "Param\u00e8tres" , "Par\u00e1metros" ->
        RiggingCatalog2D.entries.filter { it.group == "Parameter Palette" }
    "Deformers", "Parts", "Project", "D\u00e9formateurs" , "Projet" , "Proyecto" ,
    "Deformadores" , "Partes" , "Pi\u00e8ces" ->
        RiggingCatalog2D.entries.filter { it.group == "Parts & Deformer Palettes" }
    "Inspector", "Tool Details", "D\u00e9tails de l'outil" ,
    "Detalles de la herramienta" , "Inspecteur" ->
        RiggingCatalog2D.entries.filter { it.group == "Inspector & Tool Details" }
    "Timeline", "Chronologie" , "L\u00ednea de tiempo" , "Scene", "Sc\u00e8ne" ,
    "Escena" ->
        RiggingCatalog2D.entries.filter { it.group == "Timeline & Animation" }
    else -> emptyList()
}

/**
 * Placeholder stage: an optional grid with a message on top.
 */
@Composable
private fun RiggingStage(message: String, modifier: Modifier, showGrid: Boolean = true) {
    // Colors come from LocalStudio, not from the Material scheme, except for the message text.
    val colors = LocalStudio.current
    Box(modifier.background(colors.work), contentAlignment = Alignment.Center) {
        Canvas(modifier = Modifier.fillMaxSize(),
            onDraw = grid@{
                if (!showGrid) return@grid
                // The step is 32 dp converted to pixels, so grid spacing keeps the same physical
                // size at every density.
                val step = 32.dp.toPx()
                val line = colors.line.copy(alpha = 0.35f)
                // Grid lines are aligned to the canvas center.
                var x = center.x % step
                while (x < size.width) {
                    drawLine(
                        color = line,
                        start = Offset(x, 0f),
                        end = Offset(x, size.height),
                    )
                    x += step
                }
                var y = center.y % step
                while (y < size.height) {
                    drawLine(
                        color = line,
                        start = Offset(0f, y),
                        end = Offset(size.width, y),
                    )
                    y += step
                }
            },
        )
        Text(
            message,
            modifier = Modifier.padding(12.dp).background(colors.work).padding(8.dp),
            color = MaterialTheme.colorScheme.onSurface,
        )
    }
}

// The palette under a title: " / " splits it into tabs, the runtime's focused panel selects the
// matching tab, and the tabs sit tight (no minimum touch size).
@Composable
private fun RiggingPalette(title: String, modifier: Modifier = Modifier) {
    // Provided by RiggingWorkspaceBody, so in this screen it is the shared runtime; a null runtime
    // disables the commands and skips the custom panels.
    val runtime = LocalPuppetRuntime.current
    val colorScheme = MaterialTheme.colorScheme
    val tabs = title.split(" / ")
    // Remembered per palette, so every palette keeps its own tab selection.
    val selected = remember { mutableStateOf(0) }
    // The effect is keyed on the focus panel, the tab list and the runtime, so the selection
    // follows focus changes and language changes.
    LaunchedEffect(runtime?.focusPanel, tabs, runtime) {
        // Localized panel titles mapped to the English names the runtime reports.
        val map = mapOf(
            "Pièces" to "Parts",
            "Partes" to "Parts",
            "Projet" to "Project",
            "Proyecto" to "Project",
            "Déformateurs" to "Deformers",
            "Deformadores" to "Deformers",
            "Paramètres" to "Parameters",
            "Parámetros" to "Parameters",
            "Détails de l'outil" to "Tool Details",
            "Detalles de la herramienta" to "Tool Details",
            "Inspecteur" to "Inspector",
            "Scène" to "Scene",
            "Escena" to "Scene",
            "Chronologie" to "Timeline",
            "Línea de tiempo" to "Timeline",
        )
        // For example, with focusPanel "Parameters" and tabs ["Paramètres"], the map turns
        // "Paramètres" into "Parameters" and index 0 is selected. Titles that are not in the map,
        // such as English titles, are compared as they are.
        val index = tabs.indexOfFirst { (map[it] ?: it) == runtime?.focusPanel }
        // When no tab matches, the selection stays where the user left it.
        if (index >= 0) selected.value = index
    }
    // A minimum interactive size of zero lets the small tab buttons shrink below the usual
    // Material touch size.
    CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides 0.dp) {
        RiggingPalette(modifier, colorScheme, tabs, runtime, selected)
    }
}

// Tab picture of a palette, by its English, French or Spanish title; other tabs show "more".
private fun paletteTabIcon(tab: String, index: Int): Int = when (tab) {
    "Parts", "Pièces", "Partes" -> R.drawable.button_art_layers
    "Project", "Projet", "Proyecto" -> R.drawable.button_art_projects
    "Deformers", "Déformateurs", "Deformadores" -> R.drawable.button_art_tool_points
    "Tool Details", "Détails de l'outil", "Detalles de la herramienta" -> R.drawable.button_art_all_tools
    "Inspector", "Inspecteur" -> R.drawable.button_art_focus
    "Parameters", "Paramètres", "Parámetros" -> R.drawable.button_art_key_edit_shape
    "Scene", "Scène", "Escena" -> R.drawable.button_art_mode_animate
    "Timeline", "Chronologie", "Línea de tiempo" -> R.drawable.button_art_tool_keys
    else -> R.drawable.button_art_more
}

// Content of the Back button: the close icon and the word.
@Composable
private fun BackButtonLabel(colors: ColorScheme, lang: String) {
    Icon(CyIcons.Close, null, Modifier.size(18.dp), tint = colors.onSurface)
    Spacer(Modifier.width(4.dp))
    Text(tr(lang, "Back", "Retour", "Atrás"), color = colors.onSurface)
}

// Entries of a top menu ("File" lists the "File Menu" group); picking one closes the menu first.
@Composable
private fun ColumnScope.dropdownMenuContent(colors: ColorScheme, lang: String, menu: RiggingCatalog2D.Entry,
        close: () -> Unit, vm: EditorViewModel, runtime: PuppetRuntime, foxOpen: MutableState<Boolean>,
        modelPicker: MutableState<Boolean>, about: MutableState<Boolean>, openMenu: MutableState<String?>) {
    // The group name is built from the menu label; for example, an "Edit" menu lists the entries
    // whose group is "Edit Menu".
    RiggingCatalog2D.entries.filter { it.group == "${menu.label} Menu" }.forEach { entry ->
        DropdownMenuItem(
            text = { Text(entry.label, fontSize = 13.sp) },
            onClick = {
                writeOpenMenu(openMenu, null)
                perform(runtime, close, vm, foxOpen, modelPicker, about, entry.label)
            },
            leadingIcon = { Icon(RiggingIcons.command(entry), null, Modifier.size(18.dp), tint = colors.onSurface) },
            enabled = available(runtime, entry.label),
        )
    }
}

// Every catalog control by group; a tap closes the browser and runs the control.
@Composable
private fun ControlBrowser(colors: ColorScheme, close: () -> Unit, vm: EditorViewModel, lang: String,
        runtime: PuppetRuntime, browser: MutableState<Boolean>, openMenu: MutableState<String?>,
        foxOpen: MutableState<Boolean>, modelPicker: MutableState<Boolean>, about: MutableState<Boolean>) {
    // The height cap and the scrolling keep a long catalog inside the dialog.
    Column(Modifier.heightIn(max = 480.dp).verticalScroll(rememberScrollState())) {
        // Groups appear in catalog order, each with a heading followed by its entries.
        RiggingCatalog2D.groups.forEach { group ->
            Text(group.name, color = colors.primary, style = MaterialTheme.typography.titleSmall)
            group.entries.forEach { entry ->
                TextButton(
                    onClick = {
                        writeBrowser(browser, false)
                        writeOpenMenu(openMenu, null)
                        perform(runtime, close, vm, foxOpen, modelPicker, about, entry.label)
                    },
                    enabled = available(runtime, entry.label),
                    contentPadding = PaddingValues(horizontal = 4.dp, vertical = 0.dp),
                ) {
                    Icon(RiggingIcons.command(entry), null, Modifier.size(16.dp))
                    Spacer(Modifier.width(6.dp))
                    Text(entry.label, fontSize = 12.sp)
                }
            }
        }
    }
}

// Animation and form-animation layout: a quarter-width palette column (with the Scene palette),
// the stage, and the timeline palette under it; solo mode leaves only the stage.
@Composable
private fun BoxWithConstraintsScope.AnimationPanels(runtime: PuppetRuntime, project: String, parts: String,
        deformers: String, scene: String, toolDetails: String, inspector: String, parameters: String,
        lang: String, timeline: String, vm: EditorViewModel, noModel: String, foxOpen: MutableState<Boolean>,
        grid: PuppetRuntime, mode: MutableState<String>) {
    val maxWidth = this.maxWidth
    Row(modifier = Modifier.fillMaxSize()) {
        // The palette column is 25 % of the width. Its weights 0.4, 0.25 and 0.35 add up to 1, so
        // the three palettes share the column's full height.
        if (!runtime.solo) Column(modifier = Modifier.width(maxWidth * 0.25f).fillMaxHeight()) {
            RiggingPalette("$project / $parts / $deformers", modifier = Modifier.weight(0.4f).fillMaxWidth())
            RiggingPalette(scene, modifier = Modifier.weight(0.25f))
            // The trailing "Log" tab has no commands and shows the generic tab picture.
            RiggingPalette("$toolDetails / $inspector / $parameters / Log", modifier = Modifier.weight(0.35f).fillMaxWidth())
        }
        Column(modifier = Modifier.weight(1f).fillMaxHeight()) {
            // Closing clears runtime.loaded before hiding the studio, so the stage placeholder
            // returns.
            Box(modifier = Modifier.weight(0.68f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                // The close lambda is built on every recomposition here, unlike the remembered one
                // in the modeling layout.
                if (foxOpen.value) PuppetStudio2D(vm, lang, { foxOpen.value = false; runtime.loaded = false }, runtime, true)
                else RiggingStage(message = noModel, modifier = Modifier.fillMaxSize(), showGrid = grid(grid))
            }
            // Non-solo gets the timeline palette at weight 0.32 against the stage's 0.68; in solo
            // the stage is the only weighted child, so it fills the column.
            if (!runtime.solo) RiggingPalette(timeline, modifier = Modifier.weight(0.32f).fillMaxWidth())
        }
    }
}

// Plays the puppet's timeline: while the runtime plays and [active] holds, the frame advances at
// the animation's fps, wrapping when it loops and stopping at the end otherwise. Leaving the
// composition or pausing the app stops playback.
@Composable
fun PuppetPlayback2D(runtime: PuppetRuntime, active: Boolean) {
    // The lifecycle owner from the composition supplies the pause events that stop playback.
    val owner = LocalLifecycleOwner.current
    // The effect restarts when the runtime or owner changes. It must return a
    // DisposableEffectResult, which PuppetPlaybackDisposable builds from the runtime, owner and
    // observer.
    DisposableEffect(runtime, owner) {
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_PAUSE) runtime.playing = false }
        owner.lifecycle.addObserver(observer)
        PuppetPlaybackDisposable(runtime, owner, observer)
    }
    // Keyed on runtime.playing, so starting playback launches the loop, and stopping it ends the
    // loop and restarts the effect, which then returns at once.
    LaunchedEffect(runtime, active, runtime.playing) {
        if (!active || !runtime.playing) return@LaunchedEffect
        // The first frame only sets the baseline time, so the first step measures from a real
        // frame rather than from zero.
        var last = withFrameNanos { it }
        while (runtime.playing) {
            val now = withFrameNanos { it }
            val animation = runtime.rig.animation
            // Frame time in nanoseconds is converted to seconds. For example, 1/60 s at 24 fps and
            // timeScale 1 advances 0.4 frames.
            val next = runtime.frame + (now - last) / 1e9f * animation.fps * runtime.timeScale
            // Updating last each frame makes every step cover only the time since the previous
            // frame.
            last = now
            // For example, with endFrame 48, a step from 47.8 to 48.2 passes the end: a looping
            // animation seeks back to 0, and any other animation seeks to frame 48 without the
            // stop = false argument.
            if (next <= animation.endFrame) runtime.seek(next, stop = false)
            else if (animation.loop) runtime.seek(0f, stop = false)
            else runtime.seek(animation.endFrame.toFloat())
        }
    }
}

/**
 * Holds the saved-model listing that the model picker loads.
 */
object RiggingWorkspaceExtras {
    /**
     * Saved puppet models (files under puppet-models), newest first, as (file name, model name)
     * pairs. A file that does not decode is left out.
     */
    suspend fun savedModels(context: Context, lang: String): List<Pair<String, String>> = withContext(Dispatchers.IO) {
        // listFiles returns null when the folder is missing, so orEmpty gives an empty list
        // instead of failing.
        File(context.filesDir, "puppet-models").listFiles { file -> file.name.endsWith(".puppet.json") }.orEmpty()
            .sortedByDescending { it.lastModified() }
            .mapNotNull { file ->
                val rig = (runCatching { PuppetRigCodec.decode(file.readText()) }.getOrNull() as? PuppetRigCodec.DecodeResult.Ok)?.rig
                // A blank model name is shown as the localized "Untitled", so every entry has a
                // visible name.
                rig?.let { file.name to it.name.ifBlank { tr(lang, "Untitled", "Sans titre", "Sin título") } }
            }
    }
}
