/*
 * Gathers the screen's model, tutorial, drag state and callbacks into one content block for a
 * BoxWithConstraints. It then forwards them, together with the scope, composer and change flags,
 * to starHome68Lambda21.
 */
package app.zenveto.studio.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset

class StarHome68KtLambda21(
    val model: EditorViewModel,
    val flag: Boolean,
    val modifier: Modifier,
    val tutorial: FirstRunTutorial,
    val text: String,
    val draggedId: MutableState<String?>,
    val pointer: MutableState<Offset>,
    val galleryScroll: LazyStaggeredGridState,
    val grabOffset: MutableState<Offset>,
    val editState: MutableState<Any?>,
    val enabled: Boolean,
    val onEvent: (AtelierEvent) -> Unit,
) : (BoxWithConstraintsScope, Composer, Int) -> Unit {
    override fun invoke(
        p1: BoxWithConstraintsScope,
        p2: Composer,
        p3: Int,
    ) {
        // The argument order must match starHome68Lambda21's parameters. The MutableState holders
        // are passed as references, so writes made there change the same state.
        starHome68Lambda21(model, flag, modifier, tutorial, text, draggedId, pointer, galleryScroll, grabOffset, editState, enabled, onEvent, p1, p2, p3)
    }
}
