/*
 * Captures a name, a File and sixteen Compose state holders (fourteen MutableState<*> and two
 * MutableIntState), and forwards them with the caller's Composer and Int to nativeLambda111 each
 * time it is invoked as a function.
 */
package app.zenveto.studio.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.io.File

/** Holds the captured values of a composable lambda and forwards them together with the composer. */
class NativeMeshWorkspace3DKtExternalSyntheticLambda111(
    val name: String,
    val file: File,
    val state1: MutableState<*>,
    val state2: MutableState<*>,
    val state3: MutableState<*>,
    val state4: MutableState<*>,
    val state5: MutableState<*>,
    val state6: MutableState<*>,
    val state7: MutableState<*>,
    val state8: MutableState<*>,
    val state9: MutableState<*>,
    val state10: MutableState<*>,
    val intState1: MutableIntState,
    val intState2: MutableIntState,
    val state11: MutableState<*>,
    val state12: MutableState<*>,
    val state13: MutableState<*>,
    val state14: MutableState<*>,
) : Function2<Any?, Any?, Any?> {
    /**
     * The casts run first, so a wrongly typed argument throws here and not inside nativeLambda111.
     */
    public override fun invoke(p0: Any?, p1: Any?): Any? {
        // The two MutableIntState fields sit between state10 and state11, and nativeLambda111 must
        // expect them at exactly that position. The File reference is passed as captured, so every
        // call sees the same File object.
        return nativeLambda111(
            name, file, state1, state2, state3, state4, state5, state6,
            state7, state8, state9, state10, intState1, intState2, state11, state12, state13, state14,
            p0 as Composer?, p1 as Int
        )
    }
}
