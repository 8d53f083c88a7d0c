/*
 * Composable icon tool button taking an ImageVector, text, several state flags, a modifier, a
 * nullable count string and a no-argument callback.
 */
package app.zenveto.studio.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector

@Composable
fun editorIconToolButton(
	icon: ImageVector,
	text: String,
	selected: Boolean,
	start: Boolean,
	expanded: Boolean,
	end: String,
	current: Boolean,
	top: androidx.compose.ui.Modifier,
	count: String?,
	fraction: () -> Unit,
) {
}
