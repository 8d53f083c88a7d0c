/*
 * Builds the Compose panels for the selection's motion settings: a center picker, route assignment
 * and weather effects. Each panel reads state from EditorViewModel and colors from LocalStudio.
 * Every tap is sent back to the view model as a call. The only local state is CenterControls65's
 * switch between the rotation center and the mass center. MotionRow65 is the shared icon-and-label
 * row that the three panels use for their actions.
 */
package app.zenveto.studio.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zenveto.core.anim.WeatherKind65
import app.zenveto.core.doc.Tree
import app.zenveto.core.doc.find
import app.zenveto.core.geom.Vec2
import app.zenveto.studio.R
import kotlin.math.cos
import kotlin.math.sin

/**
 * The enabled flag reaches the control, its icon and the label color, which turns muted, so a
 * disabled row looks disabled as well as ignoring taps; selected only reaches ArtControl.
 */
@Composable private fun MotionRow65(label: String, art: String, enabled:Boolean=true, selected:Boolean=false, run:()->Unit)= ArtControl(label, Modifier.fillMaxWidth(), enabled, selected, onClick=run){Row(Modifier.fillMaxWidth().padding(vertical=6.dp),horizontalArrangement=Arrangement.spacedBy(12.dp),verticalAlignment=Alignment.CenterVertically){
 ArtImage(art,Modifier.size(34.dp),enabled); Text(label,Modifier.weight(1f),color=if(enabled)LocalStudio.current.fg else LocalStudio.current.muted,fontSize=13.sp) }}
@Composable fun CenterControls65(vm: EditorViewModel){
 // Keyed on vm.selection, so picking other objects resets the panel to rotation mode; false means
 // rotation center, true means mass center.
 var mass by remember(vm.selection){mutableStateOf(false)}
 Text(stringResource(R.string.center_title65),color=LocalStudio.current.fg,fontSize=17.sp)
 Text(stringResource(R.string.center_hint65),color=LocalStudio.current.fg2,fontSize=11.sp)
 Flow{ Choice(stringResource(R.string.center_rotation65),!mass,art="orient"){mass=false}
  Choice(stringResource(R.string.center_mass65),mass,art="pivot_edit"){mass=true} }
 Text(stringResource(if(mass) R.string.center_mass65 else R.string.center_rotation65),color=LocalStudio.current.fg,fontSize=13.sp)
 // Row-major order matching the index y*3+x below, e.g. x=2, y=1 gives index 5, center_mr65.
 val names=listOf(R.string.center_tl65,R.string.center_tc65,R.string.center_tr65,R.string.center_ml65,R.string.center_mc65,R.string.center_mr65,R.string.center_bl65,R.string.center_bc65,R.string.center_br65)
 repeat(3){y-> Row(Modifier.fillMaxWidth(),horizontalArrangement=Arrangement.SpaceEvenly,verticalAlignment=Alignment.Top){
  // Presets are passed as fractions of the box: x=2, y=0 becomes (1.0, 0.0), the top-right corner,
  // and the current mode decides which center moves.
  repeat(3){x-> ArtControl(stringResource(names[y*3+x]),Modifier.size(52.dp),vm.canEditCenter65(),onClick={vm.centerPreset65(x*.5,y*.5,mass)}){
   val color=LocalStudio.current.fg;val accent=if(mass) LocalStudio.current.edit else LocalStudio.current.fg2
   // The box is inset 6px on each side; the dot sits at pad+x*w/2, so for an 84px canvas w=72 and
   // x=1 puts it at 42, the middle.
   Canvas(Modifier.size(32.dp)){val pad=6f;val w=size.width-12f;val h=size.height-12f
    drawRect(color,Offset(pad,pad),Size(w,h),style=Stroke(3f))
    drawCircle(accent,5.5f,Offset(pad+x*w/2,pad+y*h/2))}}}}}
 // Shown only when editing is allowed and the view model returns a world position; Apply writes
 // the typed X and Y back in the same mode.
 if(vm.canEditCenter65())vm.centerWorld65(mass)?.let{v->
  NumericPair(stringResource(if(mass)R.string.center_mass65 else R.string.center_rotation65),"X","Y",v,stringResource(R.string.apply),"pivot_edit",action={x,y->vm.setCenterWorld65(Vec2(x,y),mass)})}
 if(!vm.canEditCenter65())Hint(R.string.center_mode65)
 // In rotation mode this row toggles pivot editing and shows as selected while vm.pivotMode is on;
 // in mass mode the row resets the mass center instead.
 if(!mass)MotionRow65(stringResource(R.string.pivot_edit),"pivot_edit",vm.canEditCenter65(),vm.pivotMode){vm.togglePivot()}
 else MotionRow65(stringResource(R.string.center_mass_reset65),"restore_sources",vm.canEditCenter65()){vm.resetMassCenter65()}
}
/**
 * The default onDraw switches to the Motion drawing tool; its row appears only when no routes
 * exist yet.
 */
@Composable fun RouteControls65(vm: EditorViewModel,onDraw:()->Unit={vm.activateDrawingTool(Tool.Motion)})= Column(verticalArrangement=Arrangement.spacedBy(6.dp),horizontalAlignment=Alignment.Start){
 Text(stringResource(R.string.route_tools65),color=LocalStudio.current.fg,fontSize=17.sp)
 Text(stringResource(R.string.route_assign_hint65),color=LocalStudio.current.fg2,fontSize=11.sp)
 // n counts the attachments that follow this guide; the followers row is shown only when n is
 // above zero.
 val routes=vm.availableRoutes65(); routes.forEach{guide->val n=vm.doc.animation.attachments.count{it.guideId==guide.id}
  // Assigning needs a non-empty selection that does not include the guide itself, and no playback;
  // the label shows the selection size and the guide name.
  MotionRow65(stringResource(R.string.route_assign65,vm.selection.size,guide.name),"tool_motion",vm.selection.isNotEmpty()&&!vm.selection.contains(guide.id)&&!vm.playing){vm.assignRoute65(guide.id)}
  if(n>0)MotionRow65(stringResource(R.string.route_followers65,n,guide.name),"select_lasso",!vm.playing){vm.selectRouteFollowers65(guide.id)}
  // Shown only when the guide alone is selected; both rows call deleteRoute, passing true for the
  // keep row and false for the detach row.
  if(vm.selection.singleOrNull()==guide.id){MotionRow65(stringResource(R.string.route_keep),"route_keep",!vm.playing){vm.deleteRoute(guide.id,true)}
   MotionRow65(stringResource(R.string.route_detach),"route_detach",!vm.playing){vm.deleteRoute(guide.id,false)}}}
 if(routes.isEmpty())MotionRow65(stringResource(R.string.tool_motion),"tool_motion",!vm.playing){onDraw()}
 // Appears when any attachment targets a selected node.
 if(vm.doc.animation.attachments.any{vm.selection.contains(it.targetId)})MotionRow65(stringResource(R.string.route_unassign65),"detach",!vm.playing){vm.detachRoutes65()}
}
@Composable fun WeatherControls65(vm: EditorViewModel,onPreview:()->Unit={vm.togglePreviewPlayback()})= Column(verticalArrangement=Arrangement.spacedBy(6.dp),horizontalAlignment=Alignment.Start){
 Text(stringResource(R.string.weather_title65),color=LocalStudio.current.fg,fontSize=17.sp)
 Text(stringResource(R.string.weather_hint65),color=LocalStudio.current.fg2,fontSize=11.sp)
 // Stays enabled during playback so it can pause, otherwise only when preview playback can start.
 MotionRow65(stringResource(if(vm.playing)R.string.pause else R.string.play),if(vm.playing)"pause" else "play",vm.playing||vm.canStartPreviewPlayback()){onPreview()}
 val rain=stringResource(R.string.weather_rain65);val snow=stringResource(R.string.weather_snow65)
 Flow{ArtControl(rain,Modifier.width(112.dp),vm.canWeather65(),onClick={vm.addWeather65(WeatherKind65.Rain,rain)}){WeatherArt65(false)}
  ArtControl(snow,Modifier.width(112.dp),vm.canWeather65(),onClick={vm.addWeather65(WeatherKind65.Snow,snow)}){WeatherArt65(true)}}
 // Falls back to the effect kind's name when the target node is not found.
 vm.doc.animation.weather.forEach{e->val node=find(vm.doc,e.targetId);val name=node?.name ?: e.kind.name
  Text(name,color=LocalStudio.current.fg,fontSize=14.sp)
  // An effect is locked when weather editing is unavailable or its target is locked or hidden in
  // the tree; locking hides the editors and disables the toggle and delete rows.
  val locked=!vm.canWeather65()||Tree.isLocked(vm.doc.nodes,e.targetId)||Tree.isHidden(vm.doc.nodes,e.targetId)
  MotionRow65(stringResource(R.string.weather_enabled65),"layer_show",!locked,e.enabled){vm.changeWeather65(e.copy(enabled=!e.enabled))}
  if(!locked){NumericPair(stringResource(R.string.weather_wind65),stringResource(R.string.quick_wind65),stringResource(R.string.force_gust),Vec2(e.wind,e.gust),stringResource(R.string.apply),"force_wind",action={a,b->vm.changeWeather65(e.copy(wind=a,gust=b))})
   // Count is applied only as a whole number from 1 to 128; input such as 12.5 or 200 is dropped
   // without a message, while speed is not checked.
   NumericPair(stringResource(R.string.weather_particles65),stringResource(R.string.weather_count65),stringResource(R.string.weather_speed65),Vec2(e.count.toDouble(),e.speed),stringResource(R.string.apply),"tool_motion",integer=true,action={a,b->if(a in 1.0..128.0&&a%1==0.0)vm.changeWeather65(e.copy(count=a.toInt(),speed=b))})
   // Edited in seconds but stored in microseconds: 1.5 becomes 1_500_000. Delay must be 0 to 60
   // and duration above 0 up to 60, or the edit is ignored.
   NumericPair(stringResource(R.string.cue_delay_duration),stringResource(R.string.cue_delay),stringResource(R.string.duration),Vec2(e.startUs/1_000_000.0,e.durationUs/1_000_000.0),stringResource(R.string.apply),"key_timing",action={a,b->if(a>=0&&b>0&&a<=60&&b<=60)vm.changeWeather65(e.copy(startUs=(a*1_000_000).toLong(),durationUs=(b*1_000_000).toLong()))})}
  Text(stringResource(R.string.weather_limits65),color=LocalStudio.current.muted,fontSize=11.sp)
  MotionRow65(stringResource(R.string.delete),"delete_object",!locked){vm.removeWeather65(e.id)}}
}
/**
 * Snow is three lines crossing at the center with an accent dot; rain is three overlapping circles
 * forming a cloud, with slanted accent strokes beneath.
 */
@Composable fun WeatherArt65(snow:Boolean){val fg=LocalStudio.current.fg;val accent=LocalStudio.current.edit
 Canvas(Modifier.size(36.dp)){val w=size.width;val h=size.height
 // The angles are 0, 60 and 120 degrees, and each line reaches 0.35 of the size on both sides of
 // the center.
 if(snow){repeat(3){i->val a=Math.PI*i/3;val dx=cos(a).toFloat()*w*.35f;val dy=sin(a).toFloat()*h*.35f
   drawLine(fg,Offset(w/2-dx,h/2-dy),Offset(w/2+dx,h/2+dy),3f)};drawCircle(accent,w*.1f)}
 else{drawCircle(fg,w*.16f,Offset(w*.28f,h*.3f));drawCircle(fg,w*.22f,Offset(w*.49f,h*.24f));drawCircle(fg,w*.17f,Offset(w*.72f,h*.3f))
  // Strokes start at 0.3, 0.52 and 0.74 of the width and end 0.06 of the width further left, which
  // gives the slant.
  repeat(3){drawLine(accent,Offset((.3f+it*.22f)*w,.58f*h),Offset((.24f+it*.22f)*w,.83f*h),3.5f)}}}}
