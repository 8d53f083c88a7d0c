/*
 * Composable icon action button with the same parameter shape as the icon tool button: an
 * ImageVector, text, flags, a modifier, a nullable count and a callback.
 */
package app.zenveto.studio.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector

@Composable
fun editorIconActionButton(
	icon: ImageVector,
	text: String,
	selected: Boolean,
	highlighted: Boolean,
	expanded: Boolean,
	end: String,
	boolean: Boolean,
	top: androidx.compose.ui.Modifier,
	count: String?,
	fraction: () -> Unit,
) {
}
