/*
 * Gathers sixty-five captured values and forwards them, plus the caller's Composer and Int, to
 * nativeLambda145 when invoked. Besides forty-seven Compose state holders, it carries a
 * Suite3DView, a FocusRequester, two Sample3D values, a MeshModel3D, a Set, a List, a no-argument
 * action, an untyped item and three Long numbers. The Long and Boolean values are copied in at
 * construction and cannot change afterwards, while the holders, collections and view are
 * references shared with whoever built the object.
 */
package app.zenveto.studio.ui

import android.content.Context
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import app.zenveto.core.doc.MeshModel3D
import app.zenveto.core.doc.Sample3D
import java.io.File
import kotlinx.coroutines.CoroutineScope

/** Holds the captured values of a composable lambda and forwards them together with the composer. */
class NativeMeshWorkspace3DKtExternalSyntheticLambda145(
    val view: Suite3DView,
    val value1: Long,
    val value2: Long,
    val focusRequester: FocusRequester,
    val name: String,
    val file: File,
    val scope: CoroutineScope,
    val state1: MutableState<*>,
    val state2: MutableState<*>,
    val state3: MutableState<*>,
    val state4: MutableState<*>,
    val state5: MutableState<*>,
    val state6: MutableState<*>,
    val state7: MutableState<*>,
    val intState1: MutableIntState,
    val intState2: MutableIntState,
    val state8: MutableState<*>,
    val state9: MutableState<*>,
    val state10: MutableState<*>,
    val state11: MutableState<*>,
    val state12: MutableState<*>,
    val state13: MutableState<*>,
    val state14: MutableState<*>,
    val state15: MutableState<*>,
    val state16: MutableState<*>,
    val state17: MutableState<*>,
    val state18: MutableState<*>,
    val state19: MutableState<*>,
    val state20: MutableState<*>,
    val state21: MutableState<*>,
    val state22: MutableState<*>,
    val state23: MutableState<*>,
    val sample: Sample3D,
    val flag: Boolean,
    val context: Context,
    val model: EditorViewModel,
    val item: Any,
    val sample2: Sample3D,
    val mesh: MeshModel3D,
    val action: Function0<*>,
    val state24: MutableState<*>,
    val state25: MutableState<*>,
    val state26: MutableState<*>,
    val state27: MutableState<*>,
    val state28: MutableState<*>,
    val state29: MutableState<*>,
    val state30: MutableState<*>,
    val state31: MutableState<*>,
    val state32: MutableState<*>,
    val state33: MutableState<*>,
    val state34: MutableState<*>,
    val state35: MutableState<*>,
    val longState: MutableLongState,
    val state36: MutableState<*>,
    val state37: MutableState<*>,
    val state38: MutableState<*>,
    val state39: MutableState<*>,
    val floatState1: MutableFloatState,
    val floatState2: MutableFloatState,
    val state40: MutableState<*>,
    val set: Set<*>,
    val list: List<*>,
    val state41: MutableState<*>,
    val state42: MutableState<*>,
    val value3: Long,
) : Function2<Any?, Any?, Any?> {
    // A null first argument is accepted as a null Composer; anything else that is not a Composer,
    // or a second argument that is null or not an Int, throws before the call.
    public override fun invoke(p0: Any?, p1: Any?): Any? {
        // Sixty-five captured values plus the two call arguments, sixty-seven in all, are matched
        // by position only. Several neighbours share a type: value1, value2 and value3 are all
        // Long, sample and sample2 are both Sample3D, and long runs of fields are MutableState<*>.
        // Reordering any of them therefore compiles silently while handing nativeLambda145 the
        // wrong data. The Set and List are star-projected, so their element types are fixed only
        // by nativeLambda145's signature.
        return nativeLambda145(
            view, value1, value2, focusRequester, name, file, scope, state1,
            state2, state3, state4, state5, state6, state7, intState1, intState2, state8, state9, state10, state11,
            state12, state13, state14, state15, state16, state17, state18, state19, state20, state21, state22,
            state23, sample, flag, context, model, item, sample2, mesh, action, state24, state25, state26, state27,
            state28, state29, state30, state31, state32, state33, state34, state35, longState, state36, state37,
            state38, state39, floatState1, floatState2, state40, set, list, state41, state42, value3,
            p0 as Composer?, p1 as Int
        )
    }
}
