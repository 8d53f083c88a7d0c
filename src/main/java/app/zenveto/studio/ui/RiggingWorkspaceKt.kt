/*
 * Builds the rigging workspace screen by picking labels from lang and handing them, the callbacks
 * and a content layout to the Icons.X11 shell. Two local states drive the layout. foxOpen switches
 * the stage area between PuppetStudio2D and RiggingStage. mode cycles on the tool callback and,
 * together with foxOpen, decides whether the real timeline shows. runtime.solo hides the side
 * palettes and the timeline placeholder, and changes the scene text.
 */
package app.zenveto.studio.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun RiggingWorkspaceBody(project: String, user: String, vm: EditorViewModel, lang: String, compactMode: Boolean, twitterStyle: Boolean, openInspector: () -> Unit, openTimeline: () -> Unit, openBrowser: () -> Unit, openLog: () -> Unit, openAnimate: () -> Unit, openEmotions: () -> Unit, exportModel: () -> Unit, exportMotion: () -> Unit, runtime: PuppetRuntime) {
    // Only the onFox callback sets this to true, and only the studio's onClose sets it back to
    // false.
    val foxOpen = remember { mutableStateOf(false) }
    // The onTool callback cycles this value from Rigging to Modelling to Animation and back to
    // Rigging; any other value also returns to Rigging.
    val mode = remember { mutableStateOf("Rigging") }
    // Read through a property delegate on runtime and passed as showGrid to RiggingStage.
    val grid by runtime
    // Each label below uses the same rule: "es" and "pt" get their own text, and any other code,
    // including an unknown one, falls back to English.
    val noModel = when (lang) {
        "es" -> "Sin modelo abierto"
        "pt" -> "Sem modelo aberto"
        else -> "No model open"
    }
    val parts = when (lang) {
        "es" -> "Partes"
        "pt" -> "Partes"
        else -> "Parts"
    }
    val deformers = when (lang) {
        "es" -> "Deformadores"
        "pt" -> "Deformadores"
        else -> "Deformers"
    }
    val scene = when (lang) {
        "es" -> "Escena"
        "pt" -> "Cena"
        else -> "Scene"
    }
    val toolDetails = when (lang) {
        "es" -> "Detalles herramienta"
        "pt" -> "Detalhes da ferramenta"
        else -> "Tool details"
    }
    val inspector = when (lang) {
        "es" -> "Inspector"
        "pt" -> "Inspetor"
        else -> "Inspector"
    }
    val parameters = when (lang) {
        "es" -> "Parametros"
        "pt" -> "Parametros"
        else -> "Parameters"
    }
    val timeline = when (lang) {
        "es" -> "Linea de tiempo"
        "pt" -> "Linha do tempo"
        else -> "Timeline"
    }
    // In solo mode the scene text depends on mode, for example "Animation" gives "No animation
    // selected". Otherwise it is one fixed string. These scene strings are English for every lang,
    // unlike modeLabel.
    app.zenveto.studio.icons.Icons.X11(compactMode = compactMode, twitterStyle = twitterStyle, project = project, user = user, modeLabel = when (lang) {
        "es" -> "Esta en modelo de rigging"
        "pt" -> "Esta no modelo de rigging"
        else -> "You are in rigging model"
    }, scene = if (runtime.solo) when (mode.value) {
        "Modelling" -> "No Live2D object selected"
        "Animation" -> "No animation selected"
        else -> "No model selected"
    } else "MX28 - MainModel1_T2Fbx", onAnimate = openAnimate, onEmotions = openEmotions, onTool = { mode.value = when (mode.value) {
        "Rigging" -> "Modelling"
        "Modelling" -> "Animation"
        else -> "Rigging"
    } }, onBrowser = openBrowser, onTimeline = openTimeline, onLog = openLog, onInspector = openInspector, onExport = exportModel, onMotion = exportMotion, onFox = { foxOpen.value = true }, content = {
        BoxWithConstraints(modifier = Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
            // Side palettes take a quarter of the width unless the runtime is in solo mode.
            Row(modifier = Modifier.fillMaxSize()) {
                // maxWidth comes from BoxWithConstraints, so a 1200 dp wide screen gives a 300 dp
                // column. The weights 0.4, 0.25 and 0.35 split its height.
                if (!runtime.solo) Column(modifier = Modifier.width(maxWidth * 0.25f).fillMaxHeight()) {
                    RiggingPalette("$project / $parts / $deformers", modifier = Modifier.weight(0.4f).fillMaxWidth())
                    RiggingPalette(scene, modifier = Modifier.weight(0.25f))
                    RiggingPalette("$toolDetails / $inspector / $parameters / Log", modifier = Modifier.weight(0.35f).fillMaxWidth())
                }
                Column(modifier = Modifier.weight(1f).fillMaxHeight()) {
                    // The stage area shows the studio when foxOpen is true and the placeholder
                    // stage when it is false. On close, runtime.loadFile and runtime.save are
                    // cleared before foxOpen goes false.
                    Box(modifier = Modifier.weight(0.68f).fillMaxWidth(), contentAlignment = Alignment.TopStart) { if (foxOpen.value) PuppetStudio2D(vm = vm, lang = lang, onClose = { runtime.loadFile = null
                                runtime.save = null
                        foxOpen.value = false }, runtime = runtime, true) else RiggingStage(message = noModel, modifier = Modifier.fillMaxSize(), showGrid = grid)
                    }
                    // The timeline appears only in Animation mode while the studio is open, capped
                    // at 200 dp and scrollable. Because it has no weight, the 0.68 stage box takes
                    // all the remaining height. In solo mode with no timeline, the stage box is
                    // the only weighted child, so it fills the whole column.
                    if (mode.value == "Animation" && foxOpen.value) PuppetTimeline2D(runtime, lang, modifier = Modifier.fillMaxWidth().heightIn(max = 200.dp).verticalScroll(rememberScrollState())) else if (!runtime.solo) RiggingPalette(timeline, modifier = Modifier.weight(0.32f).fillMaxWidth())
                }
            }
        }
    })
}
