/*
 * Takes the same display values as the lambda above, plus two captured Int flags, changed and
 * dirty. starHome68Lambda61 receives these two ahead of the composer and the invocation's own Int.
 */
package app.zenveto.studio.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

class StarHome68KtLambda61(
    val text: String,
    val icon: ImageVector,
    val selected: Boolean,
    val enabled: Boolean,
    val modifier: Modifier,
    val tint: Color,
    val background: Color,
    val onClick: () -> Unit,
    val changed: Int,
    val dirty: Int,
) : (Composer, Int) -> Unit {
    override fun invoke(
        p1: Composer,
        p2: Int,
    ) {
        starHome68Lambda61(text, icon, selected, enabled, modifier, tint, background, onClick, changed, dirty, p1, p2)
    }
}
