package app.zenveto.studio.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color

/**
 * Holds nine captured values and forwards them to artJournalBoxLambda14 in field order.
 */
class ArtJournal69KtExternalSyntheticLambda14(
    @JvmField val `f$0`: State<*>,
    @JvmField val `f$1`: Pair<*, *>,
    @JvmField val `f$2`: Boolean,
    @JvmField val `f$3`: Boolean,
    @JvmField val `f$4`: Boolean,
    @JvmField val `f$5`: Color,
    @JvmField val `f$6`: Boolean,
    @JvmField val `f$7`: String,
    @JvmField val `f$8`: Color
) : Function3<BoxWithConstraintsScope, Composer, Int, Any?> {

    override fun invoke(p1: BoxWithConstraintsScope, p2: Composer, p3: Int): Any? {
        // Order must match the callee's parameters exactly; several same-typed Booleans and Colors
        // would swap silently.
        return artJournalBoxLambda14(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, p1, p2, p3)
    }
}
