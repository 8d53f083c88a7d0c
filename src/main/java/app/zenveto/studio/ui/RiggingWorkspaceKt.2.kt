/*
 * Draws a palette whose tabs come from splitting a title and keeps the selected tab in step with
 * the panel the puppet runtime reports as focused. The runtime comes from LocalPuppetRuntime, and
 * a remembered MutableState<Int> holds the selected index. An effect, restarted whenever the focus
 * panel changes, maps localized tab names to English panel names and selects the matching tab. The
 * content is drawn with the minimum interactive size set to zero, and small helpers read and write
 * the selection.
 */
package app.zenveto.studio.ui

import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composer
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidedValue
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope

/**
 * Passes foxOpen and false to riggingWorkspaceBodyLambda2 first, then marks the runtime as not
 * loaded.
 */
private fun riggingWorkspaceBodyLambda30(runtime: PuppetRuntime, foxOpen: MutableState<Boolean>): Unit {
    riggingWorkspaceBodyLambda2(foxOpen, false)
    runtime.setLoaded(false)
}

private fun riggingPalette(title: String, modifier: Modifier, composer: Composer, changed: Int, i: Int) {
    val composer1 = composer.startRestartGroup(929349387)
    sourceInformation(
        composer1,
        "C(RiggingPalette)P(1)218@16725L7,219@16764L11,221@16830L30,222@16900L548,222@16865L583,226@17530L3366,226@17453L3443:RiggingWorkspace.kt#n6rjbp"
    )
    var dirty = changed
    // Bits 0-1 of dirty track title: 4 means changed and 2 means unchanged, unless the caller
    // already set these bits in changed.
    if ((changed and 6) == 0) dirty = dirty or if (composer1.changed(title)) 4 else 2
    var modifier1 = modifier
    if ((i and 2) != 0) {
        dirty = dirty or 0x30
    } else if ((changed and 0x30) == 0) {
        dirty = dirty or if (composer1.changed(modifier)) 32 else 16
    }
    // Mask 0x13 keeps the title bits, the modifier bits and bit 0. The body is skipped only when
    // the result is 18, meaning title unchanged (2) plus modifier unchanged (16), and the composer
    // allows skipping.
    if ((dirty and 0x13) == 18 && composer1.skipping) {
        composer1.skipToGroupEnd()
    } else {
        // Bit 2 of the defaults mask means the caller left the modifier out.
        if ((i and 2) != 0) modifier1 = Modifier
        if (isTraceInProgress()) {
            traceEventStart(929349387, dirty, -1, "app.zenveto.studio.ui.RiggingPalette (RiggingWorkspace.kt:217)")
        }
        sourceInformationMarkerStart(composer1, 2023513938, "CC:CompositionLocal.kt#9igjgp")
        val runtime = composer1.consume(LocalPuppetRuntime)
        sourceInformationMarkerEnd(composer1)
        val colorScheme = MaterialTheme.colorScheme
        // For example, "Parts / Deformers" gives two tabs. A title with no " / " gives a single
        // tab.
        val tabs = title.split(" / ")
        sourceInformationMarkerStart(composer1, -248430007, "CC(remember):RiggingWorkspace.kt#9igjgp")
        val selected = composer1.rememberedValue()
        // On first composition the selection starts at tab 0 and is stored so later recompositions
        // reuse the same state.
        val selected0 = if (selected === Composer.Empty) {
            mutableStateOf(0).also { composer1.updateRememberedValue(it) }
        } else selected as MutableState<Int>
        sourceInformationMarkerEnd(composer1)
        val focusPanel = runtime?.focusPanel
        sourceInformationMarkerStart(composer1, -248427249, "CC(remember):RiggingWorkspace.kt#9igjgp")
        // The effect block is rebuilt when the tabs list instance or the runtime changes, so it
        // never holds stale values.
        val key = composer1.changedInstance(tabs) or composer1.changed(runtime)
        val block = composer1.rememberedValue()
        val block0 = if (key || block === Composer.Empty) {
            // If no tab matches, index is -1 and the selection stays as it was. A null runtime
            // gives a null focusPanel, which no tab name can equal.
            val suspendLambda: suspend CoroutineScope.() -> Unit = {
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
                val index = tabs.indexOfFirst { (map[it] ?: it) == runtime?.focusPanel }
                if (index >= 0) riggingPaletteLambda2(selected0, index)
            }
            composer1.updateRememberedValue(suspendLambda)
            suspendLambda
        } else block
        val block1 = block0 as suspend CoroutineScope.() -> Unit
        sourceInformationMarkerEnd(composer1)
        // The effect is cancelled and relaunched whenever focusPanel or the block changes.
        LaunchedEffect(focusPanel, block1, composer1, 0)
        val localMinimumInteractiveComponentSize = LocalMinimumInteractiveComponentSize
        val modifier0 = modifier1
        // Providing Dp.Zero stops controls inside the palette from being padded out to the minimum
        // touch-target size.
        CompositionLocalProvider(
            localMinimumInteractiveComponentSize provides androidx.compose.ui.unit.Dp.Zero,
            rememberComposableLambda(-543640629, true, { `$composer`: Composer, `$changed`: Int ->
                riggingPaletteLambda4(modifier0, colorScheme, tabs, runtime, selected0, `$composer`, `$changed`)
            }, composer1, 54),
            composer1,
            ProvidedValue.`$stable` or 48
        )
        if (isTraceInProgress()) traceEventEnd()
    }
    // Registers a restart that calls riggingPaletteLambda5 with the original changed and defaults
    // bits, so a recomposition repeats the same default handling.
    val endRestartGroup = composer1.endRestartGroup()
    if (endRestartGroup != null) {
        val modifier2 = modifier1
        endRestartGroup.updateScope { `$composer`: Composer, `$changed`: Int ->
            riggingPaletteLambda5(title, modifier2, changed, i, `$composer`, `$changed`)
        }
    }
}

/**
 * Reads the selected tab index.
 */
private fun riggingPaletteLambda1(selected: MutableState<Int>): Int {
    return selected.value
}

/**
 * Sets the selected tab. The effect uses it to follow the runtime's focused panel.
 */
private fun riggingPaletteLambda2(selected: MutableState<Int>, i: Int) {
    selected.value = i
}
