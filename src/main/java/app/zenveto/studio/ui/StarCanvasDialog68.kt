/*
 * Collects a canvas name, a Pixel or Vector mode and a size in a modal, then passes them to
 * vm.createHome68. Remembered local state holds what the user enters. newW and newH are recomputed
 * on every recomposition, from either the chosen preset or the typed custom fields. The Create
 * button is enabled only when both values fall inside the allowed range. The header close icon,
 * the Cancel button and the dismiss callback all close the dialog by setting vm.dialog to null,
 * while a failed create keeps it open and shows an error line.
 */
package app.zenveto.studio.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.res.stringResource
import app.zenveto.core.doc.CanvasPreset
import app.zenveto.studio.R

/** New-canvas dialog with size presets and a Pixel/Vector selector. */
@Composable
fun StarCanvasDialog68(vm: EditorViewModel) {
  // lang selects among the English, French and Spanish strings passed to starText; onBtn is the
  // Create button's container colour, and its text colour is derived from it below.
  val lang = vm.uiLanguage68; val btn = homeButtonColour(vm); val onBtn = homeButtonSurface(btn, vm.darkHome69)
  // stringResource is composable, so the fallback title is read here; the Create onClick lambda
  // cannot call it.
  val fallbackTitle = stringResource(R.string.untitled)
  var name by remember { mutableStateOf("") }
  var pixel by remember { mutableStateOf( true) }
  // Indices 0 to 2 follow the order of the presets list below, and 3 selects the custom fields;
  // the default 0 picks Square.
  var preset by remember { mutableStateOf(0) }
  // Custom sizes are kept as text so an empty or partly typed field can be held. They keep their
  // values when another preset is chosen.
  var width by remember { mutableStateOf("1080") }; var height by remember { mutableStateOf("1080") }
  var error by remember { mutableStateOf(false) }

  // Each preset's width and height become an Int pair, used both for the size labels and for newW
  // and newH.
  val presets = listOf(CanvasPreset.Square, CanvasPreset.Portrait, CanvasPreset.Landscape)
    .map { it.width.toInt() to it.height.toInt() }
  // Preset index 3 is the custom size typed by the user.
  val newW = if (preset < 3) presets[preset].first else width.toIntOrNull()
  // With the custom preset, an empty field gives toIntOrNull() == null, which disables Create.
  val newH = if (preset < 3) presets[preset].second else height.toIntOrNull()
  val allowed = 64..4096
  // For example, a custom 50 × 1080 is disabled because 50 < 64, and 9999 fails the upper bound.
  // Presets pass whenever their own sizes lie in range.
  val enabled = newW != null && newH != null && newW in allowed && newH in allowed
  val modalPadding = 32.dp

  // The first argument is the dismiss callback; the same close action is repeated for the header
  // icon and the Cancel button.
  WorkspaceAlertDialog({
      
        vm.dialog = null
    
  }, if (vm.darkHome69) darkStudio.panel else Color(0xFFFFFDFB),
      { Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) { Icon(CyIcons.star, null, modifier = Modifier.size(24.dp), tint = if (vm.darkHome69) Color.White else starOrange); Text(starText(lang, "A new beginning", "Un nouveau départ", "Un nuevo comienzo"), modifier = Modifier.weight(1f).padding(start = 9.dp), color = starInk, fontSize = 22.sp, fontWeight = FontWeight.Normal, fontFamily = journalDisplay69); StarIcon68(stringResource(R.string.cancel), CyIcons.close,  onClick = {
      
        vm.dialog = null
    
  }) } },
      { Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
          // A 64 dp strip that draws the home backdrop inside a rounded clip.
          Box(Modifier.fillMaxWidth().height(64.dp).clip(RoundedCornerShape(10.dp)).background(homeBackgroundColour(vm))) { JournalBackdrop69(vm, Modifier.fillMaxSize()) }
        // The dialog is cleared before the picker is requested; when vm.platform is null, the
        // click only closes the dialog.
        TextButton(onClick = {
            vm.dialog = null
            vm.platform?.pickDrawingImage69()
        }) { Icon(CyIcons.image, null, modifier = Modifier.size(20.dp)); Spacer(Modifier.width(8.dp)); Text(starText(lang, "Import a photo", "Importer une photo", "Importar una foto")) }
        // take(60) silently cuts longer input or pasted text to 60 characters.
        OutlinedTextField(name, { name = it.take(60) }, Modifier.fillMaxWidth(), label = { Text("Name") }, singleLine = true, shape = RoundedCornerShape(12.dp))
        // Mode: Pixel or Vector
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
          // Both pills read the single pixel flag, so exactly one of them is active at a time.
          JournalPill69("Pixel", 0, pixel, vm.homeMotion68, Modifier.weight(1f), btn,
      onClick = { pixel = true
      })
          JournalPill69(starText(lang, "Vector", "Vectoriel", "Vector"), 1, !pixel, vm.homeMotion68, Modifier.weight(1f), btn,
      onClick = { pixel = false
      })
        }
        // The caption follows the pixel flag and gives the same text in the three languages.
        Text(starText(lang, if (pixel) "Crisp pixel art" else "Smooth, editable curves and shapes", if (pixel) "Pixel art net" else "Courbes et formes lisses et modifiables", if (pixel) "Pixel art nítido" else "Curvas y formas suaves y editables"), color = starPurple, fontSize = 12.sp)
        // This 2 × 2 grid gives i = row * 2 + col; row 1, col 1 yields i = 3, the Custom tile.
        repeat(2) { row -> Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
          repeat(2) { col -> val i = row * 2 + col; val active = preset == i
            // A tile is active when preset == i; tapping it only sets preset, and the sizes follow
            // from that.
            Column(Modifier.weight(1f).clip(RoundedCornerShape(18.dp)).background(if (active) starPurple.copy(alpha = 0.10f) else if (vm.darkHome69) darkStudio.raised else Color(0xFFF5F0F7)).border(if (active) 2.dp else 0.dp, starPurple, RoundedCornerShape(18.dp)).clickable { preset = i }.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.CenterHorizontally) {
              Box(Modifier.height(42.dp).fillMaxWidth(), contentAlignment = Alignment.Center) {
                // The thumbnail for tile 1 is 24 dp wide and 38 dp tall, tile 2 is 38 by 24, and
                // tile 0 is a 38 dp square.
                if (i == 3) Icon(CyIcons.more, null, modifier = Modifier.size(32.dp), tint = starPurple)
                else Box(Modifier.size(if (i == 1) 24.dp else 38.dp, if (i == 2) 24.dp else 38.dp).border(2.dp, starPurple, RoundedCornerShape(3.dp)).background(Color.White))
              }
              // Preset tiles show their sizes from the presets pairs, for example "1080 × 1080".
              Text(if (i < 3) "${presets[i].first} × ${presets[i].second}" else starText(lang, "Custom", "Sur mesure", "A medida"), color = starInk, fontSize = 13.sp)
            }
        } } }
        if (preset == 3) Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
          // Non-digit characters are dropped and input is capped at four digits, so the field
          // holds at most 9999.
          OutlinedTextField(width, { width = it.filter(Char::isDigit).take(4) }, Modifier.weight(1f), label = { Text("Width") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true)
          OutlinedTextField(height, { height = it.filter(Char::isDigit).take(4) }, Modifier.weight(1f), label = { Text("Height") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true)
        }
        // The hint is built from allowed's bounds and reads "64–4096 px".
        if (preset == 3) Text("${allowed.first}–${allowed.last} px", color = starPurple, fontSize = 11.sp)
        if (error) Text(starText(lang, "Could not create. Your projects are safe; try again.", "Création impossible. Tes projets sont conservés ; réessaie.", "No se pudo crear. Tus proyectos están seguros; inténtalo de nuevo."), color = Color(0xFFB43D4D), fontSize = 12.sp) } },
      { Button(
        onClick = {
          try 
             {
              vm.createHome68(name.ifBlank { fallbackTitle }, newW!!.toDouble(), newH!!, pixel)
            } catch (_: Exception) 
             {
              // Any exception from createHome68 ends here, leaving the dialog open with the error
              // text. The !! on newW and newH relies on the button being enabled only when both
              // parsed.
              error = true
            }
        },
        enabled = enabled,
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(containerColor = onBtn, contentColor = homeButtonInk(onBtn))
    ) { Text("Create") } },
      { TextButton( onClick = {
      
        vm.dialog = null
    
  }) { Text(stringResource(R.string.cancel)) } }, modalPadding)

}
