/*
 * Lays out the drawing and animation editor in Compose. EditorScreen starts the playback frame
 * loop and measures the window. EditorScreenContent turns the measured width, height and font
 * scale into layout flags, and those flags choose between stacked, side-column and floating
 * arrangements for the top bar, drawing rail, inspectors, lesson coach, timeline and animation
 * dock. Each control reads and writes EditorViewModel state directly (panel, tool, mode, focus,
 * selection), so a tap changes the view model and recomposition rearranges the screen.
 * EditorWorkspace sizes a docked options sheet from an optionsExpanded flag that is recreated,
 * collapsed, whenever the document, tool or panel changes.
 */
package app.zenveto.studio.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zenveto.core.doc.Tree
import app.zenveto.core.doc.allNodes
import app.zenveto.core.doc.find
import app.zenveto.studio.R

/**
 * The clock is started here, outside the size-dependent layout, so playback keeps running through
 * any layout change. The outer box applies systemBarsPadding before BoxWithConstraints measures,
 * so maxWidth and maxHeight seen by EditorScreenContent already exclude the system bar insets.
 */
@Composable
fun EditorScreen(vm: EditorViewModel, onExport: (ExportKind) -> Unit, onSetLanguage: (String) -> Unit, currentLang: String) {
    val s = LocalStudio.current
    // Playback clock for the editor.
    PlaybackClock(vm)
    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .background(s.chrome)
            .systemBarsPadding()
    ) {
        EditorScreenContent(vm, s, currentLang, onExport, onSetLanguage)
    }
}

// Content of the editor's size-aware box: top bar, rails, inspectors, floating sheets and dialogs.
@Composable
fun BoxWithConstraintsScope.EditorScreenContent(
    vm: EditorViewModel,
    s: Studio,
    currentLanguage: String,
    onExport: (ExportKind) -> Unit,
    onLanguage: (String) -> Unit
) {
    // Width classes: 840dp and up is Expanded, 600dp to just under 840dp is Medium, and anything
    // narrower is Compact. For example, a 700dp-wide window is Medium.
    val size = if (maxWidth >= 840.dp) WindowSize.Expanded else if (maxWidth >= 600.dp) WindowSize.Medium else WindowSize.Compact
    // Caps the floating lesson sheet at 80% of the box height.
    val popupHeight = maxHeight * 0.80f
    // Takes 22% of the height but at most 180dp. At 700dp tall this gives 154dp; at 900dp it would
    // be 198dp, so it stops at 180dp.
    val coachHeight = minOf(180.dp, maxHeight * 0.22f)
    // A font scale above 1.2 counts as large text. It raises the sheet ratios in EditorWorkspace,
    // and on narrow screens it floats the lesson coach.
    val largeText = LocalDensity.current.fontScale > 1.2f
    // Short means under 560dp tall, or at least 600dp wide and under 640dp tall. A 900x600dp
    // landscape tablet is short; a 400x700dp phone is not.
    val shortWorkspace = maxHeight < 560.dp || (maxWidth >= 600.dp && maxHeight < 640.dp)
    // The lesson coach floats over the workspace when there is no room to show it inline
    val floatingLesson = shortWorkspace || (largeText && maxWidth < 600.dp)
    // On Expanded widths the layers column becomes a persistent side panel governed by
    // vm.layersVisible rather than by vm.panel.
    val wideLayers = size == WindowSize.Expanded
    // Tool options and layers go into side columns instead of a docked bottom sheet. This happens
    // on Expanded widths, or on a short window that is at least 600dp wide.
    val sideOptions = wideLayers || (shortWorkspace && maxWidth >= 600.dp)
    // Takes a fifth of the width left after an 88dp rail, clamped to 220..280dp. 1200dp gives
    // 222.4dp; 900dp gives 162.4dp, raised to 220dp; 1600dp gives 302.4dp, cut to 280dp.
    val inspectorWidth = ((maxWidth - 88.dp) * 0.2f).coerceIn(220.dp, 280.dp)
    val density = LocalDensity.current
    // Holds the measured top bar height. It starts at 0dp until the first layout pass and is used
    // to place the floating lesson sheet just below the bar.
    var topBarHeight by remember { mutableStateOf(0.dp) }
    // Options collapse whenever the document, tool or panel changes
    val optionsExpanded = remember(vm.doc.id, vm.tool, vm.panel) { mutableStateOf(false) }
    // Reruns when the coach switches between floating and inline or a different document opens.
    // collapseLesson receives the new floating flag, but only while a lesson is active.
    LaunchedEffect(floatingLesson, vm.doc.id) {
        if (vm.inPicoLesson) collapseLesson(floatingLesson, vm)
    }
    // Stacks, top to bottom: top bar, inline coach, save error strip, the weighted main row, then
    // the timeline or playback controls and the animation dock.
    Column(Modifier.fillMaxSize()) {
        // onSizeChanged reports pixels, and converting with the current density keeps topBarHeight
        // in dp. In focus mode the bar is not composed and the last measured value stays.
        if (!vm.focus) Box(Modifier.onSizeChanged { topBarHeight = density.run { it.height.toDp() } }) { TopBar(vm, size, shortWorkspace) }
        // Inline coach appears only when it is not floating, focus is off, a lesson is active and
        // the menu panel is closed.
        if (!floatingLesson && !vm.focus && vm.inPicoLesson && vm.panel != Panel.Menu) PicoCoach(vm, currentLanguage, coachHeight)

        // The strip appears only while the save status is Failed. Retry calls flushSave, and the
        // strip disappears once the status changes.
        if (vm.saveStatus == SaveStatus.Failed) Row(
            Modifier
                .fillMaxWidth()
                .background(s.panel),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(stringResource(R.string.save_failed), color = s.warn, fontSize = 12.sp, modifier = Modifier.weight(1f))
            BarButton(CyIcons.Undo, stringResource(R.string.save_retry), true, artId = "save_retry") { vm.flushSave() }
        }
        // Takes all remaining height. Left to right: drawing rail, optional tool column,
        // workspace, context rail (or its reopen button), optional layers column.
        Row(Modifier.weight(1f).fillMaxWidth()) {
            // The rail is 76dp on Compact widths and 88dp otherwise. A short workspace switches
            // its buttons to the small captioned form.
            if (!vm.focus) DrawingRail(vm, if (size == WindowSize.Compact) 76.dp else 88.dp, shortWorkspace)
            // Tool options appear as a left column only with sideOptions and Panel.Tool; without
            // sideOptions, EditorWorkspace docks them as a bottom sheet instead.
            if (!vm.focus && sideOptions && vm.panel == Panel.Tool) Column(
                Modifier
                    .width(inspectorWidth)
                    .fillMaxHeight()
                    .background(s.panel)
            ) { Inspector(vm, false) }
            // The nested BoxWithConstraints makes EditorWorkspace measure only the space left
            // between the side columns. Its sheet heights therefore follow this cell, not the
            // whole window.
            BoxWithConstraints(Modifier.weight(1f).fillMaxHeight()) {
                EditorWorkspace(wideLayers, vm, sideOptions, largeText, optionsExpanded, s, size, shortWorkspace, onExport, onLanguage, currentLanguage)
            }
            // The current tool's actions; once hidden, a button brings the rail back.
            if (!vm.focus) if (vm.contextRail66) ContextRail62(vm)
            else BarButton(CyIcons.Up, stringResource(R.string.panel_reopen), false, artId = "panel_reopen") { vm.toggleContextRail66() }
            // Right-hand layers column. On Expanded widths it follows layersVisible whatever the
            // panel is; elsewhere it needs sideOptions and Panel.Layers. EditorWorkspace repeats
            // this test, minus the focus check, as inspectorOpen, so both must change together.
            if (!vm.focus && (wideLayers && vm.layersVisible || (!wideLayers && sideOptions && vm.panel == Panel.Layers))) Column(
                Modifier
                    .width(inspectorWidth)
                    .fillMaxHeight()
                    .background(s.panel)
            ) { LayerInspector(vm, compact = shortWorkspace) { vm.closeLayers() } }
        }

        // The whole bottom area is dropped in focus mode.
        if (!vm.focus) {
            // Animate mode shows a condensed timeline when the workspace is short. Other modes get
            // only a centred row of playback controls.
            if (vm.mode == Mode.Animate) Timeline(vm, compact = true, condensed = shortWorkspace) else Row(Modifier.fillMaxWidth().background(s.chrome), horizontalArrangement = Arrangement.Center) { PlaybackControls(vm, compact = true) }
            // The dock is shown in every mode, so Animate mode can be entered from the bottom bar
            // at any time.
            AnimationDock(vm, compact = shortWorkspace)
        }
    }

    // In focus mode the Column above drops its bottom bars, so Animate mode overlays playback
    // controls at the bottom of the outer box. Because they are composed after the Column, they
    // draw over the canvas.
    if (vm.focus && vm.mode == Mode.Animate) Row(
        Modifier
            .align(Alignment.BottomCenter)
            .fillMaxWidth()
            .background(s.chrome),
        horizontalArrangement = Arrangement.Center
    ) { PlaybackControls(vm, compact = true) }
    // The floating coach is anchored top-right, 4dp below the measured top bar, at most 420dp wide
    // and popupHeight tall. With a 104dp bar, its top padding is 108dp.
    if (floatingLesson && !vm.focus && vm.inPicoLesson && vm.panel != Panel.Menu) {
        FloatingSheet(Modifier.align(Alignment.TopEnd).padding(top = topBarHeight + 4.dp, end = 8.dp).widthIn(max = 420.dp).heightIn(max = popupHeight)) {
            PicoCoach(vm, currentLanguage, coachHeight, true)
        }
    }
    // On short workspaces the menu opens as a floating sheet no taller than the box. Its close
    // action sets the panel to None, which removes the sheet on the next recomposition.
    if (shortWorkspace && !vm.focus && vm.panel == Panel.Menu) FloatingSheet(Modifier.align(Alignment.TopEnd).padding(4.dp).widthIn(max = 340.dp).fillMaxWidth().heightIn(max = maxHeight)) { InspectorFrame(stringResource(R.string.menu), null, { vm.panel = Panel.None }) { MenuPanel(vm, onExport, onLanguage, currentLanguage) } }

    // Dialogs, the export sheet and the lesson demo are composed last in the box, so they draw
    // above the layout and the floating sheets.
    ProjectDialogs(vm)
    ExportSheet(vm)
    // The demo is composed only while lessonDemo is non-null, and it receives that value.
    vm.lessonDemo?.let { PicoVisualDemo(vm, it, currentLanguage) }
}

private fun topBarHeightOf(topBarHeight: MutableState<Dp>): Dp = topBarHeight.value

private fun setTopBarHeight(topBarHeight: MutableState<Dp>, height: Dp) {
    topBarHeight.value = height
}

private fun optionsExpandedOf(optionsExpanded: MutableState<Boolean>): Boolean = optionsExpanded.value

private fun setOptionsExpanded(optionsExpanded: MutableState<Boolean>, expanded: Boolean) {
    optionsExpanded.value = expanded
}

/**
 * Fills the centre cell with the canvas on top and, when no side columns are available, a docked
 * options sheet underneath. maxHeight comes from the inner BoxWithConstraints, so sheet sizes
 * track the workspace height.
 */
@Composable
private fun BoxWithConstraintsScope.EditorWorkspace(
    wideLayers: Boolean,
    vm: EditorViewModel,
    sideOptions: Boolean,
    largeText: Boolean,
    optionsExpanded: MutableState<Boolean>,
    studio: Studio,
    size: WindowSize,
    shortWorkspace: Boolean,
    onExport: (ExportKind) -> Unit,
    onLanguage: (String) -> Unit,
    currentLanguage: String
) {
    // Same condition as the right-hand layers column in EditorScreenContent; it is passed to the
    // canvas as useRail.
    val inspectorOpen = (
        (wideLayers && vm.layersVisible) || (!wideLayers && sideOptions && vm.panel == Panel.Layers)
    )
    // Docked means a tool or layers panel is open while side columns are unavailable and focus is
    // off. The canvas is told to hide its own bar while the sheet is shown.
    val docked = !vm.focus && !sideOptions &&
        (vm.panel == Panel.Layers || vm.panel == Panel.Tool)
    // The Keys tool panel gets the tallest ratios in both the expanded and compact cases.
    val boundedKeyboard = vm.panel == Panel.Tool && vm.tool == Tool.Keys
    // Select and Points panels get a larger compact share than other tools.
    val shapeInspector = vm.panel == Panel.Tool &&
        (vm.tool == Tool.Select || vm.tool == Tool.Points)
    val sheetWorkspaceHeight = maxHeight
    // Expanded sheets take a share of the workspace capped at 420dp; collapsed ones keep a
    // font-scaled minimum but never exceed 68% of the workspace.
    val sheetHeight = if (optionsExpanded.value) {
        // Example for the expanded case: a 700dp workspace with default text gives 700 x 0.62 =
        // 434dp, capped to 420dp. With the Keys tool it gives 546dp, also capped.
        val fullRatio = when {
            boundedKeyboard -> 0.78f
            largeText -> 0.72f
            else -> 0.62f
        }
        minOf(420.dp, sheetWorkspaceHeight * fullRatio)
    } else {
        // The font scale is clamped to 1..1.4, so this floor runs from 224dp to 313.6dp; at scale
        // 1.3 it is 291.2dp.
        val compactMinimum = 224.dp * LocalDensity.current.fontScale.coerceIn(1f, 1.4f)
        // Ideal compact share of the workspace: 68% for Keys, 48% for Select/Points, 38%
        // otherwise.
        val idealCompactHeight = sheetWorkspaceHeight * when {
            boundedKeyboard -> 0.68f
            shapeInspector -> 0.48f
            else -> 0.38f
        }
        // Worked case: a 400dp workspace, another tool and scale 1.3 give an ideal of 152dp, which
        // loses to the 291.2dp floor; the 68% cap of 272dp then wins. At 700dp with Select, the
        // ideal of 336dp beats the 224dp floor and stays under 476dp.
        minOf(sheetWorkspaceHeight * 0.68f, maxOf(compactMinimum, idealCompactHeight))
    }
    Column(Modifier.fillMaxSize()) {
        // The canvas takes the leftover weight, so it shrinks by exactly the fixed sheet height
        // when the sheet is docked.
        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth().background(studio.work)) {
            WorkspaceCanvas(
                vm,
                showBar = !docked,
                floatingTools = sideOptions,
                useRail = inspectorOpen,
                size = size,
                short = shortWorkspace,
                floatingBars = wideLayers,
                onExport = onExport,
                onLanguage = onLanguage,
                currentLanguage = currentLanguage
            )
        }
        if (docked) {
            // Each header toggle flips the shared optionsExpanded value, which recomputes
            // sheetHeight above and resizes this sheet.
            FloatingSheet(Modifier.fillMaxWidth().height(sheetHeight)) {
                if (vm.panel == Panel.Layers) {
                    // The layers sheet closes through closeLayers; its expand control toggles the
                    // same flag as the tool sheet.
                    LayerInspector(vm, optionsExpanded.value, { optionsExpanded.value = !optionsExpanded.value }) { vm.closeLayers() }
                } else {
                    // tabs = false makes the inspector's close action set the panel to None
                    // instead of calling collapseInspector.
                    Inspector(vm, tabs = false, expanded = optionsExpanded.value, onExpand = { optionsExpanded.value = !optionsExpanded.value })
                }
            }
        }
    }
}

/**
 * Draws the project bar in one of two forms. The compact flag (a short workspace) forces the
 * single-row form even on phones and turns each button into a small captioned action.
 */
@Composable
private fun TopBar(vm: EditorViewModel, size: WindowSize, compact: Boolean = false) {
    val s = LocalStudio.current
    // Any non-Compact width counts as wide here, so Medium and Expanded share the single-row
    // layout.
    val wide = size != WindowSize.Compact

    // Phone: two slim rows. Row 1 carries the project identity on its own full
    // line. Row 2 is the tool icon set.
    if (!wide && !compact) {
        // Phone layout has two rows: the first gives the project identity the full line, and the
        // second splits five icon buttons evenly by weight.
        Column(
            Modifier.fillMaxWidth().background(s.chrome).hairline(s.line, true).padding(horizontal = 6.dp),
        ) {
            Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                topBarIdentity(vm, s, Modifier.weight(1f))
            }
            Row(
                Modifier.fillMaxWidth().heightIn(min = 48.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                // The projects button uses a shorter rail caption while keeping the full label for
                // accessibility.
                BarButton(CyIcons.Back, stringResource(app.zenveto.studio.R.string.projects), showLabel = false,
                    artId = "projects", compact = false,
                    captionLabel = stringResource(app.zenveto.studio.R.string.rail_projects),
                    modifier = Modifier.weight(1f), onClick = vm::closeProject)
                // Undo is enabled through undoAvailable() and redo through canRedo; the disabled
                // state comes from these flags alone.
                BarButton(CyIcons.Undo, stringResource(app.zenveto.studio.R.string.undo),
                    showLabel = false, enabled = vm.undoAvailable(), artId = "undo", compact = false,
                    modifier = Modifier.weight(1f), onClick = vm::undo)
                BarButton(CyIcons.Redo, stringResource(app.zenveto.studio.R.string.redo),
                    showLabel = false, enabled = vm.canRedo, artId = "redo", compact = false,
                    modifier = Modifier.weight(1f), onClick = vm::redo)
                // On phones the layers toggle always works through vm.panel, since layersVisible
                // governs only Expanded layouts.
                BarButton(CyIcons.Layers, stringResource(app.zenveto.studio.R.string.layers),
                    showLabel = false, active = vm.panel == Panel.Layers, artId = "layers", compact = false,
                    modifier = Modifier.weight(1f), onClick = {
                        if (vm.panel == Panel.Layers) vm.closeLayers() else vm.openLayers()
                    })
                // Toggles between the menu and no panel, so tapping the button again closes the
                // menu.
                BarButton(CyIcons.Menu, stringResource(app.zenveto.studio.R.string.menu),
                    showLabel = false, active = vm.panel == Panel.Menu, artId = "menu", compact = false,
                    modifier = Modifier.weight(1f),
                    onClick = { vm.panel = if (vm.panel == Panel.Menu) Panel.None else Panel.Menu })
            }
        }
        // Returning here keeps the single-row layout below from also being composed.
        return
    }

    // Single-row bar used for wide windows and for any short workspace.
    Row(
        Modifier.fillMaxWidth().heightIn(min = 56.dp).background(s.chrome)
            .hairline(s.line, true).padding(horizontal = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BarButton(CyIcons.Back, stringResource(app.zenveto.studio.R.string.projects),
            showLabel = false, artId = "projects", compact = compact, onClick = vm::closeProject)
            if (wide) Image(painterResource(app.zenveto.studio.R.mipmap.ic_launcher), null, Modifier.size(28.dp))
        // The identity block takes the remaining width by weight, pushing the action buttons to
        // the right edge.
        topBarIdentity(vm, s, Modifier.weight(1f))
        // Undo shows its text label only on wide windows; redo stays icon-only.
        BarButton(CyIcons.Undo, stringResource(app.zenveto.studio.R.string.undo),
            showLabel = wide, enabled = vm.undoAvailable(), artId = "undo",
            compact = compact, onClick = vm::undo)
        BarButton(CyIcons.Redo, stringResource(app.zenveto.studio.R.string.redo),
            showLabel = false, enabled = vm.canRedo, artId = "redo", compact = compact, onClick = vm::redo)
        // Layers and Focus appear only on non-Compact widths. A Compact-width short screen has
        // neither in its bar.
        if (wide) {
            // Active reflects layersVisible on Expanded widths and the panel elsewhere. The click
            // test groups as (Expanded and layersVisible) or panel is Layers, because && binds
            // tighter than ||.
            BarButton(CyIcons.Layers, stringResource(app.zenveto.studio.R.string.layers),
                showLabel = true,
                active = if (size == WindowSize.Expanded) vm.layersVisible else vm.panel == Panel.Layers,
                artId = "layers",
                compact = compact,
                onClick = {
                    if (size == WindowSize.Expanded && vm.layersVisible || vm.panel == Panel.Layers)
                        vm.closeLayers() else vm.openLayers()
                })
            // Clears the panel before entering focus so no sheet or menu remains open behind the
            // focused canvas.
            BarButton(CyIcons.Focus, stringResource(app.zenveto.studio.R.string.focus),
                showLabel = true, artId = "focus", compact = compact,
                onClick = { vm.panel = Panel.None; vm.focus = true })
        }
        BarButton(CyIcons.Menu, stringResource(app.zenveto.studio.R.string.menu),
            showLabel = false, active = vm.panel == Panel.Menu, artId = "menu", compact = compact,
            onClick = { vm.panel = if (vm.panel == Panel.Menu) Panel.None else Panel.Menu })
    }
}

/**
 * Two lines: the document name, then a status line built from the editing state and the selection.
 */
@Composable
internal fun topBarIdentity(vm: EditorViewModel, st: Studio, modifier: Modifier) {
  val s =
      if (vm.recording) {
        // timeUs is in microseconds; dividing by 1,000,000 gives seconds, formatted to two
        // decimals. For example, 1,234,567 µs shows as 1.23, and the decimal separator follows the
        // default locale.
        stringResource(R.string.editing_key, "%.2f".format(vm.timeUs / 1_000_000.0))
      } else {
        // When not recording, Animate mode shows the preview label and every other mode shows the
        // base label.
        stringResource(
            if (vm.mode == Mode.Animate) R.string.editing_preview else R.string.editing_base
        )
      }
  val sel =
      when {
        // A single selection shows that node's name, or an empty string when its id is not found
        // in the document.
        vm.selection.size == 1 -> vm.doc.find(vm.selection.first())?.name ?: ""
        vm.selection.isEmpty() -> stringResource(R.string.nothing_selected)
        else -> stringResource(R.string.selected_n, vm.selection.size)
      }
  // A pending save replaces the whole mode and selection line; otherwise the two parts are joined
  // with a middle dot.
  val status =
      if (vm.saveStatus == SaveStatus.Pending) stringResource(R.string.save_pending)
      else "$s · $sel"
  // Sizing, such as the weight, comes from the caller's modifier; clipping and padding are added
  // after it.
  Column(
      modifier =
          modifier.clip(RoundedCornerShape(10.dp)).padding(start = 8.dp, top = 4.dp, bottom = 4.dp),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
  ) {
    Text(
        vm.doc.name,
        color = st.fg,
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold,
        lineHeight = 18.sp,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
    )
    Text(
        status,
        color = st.muted,
        fontSize = 11.5.sp,
        lineHeight = 14.sp,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
    )
  }
}

/**
 * Shared bar button. The compact path hands off to CompactArtAction, a 60dp captioned action keyed
 * by artId; the full path wraps a 40dp ArtImage, given artId, enabled and the vector icon, in
 * ArtControl.
 */
@Composable
fun BarButton(
    icon: ImageVector,
    label: String,
    showLabel: Boolean,
    enabled: Boolean = true,
    active: Boolean = false,
    artId: String,
    compact: Boolean = false,
    modifier: Modifier = Modifier,
    captionLabel: String = label,
    onClick: () -> Unit,
) {
  if (compact) {
    CompactArtAction(label, artId, enabled, active, onClick = onClick)
    return
  }
  ArtControl(
      label = label,
      modifier = modifier,
      enabled = enabled,
      selected = active,
      captionLabel = captionLabel,
      onClick = onClick,
  ) {
    ArtImage(
        artId,
        Modifier.size(40.dp),
        enabled,
        icon,
    )
  }
}

/**
 * Because the when is used as an expression, adding a Mode requires a new branch here before the
 * code compiles.
 */
fun modeColor(s: Studio, m: Mode): Color =
    when (m) {
      Mode.Create -> s.create
      Mode.Edit -> s.edit
      Mode.Animate -> s.animate
    }

/**
 * Returns a string resource id, not text; callers resolve it with stringResource.
 */
fun modeLabel(m: Mode): Int =
    when (m) {
      Mode.Create -> R.string.mode_create
      Mode.Edit -> R.string.mode_edit
      Mode.Animate -> R.string.mode_animate
    }

/**
 * Covers each of the twelve tools and supplies the vector art for rail, dock and inspector images.
 */
fun toolIcon(t: Tool): ImageVector =
    when (t) {
      Tool.Select -> CyIcons.Select
      Tool.Points -> CyIcons.Points
      Tool.Outline -> CyIcons.Outline
      Tool.Pen -> CyIcons.Pen
      Tool.Construct -> CyIcons.Construct
      Tool.Shapes -> CyIcons.Shapes
      Tool.Combine -> CyIcons.Combine
      Tool.Arrange -> CyIcons.Arrange
      Tool.Motion -> CyIcons.Motion
      Tool.Keys -> CyIcons.Keys
      Tool.Frames -> CyIcons.Frames
      Tool.Sound -> CyIcons.Sound
    }

// ─────────────────────────── Drawing tool rail ───────────────────────────

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun DrawingRail(vm: EditorViewModel, width: Dp, compact: Boolean = false) {
    val s = LocalStudio.current
    Column(
        Modifier
            .width(width)
            .fillMaxHeight()
            .background(s.chrome)
            .padding(vertical = 4.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // weight(1f) lets the scrolling list shrink, so the All tools control below keeps its
        // place at the bottom of the rail.
        Column(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Only drawing tools are listed here; the animation tools come from
            // toolsFor(Mode.Animate) in AnimationDock.
            val railTools = listOf(
                Tool.Select, Tool.Points, Tool.Outline, Tool.Pen,
                Tool.Construct, Tool.Shapes, Tool.Combine, Tool.Arrange,
            )
            for (t in railTools) {
                // remember inside the loop is keyed by call position. Because railTools is a fixed
                // list, each slot keeps its own requester across recompositions.
                val requester = remember { BringIntoViewRequester() }
                val selected = vm.tool == t
                // Select and Outline use rail-specific short captions, while the other tools reuse
                // their label resource.
                val shortLabel = stringResource(
                    when (t) {
                        Tool.Select -> R.string.rail_select
                        Tool.Outline -> R.string.rail_freehand
                        else -> t.label
                    }
                )
                // Wait one frame before scrolling the selected tool into view.
                LaunchedEffect(selected) {
                    // The effect restarts whenever this tool's selected flag flips. Only the
                    // change to true scrolls, and it does so after withFrameNanos lets one frame
                    // pass.
                    if (selected) {
                        withFrameNanos { }
                        requester.bringIntoView()
                    }
                }
                if (compact) {
                    val label = stringResource(t.label)
                    // The art id is "tool_" plus the lowercased enum name, so Tool.Pen becomes
                    // "tool_pen".
                    CompactArtAction(
                        label = label,
                        artId = "tool_${t.name.lowercase()}",
                        selected = selected,
                        modifier = Modifier.bringIntoViewRequester(requester),
                        captionLabel = shortLabel,
                        onClick = { vm.activateDrawingTool(t) },
                    )
                } else {
                    val label = stringResource(t.label)
                    // Controls are 4dp narrower than the rail, leaving a margin inside it.
                    val railModifier = Modifier.width(width - 4.dp).bringIntoViewRequester(requester)
                    ArtControl(
                        label = label,
                        modifier = railModifier,
                        selected = selected,
                        captionLabel = shortLabel,
                        onClick = { vm.activateDrawingTool(t) },
                    ) {
                        ArtImage("tool_${t.name.lowercase()}", Modifier.size(44.dp), false, toolIcon(t))
                    }
                }
                // The options button sits directly below the selected tool and shows as selected
                // while the Tool panel is open; tapping it calls openMore.
                if (selected && compact) {
                    val label = stringResource(R.string.tool_options)
                    CompactArtAction(
                        label = label,
                        artId = "more",
                        selected = vm.panel == Panel.Tool,
                        onClick = { vm.openMore() },
                    )
                }
                if (selected && !compact) {
                    val label = stringResource(R.string.tool_options)
                    val railModifier = Modifier.width(width - 4.dp)
                    ArtControl(
                        label = label,
                        modifier = railModifier,
                        selected = vm.panel == Panel.Tool,
                        onClick = { vm.openMore() },
                    ) {
                        ArtImage("more", Modifier.size(44.dp), false)
                    }
                }
            }
        }
        // All tools toggles Panel.Tools on and off, and is shown as selected while that panel is
        // open.
        if (compact) {
            val label = stringResource(R.string.all_tools)
            CompactArtAction(
                label = label,
                artId = "all_tools",
                selected = vm.panel == Panel.Tools,
                captionLabel = stringResource(R.string.rail_tools),
                onClick = { vm.panel = if (vm.panel == Panel.Tools) Panel.None else Panel.Tools },
            )
        } else {
            val label = stringResource(R.string.all_tools)
            val railModifier = Modifier.width(width - 4.dp)
            ArtControl(
                label = label,
                modifier = railModifier,
                selected = vm.panel == Panel.Tools,
                captionLabel = stringResource(R.string.rail_tools),
                onClick = { vm.panel = if (vm.panel == Panel.Tools) Panel.None else Panel.Tools },
            ) {
                ArtImage("all_tools", Modifier.size(44.dp), false)
            }
        }
    }
}

// Dock with the animate-mode toggle and the animation tools; tapping the active tool opens "more".
@Composable
private fun AnimationDock(vm: EditorViewModel, compact: Boolean = false) {
    // The row scrolls sideways when the buttons don't fit; otherwise spacedBy with
    // CenterHorizontally centres them.
    val s = LocalStudio.current
    Row(
        Modifier.fillMaxWidth().background(s.chrome).hairline(s.line, false)
            .horizontalScroll(rememberScrollState()).padding(horizontal = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally), verticalAlignment = Alignment.CenterVertically,
    ) {
        if (compact) {
            // The toggle switches between Animate and Create, so leaving Animate lands in Create
            // whatever mode was active before.
            CompactArtAction(stringResource(R.string.mode_animate), "mode_animate", selected = vm.mode == Mode.Animate) {
                vm.switchMode(if (vm.mode == Mode.Animate) Mode.Create else Mode.Animate)
            }
            // Each animation tool counts as selected only while Animate mode is on and that tool
            // is chosen. Frames uses a dock-specific caption.
            vm.toolsFor(Mode.Animate).forEach { t ->
                CompactArtAction(stringResource(t.label), "tool_" + t.name.lowercase(), selected = vm.mode == Mode.Animate && vm.tool == t, captionLabel = stringResource(if (t == Tool.Frames) R.string.dock_frames else t.label)) {
                    // A second tap on the active tool opens its extra options. Any other tap
                    // switches to Animate, then chooses the tool, then opens the Tool panel, in
                    // that order.
                    if (vm.mode == Mode.Animate && vm.tool == t) vm.openMore() else {
                        vm.switchMode(Mode.Animate); vm.chooseTool(t); vm.panel = Panel.Tool
                    }
                }
            }
        } else {
            // Full-size variant of the same toggle, using 40dp art.
            ArtControl(stringResource(R.string.mode_animate), selected = vm.mode == Mode.Animate, onClick = {
                vm.switchMode(if (vm.mode == Mode.Animate) Mode.Create else Mode.Animate)
            }) { ArtImage("mode_animate", Modifier.size(40.dp)) }
            // Same tap rules as the compact branch, with toolIcon as fallback art.
            vm.toolsFor(Mode.Animate).forEach { t ->
                ArtControl(label = stringResource(t.label), selected = vm.mode == Mode.Animate && vm.tool == t, captionLabel = stringResource(if (t == Tool.Frames) R.string.dock_frames else t.label), onClick = {
                    if (vm.mode == Mode.Animate && vm.tool == t) vm.openMore() else {
                        vm.switchMode(Mode.Animate); vm.chooseTool(t); vm.panel = Panel.Tool
                    }
                }) { ArtImage("tool_" + t.name.lowercase(), Modifier.size(40.dp), fallback = toolIcon(t)) }
            }
        }
    }
}
// ---- Layers ---------------------------------------------------------------

@Composable
private fun LayerInspector(vm: EditorViewModel, expanded: Boolean = false, onExpand: (() -> Unit)? = null, compact: Boolean = false, onClose: () -> Unit) {
    // The subtitle shows the count of vm.doc.allNodes(); compact frames drop it to save height.
    InspectorFrame(stringResource(R.string.layers), if (compact) null else stringResource(R.string.layers_count, vm.doc.allNodes().count()), expanded = expanded, onExpand = onExpand, onClose = onClose) {
        LayersPanel(vm, compact = compact)
    }
}

@Composable
internal fun BoxScope.CanvasFloaters(vm: EditorViewModel) {
    val s = LocalStudio.current
    MessageToast(vm, Modifier.align(Alignment.TopCenter).padding(12.dp))
    // The picker shares the toast's top-centre slot, so it is shown only while no message is
    // displayed.
    if (vm.overlap.isNotEmpty() && vm.message == null) {
        OverlapPicker(vm, Modifier.align(Alignment.TopCenter).padding(12.dp))
    }

    // Bottom-left zoom readout (+ refit). Hidden in focus, and when already fit.
    if (!vm.focus && !vm.viewport.fitted) {
        // The zoom control appears only outside focus and when the viewport is not fitted. Tapping
        // it calls refit, and it shows zoomPercent() through the zoom_pct string.
        val fitLabel = stringResource(R.string.zoom_fit)
        ArtControl(fitLabel, Modifier.align(Alignment.BottomStart).padding(10.dp), onClick = { vm.refit() }) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                ArtImage("points_zoom", Modifier.size(40.dp))
                Text(stringResource(R.string.zoom_pct, vm.zoomPercent()), color = s.fg, fontSize = 12.sp)
            }
        }
    }
    // In focus mode, a pill that brings the tools back.
    if (vm.focus) {
        // The only way back from focus on the canvas itself: the pill clears the focus flag.
        Pill(stringResource(R.string.show_tools), CyIcons.Focus, Modifier.align(Alignment.TopEnd).padding(12.dp), "show_tools") { vm.focus = false }
    }
}

/** Strip of the overlapping nodes in vm.overlap: tapping one picks it, the close button dismisses the strip. */
@Composable
private fun OverlapPicker(vm: EditorViewModel, modifier: Modifier) {
    val s = LocalStudio.current
    // The scene is taken once per recomposition and shared by every thumbnail in the strip.
    val scene = vm.scene()
    // The guide colour is converted to an ARGB int because the thumbnail renderer draws on the
    // native canvas.
    val guide = s.animate.toArgb()
    // The outer strip is capped at 560dp wide; the inner row scrolls, so the close button stays in
    // place.
    Row(modifier.widthIn(max = 560.dp).clip(RoundedCornerShape(16.dp)).background(s.panel)
        .border(1.dp, s.line, RoundedCornerShape(16.dp)).padding(6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        Row(Modifier.weight(1f).horizontalScroll(rememberScrollState()),
            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(stringResource(R.string.also_here), color = s.fg2, fontSize = 12.5.sp,
                modifier = Modifier.padding(horizontal = 6.dp))
            // Goes through the overlap ids in order; ids no longer in the document are skipped by
            // continue.
            for (id in vm.overlap) {
                val n = vm.doc.find(id) ?: continue
                // A node already in the selection is drawn with the edit colour fill and a thicker
                // border.
                val on = id in vm.selection
                // Remembered per node instance, so the id set is rebuilt only when the node object
                // changes.
                val ids = remember(n) { Tree.walk(listOf(n)).map { it.id }.toSet() }   // ids of the node's subtree
                // A 48dp-tall chip that reports its selected state to accessibility and picks the
                // node on tap.
                Row(
                    Modifier.height(48.dp).clip(RoundedCornerShape(12.dp))
                        .background(if (on) s.edit.copy(alpha = 0.18f) else s.raised)
                        .border(if (on) 1.5.dp else 1.dp, if (on) s.edit else s.line, RoundedCornerShape(12.dp))
                        .semantics { selected = on }
                        .clickable(role = Role.Button) { vm.pickOverlap(id) }
                        .padding(horizontal = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Each thumbnail draws only the ids in the node's subtree, at a side of
                    // size.minDimension, which is 32dp in pixels.
                    Canvas(Modifier.size(32.dp).clip(RoundedCornerShape(6.dp))
                        .background(Color(0xFFFFFBF3))) {
                        drawIntoCanvas {
                            SceneRenderer.drawThumbnail(it.nativeCanvas, scene, ids, size.minDimension, guide)
                        }
                    }
                    Spacer(Modifier.width(8.dp))
                    Text(n.name, color = s.fg, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.widthIn(max = 120.dp))
                }
            }
        }
        // Dismissing clears the strip through the view model; this row draws nothing of its own
        // after that.
        ArtControl(stringResource(R.string.close), onClick = { vm.dismissOverlap() }) {
            Icon(CyIcons.Close, contentDescription = null)
        }
    }
}

@Composable
fun Pill(
    label: String,
    icon: ImageVector?,
    modifier: Modifier = Modifier,
    artId: String,
    onClick: () -> Unit,
) {
    ArtControl(
        label,
        modifier,
        onClick = onClick,
    ) {
        // Falls back to the "more" icon when no vector is given.
        ArtImage(artId, Modifier.size(40.dp), fallback = icon ?: CyIcons.More)
    }
}

/**
 * The caller's modifier comes first, so its alignment, padding and size apply outside the shadow.
 * The shadow, clip, background and border all use the same 22dp shape so their edges line up.
 */
@Composable
fun FloatingSheet(
    modifier: Modifier,
    content: @Composable () -> Unit,
) {
    val s = LocalStudio.current
    Box(
        modifier
            .shadow(16.dp, RoundedCornerShape(22.dp))
            .clip(RoundedCornerShape(22.dp))
            .background(s.panel)
            .border(1.dp, s.line, RoundedCornerShape(22.dp)),
    ) { content() }
}

/**
 * Fixed 64dp-wide header button with 28dp art over a single-line centred caption.
 */
@Composable
private fun InspectorHeaderAction(
    label: String, caption: String, artId: String, onClick: () -> Unit
) {
    ArtControl(
        label = label,
        modifier = Modifier.width(64.dp),
        onClick = onClick
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            ArtImage(artId, Modifier.size(28.dp))
            Text(caption, color = LocalStudio.current.fg2, fontSize = 10.sp,
                maxLines = 1, textAlign = TextAlign.Center, overflow = TextOverflow.Ellipsis,
                lineHeight = 12.sp)
        }
    }
}

/**
 * Small rail and dock action: 60dp wide, 26dp art dimmed when disabled, and a caption of up to two
 * lines at 9sp. The caller's modifier is applied before the width.
 */
@Composable
private fun CompactArtAction(
    label: String,
    artId: String,
    enabled: Boolean = true,
    selected: Boolean = false,
    modifier: Modifier = Modifier,
    captionLabel: String = label,
    onClick: () -> Unit
) {
    ArtControl(
        label = label,
        modifier = modifier.width(60.dp),
        enabled = enabled,
        selected = selected,
        onClick = onClick
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            ArtImage(artId, Modifier.size(26.dp), enabled = enabled)
            Text(
                captionLabel,
                color = LocalStudio.current.fg2,
                fontSize = 9.sp,
                maxLines = 2,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                lineHeight = 11.sp
            )
        }
    }
}

/**
 * Shows the layers list when the panel is Layers, and the current tool's panel otherwise, inside
 * the same InspectorFrame.
 */
@Composable private fun Inspector(vm: EditorViewModel, tabs: Boolean, expanded: Boolean = false, collapsed: Boolean = false, onExpand: (() -> Unit)? = null, onCollapse: (() -> Unit)? = null) {
    val s = LocalStudio.current
    val showLayers = vm.panel == Panel.Layers

    Column {
        // Tool / Layers tab row, shown only when requested.
        if (tabs) {
            // The tool tab sets the panel to None, which leaves showLayers false and so brings
            // back the tool panel; the layers tab sets Layers.
            Row(Modifier.fillMaxWidth().padding(start = 10.dp, end = 10.dp, top = 8.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                val toolLabel = stringResource(vm.tool.label)
                InspectorTab("$toolLabel", !showLayers, "tool_${vm.tool.name.lowercase()}") { vm.panel = Panel.None }
                InspectorTab(stringResource(R.string.layers), showLayers, "layers") { vm.panel = Panel.Layers }
            }
        }
        // With tabs, closing collapses the Inspector (`collapseInspector`); otherwise it just closes the panel.
        val closeInspector: () -> Unit = if (tabs) ({ vm.collapseInspector() }) else ({ vm.panel = Panel.None })
        if (showLayers) {
            // The subtitle counts the nodes returned by allNodes().
            val n = vm.doc.allNodes().count()
            InspectorFrame(stringResource(R.string.layers), stringResource(R.string.layers_count, n), closeInspector, expanded, collapsed, onExpand, onCollapse) { LayersPanel(vm) }
        } else {
            val name = stringResource(vm.tool.label)
            // Combine, Select and Points get no subtitle; every other tool shows its toolHint
            // text.
            val hint = if (vm.tool in listOf(Tool.Combine, Tool.Select, Tool.Points)) null else stringResource(toolHint(vm.tool))
            InspectorFrame(name, hint, closeInspector, expanded, collapsed, onExpand, onCollapse) { ToolPanel(vm) }
        }
    }
}

// Inspector panel with a title row, header actions and a scrollable body.
@Composable
fun InspectorFrame(
    title: String,
    subtitle: String?,
    onClose: (() -> Unit)?,
    expanded: Boolean = false,
    collapsed: Boolean = false,
    onExpand: (() -> Unit)? = null,
    onCollapse: (() -> Unit)? = null,
    body: @Composable () -> Unit,
) {
    // Header actions appear in this order: expand/reduce (needs onExpand and not collapsed),
    // collapse/reopen (needs onCollapse), close (needs onClose).
    val s = LocalStudio.current
    Column {
        // Fixed inspector header, outside the scrolling body.
        Row(Modifier.fillMaxWidth().heightIn(min = 56.dp)
            .hairline(s.line, true)
            .padding(start = 16.dp, top = 6.dp, end = 6.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(title, color = s.fg, fontSize = 16.sp, fontWeight = FontWeight.Bold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // Hidden while collapsed, since there is no body to enlarge.
            if (onExpand != null && !collapsed)
                InspectorHeaderAction(
                    label = stringResource(if (expanded) R.string.panel_reduce else R.string.panel_expand),
                    caption = stringResource(if (expanded) R.string.reduce_short else R.string.expand_short),
                    artId = if (expanded) "panel_reduce" else "panel_expand",
                    onClick = onExpand,
                )
            // The icon, label and art flip between collapse and reopen with the collapsed flag.
            if (onCollapse != null) {
                BarButton(if (collapsed) CyIcons.Up else CyIcons.Down,
                    stringResource(if (collapsed) R.string.panel_reopen else R.string.panel_collapse),
                    false, artId = if (collapsed) "panel_reopen" else "panel_collapse",
                    onClick = onCollapse)
            }
            if (onClose != null)
                InspectorHeaderAction(
                    label = stringResource(R.string.close),
                    caption = stringResource(R.string.close),
                    artId = "close",
                    onClick = onClose,
                )
        }

        // A collapsed pane keeps only the header strip; no body, remembered
        // scroll state or footer stays composed.
        if (!collapsed) {
            // Keyed by the title, so the scroll position starts fresh for each panel.
            key(title) {
                val scroll = rememberScrollState()
                // weight(1f, fill = false) lets the body take only the height it needs, up to what
                // the header and scroll hint leave; verticalScroll handles any excess.
                Column(Modifier.weight(1f, fill = false).verticalScroll(scroll)
                    .padding(horizontal = 16.dp, vertical = 12.dp)) {
                    // The optional subtitle scrolls with the body.
                    if (subtitle != null)
                        // Shown only when a subtitle is given, and placed above the body.
                        Text(subtitle, color = s.fg2, fontSize = 12.5.sp, lineHeight = 16.sp,
                            modifier = Modifier.padding(bottom = 8.dp))
                    body()
                }
                // Hint shown while more content lies below.
                if (scroll.canScrollForward) Text(
                    stringResource(R.string.panel_scroll_hint), color = s.fg2, fontSize = 11.sp,
                    modifier = Modifier.fillMaxWidth().background(s.raised)
                        .padding(horizontal = 16.dp, vertical = 2.dp),
                )
            }
        }
    }
}

@Composable
private fun RowScope.InspectorTab(
    label: String,
    on: Boolean,
    artId: String,
    onClick: () -> Unit,
) {
    ArtControl(
        label,
        Modifier.weight(1f),
        selected = on,
        role = Role.Tab,
        onClick = onClick,
    ) {
        ArtImage(artId, Modifier.size(40.dp))
    }
}

/**
 * Returns a resource id. Combine's entry is the combine_needs_two message rather than a hint_
 * string.
 */
fun toolHint(t: Tool) = when (t) {
    Tool.Select -> R.string.hint_select
    Tool.Points -> R.string.hint_points
    Tool.Outline -> R.string.hint_outline
    Tool.Pen -> R.string.hint_pen
    Tool.Construct -> R.string.hint_construct
    Tool.Shapes -> R.string.hint_shapes
    Tool.Combine -> R.string.combine_needs_two
    Tool.Arrange -> R.string.hint_arrange
    Tool.Motion -> R.string.hint_motion
    Tool.Keys -> R.string.hint_keys
    Tool.Frames -> R.string.hint_frames
    Tool.Sound -> R.string.hint_sound
}

// Draws a thin line along the top or bottom edge, inset by half its width so it stays inside the bounds.
fun Modifier.hairline(color: Color, bottom: Boolean, width: Dp = 1.dp) = drawBehind {
    // Example: at density 2 a 1dp line is 2px wide, so for the bottom edge y = height - 1 and the
    // stroke covers height - 2 to height.
    val y = if (bottom) size.height - width.toPx() / 2 else width.toPx() / 2
    drawLine(color, Offset(0f, y), Offset(size.width, y), width.toPx())
}

@Composable
private fun PlaybackClock(vm: EditorViewModel) {
    LaunchedEffect(vm.playing) {
        // When playback is off the effect returns at once and requests no frames.
        if (!vm.playing) return@LaunchedEffect
        // The first frame only sets the baseline, so the first advance gets the length of one real
        // frame rather than an absolute timestamp.
        var last = withFrameNanos { it }
        // vm.playing is checked once per frame, so the loop also stops on the frame after playback
        // ends.
        while (vm.playing) {
            // Frame times are nanoseconds; dividing by 1,000 gives microseconds, dropping any
            // remainder. A 16,666,667 ns frame advances 16,666 µs.
            withFrameNanos { now ->
                vm.advance((now - last) / 1_000)   // dt in microseconds
                last = now
            }
        }
    }
}
