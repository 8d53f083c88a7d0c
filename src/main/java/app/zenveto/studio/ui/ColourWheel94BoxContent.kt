/*
 * Bundles the picker's label, colour state, HSV state and callbacks into a function object that
 * takes a BoxWithConstraintsScope, a Composer and change flags, and forwards everything unchanged
 * to colourWheel94Box when invoked, returning its result.
 */
package app.zenveto.studio.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class ColourWheel94BoxContent(
    private val label: String,
    private val latestColour: State<Long>,
    private val onColour: (Long) -> kotlin.Unit,
    private val onFinish: () -> kotlin.Unit,
    private val onCancel: (Long) -> kotlin.Unit,
    private val hsv: MutableState<ColourMath94.Hsv>,
) : Function3<BoxWithConstraintsScope, Composer?, Int, kotlin.Any> {
    override fun invoke(
        scope: BoxWithConstraintsScope,
        composer: Composer?,
        changed: Int,
    ): kotlin.Any {
        return colourWheel94Box(label, latestColour, onColour, onFinish, onCancel, hsv, scope, composer, changed)
    }
}
