/*
 * Bundles the values needed to build the workspace content into one callable object. Construction
 * captures plain values such as ids, names, the sample, files, context and timestamps, plus many
 * Compose state holders. invoke then passes every captured value, in declaration order, to
 * buildWorkspaceContent, followed by the scope, composer and int it receives. The mutable holders
 * are shared references, so any change made through them inside buildWorkspaceContent reaches the
 * same state its creator holds. Nothing captured is checked or changed here.
 */
package app.zenveto.studio.ui

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import app.zenveto.core.doc.MeshModel3D
import app.zenveto.core.doc.Sample3D
import java.io.File
import kotlinx.coroutines.CoroutineScope

/**
 * Every parameter is a val stored as given. Plain values such as model, list3, workspaceSession
 * and timestamp stay fixed for this instance, so any change has to go through the MutableState,
 * MutableIntState, MutableLongState or MutableFloatState holders. Because the class implements
 * Function3, it can be passed wherever a function of BoxWithConstraintsScope, Composer? and Int is
 * expected.
 */
class WorkspaceLambda86(
  val id: Long,
  val selected: MutableState<Int?>,
  val name: String,
  val keys: Set<String>,
  val sample: Sample3D,
  val scope: CoroutineScope,
  val flag: Boolean,
  val file: File,
  val context: Context,
  val file2: EditorViewModel,
  val flag2: MutableState<Boolean>,
  val float: MutableState<Float>,
  val float2: MutableState<Float>,
  val float3: MutableState<Float>,
  val flag3: MutableState<Boolean>,
  val flag4: MutableState<Boolean>,
  val flag5: MutableState<Boolean>,
  val flag6: MutableState<Boolean>,
  val flag7: MutableState<Boolean>,
  val toolFlag: MutableState<MeshTool3D>,
  val flag8: MutableState<Boolean>,
  val flag9: MutableState<Boolean>,
  val flag10: MutableState<Boolean>,
  val flag11: MutableState<Boolean>,
  val flag12: MutableState<Boolean>,
  val suite3DView: Suite3DView,
  val float4: MutableState<Float>,
  val int: MutableState<Int>,
  val boolean: MutableState<Boolean>,
  val boolean2: MutableState<Boolean>,
  val file3: MutableState<File>,
  val meshPrecisionControlState: MutableState<MeshPrecisionControlState>,
  val texturePaintUiState: MutableState<TexturePaintUiState>,
  val boolean3: MutableState<Boolean>,
  val nullable: MutableState<Uri?>,
  val passWorkspaceTheme: MutableState<String?>,
  val meshTransactionPolicy: MutableIntState,
  val json: MutableState<String?>,
  val json2: MutableIntState,
  val json3: MutableState<String?>,
  val list: MutableState<MutableList<MeshModel3D>>,
  val timestampStart: MutableLongState,
  val list2: MutableState<MutableList<MeshModel3D>>,
  val booleanStart: MutableState<Boolean>,
  val nullable2: MutableState<MeshPending3D?>,
  val progress: MutableState<Float>,
  val vector: MutableState<Triple<Float, Float, Float>?>,
  val vector2: MutableState<Triple<Float, Float, Float>?>,
  val file4: MutableState<MeshModel3D?>,
  val json4: MutableState<String?>,
  val model: MeshModel3D,
  val list3: List<MeshModel3D>,
  val thickness: MutableFloatState,
  val textureWrapUiState: MutableState<Boolean>,
  val thickness2: MutableFloatState,
  val boolean4: MutableState<Boolean>,
  val boolean5: MutableState<Boolean>,
  val workspaceSession: Long,
  val timestamp: Long,
  val result: MutableState<MeshPending3D?>,
) : Function3<BoxWithConstraintsScope, Composer?, Int, Unit?> {
  // The call is positional, so this order alone decides which value each buildWorkspaceContent
  // parameter gets. Many neighbours share a type (flag3 through flag7 are all
  // MutableState<Boolean>), so swapping two would still compile but would wire the wrong state.
  // Whatever the callee returns is passed back as Unit?.
  override fun invoke(p1: BoxWithConstraintsScope, p2: Composer?, p3: Int): Unit? =
      buildWorkspaceContent(id, selected, name, keys, sample, scope, flag, file, context, file2, flag2, float, float2, float3, flag3, flag4, flag5, flag6, flag7, toolFlag, flag8, flag9, flag10, flag11, flag12, suite3DView, float4, int, boolean, boolean2, file3, meshPrecisionControlState, texturePaintUiState, boolean3, nullable, passWorkspaceTheme, meshTransactionPolicy, json, json2, json3, list, timestampStart, list2, booleanStart, nullable2, progress, vector, vector2, file4, json4, model, list3, thickness, textureWrapUiState, thickness2, boolean4, boolean5, workspaceSession, timestamp, result, p1, p2, p3)
}
