/*
 * Composable extension on BoxWithConstraintsScope, so it can only be called inside a
 * BoxWithConstraints content lambda; it receives the editor model, a studio, a window size, a
 * MutableState, several flags, two callbacks and a tag.
 */
package app.zenveto.studio.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun BoxWithConstraintsScope.editorStudioContent(
	text: Boolean,
	model: EditorViewModel,
	compact: Boolean,
	tint: Boolean,
	iconRes: MutableState<*>,
	studio: Studio,
	style: WindowSize,
	wide: Boolean,
	onSelect: (Any?) -> Unit,
	resId: (Any?) -> Unit,
	tag: String,
) {
}
