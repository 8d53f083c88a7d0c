package app.zenveto.studio.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import app.zenveto.core.doc.HomeWorkspace
import app.zenveto.core.doc.HomeWorkspace.MenuTheme

// This file is an excerpt: one part of a larger class of the home screen. It holds the
// content of the home body that shows the appearance, tutorial and setting rows, and the
// helpers that the body calls. Members used here but declared in other parts:
//
// fun starText(lang: String, en: String, fr: String, es: String): String
// @Composable fun getStarInk(): Color
// private fun closeAppearance(choosingTheme: Boolean, tutorial: FirstRunTutorial, settingsDelegate: MutableState<Boolean>)
// @Composable private fun MenuThemePicker(vm: EditorViewModel, lang: String)
private fun onPickInspiration(vm: EditorViewModel, importPrompt: MutableState<Boolean>) {
    // Dismiss the import prompt first, so it closes even when the platform is null and no picker
    // opens.
    importPrompt.value = false
    vm.platform?.pickInspiration()
}

@Composable
private fun BoxWithConstraintsScope.StarHomeContent(vm: EditorViewModel, lang: String, onLanguage: (String) -> Unit, tutorial: FirstRunTutorial, choosingTheme: Boolean, settings: MutableState<Boolean>) {
    // The two branches are exclusive: Skip and Done show only while a theme is being chosen, and
    // "See tutorial" shows only outside that step.
    if (choosingTheme) {
        Text(starText(lang, "Pick a menu theme and try the colours. Tap Done when it feels like yours.", "Choisis un thème et essaie les couleurs. Appuie sur Terminé quand il te plaît.", "Elige un tema y prueba los colores. Pulsa Listo cuando te guste."), color = LocalStudio.current.fg)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            // Skip jumps straight to Complete and bypasses closeAppearance, unlike Done.
            TutorialButton(CyIcons.close, starText(lang, "Skip", "Passer", "Saltar")) { tutorial.advance(FirstRunStage.Complete) }
            TutorialButton(CyIcons.check, starText(lang, "Done", "Terminé", "Listo")) { closeAppearance(choosingTheme, tutorial, settings) }
        }
    }
    if (!choosingTheme) {
        TutorialButton(CyIcons.play, starText(lang, "See tutorial", "Voir le tutoriel", "Ver tutorial")) {
            // Close settings before restarting the tutorial at Welcome, so the tutorial is not
            // shown under the settings panel.
            settings.value = false
            tutorial.advance(FirstRunStage.Welcome)
        }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(starText(lang, "Dark mode", "Mode sombre", "Modo oscuro"), Modifier.weight(1f), color = getStarInk())
        Switch(vm.darkHome69, { vm.darkHome69 = it })
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        val label = starText(lang, "Gallery frames", "Cadres de la galerie", "Marcos de galería")
        Text(label, Modifier.weight(1f), color = getStarInk())
        // The label Text is a separate node, so the switch is given the same words for
        // accessibility.
        Switch(vm.galleryFrames, { vm.galleryFrames = it }, modifier = Modifier.semantics { contentDescription = label })
    }
    MenuThemePicker(vm, lang)
    // Colours are passed as an unsigned 32-bit ARGB value: the mask keeps the sign bit from
    // spreading when the Int widens to Long, so opaque white (toArgb() = -1) arrives as 0xFFFFFFFF
    // = 4294967295, not -1. Labels follow the menu theme: only Forest renames the wave colour, and
    // themes with no named case fall back to "Detail colour".
    listOf(
        Triple(HomeWorkspace.AppearanceColour.Waves, starText(lang, if (vm.menuTheme == MenuTheme.Forest) "Forest colour" else "Wave colour", if (vm.menuTheme == MenuTheme.Forest) "Couleur de la forêt" else "Couleur des vagues", if (vm.menuTheme == MenuTheme.Forest) "Color del bosque" else "Color de las ondas"), homeWaveColour(vm)),
        Triple(HomeWorkspace.AppearanceColour.Stars, starText(lang, when(vm.menuTheme){MenuTheme.Ocean->"Starfish colour";MenuTheme.Original->"Star colour";MenuTheme.Forest->"Leaf colour";MenuTheme.JapaneseInk->"Petal colour";else->"Detail colour"}, when(vm.menuTheme){MenuTheme.Ocean->"Couleur des étoiles de mer";MenuTheme.Original->"Couleur des étoiles";MenuTheme.Forest->"Couleur des feuilles";MenuTheme.JapaneseInk->"Couleur des pétales";else->"Couleur des détails"}, when(vm.menuTheme){MenuTheme.Ocean->"Color de las estrellas de mar";MenuTheme.Original->"Color de las estrellas";MenuTheme.Forest->"Color de las hojas";MenuTheme.JapaneseInk->"Color de los pétalos";else->"Color de los detalles"}), homeStarColour(vm)),
        Triple(HomeWorkspace.AppearanceColour.Buttons, starText(lang, "Button colour", "Couleur des boutons", "Color de los botones"), homeButtonColour(vm))
    ).forEach { (part, label, current) -> ColourWheelButton94(label, current.toArgb().toLong() and 0xffffffffL, lang, false, true) { vm.changeHomeAppearanceColour(part, it) } }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(starText(lang, "Gentle motion", "Animations douces", "Movimiento suave"), Modifier.weight(1f), color = LocalStudio.current.fg)
        Switch(vm.homeMotion68, { vm.homeMotion68 = it })
    }
    MenuPanel(vm, null, onLanguage, lang)
}
