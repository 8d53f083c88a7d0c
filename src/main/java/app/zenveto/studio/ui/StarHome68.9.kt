package app.zenveto.studio.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.zenveto.core.doc.HomeWorkspace

/**
 * Static local with a false default: outside any provider the empty state draws in light styling,
 * and a change of the provided value recomposes the whole provided subtree, not only its readers.
 */
private val LocalJournalDark69 = staticCompositionLocalOf { false }

private val StarOrange = Color(0xFFF5A15D)

private fun isMenuExpanded(value: MutableState<Boolean>) = value.value

private fun setMenuExpanded(value: MutableState<Boolean>, expanded: Boolean) {
    value.value = expanded
}

private fun menuThemeTitle(
    lang: String,
    theme: HomeWorkspace.MenuTheme,
) = when (theme) {
    HomeWorkspace.MenuTheme.Original -> starText(lang, "Original", "Original", "Original")
    HomeWorkspace.MenuTheme.Forest -> starText(lang, "Forest", "Forêt", "Bosque")
    HomeWorkspace.MenuTheme.JapaneseInk -> starText(lang, "Japanese Ink", "Encre japonaise", "Tinta japonesa")
    // The Ocean theme is shown as "Beach", not by its enum name.
    HomeWorkspace.MenuTheme.Ocean -> starText(lang, "Beach", "Plage", "Playa")
    // These two names stay the same whatever lang is passed.
    HomeWorkspace.MenuTheme.FrutigerAero -> "Frutiger Aero"
    HomeWorkspace.MenuTheme.Gyaru -> "Gyaru"
}

@Composable
private fun menuThemeLabel(
    theme: HomeWorkspace.MenuTheme,
    ink: Color,
    lang: String,
) {
    Text(menuThemeTitle(lang, theme), color = ink)
}

@Composable
private fun StarEmpty68(
    title: String,
    sub: String,
) {
    val dark = LocalJournalDark69.current
    Column(
        Modifier.fillMaxWidth().padding(vertical = 30.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A null content description leaves the star out of accessibility announcements.
        Icon(
            CyIcons.star,
            null,
            Modifier.size(35.dp),
            tint = if (dark) Color.White else StarOrange,
        )
        Text(
            title,
            color = getStarInk(),
            fontSize = 24.sp,
            fontFamily = journalScript69,
            modifier = Modifier.padding(top = 12.dp),
        )
        // Same ink as the title at 75% alpha, so the subtitle reads as secondary.
        Text(
            sub,
            color = getStarInk().copy(alpha = 0.75f),
            fontSize = 12.sp,
            modifier = Modifier.padding(top = 6.dp),
        )
    }
}
