package app.zenveto.studio.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composer

import app.zenveto.core.doc.HomeWorkspace

class ArtJournal69KtExternalSyntheticLambda16(
    @JvmField val `f$0`: List<*>,
    @JvmField val `f$1`: String,
    @JvmField val `f$2`: HomeWorkspace.HomeSpace,
    @JvmField val `f$3`: EditorViewModel,
    @JvmField val `f$4`: Function1<*, *>
) : Function3<BoxWithConstraintsScope, Composer, Int, Any?> {

    override fun invoke(p1: BoxWithConstraintsScope, p2: Composer, p3: Int): Any? {
        // Passes list, string, home space, view model and callback, then the box scope, composer
        // and int.
        return artJournalListLambda16(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, p1, p2, p3)
    }
}
