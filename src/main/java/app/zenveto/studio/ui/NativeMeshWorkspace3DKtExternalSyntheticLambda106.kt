/*
 * Keeps twelve Compose state holders and a name string, and passes them, followed by the caller's
 * Composer and Int, to nativeLambda106 on every invoke.
 */
package app.zenveto.studio.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

/** Holds the captured values of a composable lambda and forwards them together with the composer. */
class NativeMeshWorkspace3DKtExternalSyntheticLambda106(
    val state1: MutableState<*>,
    val longState: MutableLongState,
    val state2: MutableState<*>,
    val intState1: MutableIntState,
    val intState2: MutableIntState,
    val state3: MutableState<*>,
    val state4: MutableState<*>,
    val state5: MutableState<*>,
    val state6: MutableState<*>,
    val state7: MutableState<*>,
    val state8: MutableState<*>,
    val state9: MutableState<*>,
    val name: String,
) : Function2<Any?, Any?, Any?> {
    /**
     * A first argument that is not a Composer, or a second one that is null or not an Int, fails
     * the casts with an exception.
     */
    public override fun invoke(p0: Any?, p1: Any?): Any? {
        // The order is positional, with longState second and name last, so adding a field means
        // updating the constructor and this list together.
        return nativeLambda106(
            state1, longState, state2, intState1, intState2, state3, state4, state5,
            state6, state7, state8, state9, name, p0 as Composer?, p1 as Int
        )
    }
}
