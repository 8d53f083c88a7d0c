package app.zenveto.studio.ui

import app.zenveto.core.doc.GroupNode
import app.zenveto.core.doc.LayerBlend
import app.zenveto.core.doc.SceneNode

// Picks the English, French or Spanish text for the given language.
private fun t(lang: String, en: String, fr: String, es: String) = starText(lang, en, fr, es)

// Sets the blend mode of the active node, which the blend menu only offers for groups.
private fun setGroupBlend(vm: EditorViewModel, active: SceneNode, mode: LayerBlend) {
    // Callers must pass a GroupNode; any other node makes this cast throw ClassCastException.
    vm.setLayerBlend((active as GroupNode).id, mode)
}
