package app.zenveto.studio.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/**
 * Carries eleven values for artJournalTextLambda15; repeated Boolean and Int types mean field
 * order must match its parameters.
 */
class ArtJournal69KtExternalSyntheticLambda15(
    @JvmField val `f$0`: String,
    @JvmField val `f$1`: Int,
    @JvmField val `f$2`: Boolean,
    @JvmField val `f$3`: Boolean,
    @JvmField val `f$4`: Modifier,
    @JvmField val `f$5`: Color,
    @JvmField val `f$6`: Boolean,
    @JvmField val `f$7`: Boolean,
    @JvmField val `f$8`: Function0<*>,
    @JvmField val `f$9`: Int,
    @JvmField val `f$10`: Int
) : Function2<Composer, Int, Any?> {

    override fun invoke(p1: Composer, p2: Int): Any? {
        return artJournalTextLambda15(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, p1, p2)
    }
}
