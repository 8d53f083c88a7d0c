/*
 * Forwards a DrawingTopPanel, a String, a Boolean, one MutableState and the view model, followed
 * by a Composer and an Int, to a static helper on StarEditor68Kt.
 */
package app.zenveto.studio.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

class StarEditor68KtExternalSyntheticLambda87(
    @JvmField val `f$0`: DrawingTopPanel,
    @JvmField val `f$1`: String,
    @JvmField val `f$2`: Boolean,
    @JvmField val `f$3`: MutableState<*>,
    @JvmField val `f$4`: EditorViewModel
) : (Any?, Any?) -> Any? {

    override fun invoke(obj: Any?, obj2: Any?): Any? {
        return StarEditor68Kt.`$r8$lambda$8SL8oIdwwAgdcodZX1iZtLZYJi4`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, obj as Composer, obj2 as Int)
    }
}
