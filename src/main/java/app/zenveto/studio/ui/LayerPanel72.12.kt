/*
 * Each restart helper re-enters one layer-panel composable with the arguments it was first called
 * with, passing on the same Composer and, where the target takes one, the default mask. Only the
 * changed mask is altered: its low bit is set, then it goes through updateChangedFlags. The
 * suppression lets the file reach declarations it could not otherwise see.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.zenveto.studio.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import app.zenveto.core.doc.LayerBlend

// Restart helpers for the layer panel's composables, plus the blend-menu text and tone helpers.

private fun layerBlendMenuText(lang: String, en: String, fr: String, es: String): String =
    starText(lang, en, fr, es)

// Getter and setter behind the blend menu's "tones" state.
private fun layerBlendMenuTones(tones: MutableState<Boolean>): Boolean = tones.value

/**
 * Writing the MutableState value causes composables that read it to be scheduled for
 * recomposition.
 */
private fun layerBlendMenuSetTones(tones: MutableState<Boolean>, value: Boolean) {
    tones.value = value
}

private fun layerGlyph98Restart(label: String, icon: ImageVector, enabled: Boolean, width: Float, selected: Boolean?, onClick: () -> Unit, changed: Int, default: Int, composer: Composer, force: Int): Unit {
    // ORing in 1 sets bit 0 of the changed mask, so a mask of 6 becomes 7, while an odd one such
    // as 7 stays 7, before updateChangedFlags adjusts it.
    LayerGlyph98_jIwJxvA(label, icon, enabled, width, selected, onClick, composer, updateChangedFlags(changed or 1), default)
}

private fun layerPanel72Restart2(vm: EditorViewModel, lang: String, blendMenuState: MutableState<Boolean>, bodyHeight: Float, blendHeight: Float, changed: Int, default: Int, composer: Composer, force: Int): Unit {
    // This makes the same call as layerPanel72Restart, so the panel gets identical arguments and
    // masks whichever of the two helpers runs.
    LayerPanel72_6PoWaU8(vm, lang, blendMenuState, bodyHeight, blendHeight, composer, updateChangedFlags(changed or 1), default)
}

private fun layerWindow98Restart(vm: EditorViewModel, lang: String, title: String, modifier: Modifier, onClose: () -> Unit, changed: Int, composer: Composer, force: Int): Unit {
    LayerWindow98(vm, lang, title, modifier, onClose, composer, updateChangedFlags(changed or 1))
}

private fun layerWindowContent98Restart(vm: EditorViewModel, lang: String, title: String, modifier: Modifier, onClose: () -> Unit, changed: Int, composer: Composer, force: Int): Unit {
    LayerWindowContent98(vm, lang, title, modifier, onClose, composer, updateChangedFlags(changed or 1))
}

private fun layerTooltip98Restart(label: String, content: (Composer, Int) -> Unit, changed: Int, composer: Composer, force: Int): Unit {
    // The content lambda is forwarded unchanged, so the tooltip body runs again as the same
    // lambda.
    LayerTooltip98(label, content, composer, updateChangedFlags(changed or 1))
}

private fun layerPanel72Restart(vm: EditorViewModel, lang: String, blendMenuState: MutableState<Boolean>, bodyHeight: Float, blendHeight: Float, changed: Int, default: Int, composer: Composer, force: Int): Unit {
    LayerPanel72_6PoWaU8(vm, lang, blendMenuState, bodyHeight, blendHeight, composer, updateChangedFlags(changed or 1), default)
}

private fun checker98Restart(modifier: Modifier, selection: Boolean, dark: Boolean, changed: Int, default: Int, composer: Composer, force: Int): Unit {
    // The default mask is passed through unchanged, so parameters left at their defaults stay
    // defaulted on re-entry.
    Checker98(modifier, selection, dark, composer, updateChangedFlags(changed or 1), default)
}

private fun layerBlendMenuRestart(current: LayerBlend, lang: String, listHeight: Float, onClose: () -> Unit, onSelect: (LayerBlend) -> Unit, changed: Int, composer: Composer, force: Int): Unit {
    // This target takes no default mask, only the changed flags, like the window and tooltip
    // restarts.
    LayerBlendMenu_942rkJo(current, lang, listHeight, onClose, onSelect, composer, updateChangedFlags(changed or 1))
}
