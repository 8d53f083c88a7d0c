/*
 * Packages the state used by workspaceOverlay into an object called with a Composer? and an Int,
 * which are forwarded after the captured values.
 */
package app.zenveto.studio.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import app.zenveto.core.doc.MeshModel3D

/**
 * All twenty-two constructor values are stored unchanged. booleanViewport and boolean hold
 * Boolean?, so the callee can see null as well as true and false.
 */
class WorkspaceLambda98(
  val flag: Boolean,
  val selected: MutableState<String?>,
  val flag2: MutableState<Boolean>,
  val suite3DView: Suite3DView,
  val float: MutableState<Float>,
  val float2: MutableState<Float>,
  val float3: MutableState<Float>,
  val flag3: MutableState<Boolean>,
  val flag4: MutableState<Boolean>,
  val booleanStart: MutableState<Boolean>,
  val booleanViewport: MutableState<Boolean?>,
  val boolean: MutableState<Boolean?>,
  val boolean2: MutableState<Boolean>,
  val toolFlag: MutableState<MeshTool3D>,
  val flag5: MutableState<Boolean>,
  val flag6: MutableState<Boolean>,
  val flag7: MutableState<Boolean>,
  val json: MutableIntState,
  val json2: MutableState<String?>,
  val json3: MutableIntState,
  val list: MutableState<MutableList<MeshModel3D>>,
  val progress: MutableState<Float>,
) : Function2<Composer?, Int, Unit?> {
  /**
   * Arguments are positional and several neighbours share types such as MutableState<Boolean>, so
   * this order decides which state each overlay parameter receives. The callee's return is passed
   * back as Unit?.
   */
  override fun invoke(p1: Composer?, p2: Int): Unit? = workspaceOverlay(
      flag, selected, flag2, suite3DView, float, float2, float3, flag3, flag4, booleanStart, booleanViewport, boolean, boolean2, toolFlag, flag5, flag6, flag7, json, json2, json3, list, progress, p1, p2
  )
}
