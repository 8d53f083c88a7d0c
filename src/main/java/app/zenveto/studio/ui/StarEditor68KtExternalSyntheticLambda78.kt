/*
 * Captures the view model, a String and five MutableState holders and forwards them, followed by a
 * Composer and an Int, to a static helper on StarEditor68Kt.
 */
package app.zenveto.studio.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

class StarEditor68KtExternalSyntheticLambda78(
    @JvmField val `f$0`: EditorViewModel,
    @JvmField val `f$1`: String,
    @JvmField val `f$2`: MutableState<*>,
    @JvmField val `f$3`: MutableState<*>,
    @JvmField val `f$4`: MutableState<*>,
    @JvmField val `f$5`: MutableState<*>,
    @JvmField val `f$6`: MutableState<*>
) : (Any?, Any?) -> Any? {

    /**
     * The captured values precede the two cast arguments.
     */
    override fun invoke(obj: Any?, obj2: Any?): Any? {
        return StarEditor68Kt.`$r8$lambda$0mSxThWjdzA7JhndAsAHCpmiTDc`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, obj as Composer, obj2 as Int)
    }
}
