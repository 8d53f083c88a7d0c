/*
 * Returns the same constant Color on every invocation and holds no state.
 */
package app.zenveto.studio.ui

import androidx.compose.ui.graphics.Color

private object StarHome68KtLocalStarAccent68Factory : () -> Color {
    override fun invoke() = Color(0xFF7852CB)
}
