/*
 * Pairs a DrawingTopPanel, the view model, a String and five MutableState holders with a static
 * helper on StarEditor68Kt. The helper is called with these and a Composer and an Int on each
 * invocation.
 */
package app.zenveto.studio.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

class StarEditor68KtExternalSyntheticLambda71(
    @JvmField val `f$0`: DrawingTopPanel,
    @JvmField val `f$1`: EditorViewModel,
    @JvmField val `f$2`: String,
    @JvmField val `f$3`: MutableState<*>,
    @JvmField val `f$4`: MutableState<*>,
    @JvmField val `f$5`: MutableState<*>,
    @JvmField val `f$6`: MutableState<*>,
    @JvmField val `f$7`: MutableState<*>
) : (Any?, Any?) -> Any? {

    /**
     * The captured values come before the Composer and the Int in the helper call.
     */
    override fun invoke(obj: Any?, obj2: Any?): Any? {
        return StarEditor68Kt.`$r8$lambda$McqR_nsi6tFyCJ3R_fEsODa32lw`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, obj as Composer, obj2 as Int)
    }
}
