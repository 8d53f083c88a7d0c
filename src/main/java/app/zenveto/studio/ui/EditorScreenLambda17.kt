/*
 * Composable extension on BoxWithConstraintsScope, so it can only be called inside a
 * BoxWithConstraints content lambda; it receives the editor model, flags, a window size, two
 * callbacks and a tag.
 */
package app.zenveto.studio.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composable

@Composable
fun BoxWithConstraintsScope.editorEssentialsContent(
	model: EditorViewModel,
	text: Boolean,
	showTools: Boolean,
	tint: Boolean,
	iconRes: WindowSize,
	label: Boolean,
	plus: Boolean,
	enabled: (Any?) -> Unit,
	clickable: (Any?) -> Unit,
	testTag: String,
) {
}
