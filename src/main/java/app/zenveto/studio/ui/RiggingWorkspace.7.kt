package app.zenveto.studio.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Palette composable: a row of tabs and, under it, the panel for the selected tab.
@Composable
private fun RiggingPalette(
    modifier: Modifier,
    colors: ColorScheme,
    tabs: List<String>,
    runtime: PuppetRuntime?,
    selected: MutableState<Int>,
) {
    // The tabs list must not be empty, since an out-of-range selection falls back to tabs.first().
    Column(
        modifier = modifier
            .border(1.dp, colors.outlineVariant),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .background(colors.surfaceVariant),
            verticalAlignment = Alignment.Top,
        ) {
            // The selection stores the tab's index, so reordering or removing tabs changes which
            // tab is shown.
            tabs.forEachIndexed { index, tab ->
                TextButton(
                    onClick = { selected.value = index },
                    contentPadding = PaddingValues(horizontal = 4.dp, vertical = 0.dp),
                ) {
                    // Highlighting compares positions, not titles, so only the clicked entry of
                    // duplicate titles is marked.
                    val active = index == selected.value
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy((-2).dp),
                    ) {
                        Image(
                            painter = painterResource(paletteTabIcon(tab, index)),
                            contentDescription = null,
                            contentScale = ContentScale.Fit,
                            modifier = Modifier
                                .size(30.dp)
                                .padding(top = 2.dp),
                        )
                        Text(tab, fontSize = 9.sp, lineHeight = 9.sp, color = if (active) colors.primary else colors.onSurfaceVariant, maxLines = 2, textAlign = TextAlign.Center)
                    }
                }
            }
        }
        // An out-of-range selection falls back to the first tab.
        val currentTab = tabs.getOrElse(selected.value) { tabs.first() }
        // This is computed for every tab, but only the fallback branch uses it.
        val controls = paletteControls(currentTab)
        when {
            // Tabs are matched by their displayed title in English, French or Spanish. A matching
            // tab shows its dedicated panel only when a runtime exists; otherwise it falls through
            // to the command list.
            runtime != null && currentTab in setOf("Parameters", "Paramètres", "Parámetros") -> PuppetParameterPanel2D(runtime)
            runtime != null && currentTab in setOf("Deformers", "Déformateurs", "Deformadores") -> Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
            ) { PuppetDeformerTree2D(runtime, LocalPuppetLanguage.current) }
            // With an empty rig the Parts tab shows its command list rather than an empty parts
            // palette.
            runtime != null && runtime.rig.parts.isNotEmpty() && currentTab in setOf("Parts", "Pièces", "Partes") -> Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
            ) { PuppetPartsPalette2D(runtime, LocalPuppetLanguage.current) }
            // Only English and French titles are listed here. An Inspector tab under any other
            // title, or with no part selected, shows the command list instead.
            runtime != null && runtime.selectedPart != null && currentTab in setOf("Inspector", "Inspecteur") -> Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
            ) { PuppetPartInspector2D(runtime, LocalPuppetLanguage.current) }
            else -> Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(8.dp),
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    controls.forEach { entry ->
                        val available = runtime?.can(entry.label) == true
                        TextButton(
                            onClick = { runtime?.perform(entry.label) },
                            modifier = Modifier.heightIn(min = 28.dp),
                            enabled = available,
                            colors = ButtonDefaults.textButtonColors(
                                disabledContentColor = colors.onSurface.copy(alpha = 0.75f),
                            ),
                            contentPadding = PaddingValues(horizontal = 4.dp, vertical = 0.dp),
                        ) {
                            val commandIcon = RiggingIcons.command(entry)
                            Icon(
                                imageVector = commandIcon,
                                contentDescription = null,
                                modifier = Modifier.size(16.dp),
                            )
                            Spacer(Modifier.width(6.dp))
                            Text(text = entry.label, style = MaterialTheme.typography.bodySmall.copy(fontSize = 10.sp))
                        }
                    }
                }
                Text(
                    text = "",
                    color = colors.onSurface.copy(alpha = 0.7f),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
