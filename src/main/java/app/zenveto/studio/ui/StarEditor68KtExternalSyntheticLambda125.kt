/*
 * Holds twenty captured values and exposes them as a three-argument function that forwards to a
 * static helper on StarEditor68Kt. On each call the stored values go first, in declaration order,
 * and the call's own arguments follow, cast to BoxWithConstraintsScope, Composer and Int. This
 * gives the object the shape of a content slot that receives those three values.
 */
package app.zenveto.studio.ui

import android.view.View
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

class StarEditor68KtExternalSyntheticLambda125(
    @JvmField val `f$0`: EditorViewModel,
    @JvmField val `f$1`: Studio,
    @JvmField val `f$2`: WindowInsets,
    @JvmField val `f$3`: View,
    @JvmField val `f$4`: Boolean,
    @JvmField val `f$5`: WindowInsets,
    @JvmField val `f$6`: String,
    @JvmField val `f$7`: MutableState<*>,
    @JvmField val `f$8`: MutableState<*>,
    @JvmField val `f$9`: MutableState<*>,
    @JvmField val `f$10`: WindowInsets,
    @JvmField val `f$11`: MutableState<*>,
    @JvmField val `f$12`: MutableState<*>,
    @JvmField val `f$13`: MutableState<*>,
    @JvmField val `f$14`: MutableState<*>,
    @JvmField val `f$15`: Boolean,
    @JvmField val `f$16`: Function1<*, *>,
    @JvmField val `f$17`: Function1<*, *>,
    @JvmField val `f$18`: Function0<*>,
    @JvmField val `f$19`: MutableState<*>
) : (Any?, Any?, Any?) -> Any? {

    /**
     * The signature does not check these casts. An argument of another runtime type throws
     * ClassCastException before the helper runs, and a null third argument fails the cast to Int.
     */
    override fun invoke(obj: Any?, obj2: Any?, obj3: Any?): Any? {
        return StarEditor68Kt.`$r8$lambda$8UU2R53aWxrZF2YlNe4OvOA4wbY`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, `f$12`, `f$13`, `f$14`, `f$15`, `f$16`, `f$17`, `f$18`, `f$19`, obj as BoxWithConstraintsScope, obj2 as Composer, obj3 as Int)
    }
}
