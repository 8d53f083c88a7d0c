/*
 * Captures fifteen values and forwards them, in declaration order, to a static helper on
 * StarEditor68Kt each time it is invoked with three arguments. Those arguments come after the
 * captured values, cast to Modifier, Composer and Int, so the object fits a slot that is handed a
 * modifier.
 */
package app.zenveto.studio.ui

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

class StarEditor68KtExternalSyntheticLambda156(
    @JvmField val `f$0`: EditorViewModel,
    @JvmField val `f$1`: String,
    @JvmField val `f$2`: MutableState<*>,
    @JvmField val `f$3`: MutableState<*>,
    @JvmField val `f$4`: Boolean,
    @JvmField val `f$5`: MutableState<*>,
    @JvmField val `f$6`: Double,
    @JvmField val `f$7`: Boolean,
    @JvmField val `f$8`: WindowInsets,
    @JvmField val `f$9`: Float,
    @JvmField val `f$10`: MutableState<*>,
    @JvmField val `f$11`: MutableState<*>,
    @JvmField val `f$12`: MutableState<*>,
    @JvmField val `f$13`: MutableState<*>,
    @JvmField val `f$14`: MutableState<*>
) : (Any?, Any?, Any?) -> Any? {

    /**
     * The helper expects the captured values first and the three cast arguments last, and any
     * other runtime types raise ClassCastException.
     */
    override fun invoke(obj: Any?, obj2: Any?, obj3: Any?): Any? {
        return StarEditor68Kt.`$r8$lambda$fX5EGyuNlDm6eF_VCs0k8oImiO0`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, `f$12`, `f$13`, `f$14`, obj as Modifier, obj2 as Composer, obj3 as Int)
    }
}
