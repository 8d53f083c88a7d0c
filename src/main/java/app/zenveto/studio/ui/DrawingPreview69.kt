/*
 * Shows one gallery drawing full screen as a read-only preview, with neighbour navigation, a
 * speedpaint replay and PNG save or share. DrawingPreview69 resolves the selected entry from the
 * view model and loads its journal info and brush files on the IO dispatcher. Three
 * LaunchedEffects then cooperate: one loads the replay segment for the current frameIndex, one
 * advances revealFraction frame by frame and steps to the next frame, and the composition renders
 * whichever document that state selects. Replay and dialog state is remembered per entry.id, so
 * moving to another drawing starts again from the finished artwork. The remaining composables are
 * smaller pieces: menu entries, a two-layout control panel with its action rows, a language badge,
 * a notes dialog, and outputImage, which writes through betterPng77Write and then either reports
 * the save or hands the cached file to the platform share.
 */
@file:OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)

package app.zenveto.studio.ui

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import kotlinx.coroutines.CoroutineScope
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Slider
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.material3.ButtonColors
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.graphics.lerp

import app.zenveto.core.anim.Evaluator
import app.zenveto.core.anim.Purpose
import app.zenveto.core.doc.BrushReplay70
import app.zenveto.core.doc.Document
import app.zenveto.core.doc.DrawingJournal69
import app.zenveto.core.doc.HomeWorkspace
import app.zenveto.core.doc.ProjectLibrary
import app.zenveto.studio.R

import java.io.File
import kotlin.math.max
import kotlin.math.min

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** A local, read-only viewer for the selected drawing in Gallery. */
@Composable
fun DrawingPreview69(vm: EditorViewModel, lang: String) {
    // With no preview selection the composable draws nothing; this also covers the moment the
    // selection is cleared by Back or the back icon.
    val selected    = vm.previewEntry69 ?: return
    // Prefers the live copy from vm.projects so that edits and renames show current data; the
    // stored selection is the fallback when its id is no longer listed.
    val entry       = vm.projects.firstOrNull { it.id == selected.id } ?: selected
    // Entries without a document cannot be rendered, so nothing is shown for them; the same
    // condition keeps such entries out of browsable below.
    val doc         = entry.doc ?: return
    val homeSection = vm.projectHome68(entry)
    // Neighbours come from the gallery list of the entry's home section, limited to entries that
    // have a document.
    val browsable   = vm.galleryProjects(homeSection).filter { it.doc != null }
    // browseIndex is -1 when the current entry is not in that filtered list.
    val browseIndex = browsable.indexOfFirst { it.id == entry.id }
    // getOrNull covers both edges: at index 0 it asks for -1, and with browseIndex -1 it asks for
    // -2, and both give null.
    val previous    = browsable.getOrNull(browseIndex - 1)
    // next needs the explicit guard because with browseIndex -1 the lookup would ask for index 0
    // and treat the first gallery drawing as the next one.
    val next        = browsable.takeIf { browseIndex >= 0 }
        ?.getOrNull(browseIndex + 1)
    val context      = LocalContext.current
    val scope        = rememberCoroutineScope()
    val drawings        = remember { mutableStateOf(false) }
    // Holds the id of the project being saved while the system file picker is open.
    // rememberSaveable keeps it if the activity is recreated meanwhile, and the callback clears it
    // before doing anything else.
    var pendingPng     by rememberSaveable { mutableStateOf<String?>(null) }
    val pngBusy         = remember { mutableStateOf(false) }
    // Text of the last PNG save, shown as a dialog while non-null; keyed on entry.id so a fresh
    // state holder starts for each drawing.
    val pngReport      = remember(entry.id) { mutableStateOf<String?>(null) }
    val noPng = stringResource(R.string.export_failed)
    val pngDone = starText(lang, "PNG saved.", "PNG enregistré.", "PNG guardado.")
    val copyName = stringResource(R.string.copy_name, entry.name)
    // Asks the system for a new document of the PNG MIME type; the callback receives the chosen
    // URI, or null when the picker was cancelled.
    val saveRaster = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument(ExportKind.Png.mime)) { uri ->
        val id = pendingPng; pendingPng = null
        // Looks the document up again by the saved id, so the file gets the project's document as
        // it is when the picker returns.
        val source = vm.projects.firstOrNull { it.id == id }?.doc
        // A cancelled picker or a project that is no longer listed ends silently, with no report
        // dialog.
        if (uri == null || source == null) return@rememberLauncherForActivityResult
        scope.launch {
            pngBusy.value = true
            pngReport.value = null
            // betterPng77Write returns null on success or a failure text; runCatching turns any
            // thrown exception into the generic export-failed text, so report is always a String
            // or null.
            val report = runCatching {
                withContext(Dispatchers.IO) {
                    betterPng77Write(context, uri, source)
                }
            }.getOrDefault(noPng)
            // Null from the writer means the file was written and is shown as the localized
            // success text; any other text is shown as it is.
            pngReport.value = if (report == null) pngDone else report
            pngBusy.value = false
        }
    }
    // Drawing picker: a scrollable list, capped at 300dp, of the same browsable entries keyed by
    // id; choosing one previews it and closes the dialog.
    if (drawings.value) AlertDialog(onDismissRequest = { drawings.value = false },
        confirmButton = { TextButton({ drawings.value = false }) { Text(starText(lang, "Close", "Fermer", "Cerrar")) } },
        title = { Text(starText(lang, "Select a drawing", "Choisir un dessin", "Elegir un dibujo")) },
        text = { LazyColumn(Modifier.heightIn(max = 300.dp)) { items(browsable.size, key = { browsable[it].id }) { i ->
            val drawing = browsable[i]
            // The radio button only marks the current drawing and has no click handler of its own;
            // the whole row takes the tap, carries the button role and has a 48dp minimum height.
            val selectedEntry = drawing.id == entry.id
            Row(Modifier.fillMaxWidth().heightIn(min = 48.dp)
                .clickable { vm.previewProject69(drawing); drawings.value = false }
                .semantics { role = Role.Button }.padding(vertical = 4.dp, horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically) {
                RadioButton(selectedEntry, null); Spacer(Modifier.width(10.dp))
                Column {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(drawing.name, fontWeight = FontWeight.SemiBold)
                    }
                    Text(editedLabel(drawing.modifiedMs), color = Color.Gray)
                }
            } } } })
    val previousLabel = starText(lang, "Previous drawing", "Dessin précédent", "Dibujo anterior")
    val nextLabel = starText(lang, "Next drawing", "Dessin suivant", "Dibujo siguiente")
    // These keys restart the gesture detector when the drawing or its neighbours change, so the
    // drag handlers never call a stale previous or next.
    val swipe = Modifier.pointerInput(entry.id, previous, next) {
            // Drag distance is summed per gesture in pixels and compared with the 48dp threshold
            // only when the finger lifts.
            val threshold = 48.dp.toPx(); var total = 0f
            // A net rightward drag past the threshold opens the previous drawing, a net leftward
            // one the next. At density 2.625 the threshold is 126px: a drag of +130px goes back,
            // while -100px does nothing. A missing neighbour makes the matching gesture do
            // nothing.
            detectHorizontalDragGestures(onDragStart = { total = 0f },
                onDragEnd = { when { total > threshold -> previous?.let(vm::previewProject69)
                    total < -threshold -> next?.let(vm::previewProject69) } }) { change, amount -> total += amount }
        }.semantics {
            // One action per neighbour that exists, so both stay reachable and a missing one is simply absent.
            val actions = listOfNotNull(
                previous?.let { CustomAccessibilityAction(previousLabel) { vm.previewProject69(it); true } },
                next?.let { CustomAccessibilityAction(nextLabel) { vm.previewProject69(it); true } })
            // The description lists the labels of the available actions, joined by joinToString's
            // default comma separator; with no neighbours both the description and the action list
            // are empty.
            contentDescription = actions.joinToString { it.label }; customActions = actions
        }
    // Placeholder journal info with zero time and zero frames until the loader effect replaces it.
    val journal = remember(entry.id) { mutableStateOf(DrawingJournal69.Info(0L, 0, false)) }
    val brushFiles = remember(entry.id) { mutableStateOf<List<File>>(emptyList()) }
    // frameIndex -1 means the finished artwork is shown, and 0 and up select a recorded brush
    // step. revealFraction is how far the current step is drawn, from 0.0 to 1.0, and starts full.
    val frameIndex = remember(entry.id) { mutableStateOf(-1) }; val revealFraction = remember(entry.id) { mutableStateOf(1.0) }
    val replaySegment = remember(entry.id) { mutableStateOf<Pair<Document, Document>?>(null) }
    // segmentIndex records which frame the loaded segment belongs to. Its start value -2 matches
    // no frame, not even -1, so a segment is used only once its load for the current frameIndex
    // has finished. replayBase is the document shown between segments, and starts as the finished
    // drawing.
    val segmentIndex = remember(entry.id) { mutableStateOf(-2) }; val replayBase = remember(entry.id) { mutableStateOf(doc) }
    // speed multiplies the elapsed time in the playback loop; playing drives both that loop and
    // the Replay/Pause label.
    val playing = remember(entry.id) { mutableStateOf(false) }; val speed = remember(entry.id) { mutableStateOf(1) }
    val replayFailed = remember(entry.id) { mutableStateOf(false) }
    val explanation = remember(entry.id) { mutableStateOf(false) }
    // Reads the journal summary and the brush step files off the main thread, once per drawing.
    // Until it finishes, brushFiles is empty and the Replay button stays disabled.
    LaunchedEffect(entry.id) { val (info, files) = withContext(Dispatchers.IO) {
            loadedDrawingPreview69(vm, entry) }
        journal.value = info; brushFiles.value = files }
    // Runs whenever frameIndex changes. A negative index drops any segment and returns the view to
    // the finished document.
    LaunchedEffect(entry.id, frameIndex.value) { if (frameIndex.value < 0) {
            replaySegment.value = null; segmentIndex.value = -2; replayBase.value = doc
        } else { val segment = withContext(Dispatchers.IO) {
                // Loads the before and after documents of one brush step from the journal and its
                // files; a null result means that step could not be read.
                BrushReplay70.segment(vm.drawingJournal69, brushFiles.value, frameIndex.value) }
            // segmentIndex is written after the segment, so the playback effect, which is keyed on
            // it, sees a match only once the matching segment is in place.
            replaySegment.value = segment; segmentIndex.value = frameIndex.value; replayFailed.value = segment == null
            // A failed step stops playback so the loop does not wait on a segment that will not
            // arrive; the failure text stays up under the image.
            if (segment == null) playing.value = false }
    }
    // Playback loop. It restarts on any key change, including the frameIndex and segmentIndex
    // updates it causes itself, and each run animates at most one step.
    LaunchedEffect(entry.id, playing.value, speed.value, frameIndex.value, segmentIndex.value) {
        val segment = replaySegment.value
        // Does nothing while paused, while the segment for a new frame is still loading
        // (segmentIndex still lags behind frameIndex), or when that segment failed to load.
        if (!playing.value || segmentIndex.value != frameIndex.value || segment == null) return@LaunchedEffect
        // Real-time length of the step at speed 1, in milliseconds.
        val duration = BrushReplay70.durationMs(segment.first, segment.second)
        // The first frame time becomes the baseline, so the first tick adds only the time since
        // this run began and not any earlier gap.
        var last = withFrameNanos { it }
        // Each frame adds the elapsed nanoseconds converted to ms, times speed, divided by the
        // duration, capped at 1.0. For a 2000 ms step at speed 2, a 16 ms frame adds 16 × 2 / 2000
        // = 0.016, so the step completes in about 1 s.
        while (playing.value && revealFraction.value < 1.0) { withFrameNanos { now ->
            revealFraction.value = minOf(revealFraction.value + (now - last) / 1e6 * speed.value / duration, 1.0)
            last = now } }
        // A pause in mid-step keeps revealFraction where it stopped, so resuming continues the
        // same step; only a completed step moves on.
        if (!playing.value) return@LaunchedEffect
        // The end state of the step becomes the shown base, so the screen holds the completed
        // stroke while the next segment loads.
        replayBase.value = segment.second
        // At the last file playback stops with the final step fully drawn. Otherwise the next step
        // starts from 0.0, and bumping frameIndex triggers the loader and then this loop again.
        if (frameIndex.value >= brushFiles.value.lastIndex) playing.value = false else {
            revealFraction.value = 0.0; frameIndex.value++ }
    }
    // Picks what to render: the finished drawing outside replay; the current step drawn up to
    // revealFraction once its segment is loaded; or the last completed base while the segment
    // loads or after it failed.
    val replayDocument = when {
        frameIndex.value < 0 -> doc
        segmentIndex.value == frameIndex.value -> replaySegment.value?.let { BrushReplay70
            .frame(it.first, it.second, revealFraction.value) } ?: replayBase.value
        else -> replayBase.value
    }
    // Back pauses first, then steps back one frame (from 0 it goes to -1, the finished artwork),
    // and only after that leaves the preview.
    vm.platform?.HandleBack(true) { if (playing.value) playing.value = false
        else if (frameIndex.value >= 0) frameIndex.value-- else vm.previewEntry69 = null }
    val s = LocalStudio.current; val dark = vm.darkHome69
    val mt = vm.menuTheme; val homeTint = homeButtonColour(vm)
    // The original menu theme in light mode uses a fixed warm background; every other case takes
    // the workspace's home background.
    val wsBg = if (!dark && mt == HomeWorkspace.MenuTheme.Original) Color(0xFFF2EAE3) else vm.homeBackgroundColour()
    // Panel and line colours are the studio colours blended toward the home button tint, the line
    // much more strongly; the panel blend is lighter in dark mode.
    val wsPanel = lerp(s.panel, homeTint, if (dark) 0.10f else 0.14f)
    val wsButton = homeButtonSurface(homeTint, dark); val wsButtonFg = homeButtonInk(wsButton)
    val wsColors = ButtonDefaults.buttonColors(containerColor = wsButton, contentColor = wsButtonFg)
    val wsTextColors = ButtonDefaults.textButtonColors(contentColor = s.fg)
    val wsLine = lerp(s.line, homeTint, 0.54f)
    val wsRadius = if (mt == HomeWorkspace.MenuTheme.FrutigerAero) 8.dp else 18.dp
    val wsShape = RoundedCornerShape(wsRadius); val editMenu = remember(entry.id) { mutableStateOf(false) }
    Box(Modifier.fillMaxSize().background(wsBg), contentAlignment = Alignment.TopStart) {
        JournalBackdrop69(vm.homeWorkspace.palette(), vm.homeMotion68, Modifier.matchParentSize())
        Column(Modifier.fillMaxSize().systemBarsPadding().padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
            Row(Modifier.fillMaxWidth().clip(wsShape).background(wsPanel.copy(alpha = .96f))
                    .border(1.dp, wsLine, wsShape).heightIn(min = 56.dp).padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically) {
                StarIcon68(starText(lang, "Back to gallery", "Retour à la galerie", "Volver a galería"),
                    CyIcons.Back) { vm.previewEntry69 = null }
                Text(entry.name, Modifier.weight(1f), color = s.fg, fontSize = 18.sp,
                    fontWeight = if (mt == HomeWorkspace.MenuTheme.FrutigerAero) FontWeight.Bold else FontWeight.Normal,
                    fontFamily = when (mt) {
                        HomeWorkspace.MenuTheme.FrutigerAero -> aeroBubbleFont
                        HomeWorkspace.MenuTheme.JapaneseInk -> JournalScript69
                        else -> JournalDisplay69
                    }, maxLines = 2)
                // The Edit button anchors its dropdown; editMenuItems receives the same editMenu
                // state and closes the menu on each choice.
                Box { Button({ editMenu.value = true }, colors = wsColors) {
                    Icon(CyIcons.Pen, null, Modifier.size(18.dp)); Spacer(Modifier.width(6.dp))
                    Text(starText(lang, "Edit", "Modifier", "Editar")) }
                    DropdownMenu(editMenu.value, { editMenu.value = false }) {
                        editMenuItems(editMenu, vm, entry, lang)
                        DropdownMenuItem({ Text(stringResource(R.string.duplicate)) }, {
                            editMenu.value = false; vm.duplicateProject(entry.id, copyName)
                            // After duplicating, the preview switches to whichever project is
                            // first in vm.projects, or closes when that list is empty.
                            vm.previewEntry69 = vm.projects.firstOrNull()
                            vm.toast69(starText(lang, "A new copy is now in Gallery.", "Une nouvelle copie est dans la galerie.", "Hay una nueva copia en galería."))
                        }) }
                } }
            // The swipe gesture and its accessibility actions cover the whole image area.
            Box(Modifier.weight(1f).fillMaxWidth().then(swipe), contentAlignment = Alignment.Center) {
                // Only entry.id is the content key, so new replay frames of the same drawing
                // update in place without a transition, and a change of drawing slides by the sign
                // of the browse-index change. Moving to a later drawing gives movement 1: the new
                // image enters from a quarter width on the right and the old one leaves to the
                // left. With homeMotion68 off, or with no index change, the swap is instant.
                AnimatedContent(Triple(entry.id, browseIndex, replayDocument), Modifier.fillMaxSize()
                        .clipToBounds(), transitionSpec = {
                    val movement = (targetState.second).compareTo(initialState.second)
                    if (vm.homeMotion68 && movement != 0) {
                        (slideInHorizontally(tween(220,0,FastOutSlowInEasing)){ movement*it/4 } + fadeIn(tween(180), 0f)).togetherWith(
                            slideOutHorizontally(tween(220,0,FastOutSlowInEasing)){ -movement*it/4 } + fadeOut(tween(150), 0f))
                    } else EnterTransition.None togetherWith ExitTransition.None
                }, contentKey = { it.first }, label = "Gallery drawing slide") { (_, _, visibleDoc) -> Image(
                    renderComposite78(visibleDoc),
                    null, Modifier.padding(16.dp).fillMaxSize(), contentScale = ContentScale.Fit,
                    filterQuality = FilterQuality.None)
                }
                // Shown at the bottom of the image after a step failed to load; it clears when a
                // later step loads or another drawing is shown.
                if (replayFailed.value) Text(starText(lang, "This replay step could not load.",
                    "Cette étape ne peut pas être lue.", "No se pudo cargar este paso."), Modifier.align(Alignment.BottomCenter).padding(16.dp),
                    color = s.fg)
            }
            // Bottom control bar; the PNG report dialog and the notes dialog are composed inside
            // it.
            BoxWithConstraints(Modifier.fillMaxWidth().padding(top = 8.dp), contentAlignment = Alignment.BottomEnd) {
                Row(Modifier.fillMaxWidth().clip(wsShape)
                    .background(wsPanel.copy(alpha = .96f)).border(1.dp, wsLine, wsShape)
                    .padding(8.dp).navigationBarsPadding(), horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    // Opens the drawing picker dialog defined above.
                    TextButton({ drawings.value = true }, colors = wsTextColors) {
                        Text(starText(lang, "Select a drawing", "Choisir un dessin", "Elegir un dibujo"), maxLines = 1) }
                    // Starting playback from the finished drawing, or after the last step has played out,
                    // rewinds to the first recorded step
                    TextButton({ if (frameIndex.value < 0 || !playing.value && frameIndex.value >= brushFiles.value.lastIndex
                            && revealFraction.value >= 1.0) { revealFraction.value = 0.0; frameIndex.value = 0 }
                            // The button stays disabled until at least one brush file is known, so
                            // playback cannot start on an empty journal.
                            playing.value = !playing.value }, enabled = brushFiles.value.isNotEmpty(),
                        colors = wsTextColors) {
                        Text(if (playing.value) starText(lang, "Pause", "Pause", "Pausa")
                            else starText(lang, "Replay", "Rejouer", "Repetir"), maxLines = 1) }
                    // The Cy button opens the same notes dialog as the Notes icon.
                    Box(Modifier.weight(1f)) { Button({ explanation.value = true }, Modifier.fillMaxWidth(),
                        colors = wsColors, contentPadding = PaddingValues(11.dp)) {
                        Icon(CyIcons.Globe, null, Modifier.size(14.dp)); Spacer(Modifier.width(6.dp))
                        Text("Cy", maxLines = 1) }; DrawingLanguageTip69(lang) }
                    // The id is stored before launching so the picker callback can find the
                    // project; the suggested file name comes from ExportFlow for the PNG kind.
                    Box(Modifier.weight(1f)) { Button({ pendingPng = entry.id
                            saveRaster.launch(ExportFlow.fileName(doc, ExportKind.Png)) },
                        Modifier.fillMaxWidth(), enabled = !pngBusy.value, colors = wsColors,
                        contentPadding = PaddingValues(11.dp)) {
                        // While a save runs the button is disabled and shows a small spinner
                        // beside its label.
                        if (pngBusy.value) CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                        Text(starText(lang, "PNG", "PNG", "PNG"), maxLines = 1) }
                        DrawingLanguageTip69(lang) }
                    // The icon switches to a check once the loaded journal reports at least one
                    // recorded frame.
                    Box { StarIcon68(starText(lang, "Notes", "Notes", "Notas"),
                        if (journal.value.frames > 0) CyIcons.Check else CyIcons.Story)
                        { explanation.value = true }; DrawingLanguageTip69(lang) } }
                // Result dialog of a save: Done after the success text, Cancel after a failure;
                // either the button or dismissal clears the report.
                pngReport.value?.let { report -> AlertDialog({ pngReport.value = null }, confirmButton = {
                    TextButton({ pngReport.value = null }) { Text(if (report == pngDone)
                        starText(lang, "Done", "Terminé", "Hecho") else starText(lang, "Cancel", "Annuler", "Cancelar")) } },
                    title = { Text(starText(lang, "PNG export", "Export PNG", "Exportar PNG")) }, text = { Text(report) }) }
                // The notes dialog reads its own journal info rather than the state loaded above.
                if (explanation.value) DrawingExplanation69(vm, entry, doc, lang) { explanation.value = false }
            }
        }
    }
}

/**
 * Entries of a project's edit menu: open the project's canvas, or open the
 * rename dialog for its info. Each entry closes the menu first.
 */
@Composable
private fun ColumnScope.editMenuItems(
    editMenu: MutableState<Boolean>,
    vm: EditorViewModel,
    entry: ProjectLibrary.Entry,
    lang: String,
) {
    // Each click lambda is remembered per menu state, view model and entry, so it is recreated
    // only when one of these changes.
    DropdownMenuItem(
        text = { Text(starText(lang, "Edit Canvas", "Modifier la toile", "Editar lienzo")) },
        onClick = remember(editMenu, vm, entry) { {
            editMenu.value = false
            vm.openProject(entry.id)
        } },
        leadingIcon = { Icon(Icons.Default.Edit, contentDescription = null) },
    )
    DropdownMenuItem(
        text = { Text(starText(lang, "Edit Info", "Modifier les infos", "Editar información")) },
        onClick = remember(editMenu, vm, entry) { {
            editMenu.value = false
            // The rename dialog opens with the entry's id and current name.
            vm.dialog = Dialog.Rename(entry.id, entry.name)
        } },
        leadingIcon = { Icon(Icons.Default.Info, contentDescription = null) },
    )
}

/** The drawing at time 0 as an image, its longer side at most 2048 px. */
private fun renderComposite78(doc: Document): ImageBitmap {
    // Downscale factor for display: an artboard of 4096 × 1024 gives 2048 / 4096 = 0.5, while 1000
    // × 800 gives 2.048, which is clamped to 1.0, so small drawings are not upscaled here.
    val scale = min(1.0, 2048.0 / max(doc.artboard.width, doc.artboard.height)).toFloat()
    // Evaluates the document's animation at time 0 and renders that state at the chosen scale.
    return SceneRenderer.renderBitmap(doc, Evaluator().evaluate(doc, 0L), scale, false).asImageBitmap()
}

/** Writes the drawing at time 0 and artboard size as a PNG to [uri]; null when written, else the failure text. */
private fun betterPng77Write(context: Context, uri: Uri, doc: Document): String? {
    // Uses the export evaluation at time 0 and renders at scale 1, so the PNG has the artboard's
    // full pixel size.
    val bitmap = SceneRenderer.renderBitmap(doc, Evaluator().evaluate(doc, 0L, Purpose.Export), 1f, false)
    // When the resolver returns no stream, the failure text is returned instead of an exception
    // being thrown.
    val out = context.contentResolver.openOutputStream(uri) ?: return context.getString(R.string.export_failed)
    // use closes the stream whether compress succeeds, fails or throws, and a false result becomes
    // the failure text. Exceptions propagate to the callers, which wrap this call in runCatching.
    return out.use { if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)) null else context.getString(R.string.export_failed) }
}

/** The language the preview's texts are in, as a small badge in the button's corner. */
@Composable
private fun BoxScope.DrawingLanguageTip69(lang: String) {
    // Uppercases the language code and pins it as a small light badge to the top-right corner of
    // the enclosing box.
    Text(lang.uppercase(), Modifier.align(Alignment.TopEnd).background(Color.White.copy(alpha = .85f), RoundedCornerShape(6.dp))
        .padding(horizontal = 4.dp), color = Color(0xFF302344), fontSize = 9.sp)
}

/** How the drawing was made: its active drawing time and what the speedpaint recording holds. */
@Composable
private fun DrawingExplanation69(vm: EditorViewModel, entry: ProjectLibrary.Entry, doc: Document, lang: String, onDismiss: () -> Unit) {
    // Journal info is read directly on the composing thread and cached per entry.id, so it is read
    // once each time the dialog enters composition.
    val info = remember(entry.id) { vm.drawingJournal69.info(entry.id) }
    AlertDialog(onDismissRequest = onDismiss,
        confirmButton = { TextButton(onDismiss) { Text(starText(lang, "Close", "Fermer", "Cerrar")) } },
        title = { Text(doc.name) },
        text = { Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Minutes are not wrapped into hours, so 3,723,000 ms shows as 62:03.
            Text(starText(lang, "Active drawing time", "Temps de dessin actif", "Tiempo de dibujo activo") + " · " +
                "%d:%02d".format(info.activeMs / 1000 / 60, info.activeMs / 1000 % 60))
            // Fewer than two frames counts as no recording yet; otherwise the text reports ready,
            // with a suffix when the journal marks its limit as reached.
            Text(if (info.frames < 2) starText(lang,
                "Speedpaint starts recording your next edits. No earlier recording is available.",
                "Le speedpaint enregistre tes prochaines modifications. Aucun enregistrement antérieur.",
                "Speedpaint grabará tus próximas ediciones. No hay una grabación anterior.")
                else starText(lang, "Speedpaint ready", "Speedpaint prêt", "Speedpaint listo") +
                    if (info.full) starText(lang, " · recording limit reached", " · limite atteinte", " · límite alcanzado") else "")
        } })
}

/**
 * Playback controls of the drawing preview: play/pause, jump to the finished
 * artwork and cycle the playback speed.
 */
@Composable
private fun DrawingPreviewControls(
    playing: MutableState<Boolean>,
    index: MutableState<Int>,
    files: MutableState<List<File>>,
    fraction: MutableState<Double>,
    primary: ButtonColors,
    secondary: ButtonColors,
    speed: MutableState<Int>,
    lang: String,
) {
    // Play toggles playback. Unlike the main Replay button, starting from here restarts whenever
    // the last file is reached, however far that step was revealed: with five files, index 4
    // restarts at 0 with fraction 0.0.
    Button(
        onClick = {
            if (playing.value) {
                playing.value = false
            } else {
                // Start over from the first frame when no frame or the last frame is shown.
                if (index.value < 0 || index.value >= files.value.lastIndex) {
                    fraction.value = 0.0
                    index.value = 0
                }
                playing.value = true
            }
        },
        colors = primary,
    ) {
        playButtonContent(lang, playing)
    }
    // An index of -1 shows the finished artwork instead of a history frame.
    TextButton(
        onClick = {
            playing.value = false
            index.value = -1
        },
        colors = secondary,
    ) {
        Text(starText(lang, "Artwork", "Dessin", "Dibujo"))
    }
    // Cycles the speed 1× → 2× → 4× → 1×.
    TextButton(
        onClick = {
            speed.value = if (speed.value == 4) 1 else speed.value * 2
        },
        colors = secondary,
    ) {
        Text("${speed.value}\u00d7")
    }
}

/**
 * Content of the play button: a pause icon and label while playing, a play icon with the
 * Speedpaint label otherwise; it reads playing.value, so it recomposes when that value changes.
 */
@Composable
private fun RowScope.playButtonContent(
    lang: String,
    playing: MutableState<Boolean>,
) {
    Icon(
        if (playing.value) CyIcons.Pause else CyIcons.Play,
        null,
        Modifier.size(18.dp),
    )
    androidx.compose.foundation.layout.Spacer(Modifier.width(6.dp))
    Text(
        if (playing.value) {
            starText(lang, "Pause", "Pause", "Pausa")
        } else {
            "Speedpaint"
        },
    )
}

/**
 * Compact text button with an icon and a label and tight horizontal padding; each entry of the
 * drawing action row is built from it.
 */
@Composable
private fun PreviewAction(
    icon: ImageVector,
    label: String,
    colors: ButtonColors,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    TextButton(
        onClick = onClick,
        enabled = enabled,
        colors = colors,
        contentPadding = PaddingValues(horizontal = 6.dp),
    ) {
        Icon(icon, null, Modifier.size(18.dp))
        androidx.compose.foundation.layout.Spacer(Modifier.width(5.dp))
        Text(label)
    }
}

/**
 * Control panel that picks its layout from the available width. It reads the shared state holders
 * through delegates, writes index, fraction and playing from its slider, and hands the same
 * holders to the action rows, so every control acts on one replay state.
 */
@Composable
private fun BoxWithConstraintsScope.drawingPreviewBody(
    shape: RoundedCornerShape,
    panel: Color,
    rim: Color,
    s: Studio,
    lang: String,
    infoState: MutableState<DrawingJournal69.Info>,
    filesState: MutableState<List<File>>,
    entry: ProjectLibrary.Entry,
    original: Document,
    vm: EditorViewModel,
    context: Context,
    scope: CoroutineScope,
    saveImage: ManagedActivityResultLauncher<String, Uri?>,
    failedMessage: String,
    savedMessage: String,
    choosingDrawingState: MutableState<Boolean>,
    preparingImageState: MutableState<Boolean>,
    imageMessageState: MutableState<String?>,
    playingState: MutableState<Boolean>,
    indexState: MutableState<Int>,
    fractionState: MutableState<Double>,
    showExplanationState: MutableState<Boolean>,
    pendingExportIdState: MutableState<String?>,
    primary: ButtonColors,
    secondary: ButtonColors,
    speedState: MutableState<Int>,
) {
    val info by infoState
    val files by filesState
    var index by indexState
    var fraction by fractionState
    var playing by playingState
    val showExplanation by showExplanationState
    val imageMessage by imageMessageState

    // Two panels side by side from 560dp up, otherwise one stacked panel.
    val wide = maxWidth >= 560.dp
    if (wide) {
        Row(
            modifier = Modifier
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            // Left panel: active drawing time, file actions and the last image message.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clip(shape)
                    .background(panel.copy(0.97f))
                    .border(1.dp, rim, shape)
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = starText(lang, "Active drawing time", "Temps de dessin actif", "Tiempo de dibujo activo") + " · " + ("%d:%02d".format(
                        info.activeMs / 1000 / 60,
                        info.activeMs / 1000 % 60
                    )),
                    color = s.fg2,
                    fontSize = 11.sp,
                )
                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    DrawingActions(
                        secondary = secondary,
                        entry = entry,
                        doc = original,
                        vm = vm,
                        context = context,
                        scope = scope,
                        saveImage = saveImage,
                        lang = lang,
                        failedMessage = failedMessage,
                        doneMessage = savedMessage,
                        choosingDrawing = choosingDrawingState,
                        preparingImage = preparingImageState,
                        imageMessage = imageMessageState,
                        pendingExportId = pendingExportIdState,
                    )
                }
                imageMessage?.let { Text(it, color = s.fg, fontSize = 12.sp) }
            }
            // Right panel: playback controls, or an explanation row when there is nothing to
            // replay.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clip(shape)
                    .background(panel.copy(0.97f))
                    .border(1.dp, rim, shape)
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // With fewer than two brush files there is nothing to replay, so the audit row and
                // its optional explanation replace the playback controls. Past this branch
                // files.lastIndex is at least 1, so the divisions by it below never divide by
                // zero.
                if (files.size < 2) {
                    FlowRow(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.End,
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        AuditActions(
                            primary = primary,
                            showExplanation = showExplanationState,
                            secondary = secondary,
                            lang = lang,
                        )
                    }
                    if (showExplanation) Text(
                        starText(
                            lang,
                            "Speedpaint starts recording your next edits. No earlier recording is available.",
                            "Le speedpaint enregistre tes prochaines modifications. Aucun enregistrement antérieur.",
                            "Speedpaint grabará tus próximas ediciones. No hay una grabación anterior."
                        ),
                        color = s.fg2,
                        fontSize = 12.sp
                    )
                } else {
                    FlowRow(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.End,
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        ArtworkActions(
                            playing = playingState,
                            index = indexState,
                            files = filesState,
                            fraction = fractionState,
                            primary = primary,
                            secondary = secondary,
                            speed = speedState,
                            lang = lang,
                        )
                    }
                    // Slider position is index + fraction - 1, clamped at 0. Index 3 at fraction
                    // 0.5 shows 2.5, and dragging to 2.5 maps back to index 3 with fraction 0.5.
                    // Dragging to lastIndex gives index lastIndex with fraction 1.0 rather than a
                    // further index. Any drag pauses playback.
                    if (index >= 0) Slider(
                        value = (index.coerceAtLeast(0) + fraction.toFloat() - 1f).coerceAtLeast(0f),
                        valueRange = 0f..files.lastIndex.toFloat(),
                        onValueChange = { value ->
                            playing = false
                            val clamped = value.coerceAtLeast(0f)
                            index = (clamped.toInt() + 1).coerceAtMost(files.lastIndex)
                            fraction = if (index == files.lastIndex && clamped >= files.lastIndex) 1.0 else (clamped - clamped.toInt()).toDouble()
                        },
                        colors = SliderDefaults.colors(thumbColor = s.fg, activeTrackColor = rim),
                    )
                    // The percentage uses the slider's position: index 3, fraction 0.5 and
                    // lastIndex 4 give 2.5 / 4, and toInt truncates the result to 62%.
                    Text(
                        (if (index < 0) starText(
                            lang,
                            "Speedpaint ready",
                            "Speedpaint prêt",
                            "Speedpaint listo"
                        ) else starText(
                            lang,
                            "Drawing process",
                            "Processus de dessin",
                            "Proceso de dibujo"
                        ) + " · " + (((index + fraction - 1).coerceAtLeast(0.0) / files.lastIndex) * 100).toInt() + "%") + if (info.full) starText(
                            lang,
                            " · recording limit reached",
                            " · limite atteinte",
                            " · límite alcanzado"
                        ) else "",
                        color = s.fg2,
                        fontSize = 11.sp,
                    )
                }
            }
        }
    } else {
        // The narrow layout stacks the same pieces in a single panel: time, file actions, message,
        // then audit or playback controls.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(shape)
                .background(panel.copy(0.97f))
                .border(1.dp, rim, shape)
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = starText(lang, "Active drawing time", "Temps de dessin actif", "Tiempo de dibujo activo") + " · " + ("%d:%02d".format(
                    info.activeMs / 1000 / 60,
                    info.activeMs / 1000 % 60
                )),
                color = s.fg2,
                fontSize = 11.sp,
            )
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                DrawingActions(
                    secondary = secondary,
                    entry = entry,
                    doc = original,
                    vm = vm,
                    context = context,
                    scope = scope,
                    saveImage = saveImage,
                    lang = lang,
                    failedMessage = failedMessage,
                    doneMessage = savedMessage,
                    choosingDrawing = choosingDrawingState,
                    preparingImage = preparingImageState,
                    imageMessage = imageMessageState,
                    pendingExportId = pendingExportIdState,
                )
            }
            imageMessage?.let { Text(it, color = s.fg, fontSize = 12.sp) }
            if (files.size < 2) {
                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    AuditActions(
                        primary = primary,
                        showExplanation = showExplanationState,
                        secondary = secondary,
                        lang = lang,
                    )
                }
                if (showExplanation) Text(
                    starText(
                        lang,
                        "Speedpaint starts recording your next edits. No earlier recording is available.",
                        "Le speedpaint enregistre tes prochaines modifications. Aucun enregistrement antérieur.",
                        "Speedpaint grabará tus próximas ediciones. No hay una grabación anterior."
                    ),
                    color = s.fg2,
                    fontSize = 12.sp
                )
            } else {
                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    ArtworkActions(
                        playing = playingState,
                        index = indexState,
                        files = filesState,
                        fraction = fractionState,
                        primary = primary,
                        secondary = secondary,
                        speed = speedState,
                        lang = lang,
                    )
                }
                // Same mapping as the wide slider: the position is index + fraction - 1, clamped
                // at 0, and dragging pauses playback.
                if (index >= 0) Slider(
                    value = (index.coerceAtLeast(0) + fraction.toFloat() - 1f).coerceAtLeast(0f),
                    valueRange = 0f..files.lastIndex.toFloat(),
                    onValueChange = { value ->
                        playing = false
                        val clamped = value.coerceAtLeast(0f)
                        index = (clamped.toInt() + 1).coerceAtMost(files.lastIndex)
                        fraction = if (index == files.lastIndex && clamped >= files.lastIndex) 1.0 else (clamped - clamped.toInt()).toDouble()
                    },
                    colors = SliderDefaults.colors(thumbColor = s.fg, activeTrackColor = rim),
                )
                // Same label as the wide layout, with the percentage truncated and the limit
                // suffix added when the journal is full.
                Text(
                    (if (index < 0) starText(
                        lang,
                        "Speedpaint ready",
                        "Speedpaint prêt",
                        "Speedpaint listo"
                    ) else starText(
                        lang,
                        "Drawing process",
                        "Processus de dessin",
                        "Proceso de dibujo"
                    ) + " · " + (((index + fraction - 1).coerceAtLeast(0.0) / files.lastIndex) * 100).toInt() + "%") + if (info.full) starText(
                        lang,
                        " · recording limit reached",
                        " · limite atteinte",
                        " · límite alcanzado"
                    ) else "",
                    color = s.fg2,
                    fontSize = 11.sp,
                )
            }
        }
    }
}

/**
 * File actions for the drawing: Export saves through the picker launcher, Select opens the drawing
 * chooser, and Share writes to the cache and shares. Export and Share are disabled while an image
 * is being prepared or an export id is pending.
 */
@Composable
private fun FlowRowScope.DrawingActions(
    doc: Document,
    lang: String,
    secondary: ButtonColors,
    pendingExportId: MutableState<String?>,
    entry: ProjectLibrary.Entry,
    saveImage: ManagedActivityResultLauncher<String, Uri?>,
    imageMessage: MutableState<String?>,
    failedMessage: String,
    scope: CoroutineScope,
    context: Context,
    vm: EditorViewModel,
    doneMessage: String,
    preparingImage: MutableState<Boolean>,
    choosingDrawing: MutableState<Boolean>,
) {
    // Export: remember which entry is being saved, then ask for a PNG target file.
    PreviewAction(
        icon = CyIcons.Export,
        label = lang.starText("Export", "Exporter", "Exportar"),
        colors = secondary,
        enabled = !preparingImage.value && pendingExportId.value == null,
        onClick = {
            pendingExportId.value = entry.id
            try {
                // If launching throws, for example when no activity can create the document, the
                // pending id is cleared so both buttons enable again, and the failure message is
                // shown.
                saveImage.launch(ExportFlow.fileName(doc, ExportKind.Png))
            } catch (_: Exception) {
                pendingExportId.value = null
                imageMessage.value = failedMessage
            }
        },
    )
    PreviewAction(
        icon = CyIcons.Select,
        label = lang.starText("Select", "Choisir", "Elegir"),
        colors = secondary,
        onClick = { choosingDrawing.value = true },
    )
    // Share passes no uri, so outputImage writes into the cache exports folder and hands that file
    // to the platform share.
    PreviewAction(
        icon = CyIcons.Export,
        label = lang.starText("Share", "Partager", "Compartir"),
        colors = secondary,
        enabled = !preparingImage.value && pendingExportId.value == null,
        onClick = {
            outputImage(
                scope = scope,
                busy = preparingImage,
                message = imageMessage,
                context = context,
                doneMessage = doneMessage,
                failedMessage = failedMessage,
                vm = vm,
                doc = doc,
                uri = null,
            )
        },
    )
}

/**
 * Row shown when no replay exists; Why? toggles the explanation text that the panel body shows
 * beneath this row.
 */
@Composable
private fun FlowRowScope.AuditActions(
    showExplanation: MutableState<Boolean>,
    primary: ButtonColors,
    secondary: ButtonColors,
    lang: String,
) {
    Button(
        onClick = {},
        enabled = false,
        colors = primary,
    ) {
        Text("GIF")
    }
    TextButton(
        onClick = { showExplanation.value = !showExplanation.value },
        colors = secondary,
    ) {
        Text(lang.starText("Why?", "Pourquoi ?", "¿Por qué?"))
    }
}

/**
 * Playback row for the panel body: Play or Pause toggles playback, Artwork stops it and sets index
 * -1 to show the finished artwork, and the last button cycles the speed.
 */
@Composable
private fun FlowRowScope.ArtworkActions(
    playing: MutableState<Boolean>,
    index: MutableState<Int>,
    files: MutableState<List<File>>,
    fraction: MutableState<Double>,
    primary: ButtonColors,
    secondary: ButtonColors,
    speed: MutableState<Int>,
    lang: String,
) {
    Button(
        onClick = {
            if (playing.value) {
                playing.value = false
            } else {
                // Restart from the first frame when playback is stopped or has reached the end.
                if (index.value < 0 || index.value >= files.value.lastIndex) {
                    fraction.value = 0.0
                    index.value = 0
                }
                playing.value = true
            }
        },
        colors = primary,
    ) {
        Text(
            if (playing.value) lang.starText("Pause", "Pause", "Pausa")
            else lang.starText("Play", "Lire", "Reproducir")
        )
    }
    TextButton(
        onClick = {
            playing.value = false
            index.value = -1
        },
        colors = secondary,
    ) {
        Text(lang.starText("Artwork", "Dessin", "Dibujo"))
    }
    // Cycles the playback speed through 1×, 2× and 4×.
    TextButton(
        onClick = { speed.value = if (speed.value == 4) 1 else speed.value * 2 },
        colors = secondary,
    ) {
        Text("${speed.value}×")
    }
}

/**
 * Receiver form of starText that takes the language as the receiver, so lang.starText(en, fr, es)
 * is the same as starText(lang, en, fr, es).
 */
private fun String.starText(en: String, fr: String, es: String): String = starText(this, en, fr, es)

/**
 * Writes [doc] as a PNG to [uri], or shares it from the export cache when [uri] is null. [busy]
 * is held while it runs; [message] tells a saved or failed outcome (none after a share).
 */
private fun outputImage(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    context: Context,
    doneMessage: String,
    failedMessage: String,
    vm: EditorViewModel,
    doc: Document,
    uri: Uri?,
) {
    // busy is set before the coroutine starts, so the calling buttons disable on this same click;
    // it is cleared after the outcome message is set.
    busy.value = true
    message.value = null
    scope.launch {
        // Sharing needs a real file, so with no uri the PNG goes to an exports folder in the app
        // cache, created when missing and named by ExportFlow; a given uri needs no file.
        val file = if (uri == null) File(File(context.cacheDir, "exports").apply { mkdirs() }, ExportFlow.fileName(doc, ExportKind.Png)) else null
        // written is true only when the writer returned null; both a failure text and any thrown
        // exception count as false.
        val written = runCatching { withContext(Dispatchers.IO) { betterPng77Write(context, uri ?: Uri.fromFile(file), doc) == null } }.getOrDefault(false)
        // Only a written cache file is shared, with the PNG MIME type; nothing is shared when
        // vm.platform is null.
        if (written && file != null) vm.platform?.share(file, ExportKind.Png.mime)
        // A failure shows failedMessage, a save to a uri shows doneMessage, and a share leaves the
        // message cleared.
        message.value = if (!written) failedMessage else if (file == null) doneMessage else null
        busy.value = false
    }
}
