/*
 * Composition locals that pass a puppet runtime and a language code down the tree, plus the fixed
 * set of parameter command labels.
 */
package app.zenveto.studio.ui

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Defaults to null, so readers outside a provider get no runtime and must handle null.
 */
val LocalPuppetRuntime: ProvidableCompositionLocal<PuppetRuntime?> = staticCompositionLocalOf { null }
/**
 * Falls back to "en" when no language is provided.
 */
val LocalPuppetLanguage: ProvidableCompositionLocal<String> = staticCompositionLocalOf { "en" }

/** Labels of the parameter commands. */
val parameterCommands = setOf(
    "New Parameter", "New Blend Shape Parameter", "New Folder", "Delete Parameter", "Parameter Bookmarks",
    "Parameter Settings", "Link / Unlink Parameters", "Repeat / Loop Parameter", "Reset Parameter",
    "Extended Interpolation (Linear / Curved)", "Add 2 Keyforms", "Add 3 Keyforms", "Edit Keyforms Manually",
    "Delete Keyform", "Reflect Motion"
)
