/*
 * Bundles a Sample3D, a name, a coroutine scope, a flag, a File, a Context, an EditorViewModel, a
 * Suite3DView and forty-one Compose state holders, and hands them all to nativeLambda103 whenever
 * the object is invoked as a two-argument function. Every reference is fixed at construction, and
 * invoke adds only the caller's Composer and Int, so the same holder instances reach the callee on
 * each call.
 */
package app.zenveto.studio.ui

import android.content.Context
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import app.zenveto.core.doc.Sample3D
import java.io.File
import kotlinx.coroutines.CoroutineScope

/** Holds the captured values of a composable lambda and forwards them together with the composer. */
class NativeMeshWorkspace3DKtExternalSyntheticLambda103(
    val sample: Sample3D,
    val name: String,
    val scope: CoroutineScope,
    val flag: Boolean,
    val file: File,
    val context: Context,
    val model: EditorViewModel,
    val state1: MutableState<*>,
    val state2: MutableState<*>,
    val state3: MutableState<*>,
    val state4: MutableState<*>,
    val view: Suite3DView,
    val state5: MutableState<*>,
    val state6: MutableState<*>,
    val state7: MutableState<*>,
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
    val intState1: MutableIntState,
    val state22: MutableState<*>,
    val intState2: MutableIntState,
    val state23: MutableState<*>,
    val state24: MutableState<*>,
    val state25: MutableState<*>,
    val state26: MutableState<*>,
    val state27: MutableState<*>,
    val state28: MutableState<*>,
    val state29: MutableState<*>,
    val state30: MutableState<*>,
    val longState: MutableLongState,
    val state31: MutableState<*>,
    val state32: MutableState<*>,
    val state33: MutableState<*>,
    val state34: MutableState<*>,
    val state35: MutableState<*>,
    val state36: MutableState<*>,
    val state37: MutableState<*>,
    val state38: MutableState<*>,
) : Function2<Any?, Any?, Any?> {
    // A null first argument goes on as a null Composer, but a first argument of any other type, or
    // a second argument that is null or not an Int, makes a cast throw before nativeLambda103
    // runs.
    public override fun invoke(p0: Any?, p1: Any?): Any? {
        // Arguments are matched by position, and most of them share the type MutableState<*>, so
        // this order must mirror nativeLambda103's parameter list exactly; swapping state8 and
        // state9, for example, still compiles but gives the callee the wrong holder. Whatever
        // nativeLambda103 returns is passed back unchanged.
        return nativeLambda103(
            sample, name, scope, flag, file, context, model, state1,
            state2, state3, state4, view, state5, state6, state7, state8, state9, state10, state11, state12, state13,
            state14, state15, state16, state17, state18, state19, state20, state21, intState1, state22, intState2,
            state23, state24, state25, state26, state27, state28, state29, state30, longState, state31, state32,
            state33, state34, state35, state36, state37, state38, p0 as Composer?, p1 as Int
        )
    }
}
