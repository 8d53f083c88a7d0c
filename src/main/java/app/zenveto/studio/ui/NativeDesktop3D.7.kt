package app.zenveto.studio.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import app.zenveto.core.doc.Interpolation3D
import app.zenveto.core.doc.MeshModel3D
import kotlinx.coroutines.delay

private val desktopInk3D = Color(0xFFDEDEDE)
private val desktopAccent3D = Color(0xFFFFA04D)

/*
 * Timeline panel of the 3D desktop view: transport controls, keyframe buttons,
 * frame range fields, frame slider, keyframe list and a dialog for entering the current frame.
 */
@Composable fun NativeTimeline3D(lang: String, model: MeshModel3D, frame: Int, onFrame: (Int) -> Unit, playing: Boolean, onPlaying: (Boolean) -> Unit, onModel: (MeshModel3D)->Unit, onKey: (Boolean)->Unit, onTransform: ()->Unit, onTools: ()->Unit) {
    val start = model.animation.start; val end = model.animation.end
    val entryInput = remember { mutableStateOf(false) }; val frameText = remember { mutableStateOf("") }; val frameError=remember{mutableStateOf(false)}
    // The playback loop reads the frame through this holder, so it sees each new frame without
    // putting frame in the effect keys, which would restart the effect and its delay on every
    // tick.
    val currentFrame = rememberUpdatedState(frame)
    // Playback stops when the screen reaches ON_STOP, so frames do not keep advancing in the
    // background. The observer is removed on dispose or when the lifecycle owner changes.
    val lifecycle=androidx.lifecycle.compose.LocalLifecycleOwner.current; DisposableEffect(lifecycle){ val observer=LifecycleEventObserver{_,event->if(event==Lifecycle.Event.ON_STOP){onPlaying(false)}};lifecycle.lifecycle.addObserver(observer);onDispose{lifecycle.lifecycle.removeObserver(observer)} }
    // The effect restarts when playing, the range or fps change, and cancelling it ends the loop.
    // Integer division sets the tick, e.g. 24 fps gives 41 ms. Past end the frame wraps back to
    // start.
    LaunchedEffect(playing,start,end,model.animation.fps){ if(playing){while(playing){delay(1000L/model.animation.fps); onFrame(if(currentFrame.value>=end)start else currentFrame.value+1)}} }
    Column(Modifier.fillMaxWidth().background(Color(0xFF252525)).padding(horizontal=6.dp,vertical=2.dp)) {
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),verticalAlignment=Alignment.CenterVertically) {
            DesktopMenu3D("Timeline",listOf("Timeline","Dope Sheet · planned","Graph Editor · planned","NLA Editor · planned")){if(it!="Timeline")onTools()}
            DesktopMenu3D("Keying",listOf("Insert Keyframe","Delete Keyframe")){onKey(it=="Insert Keyframe")}
            NamedIconButton("Object animation transform",onTransform,Modifier.size(32.dp)){Icon(Icons.Filled.Speed,null)}
            NamedIconButton("Insert Keyframe",{onKey(true)},Modifier.size(32.dp)){Icon(Icons.Filled.Add,null)}
            // Enabled only when a keyframe sits exactly on the current frame.
            NamedIconButton("Delete Keyframe",{onKey(false)},Modifier.size(32.dp),enabled=model.animation.keys.any{it.frame==frame}){Icon(Icons.Filled.Remove,null)}
            NamedIconButton("Auto-Key pose transforms",{onModel(model.copy(animation=model.animation.copy(autoKey=!model.animation.autoKey)))},Modifier.size(32.dp)){Icon(CyIcons.topCircle,null,Modifier.size(14.dp),tint=if(model.animation.autoKey)Color(0xFFFF7373) else desktopInk3D)}
            // Stepping is clamped to start..end, and every button here except Play/Pause also
            // stops playback.
            listOf(Triple("First Frame",CyIcons.back,{onFrame(start);onPlaying(false)}),Triple("Previous Frame",CyIcons.previous,{onFrame((frame-1).coerceAtLeast(start));onPlaying(false)}),Triple(if(playing)"Pause" else "Play",if(playing)CyIcons.pause else CyIcons.play,{onPlaying(!playing)}),Triple("Next Frame",CyIcons.next,{onFrame((frame+1).coerceAtMost(end));onPlaying(false)}),Triple("Last Frame",CyIcons.next,{onFrame(end);onPlaying(false)})).forEach { (name,icon,action)-> NamedIconButton(name,action,Modifier.size(32.dp)){Icon(icon,null,Modifier.size(16.dp))} }
            // Opening the dialog pauses playback, seeds the field with the current frame and
            // clears any earlier error.
            TextButton({onPlaying(false);frameText.value=frame.toString();frameError.value=false;entryInput.value=true},Modifier.width(50.dp).semantics{contentDescription="Set Current Frame"},contentPadding=PaddingValues(4.dp)){Text(frame.toString(),fontSize=12.sp)}
            // Start is kept within 1..end and End at least start. Text that does not parse is
            // dropped, and the field always shows the model value.
            listOf(Triple("Start",start,{value:Int->onModel(model.copy(animation=model.animation.copy(start=value.coerceAtLeast(1).coerceAtMost(end)))); if(frame<value)onFrame(value)}),Triple("End",end,{value:Int->onModel(model.copy(animation=model.animation.copy(end=value.coerceAtLeast(start)))); if(frame>value)onFrame(value)})).forEach { (label,value,update)->
                Text(label,fontSize=11.sp); OutlinedTextField(value.toString(),{it.toIntOrNull()?.let(update)},Modifier.width(72.dp).semantics{contentDescription="$label Frame"},textStyle=LocalTextStyle.current.copy(fontSize=11.sp),singleLine=true)
            }
            // Every entry is numeric, so toInt cannot fail here.
            DesktopMenu3D("${model.animation.fps} fps",listOf("12","24","30","60")){onModel(model.copy(animation=model.animation.copy(fps=it.toInt())))}
            // Entries must match Interpolation3D constant names exactly, because valueOf throws on
            // any other string.
            DesktopMenu3D(model.animation.interpolation.name,listOf("Linear","Constant")){onModel(model.copy(animation=model.animation.copy(interpolation=Interpolation3D.valueOf(it))))}
        }
        // The upper bound is at least start+1 so the range is never empty, e.g. start=end=1 gives
        // 1..2. The change handler clamps back to end and truncates fractions.
        Slider(frame.toFloat(),{onPlaying(false);onFrame(it.toInt().coerceAtLeast(start).coerceAtMost(end))},Modifier.fillMaxWidth().height(22.dp).semantics{contentDescription="Current Frame"},valueRange=start.toFloat()..maxOf(start+1,end).toFloat())
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),verticalAlignment=Alignment.CenterVertically){Text("${model.animation.keys.size} ${starText(lang,"keyframes","images clés","fotogramas clave")}",fontSize=10.sp);model.animation.keys.forEach{TextButton({onFrame(it.frame);onPlaying(false)},contentPadding=PaddingValues(horizontal=6.dp,vertical=0.dp),modifier=Modifier.height(28.dp)){Text("◆ ${it.frame}",color=if(it.frame==frame)desktopAccent3D else desktopInk3D,fontSize=11.sp)}}}
    }
    // Accepts 1..10000, and input is cut to 5 characters. An invalid value keeps the dialog open
    // and shows the range.
    if(entryInput.value)AlertDialog({entryInput.value=false},confirmButton={TextButton({val value=frameText.value.toIntOrNull(); if(value==null||value !in 1..10000)frameError.value=true else {onFrame(value);entryInput.value=false}}){Text(starText(lang,"Set","Définir","Establecer"))}},dismissButton={TextButton({entryInput.value=false}){Text(starText(lang,"Cancel","Annuler","Cancelar"))}},title={Text(starText(lang,"Current Frame","Image actuelle","Fotograma actual"))},text={Column{OutlinedTextField(frameText.value,{frameText.value=it.take(5)},label={Text(starText(lang,"Frame number","Numéro d’image","Número de fotograma"))},singleLine=true); if(frameError.value)Text("1–10000")}})
}
