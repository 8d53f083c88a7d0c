/*
 * Binds eight captured values, among them a Density, a TextMeasurer and a TextStyle, to a static
 * helper on StarEditor68Kt. The helper is called whenever this object is invoked with a
 * BoxWithConstraintsScope, a Composer and an Int.
 */
package app.zenveto.studio.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Density

class StarEditor68KtExternalSyntheticLambda16(
    @JvmField val `f$0`: Density,
    @JvmField val `f$1`: String,
    @JvmField val `f$2`: TextMeasurer,
    @JvmField val `f$3`: TextStyle,
    @JvmField val `f$4`: ImageVector,
    @JvmField val `f$5`: Boolean,
    @JvmField val `f$6`: Long,
    @JvmField val `f$7`: Long
) : (Any?, Any?, Any?) -> Any? {

    /**
     * Returns whatever the helper returns, and mismatched argument types fail at the casts before
     * the helper is reached.
     */
    override fun invoke(obj: Any?, obj2: Any?, obj3: Any?): Any? {
        return StarEditor68Kt.`$r8$lambda$XdV5beH5NXTGxRRrPDH_kPh608c`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, obj as BoxWithConstraintsScope, obj2 as Composer, obj3 as Int)
    }
}
