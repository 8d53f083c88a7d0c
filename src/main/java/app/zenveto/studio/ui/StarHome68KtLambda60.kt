/*
 * Bundles a modifier, label, selection, colors, icon and click handler into a composable lambda.
 * It forwards them in this fixed order, with the composer and flags, to starHome68Lambda60.
 */
package app.zenveto.studio.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

class StarHome68KtLambda60(
    val modifier: Modifier,
    val text: String,
    val selected: Boolean,
    val tint: Color,
    val onClick: () -> Unit,
    val enabled: Boolean,
    val background: Color,
    val icon: ImageVector,
) : (Composer, Int) -> Unit {
    override fun invoke(
        p1: Composer,
        p2: Int,
    ) {
        starHome68Lambda60(modifier, text, selected, tint, onClick, enabled, background, icon, p1, p2)
    }
}
