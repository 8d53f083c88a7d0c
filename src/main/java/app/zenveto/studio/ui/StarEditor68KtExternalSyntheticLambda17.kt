/*
 * Stores ten values and, when invoked with a Composer and an Int, passes them and those two
 * arguments to a static helper on StarEditor68Kt.
 */
package app.zenveto.studio.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The nullable Color is passed on as it is, so the helper receives null when none was supplied.
 */
class StarEditor68KtExternalSyntheticLambda17(
    @JvmField val `f$0`: String,
    @JvmField val `f$1`: ImageVector,
    @JvmField val `f$2`: Boolean,
    @JvmField val `f$3`: Boolean,
    @JvmField val `f$4`: Modifier,
    @JvmField val `f$5`: Function1<*, *>,
    @JvmField val `f$6`: Color?,
    @JvmField val `f$7`: Long,
    @JvmField val `f$8`: Function0<*>,
    @JvmField val `f$9`: Int
) : (Any?, Any?) -> Any? {

    override fun invoke(obj: Any?, obj2: Any?): Any? {
        return StarEditor68Kt.`$r8$lambda$evQwLjgQZKFVpE_VkGh6p94Gy0Y`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, obj as Composer, obj2 as Int)
    }
}
