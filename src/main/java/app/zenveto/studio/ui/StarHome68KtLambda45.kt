/*
 * Captures text, the tutorial, the slot state, the model and an outer BoxWithConstraints scope, so
 * that a body taking only a composer and flags can reach them. All of these go to
 * starHome68Lambda45.
 */
package app.zenveto.studio.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

class StarHome68KtLambda45(
    val text: String,
    val flag: Boolean,
    val tutorial: FirstRunTutorial,
    val slotState: MutableState<Any?>,
    val model: EditorViewModel,
    val scope: BoxWithConstraintsScope,
    val onEvent: (AtelierEvent) -> Unit,
) : (Composer, Int) -> Unit {
    override fun invoke(
        p1: Composer,
        p2: Int,
    ) {
        starHome68Lambda45(text, flag, tutorial, slotState, model, scope, onEvent, p1, p2)
    }
}
