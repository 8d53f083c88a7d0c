package app.zenveto.studio.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

// Background swatches of the layer panel: paper colour, transparent, transparent dark.
@Composable
fun LayerPanel72(vm: EditorViewModel, ready: Boolean, st: UiState) {
    fun isReorderHovered() = reorderHoveredDelegate.value

    @Composable
    fun paperBackgroundButton() = backgroundTile.let { tile ->
        val paper = vm.doc.artboard.paper
        // A null paper is drawn as white, not as a checkerboard.
        Box(
            Modifier.size(tile)
              .background(if (paper != null) Color(paper.argb) else Color.White)
              .border(1.dp, studio.fg)
              .semantics { contentDescription = localize(lang, "Background colour",
                  "Couleur du fond", "Color de fondo") }
              .clickable(enabled = ready) {
                  // Opens the colour wheel preset to the current paper, white when there is none
                  val current = vm.doc.artboard.paper
                  // With no paper set, the wheel starts at 0xFFFFFFFF, opaque white in ARGB. This
                  // matches the white the tile shows, so the preset agrees with what the user
                  // sees.
                  paperColourDelegate.value = current?.argb ?: 0xFFFFFFFFL
                  // The preset colour is stored before the wheel is shown, so the wheel opens on
                  // it.
                  paperWheelDelegate.value = true
              }
        )
    }

    // Clears the paper and turns the dark checker off. The dark button differs only in that flag.
    @Composable
    fun transparentBackgroundButton() = backgroundTile.let { tile ->
        Box(
            Modifier.size(tile).border(1.dp, studio.fg)
              .semantics { contentDescription = localize(lang, "Transparent background",
                  "Fond transparent", "Fondo transparente") }
              .clickable(enabled = ready) { vm.setTransparencyDark98(false); vm.canvasPaper94(null) }
        ) { Checker98(Modifier.fillMaxSize()) }
    }

    @Composable
    fun transparentDarkBackgroundButton() = backgroundTile.let { tile ->
        Box(
            Modifier.size(tile).border(1.dp, studio.fg)
              .semantics { contentDescription = localize(lang, "Transparent background dark",
                  "Fond transparent sombre", "Fondo transparente oscuro") }
              .clickable(enabled = ready) { vm.setTransparencyDark98(true); vm.canvasPaper94(null) }
        ) { Checker98(Modifier.fillMaxSize(), dark = true) }
    }

}
