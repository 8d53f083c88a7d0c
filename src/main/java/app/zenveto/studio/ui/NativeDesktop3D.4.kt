package app.zenveto.studio.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun sidebarTabLabel(
    name: String,
    tab: MutableState<String>
) {
    // The selected tab is shown by a "> " prefix, because all three tabs use the same button
    // style.
    Text(
        text = if ((name == sidebarTab(tab))) ("> $name") else (name),
        fontSize = 11.sp
    )
}

// region sidebar
//// Item/Tool/View sidebar tabs.
@Composable
fun NativeSidebar3DContent(
        lang: String,
        onCommand: (String) -> Unit,
        onTools: (String) -> Unit,
        view: Suite3DView,
        tab: MutableState<String>
) {
    Column(
            modifier = Modifier
                    .padding(6.dp)
                    .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
    ) {
        Row(modifier = Modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            for (name in listOf("Item", "Tool", "View")) {
                TextButton(
                        onClick = { sidebarTabClick(name, tab) },
                        contentPadding = PaddingValues(6.dp)
                ) { sidebarTabLabel(name, tab) }
            }
        }
        val s = sidebarTab(tab)
        // Any tab value other than "Item" or "Tool", including an empty or unknown one, falls
        // through to the View section, so View acts as the default.
        if ((s == "Item")) {
            Text(
                    text = starText(
                            lang,
                            "Transform",
                            "Transformation",
                            "Transformación"
                    ),
                    fontSize = 13.sp
            )
            for (command in listOf("Move", "Rotate", "Scale")) {
                // As with the view buttons, the label text is the command string sent to
                // onCommand.
                TextButton(onClick = { onCommand(command) }) { Text(text = command) }
            }
        } else if ((s == "Tool")) {
            Text(
                    text = starText(
                            lang,
                            "Active mesh tool",
                            "Outil de maillage actif",
                            "Herramienta de malla activa"
                    ),
                    fontSize = 12.sp
            )
            TextButton(onClick = { onTools("Modeling") }) {
                Text(
                        text = starText(
                                lang,
                                "Tool settings",
                                "Réglages de l’outil",
                                "Ajustes de herramienta"
                        )
                )
            }
        } else {
            Text(
                    text = starText(
                            lang,
                            "View zoom",
                            "Zoom de la vue",
                            "Zoom de vista"
                    ),
                    fontSize = 12.sp
            )
            // The slider writes view.zoom on every drag step and limits it to 0.25x–4x.
            Slider(
                    value = view.zoom,
                    onValueChange = { v -> view.zoom = v },
                    valueRange = (0.25f..4.0f),
                    modifier = Modifier.semantics {
                        // This description stays in English whatever lang is set to.
                        contentDescription = "View zoom"
                    }
            )
            for (
            command in listOf(
                        "Front",
                        "Right",
                        "Top",
                        "Reset View"
                    )
            ) {
                // The English label is also the command passed to view.run, so renaming a button
                // changes the command it sends.
                TextButton(onClick = { view.run(command) }) { Text(text = command) }
            }
        }
    }
}

private fun sidebarTab(tab: MutableState<String>): String {
    return tab.value
}

private fun sidebarTabClick(
    name: String,
    tab: MutableState<String>
) {
    // Tab names are matched as exact strings here and below, so the names in the tab row must stay
    // identical to the ones compared at the section switch.
    tab.value = name
}

// endregion
