package app.zenveto.studio.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zenveto.studio.R

// Content of the editor's size-aware box: top bar, rails, inspectors, floating sheets and dialogs.
@Composable
fun BoxWithConstraintsScope.EditorScreenContent(
    vm: EditorViewModel,
    s: Studio,
    currentLanguage: String,
    onExport: (String) -> Unit,
    onLanguage: (String) -> Unit
) {
    // Width breakpoints: 840 dp and up is Expanded, 600 to 839 dp is Medium, anything narrower is
    // Compact.
    val size = if (maxWidth >= 840.dp) WindowSize.Expanded else if (maxWidth >= 600.dp) WindowSize.Medium else WindowSize.Compact
    val popupHeight = maxHeight * 0.80f
    // At most 180 dp, or 22% of the height if that is less; 700 dp tall gives 154 dp.
    val coachHeight = minOf(180.dp, maxHeight * 0.22f)
    val largeText = LocalDensity.current.fontScale > 1.2f
    // Short means under 560 dp tall, or under 640 dp tall once the width reaches 600 dp.
    val shortWorkspace = maxHeight < 560.dp || (maxWidth >= 600.dp && maxHeight < 640.dp)
    // The lesson coach floats over the workspace when there is no room to show it inline
    val floatingLesson = shortWorkspace || (largeText && maxWidth < 600.dp)
    val wideLayers = size == WindowSize.Expanded
    val sideOptions = wideLayers || (shortWorkspace && maxWidth >= 600.dp)
    // One fifth of the width left beside the 88 dp rail, kept within 220 to 280 dp; 1200 dp wide
    // gives 222.4 dp, while 900 dp gives 162.4 dp and is raised to 220 dp.
    val inspectorWidth = ((maxWidth - 88.dp) * 0.2f).coerceIn(220.dp, 280.dp)
    val density = LocalDensity.current
    // Measured top bar height, used to place the floating coach below the bar; it stays 0 dp until
    // the bar has been measured.
    var topBarHeight by remember { mutableStateOf(0.dp) }
    // Options collapse whenever the document, tool or panel changes
    val optionsExpanded = remember(vm.doc.id, vm.tool, vm.panel) { mutableStateOf(false) }
    // Runs again when the coach switches between inline and floating, or when the document
    // changes.
    LaunchedEffect(floatingLesson, vm.doc.id) {
        if (vm.inPicoLesson) vm.ensureLessonDocument()
    }
    Column(Modifier.fillMaxSize()) {
        if (!vm.focus) Box(Modifier.onSizeChanged { topBarHeight = density.run { it.height.toDp() } }) { TopBar(vm, size, shortWorkspace) }
        if (!floatingLesson && !vm.focus && vm.inPicoLesson && vm.panel != Panel.Menu) PicoCoach(vm, currentLanguage, coachHeight)

        if (vm.saveStatus == SaveStatus.Failed) Row(
            Modifier
                .fillMaxWidth()
                .background(s.panel),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(stringResource(R.string.save_failed), color = s.warn, fontSize = 12.sp, modifier = Modifier.weight(1f))
            BarButton(CyIcons.undo, stringResource(R.string.save_retry), true, artId = "save_retry") { vm.flushSave() }
        }
        Row(Modifier.weight(1f).fillMaxWidth()) {
            if (!vm.focus) DrawingRail(vm, if (size == WindowSize.Compact) 76.dp else 88.dp, shortWorkspace)
            if (!vm.focus && sideOptions && vm.panel == Panel.Tool) Column(
                Modifier
                    .width(inspectorWidth)
                    .fillMaxHeight()
                    .background(s.panel)
            ) { Inspector(vm, false) }
            BoxWithConstraints(Modifier.weight(1f).fillMaxHeight()) {
                EditorWorkspace(vm, s, size, wideLayers, sideOptions, largeText, optionsExpanded, shortWorkspace, onExport, onLanguage, currentLanguage)
            }
            // Wide layouts show layers whenever they are toggled on; other layouts show them only
            // as the active side panel.
            if (!vm.focus && (wideLayers && vm.layersVisible || (!wideLayers && sideOptions && vm.panel == Panel.Layers))) Column(
                Modifier
                    .width(inspectorWidth)
                    .fillMaxHeight()
                    .background(s.panel)
            ) { LayerInspector(vm, compactPanel = shortWorkspace) { vm.closeLayers() } }
        }

        if (!vm.focus) {
            if (vm.mode == Mode.Animate) Timeline(vm, compactControls = true, short = shortWorkspace) else Row(Modifier.fillMaxWidth().background(s.chrome), horizontalArrangement = Arrangement.Center) { PlaybackControls(vm, compact = true) }
            AnimationDock(vm, compact = shortWorkspace)
        }
    }

    // Focus mode hides the bottom bars, so playback controls float over the canvas while
    // animating.
    if (vm.focus && vm.mode == Mode.Animate) Row(
        Modifier
            .align(Alignment.BottomCenter)
            .fillMaxWidth()
            .background(s.chrome),
        horizontalArrangement = Arrangement.Center
    ) { PlaybackControls(vm, compact = true) }
    if (floatingLesson && !vm.focus && vm.inPicoLesson && vm.panel != Panel.Menu) {
        FloatingSheet(Modifier.align(Alignment.TopEnd).padding(top = topBarHeight + 4.dp, end = 8.dp).widthIn(max = 420.dp).heightIn(max = popupHeight)) {
            PicoCoach(vm, currentLanguage, coachHeight, true)
        }
    }
    if (shortWorkspace && !vm.focus && vm.panel == Panel.Menu) FloatingSheet(Modifier.align(Alignment.TopEnd).padding(4.dp).widthIn(max = 340.dp).fillMaxWidth().heightIn(max = maxHeight)) { InspectorFrame(stringResource(R.string.menu), null, { vm.panel = Panel.None }) { MenuPanel(vm, onExport, onLanguage, currentLanguage) } }

    // Drawn after the content so they appear above it.
    ProjectDialogs(vm)
    ExportSheet(vm)
    vm.lessonDemo?.let { PicoVisualDemo(vm, it, currentLanguage) }
}
