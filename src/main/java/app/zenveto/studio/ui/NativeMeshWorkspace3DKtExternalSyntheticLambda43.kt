/*
 * Packs a name, a flag, two Long values, a Suite3DView and twenty-two Compose state holders into
 * one object, whose invoke hands them, followed by the caller's Composer and Int, to
 * nativeLambda43.
 */
package app.zenveto.studio.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/** Holds the captured values of a composable lambda and forwards them together with the composer. */
class NativeMeshWorkspace3DKtExternalSyntheticLambda43(
    val name: String,
    val state1: MutableState<*>,
    val state2: MutableState<*>,
    val state3: MutableState<*>,
    val state4: MutableState<*>,
    val state5: MutableState<*>,
    val flag: Boolean,
    val value1: Long,
    val value2: Long,
    val state6: MutableState<*>,
    val view: Suite3DView,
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
    val intState1: MutableIntState,
    val state18: MutableState<*>,
    val intState2: MutableIntState,
    val state19: MutableState<*>,
    val state20: MutableState<*>,
) : Function2<Any?, Any?, Any?> {
    /**
     * The first argument may be null and is then passed on as a null Composer. The second must be
     * a non-null Int, or the cast throws and nativeLambda43 is never reached.
     */
    public override fun invoke(p0: Any?, p1: Any?): Any? {
        // Positions must line up with nativeLambda43. The flag, value1 and value2 come between
        // state5 and state6, and state18 separates the two MutableIntState fields, so this
        // argument list and the constructor order have to change together.
        return nativeLambda43(
            name, state1, state2, state3, state4, state5, flag, value1,
            value2, state6, view, state7, state8, state9, state10, state11, state12, state13, state14, state15,
            state16, state17, intState1, state18, intState2, state19, state20, p0 as Composer?, p1 as Int
        )
    }
}
