package app.zenveto.studio.ui

import androidx.compose.runtime.MutableState

// Helpers behind RiggingWorkspaceBody: state accessors, model opening, and deciding
// which menu actions are available and carrying them out.
internal fun foxOpen(fox: MutableState<Boolean>): Boolean = fox.value

internal fun foxOpen(fox: MutableState<Boolean>,
    value: Boolean) { fox.value = value }

internal fun modelPicker(modelPicker: MutableState<Boolean>): Boolean = modelPicker.value

internal fun modelPicker(modelPicker: MutableState<Boolean>,
    value: Boolean) { modelPicker.value = value }

internal fun about(about: MutableState<Boolean>): Boolean = about.value

internal fun about(about: MutableState<Boolean>,
    value: Boolean) { about.value = value }

internal fun openModel(runtime: PuppetRuntime, fox: MutableState<Boolean>,
        name: String = "cyrinko-foxgirl-v1.puppet.json") {
    // Settle the open document first, then load the model.
    val current = runtime.persist
    // A false result from persist cancels the open; with no model loaded or no persist callback,
    // the model opens without asking.
    if (runtime.loaded && current != null && !current()) return
    runtime.open(name)
    foxOpen(fox, true)
}

// Whether a menu entry can be used in the current runtime state.
internal fun available(runtime: PuppetRuntime, label: String): Boolean {
    // An import in progress or an active capture disables every entry. While authoring is pending,
    // only labels in meshAllowed stay usable.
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

internal fun perform(runtime: PuppetRuntime, onClose: () -> Unit, vm: EditorViewModel,
        fox: MutableState<Boolean>, modelPicker: MutableState<Boolean>,
        about: MutableState<Boolean>,
        label: String) {
    // Availability is checked again here, so a caller that skips the menu still cannot run a
    // disabled action.
    if (!available(runtime, label)) return
    when (label) {
        "Import Image / PSD" -> if (!runtime.pendingAuthoring && !runtime.cameraActive && !runtime.playing) {
            // Importing replaces the rig: settle persistence first.
            val persist = runtime.persist
            // With nothing loaded or no persist callback, the import goes ahead without prompting;
            // a false result from persist leaves the current rig in place.
            if (!runtime.loaded || persist == null || persist()) {
                runtime.importMode = "New"
                runtime.importRequested = true
            }
        }
        "Re-import PSD" -> if (runtime.loaded && runtime.rig.parts.isNotEmpty()
                && !runtime.pendingAuthoring && !runtime.cameraActive && !runtime.playing) {
            // Same persistence gate as New import.
            val persist = runtime.persist
            // No loaded check is needed here because this branch already requires a loaded rig.
            if (persist == null || persist()) {
                runtime.importMode = "Reimport"
                runtime.importRequested = true
            }
        }
        "Close" -> {
            // Stop playback and settle the open document before closing it.
            runtime.playing = false
            // Playback stays stopped even when persist returns false and the close is cancelled.
            val persist = runtime.persist
            if (!runtime.loaded || persist == null || persist()) {
                foxOpen(fox, false)
                runtime.loaded = false
                // The persist callback is cleared with the document, so later actions do not
                // prompt about a model that is no longer open.
                runtime.persist = null
            }
        }
        // Loading replaces the current rig, so the current document must settle first.
        "Sample Models" -> openModel(runtime, fox)
        "Exit", "Home" -> {
            // Settle the open document first, then close.
            val persist = runtime.persist
            // Home and Exit both end the workspace through onClose, after the same persistence
            // check as Close.
            if (!runtime.loaded || persist == null || persist()) onClose()
        }
        "Show/Hide Grid" -> runtime.grid = !runtime.grid
        "Open", "Open Recent" -> modelPicker(modelPicker, true)
        "New (Model / Animation / Form Animation)" -> {
            // Settle persistence before starting the new model.
            val persist = runtime.persist
            if (!runtime.loaded || persist == null || persist()) {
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
                val base = label.removeSuffix(" Palette")
                val tab = when (base) {
                    "Parameter" -> "Parameters"
                    "Deformer" -> "Deformers"
                    else -> base
                }
                // For example, "Deformer Palette" focuses "Deformers", while any other "<Name>
                // Palette" focuses "<Name>".
                runtime.focusPanel = tab
            }
            else runtime.perform(label)
        }
    }
}

internal fun tr(lang: String, en: String, fr: String, es: String): String = starText(lang, en, fr, es)

internal fun readBrowser(browser: MutableState<Boolean>): Boolean = browser.value

internal fun writeBrowser(browser: MutableState<Boolean>, value: Boolean) { browser.value = value }

internal fun readOpenMenu(openMenu: MutableState<String?>): String? = openMenu.value

internal fun writeOpenMenu(openMenu: MutableState<String?>, value: String?) { openMenu.value = value }

internal fun mode(mode: MutableState<String>): String = mode.value

internal fun mode(mode: MutableState<String>,
    value: String) { mode.value = value }

internal fun grid(grid: PuppetRuntime): Boolean = grid.grid

internal fun grid(grid: PuppetRuntime,
    value: Boolean) { grid.grid = value }
