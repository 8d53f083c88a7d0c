package app.zenveto.studio.ui

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics

/**
 * Picks the English, French or Spanish string for lang through starText.
 */
private fun drawingBottom93T(lang: String, en: String, fr: String, es: String) = starText(lang, en, fr, es)
// A long press reports the label as a hint; a tap runs the action.
@Composable private fun BottomAction93(label: String, enabled: Boolean, modifier: Modifier, onHint: (String) -> Unit, onClick: () -> Unit, content: @Composable () -> Unit) {
    // Merging descendants makes the content read as one button named by the label; when disabled,
    // both the hint and the tap are ignored.
    Box(modifier.fillMaxHeight().semantics(mergeDescendants = true) { contentDescription = label; role = Role.Button }.combinedClickable(enabled = enabled, onLongClick = { onHint(label) }, onClick = onClick), contentAlignment = Alignment.Center) { content() }
}
