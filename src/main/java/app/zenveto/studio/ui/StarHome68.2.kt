package app.zenveto.studio.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp

private val LocalStarAccent68 = staticCompositionLocalOf { StarPurple }
private val LocalJournalDark69 = staticCompositionLocalOf { false }

@Composable
fun StarTheme68(vm: EditorViewModel, content: @Composable () -> Unit) {
    val dark = vm.darkHome69
    // Dark mode uses white for every call-to-action; light uses the home button colour.
    val cta = if (dark) Color.White else homeButtonColour(vm)
    // Both studio accent fields follow the call-to-action colour.
    CompositionLocalProvider(
        LocalJournalDark69 provides dark,
        LocalStarAccent68 provides cta,
        localStudio provides (if (dark) darkStudio else lightStudio).copy(
            accent = cta,
            accentTint = cta
        )
    ) { content() }
}

@Composable
fun StarHome68(vm: EditorViewModel, onLanguage: (String) -> Unit, lang: String) {
    StarTheme68(vm) {
        val c = homeButtonColour(vm)
        // Material primary stays the home button colour even in dark mode, where call-to-action
        // accents are white.
        MaterialTheme(colorScheme = MaterialTheme.colorScheme.copy(
            primary = c, onPrimary = homeButtonInk(c)
        )) { StarHomeBody68(vm, onLanguage, lang) }
    }
}

@Composable
private fun StarIcon68(icon: ImageVector, label: String, modifier: Modifier = Modifier, selected: Boolean
= false, selectedIconTint: Color? = null, enabled: Boolean = true, iconTint: Color? = null, onClick: () -> Unit) {
    // A selected button gets the translucent purple fill only when it has no selectedIconTint; a
    // custom selected tint replaces the fill.
    val fill = if (selected && selectedIconTint == null)
        getStarPurple().copy(alpha = 0.12f) else Color.Transparent
    IconButton(onClick = onClick, enabled = enabled,
        modifier = modifier.semantics { contentDescription = label }
            .clip(CircleShape).background(fill)) {
        // The label is set on the button's semantics, so the icon passes null to avoid announcing
        // it twice.
        Icon(icon, null, Modifier.size(23.dp), tint = when {
            // A disabled button ignores selection and fades its base tint to 28% alpha.
            !enabled -> (iconTint ?: getStarInk()).copy(alpha = 0.28f)
            selected && selectedIconTint != null -> selectedIconTint
            iconTint != null -> iconTint
            selected -> getStarPurple()
            else -> getStarInk()
        })
    }
}
