package app.zenveto.studio.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MenuDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.zenveto.core.doc.HomeWorkspace
import app.zenveto.studio.R

// Labelled field that opens a dropdown for choosing the menu theme.
@Composable
private fun MenuThemePicker(vm: EditorViewModel, lang: String) {
    val studio = LocalStudio.current
    var expanded by remember { mutableStateOf(false) }
    val fieldShape = RoundedCornerShape(10.dp)
    val pickerState =
        stringResource(
            if (expanded) R.string.menu_theme_close else R.string.menu_theme_open,
        )
    val pickerValue =
        stringResource(
            if (expanded) R.string.section_expanded else R.string.section_collapsed,
        )
    Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // With weights 1 and 1.35 the label takes about 43% of the row width (1 / 2.35) and the
        // field about 57%.
        Text(
            text = starText(lang, "Menu theme", "Thème du menu", "Tema del menú"),
            modifier = Modifier.weight(1f),
            color = studio.fg
        )
        // The dropdown sits in the same Box as the field so it anchors to the field rather than to
        // the whole row.
        Box(Modifier.weight(1.35f), contentAlignment = Alignment.TopStart) {
            Row(
                modifier = Modifier.fillMaxWidth()
                    .clip(fieldShape)
                    .background(studio.panel)
                    .border(1.dp, studio.line, fieldShape)
                    .clickable(role = Role.Button) { expanded = !expanded }
                    .semantics {
                        // The description names the action a tap will take (open or close), and
                        // the state description says whether the list is expanded, so both follow
                        // `expanded`.
                        contentDescription = pickerState
                        stateDescription = pickerValue
                    }
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The row's semantics already state the action and state, so the arrow icon has no
                // description of its own.
                Icon(
                    imageVector = if (expanded) CyIcons.up else CyIcons.down,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = studio.fg,
                )
                Spacer(Modifier.width(8.dp))
                Text(text = menuThemePickerTitle(lang, vm.menuTheme), color = studio.fg)
            }
            // Tapping outside only closes the menu and leaves the theme unchanged. The menu reuses
            // the field's shape and border so both look alike.
            DropdownMenu(
                expanded = expanded,
                onDismissRequest = { expanded = false },
                shape = fieldShape,
                containerColor = studio.panel,
                tonalElevation = 0.dp,
                border = BorderStroke(1.dp, studio.line),
            ) {
                // The colours are built once per menu rather than once per item. Disabled content
                // uses 48% alpha.
                val menuItemColors = MenuDefaults.itemColors(
                    textColor = studio.fg,
                    leadingIconColor = studio.fg,
                    trailingIconColor = studio.fg,
                    disabledTextColor = studio.fg.copy(alpha = 0.48f),
                    disabledLeadingIconColor = studio.fg.copy(alpha = 0.48f),
                )
                // Every enum entry is listed, so the menu follows MenuTheme without a separate
                // list to keep in step.
                HomeWorkspace.MenuTheme.entries.forEach { theme ->
                    val selected = theme == vm.menuTheme
                    // Picking a theme applies it and closes the menu in the same click.
                    DropdownMenuItem(
                        text = { menuThemeItemText(theme, studio.fg, lang) },
                        onClick = {
                            vm.changeMenuTheme(theme)
                            expanded = false
                        },
                        leadingIcon = {
                            if (selected) {
                                Icon(
                                    imageVector = CyIcons.check,
                                    contentDescription = null,
                                    modifier = Modifier.size(18.dp),
                                    tint = studio.fg,
                                )
                            } else {
                                // Unselected rows reserve the check icon's 18dp so every title
                                // lines up with the selected row's text.
                                Spacer(Modifier.size(18.dp))
                            }
                        },
                        colors = menuItemColors,
                    )
                }
            }
        }
    }
}

/**
 * This `when` has no else branch, so adding a MenuTheme entry will not compile until it gets a
 * title here and a subtitle below.
 */
private fun menuThemePickerTitle(lang: String, theme: HomeWorkspace.MenuTheme): String = when (theme) {
    HomeWorkspace.MenuTheme.Line -> starText(lang, "Line", "Trait", "Trazado")
    HomeWorkspace.MenuTheme.Novel -> starText(lang, "Novel", "Novel", "Novela")
}

@Composable
private fun menuThemeItemText(theme: HomeWorkspace.MenuTheme, ink: Color, lang: String) {
    val title = menuThemePickerTitle(lang, theme)
    val subtitle = when (theme) {
        HomeWorkspace.MenuTheme.Line -> starText(
            lang,
            "Pure linework", "Trait pur", "Trazos puros"
        )
        HomeWorkspace.MenuTheme.Novel -> starText(
            lang,
            "Pro colours + panel", "Couleurs pro + panneau", "Colores pro + panel"
        )
    }
    Column(Modifier.padding(vertical = 2.dp)) {
        Text(title, color = ink)
        // The subtitle is drawn smaller and at 72% alpha so it reads as secondary to the title.
        Text(subtitle, color = ink.copy(alpha = 0.72f), fontSize = 12.sp)
    }
}
