package app.zenveto.studio.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

// Lays out the two palette columns (sized from the available width, hidden in solo mode)
// and the stage area, which shows the 2D studio while it is open.
@Composable
private fun BoxWithConstraintsScope.RiggingWorkspaceContent(
    runtime: PuppetRuntime,
    parts: String,
    project: String,
    deformers: String,
    toolDetails: String,
    inspector: String,
    parameters: String,
    vm: EditorViewModel,
    lang: String,
    noModel: String,
    foxOpen: MutableState<Boolean>,
    grid: PuppetRuntime
) {
    val showGrid: Boolean by grid
    Row(
        Modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        if (!runtime.solo) {
            // The fixed columns take 18% and 22% of the width. At a maxWidth of 1000dp that is
            // 180dp and 220dp, which leaves 600dp for the stage.
            Column(
                Modifier.width(maxWidth * 0.18f).fillMaxHeight(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                RiggingPalette("$parts / $project", Modifier.weight(1f))
                RiggingPalette("$deformers / Log", Modifier.weight(1f))
            }
        }
        if (!runtime.solo) {
            Column(
                Modifier.width(maxWidth * 0.22f).fillMaxHeight(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // These weights sum to 1, so the column is split by proportion. With a height of
                // 1000, the panels get 220, 320 and 460.
                RiggingPalette(toolDetails, Modifier.weight(0.22f))
                RiggingPalette(inspector, Modifier.weight(0.32f))
                RiggingPalette(parameters, Modifier.weight(0.46f))
            }
        }
        // Weight 1 gives the stage whatever the palette columns leave. In solo mode, that is the
        // full width.
        Box(
            Modifier.weight(1f).fillMaxHeight(),
            contentAlignment = Alignment.TopStart
        ) {
            if (foxOpen.value) {
                // Closing the studio also clears runtime.loaded, and the stage is shown again.
                PuppetStudio2D(vm, lang, remember {
                    {
                        foxOpen.value = false
                        runtime.loaded = false
                    }
                }, runtime, true)
            } else {
                RiggingStage(noModel, Modifier.fillMaxSize(), showGrid)
            }
        }
    }
}
