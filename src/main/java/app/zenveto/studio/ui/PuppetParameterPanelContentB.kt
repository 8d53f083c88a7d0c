/*
 * Adapts puppetRuntimeParameterContent to an object of type (Composer?, Int) -> Any?. The runtime,
 * nine state holders and the parameter are captured when it is constructed. Each call forwards
 * them positionally, in declaration order, with the parameter between state5 and state6, followed
 * by the Composer and Int it receives.
 */
package app.zenveto.studio.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

import app.zenveto.core.doc.PuppetParameter2D

class PuppetRuntimeParameterContent(
    private val runtime: PuppetRuntime,
    private val state0: MutableState<String?>,
    private val state1: MutableState<Float>,
    private val state2: MutableState<Float>,
    private val state3: MutableState<Float>,
    private val state4: MutableState<Boolean>,
    private val state5: MutableState<Boolean>,
    private val parameter: PuppetParameter2D,
    private val state6: MutableState<String?>,
    private val state7: MutableState<Float>,
    private val state8: MutableState<Float>
) : Function2<Composer?, Int, Any?> {
    override fun invoke(p1: Composer?, p2: Int): Any? {
        return puppetRuntimeParameterContent(
            runtime,
            state0, state1, state2, state3, state4, state5,
            parameter,
            state6, state7, state8,
            p1, p2
        )
    }
}
