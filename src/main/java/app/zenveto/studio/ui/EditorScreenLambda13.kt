/*
 * Composable label button taking text, state flags, a modifier, a nullable description and a click
 * callback.
 */
package app.zenveto.studio.ui

import androidx.compose.runtime.Composable

@Composable
fun editorLabelButton(
	text: String,
	label: String,
	enabled: Boolean,
	expanded: Boolean,
	modifier: androidx.compose.ui.Modifier,
	description: String?,
	onClick: () -> Unit,
) {
}
