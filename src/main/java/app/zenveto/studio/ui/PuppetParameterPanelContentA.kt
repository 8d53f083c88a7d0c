/*
 * Adapts puppetParameterContent to an object of type (Composer?, Int) -> Any?. The parameter, the
 * runtime and nine state holders are captured when it is constructed. Each call forwards them with
 * the Composer and Int it receives.
 */
package app.zenveto.studio.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

import app.zenveto.core.doc.PuppetParameter2D

/**
 * It implements Function2, so an instance can be passed anywhere a lambda of that type is
 * expected.
 */
class PuppetParameterContent(
    private val parameter: PuppetParameter2D,
    private val runtime: PuppetRuntime,
    private val state0: MutableState<String?>,
    private val state1: MutableState<String?>,
    private val state2: MutableState<Float>,
    private val state3: MutableState<Float>,
    private val state4: MutableState<String?>,
    private val state5: MutableState<Int>,
    private val state6: MutableState<Boolean>,
    private val state7: MutableState<Boolean>,
    private val state8: MutableState<String>
) : Function2<Composer?, Int, Any?> {
    override fun invoke(p1: Composer?, p2: Int): Any? {
        return puppetParameterContent(
            parameter,
            runtime,
            state0, state1, state2, state3,
            state4, state5, state6, state7, state8,
            p1, p2
        )
    }
}
