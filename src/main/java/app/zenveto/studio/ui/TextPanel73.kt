/*
 * Renders the Compose controls for editing a text draft: a scrollable row of five chips picks a
 * tab, and that tab shows text, size, style, background or spacing controls. Every control reads
 * the draft from vm.textDraft73 and writes back a copy with one field changed through
 * vm.updateText73, so the panel holds no draft state of its own. Number fields go through the
 * private number slider. Colour fields go through colours, which edits a pending ARGB value in a
 * dialog and passes it on only when Apply is pressed. The bottom row either deletes the draft or
 * finishes it and switches the editor to selection.
 */
package app.zenveto.studio.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.zenveto.core.doc.TextAlign73
import app.zenveto.core.doc.TextBorder87
import app.zenveto.core.doc.TextFont73

import kotlin.math.roundToInt

/** Text tool controls. */
@Composable
fun TextPanel73(vm: EditorViewModel, lang: String) {
    val t = vm.textDraft73
    // Tab index lives only in remembered state, 0 to 4 in chip order, and starts again at 0 when
    // the panel leaves composition.
    var tab by remember { mutableStateOf(0) }
    val studio = LocalStudio.current
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())) {
        // Chip position i is the number the when below switches on, so reordering this list means
        // reordering the branches too.
        listOf(starText(lang,"Text","Texte","Texto"), starText(lang,"Size","Taille","Tamaño"), starText(lang,"Style","Style","Estilo"), starText(lang,"Background","Fond","Fondo"), starText(lang,"Spacing","Espacement","Espaciado")).forEachIndexed { i,name->
            FilterChip(selected=tab==i, onClick={tab=i}, label={Text(name,fontSize=12.sp)})
        }
    }
    when (tab) {
        0 -> {
            // New text is cut to its first 4000 characters before it reaches the draft, so pasting
            // 4500 characters stores 4000. Label and text colours follow studio.fg whether or not
            // the field has focus.
            OutlinedTextField(t.text,{vm.updateText73(t.copy(text=it.take(4000)))},modifier=Modifier.fillMaxWidth(),label={Text(starText(lang,"Your text","Ton texte","Tu texto"))},maxLines=5,colors=OutlinedTextFieldDefaults.colors(focusedTextColor=studio.fg,unfocusedTextColor=studio.fg,focusedLabelColor=studio.fg,unfocusedLabelColor=studio.fg))
            colours(studio,lang,starText(lang,"Text colour","Couleur du texte","Color del texto"),t.color){vm.updateText73(t.copy(color=it))}
            // The when naming each TextFont73 entry must be exhaustive, so adding a font needs a
            // label here; the align and border rows below follow the same rule.
            Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())) { TextFont73.entries.forEach{f->FilterChip(t.font==f,{vm.updateText73(t.copy(font=f))},label={Text(when(f){TextFont73.Sans->starText(lang,"Sans","Sans sérif","Sin serifa");TextFont73.Serif->starText(lang,"Serif","Sérif","Serifa");TextFont73.Mono->starText(lang,"Mono","Mono","Mono")},fontSize=11.sp)}) }}
            Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())) { TextAlign73.entries.forEach{a->FilterChip(t.align==a,{vm.updateText73(t.copy(align=a))},label={Text(when(a){TextAlign73.Left->starText(lang,"Left","Gauche","Izquierda");TextAlign73.Center->starText(lang,"Center","Centre","Centro");TextAlign73.Right->starText(lang,"Right","Droite","Derecha")},fontSize=11.sp)}) }}
            // The switch's semantics description repeats the visible label, so accessibility
            // services announce it by name.
            Row { Text(starText(lang,"Vertical","Vertical","Vertical"),Modifier.weight(1f)); Switch(t.vertical,{vm.updateText73(t.copy(vertical=it))},modifier=Modifier.semantics{contentDescription=starText(lang,"Vertical","Vertical","Vertical")}) }
        }
        1 -> {
            // Slider ranges bound what the user can set here: text size from 8 to 160, and box
            // width and height from 40 to 1200 each.
            number(starText(lang,"Text size","Taille du texte","Tamaño de texto"),t.size,8f,160f){vm.updateText73(t.copy(size=it))}
            number(starText(lang,"Box width","Largeur du cadre","Ancho del marco"),t.width,40f,1200f){vm.updateText73(t.copy(width=it))}
            number(starText(lang,"Box height","Hauteur du cadre","Alto del marco"),t.height,40f,1200f){vm.updateText73(t.copy(height=it))}
        }
        2 -> {
            colours(studio,lang,starText(lang,"Outline colour","Couleur du contour","Color del contorno"),t.strokeColor){vm.updateText73(t.copy(strokeColor=it))}
            // Outline width runs from 0 to 20 and border thickness from 0 to 32.
            number(starText(lang,"Outline width","Épaisseur du contour","Grosor del contorno"),t.strokeWidth,0f,20f){vm.updateText73(t.copy(strokeWidth=it))}
            colours(studio,lang,starText(lang,"Border colour","Couleur de la bordure","Color del borde"),t.borderColor){vm.updateText73(t.copy(borderColor=it))}
            Text(starText(lang,"Border brush","Pinceau de bordure","Pincel del borde"),fontSize=12.sp)
            Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())) { TextBorder87.entries.forEach{b->FilterChip(t.borderBrush==b,{vm.updateText73(t.copy(borderBrush=b))},label={Text(when(b){TextBorder87.Standard->starText(lang,"Standard","Standard","Estándar");TextBorder87.Rounded->starText(lang,"Rounded","Arrondi","Redondeado");TextBorder87.Bevel->starText(lang,"Bevel","Biseauté","Biselado")},fontSize=11.sp)}) }}
            number(starText(lang,"Border thickness","Épaisseur de la bordure","Grosor del borde"),t.borderWidth,0f,32f){vm.updateText73(t.copy(borderWidth=it))}
        }
        3 -> {
            colours(studio,lang,starText(lang,"Background colour","Couleur du fond","Color de fondo"),t.background){vm.updateText73(t.copy(background=it))}
            number(starText(lang,"Horizontal padding","Marge horizontale","Margen horizontal"),t.paddingX,0f,100f){vm.updateText73(t.copy(paddingX=it))}
            number(starText(lang,"Vertical padding","Marge verticale","Margen vertical"),t.paddingY,0f,100f){vm.updateText73(t.copy(paddingY=it))}
        }
        4 -> {
            // Character spacing is the only range in the panel that goes below zero, from -10 to
            // 40.
            number(starText(lang,"Character spacing","Espacement des lettres","Espacio entre letras"),t.characterSpacing,-10f,40f){vm.updateText73(t.copy(characterSpacing=it))}
            number(starText(lang,"Line spacing","Interligne","Interlineado"),t.lineSpacing,0f,100f){vm.updateText73(t.copy(lineSpacing=it))}
        }
    }
    Row {
        TextButton({vm.deleteText73()}) { Text(starText(lang,"Delete","Supprimer","Eliminar")) }
        // Finishes the draft with true, resets the paint action to Normal, then selects
        // Tool.Select, so the draft is finished before the tool changes.
        TextButton({vm.finishText73(true); vm.activatePaintAction73(DrawingAction73.Normal); vm.activateDrawingTool(Tool.Select)}) { Text(starText(lang,"Move / resize","Déplacer / taille","Mover / tamaño")) }
    }
}

/**
 * The label shows value.toInt(), which truncates toward zero: 12.9 shows 12 and -3.7 shows -3. The
 * slider works in Float, and each move is widened back to Double before set.
 */
@Composable private fun number(name:String,value:Double,min:Float,max:Float,set:(Double)->Unit){Text("$name · ${value.toInt()}",fontSize=12.sp);Slider(value.toFloat(),{set(it.toDouble())},valueRange=min..max,modifier=Modifier.semantics{contentDescription=name})}
/**
 * Colour is an ARGB Long. Edits change only the local chosen value and reach set only through
 * Apply, so Cancel or dismissing the dialog leaves the draft as it was.
 */
@Composable private fun colours(studio:Studio,lang:String,name:String,current:Long,set:(Long)->Unit){
    var open by remember{mutableStateOf(false)}
    // remember keeps only the first current value. The button below reloads chosen from current
    // each time before the dialog opens.
    var chosen by remember{mutableStateOf(current)}
    val choose=starText(lang,"Choose colour","Choisir la couleur","Elegir color")
    Text(name,fontSize=12.sp,color=studio.fg)
    // A colour whose alpha byte (bits 24 to 31) is zero gets full opacity before editing, so
    // 0x00336699 becomes 0xFF336699; any other alpha is kept.
    OutlinedButton({chosen=if((current ushr 24)==0L)0xff000000L or current else current;open=true},modifier=Modifier.semantics{contentDescription="$choose · $name"}){
        val s=RoundedCornerShape(4.dp)
        // The swatch draws the applied colour current, not the pending chosen value.
        Box(Modifier.size(22.dp).background(Color(current),s).border(1.dp,studio.fg,s))
        Spacer(Modifier.width(8.dp)); Text(choose,color=studio.fg)
    }
    // Apply hands chosen to set and then closes the dialog; Cancel or dismissing only closes it.
    if(open){AlertDialog(onDismissRequest={open=false},confirmButton={TextButton({set(chosen);open=false}){Text(starText(lang,"Apply","Appliquer","Aplicar"),color=studio.fg)}},dismissButton={TextButton({open=false}){Text(starText(lang,"Cancel","Annuler","Cancelar"),color=studio.fg)}},title={Text(name)},text={
        Column(Modifier.verticalScroll(rememberScrollState())){
            val opacity=starText(lang,"Opacity","Opacité","Opacidad")
            // The first and third callbacks overwrite chosen and the second does nothing.
            ColourWheel94(chosen,lang,{chosen=it},{},{chosen=it})
            // Alpha is read as chosen ushr 24 and written back by masking to the low 24 bits, then
            // or-ing in the rounded slider value shifted left by 24: 127.6 on 0xFF336699 rounds to
            // 128 and gives 0x80336699.
            Row(verticalAlignment=Alignment.CenterVertically){Text(opacity,fontSize=12.sp,color=studio.fg);Slider((chosen ushr 24).toFloat(),{chosen=(chosen and 0x00ffffffL)or(it.roundToInt().toLong() shl 24)},modifier=Modifier.weight(1f).semantics{contentDescription=opacity},valueRange=0f..255f)}
        }
    },containerColor=studio.panel,titleContentColor=studio.fg)}
}
