/*
 * Builds the project gallery screen: a header with a menu button, then an adaptive grid that holds
 * a title, a "new project" card, a sample-project card, one card per saved project and a learning
 * entry, with a floating menu sheet, a message toast and the project dialogs layered on top.
 * Project cards draw live previews through Thumbnail, which re-evaluates a document's scene in a
 * coroutine whenever the requested time changes. Card taps and menu actions call the view model,
 * which owns the project list, the open dialog and the pending message that this screen reads back
 * on recomposition.
 */
package app.zenveto.studio.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.zenveto.core.anim.EvaluatedScene
import app.zenveto.core.doc.Document
import app.zenveto.core.doc.ProjectLibrary
import app.zenveto.core.sample.SampleProjects
import app.zenveto.studio.R

import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.sync.Semaphore

/**
 * A semaphore with two permits, so at most two holders run at once. It is internal and shared
 * across the module rather than created per thumbnail.
 */
internal val thumbnailSlots = Semaphore(2)

@Composable
fun GalleryScreen(vm: EditorViewModel, onLanguage: (String) -> Unit, currentLanguage: String) {
    // Returning early here replaces the whole gallery, including its toast and dialogs, while
    // learning is open.
    if (vm.learningOpen) {
        PicoLearningScreen(vm, currentLanguage)
        return
    }
    val studio = LocalStudio.current
    // Keyed on Unit, so the project list is refreshed once each time the gallery enters
    // composition, not on every recomposition.
    LaunchedEffect(Unit) { vm.refreshProjects() }
    var menuOpen by remember { mutableStateOf(false) }
    BoxWithConstraints(
        Modifier.fillMaxSize().background(studio.chrome).systemBarsPadding(),
    ) {
        // Caps the menu sheet so it fits below the header. For example, 600dp of height gives
        // 528dp, and anything under 152dp is held at the 80dp floor.
        val menuHeight = (maxHeight - 72.dp).coerceAtLeast(80.dp)
        Column(Modifier.fillMaxSize()) {
            Row(
                Modifier.fillMaxWidth().heightIn(min = 86.dp).padding(horizontal = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Image(
                    painter = painterResource(R.drawable.zenveto_logo),
                    contentDescription = null,
                    modifier = Modifier.width(120.dp).height(44.dp),
                )
                Spacer(Modifier.width(10.dp))
                Text(stringResource(R.string.projects), Modifier.weight(1f), color = studio.fg, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                BarButton(CyIcons.Menu, stringResource(R.string.menu), false, true, menuOpen, "menu", false) { menuOpen = !menuOpen }
            }
            // Adaptive cells fit as many columns of at least 156dp as the width allows, so a
            // 360dp-wide grid with 32dp of padding and 12dp gaps gets 2 columns.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(156.dp),
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentPadding = PaddingValues(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                item(span = { GridItemSpan(maxLineSpan) }) {
                    Text(
                        stringResource(R.string.gallery_title),
                        Modifier.padding(top = 4.dp, bottom = 4.dp),
                        color = studio.fg,
                        fontSize = 24.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                item {
                    StartCard(
                        title = stringResource(R.string.new_project_title),
                        sub = stringResource(R.string.new_sub),
                        accent = studio.create,
                        preview = null,
                        onClick = { vm.dialog = Dialog.NewProject },
                    )
                }
                item {
                    // Remembered so the sample document is built once for this item, not on every
                    // recomposition of the card.
                    val document = remember { SampleProjects.cup() }
                    StartCard(
                        title = stringResource(R.string.example_title),
                        sub = stringResource(R.string.example_sub),
                        accent = studio.animate,
                        preview = document,
                        onClick = { vm.openSample() },
                    )
                }
                if (vm.projects.isEmpty()) {
                    item(span = { GridItemSpan(maxLineSpan) }) {
                        Text(stringResource(R.string.no_projects), Modifier.padding(top = 12.dp), color = studio.fg2, fontSize = 14.sp)
                    }
                }
                // Keying by id keeps each card's remembered state, such as its open actions menu
                // and loaded thumbnail, attached to the same project when the list reorders or
                // changes.
                items(vm.projects, key = { it.id }) { project -> ProjectCard(vm, project) }
                item(span = { GridItemSpan(maxLineSpan) }) { PicoLearningEntry(vm, currentLanguage) }
            }
        }
        // The sheet, toast and dialogs come after the Column inside the Box, so they draw above
        // the grid.
        if (menuOpen) {
            FloatingSheet(Modifier.align(Alignment.TopEnd).padding(top = 56.dp, end = 8.dp).width(320.dp).heightIn(max = menuHeight)) {
                InspectorFrame(stringResource(R.string.menu), null, onClose = { menuOpen = false }) { MenuPanel(vm, null, onLanguage, currentLanguage) }
            }
        }
        MessageToast(vm, Modifier.align(Alignment.BottomCenter).padding(16.dp))
        ProjectDialogs(vm)
    }
}

@Composable
private fun StartCard(title: String, sub: String, accent: Color, preview: Document?, onClick: () -> Unit) {
    val studio = LocalStudio.current
    // The title and subtitle are joined into one label for the whole control.
    ArtControl("$title · $sub", Modifier.fillMaxWidth().heightIn(min = 148.dp), onClick = onClick) {
        Column(Modifier.fillMaxWidth().padding(10.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(5.dp)) {
            // Cards without a preview document show the new_project art instead of a rendered
            // thumbnail.
            if (preview != null) Thumbnail(preview, Modifier.size(60.dp).clip(RoundedCornerShape(8.dp)))
            else ArtImage("new_project", Modifier.size(60.dp))
            Text(title, color = studio.fg, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Text(sub, color = studio.fg2, fontSize = 11.sp, textAlign = TextAlign.Center, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
    }
}

/** A project card in the journal home's gallery frame for the menu theme (a Gyaru print or a tinted border). */
@Composable
internal fun ProjectCard(vm: EditorViewModel, e: ProjectLibrary.Entry, highlighted: Boolean, inkBamboo: Boolean, frutigerFrame: Boolean, gyaruPrint: GyaruPrint?, forestCherry: Boolean, animationGallery: Boolean) {
    // Only one frame colour applies, chosen by the first true flag in this order, so a card that
    // is both highlighted and inkBamboo gets the highlighted colour. When every flag is false, no
    // border is added.
    val frame = when { highlighted -> Color(0xFFE9B872); inkBamboo -> Color(0xFF5E7A4B); frutigerFrame -> Color(0xFF7FD0F5); forestCherry -> Color(0xFFF2A7B8); else -> null }
    val shape = RoundedCornerShape(19.dp)
    // The modifiers apply in order: the clip, then the optional print trim with 5dp inset, then
    // the optional 3dp border with a further 3dp inset, so the inner card sits inside both
    // decorations.
    Box(
        Modifier.clip(shape)
            .then(if (gyaruPrint != null) Modifier.gyaruTrim(homeButtonColour(vm), gyaruPrint).padding(5.dp) else Modifier)
            .then(if (frame != null) Modifier.border(3.dp, frame, shape).padding(3.dp) else Modifier),
    ) { ProjectCard(vm, e) }
}

@Composable
private fun ProjectCard(vm: EditorViewModel, e: ProjectLibrary.Entry) {
    val studio = LocalStudio.current
    var actionsOpen by remember { mutableStateOf(false) }
    // Resolved during composition because stringResource can only be called from a composable, not
    // from the duplicate action's click lambda.
    val copyName = stringResource(R.string.copy_name, e.name)
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(studio.panel)
            .border(1.dp, studio.line, RoundedCornerShape(16.dp))
            .clickable(enabled = e.doc != null, role = Role.Button) { vm.openProject(e.id) },
    ) {
        Box(Modifier.fillMaxWidth().aspectRatio(4f / 3f).background(studio.work), contentAlignment = Alignment.Center) {
            val doc = e.doc
            if (doc != null) Thumbnail(doc, Modifier.fillMaxSize()) else Text(stringResource(R.string.newer_version), Modifier.padding(12.dp), color = studio.fg2, fontSize = 12.sp)
        }
        Text(
            e.name,
            Modifier.fillMaxWidth().padding(start = 12.dp, top = 8.dp, end = 12.dp),
            color = studio.fg,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 2,
            minLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        Row(Modifier.padding(start = 12.dp, top = 4.dp, bottom = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(editedLabel(e.modifiedMs), color = studio.muted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            Box(contentAlignment = Alignment.TopStart) {
                ArtControl(
                    stringResource(R.string.project_actions),
                    Modifier.width(64.dp),
                    selected = actionsOpen,
                    captionLabel = stringResource(R.string.project_actions_short),
                    onClick = { actionsOpen = true },
                ) { ArtImage("menu", Modifier.size(24.dp)) }
                DropdownMenu(expanded = actionsOpen, onDismissRequest = { actionsOpen = false }) {
                    // Rename and duplicate are offered only for entries whose document loaded,
                    // while delete is always available.
                    if (e.doc != null) {
                        // Each action closes the dropdown before calling the view model.
                        Action(stringResource(R.string.rename), CyIcons.Rename, artName = "rename") { actionsOpen = false; vm.dialog = Dialog.Rename(e.id, e.name) }
                        Action(stringResource(R.string.duplicate), CyIcons.Duplicate, artName = "duplicate_project") { actionsOpen = false; vm.duplicateProject(e.id, copyName) }
                    }
                    Action(stringResource(R.string.delete), CyIcons.Trash, artName = "delete_project") { actionsOpen = false; vm.deleteProject(e.id) }
                }
            }
        }
    }
}

@Composable
fun Thumbnail(doc: Document, modifier: Modifier, timeUs: Long = 0) {
    // Not keyed on doc, so the same evaluator is reused when the document changes, while scene and
    // failed are reset by their doc key.
    val evaluator = remember { ThumbnailEvaluator() }
    var scene by remember(doc) { mutableStateOf<EvaluatedScene?>(null) }
    var failed by remember(doc) { mutableStateOf(false) }
    // Lets the running effect read the newest timeUs without restarting, because the effect
    // restarts only when doc changes.
    val currentTime = rememberUpdatedState(timeUs)
    LaunchedEffect(doc) {
        // conflate drops times that arrive while an evaluation is running, so only the latest
        // pending time is evaluated next.
        snapshotFlow { currentTime.value }.conflate().collect {
            // Each failure is caught here, so one bad document marks only its own thumbnail and
            // the collector keeps running. The evaluator takes the shared slot itself.
            val next = runCatching { evaluator.evaluate(doc, it) }
            next.onSuccess {
                scene = it
                failed = false
            }.onFailure { failed = true }
        }
    }
    val loaded = scene
    if (loaded == null) {
        Box(modifier, contentAlignment = Alignment.Center) {
            if (failed) Text(stringResource(R.string.preview_unavailable), fontSize = 12.sp) else CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
        }
        return
    }
    Canvas(modifier) {
        // Scales the artboard to 86% of the largest fit. For a 160x120 canvas and an 800x600
        // artboard, both ratios are 0.2, so k is 0.172, and the centring offsets are 11.2 and 8.4.
        val k = (0.86f * minOf(size.width / doc.artboard.width, size.height / doc.artboard.height)).toFloat()
        val dx = ((size.width - doc.artboard.width * k) / 2).toFloat()
        val dy = ((size.height - doc.artboard.height * k) / 2).toFloat()
        // Clipping keeps any drawing that goes past the artboard inside the thumbnail's bounds.
        clipRect {
            withTransform({ translate(dx, dy); scale(k, k, Offset.Zero) }) {
                SceneRenderer.draw(drawContext.canvas.nativeCanvas, doc, loaded, false, 0)
            }
        }
    }
}

@Composable
internal fun editedLabel(ms: Long): String {
    // Future timestamps are clamped to zero, so they read as edited now. The label is computed
    // only during composition and does not update on its own as time passes.
    val mins = ((System.currentTimeMillis() - ms) / 60000).coerceAtLeast(0)
    return when {
        mins < 1 -> stringResource(R.string.edited_now)
        mins < 60 -> stringResource(R.string.edited_min, mins.toInt())
        // Hours are used up to 48 hours, so 1500 minutes reads as 25 hours, and 2880 minutes
        // switches to 2 days through whole-day division.
        mins < 2880 -> stringResource(R.string.edited_hours, (mins / 60).toInt())
        else -> stringResource(R.string.edited_days, (mins / 1440).toInt())
    }
}

@Composable
fun MessageToast(vm: EditorViewModel, modifier: Modifier) {
    val studio = LocalStudio.current
    // Nothing is drawn while the view model holds no message resource.
    val res = vm.message ?: return
    Row(
        modifier.widthIn(max = 520.dp).shadow(10.dp, RoundedCornerShape(14.dp)).clip(RoundedCornerShape(14.dp)).background(studio.fg).padding(start = 14.dp, end = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The stored arguments are spread into the format string in their list order.
        val text = stringResource(res, *vm.messageArgs.toTypedArray())
        // A weight with fill off lets long text shrink to share the row without stretching short
        // messages to full width.
        Text(text, Modifier.weight(1f, fill = false).padding(vertical = 11.dp), color = studio.chrome, fontSize = 13.5.sp, fontWeight = FontWeight.Medium)
        if (vm.messageUndo) ArtControl(stringResource(R.string.undo), onClick = vm::undoFromMessage) { ArtImage("undo", Modifier.size(20.dp)) }
        else Spacer(Modifier.width(8.dp))
    }
}

/** A menu action: its art ([artName], else [icon]'s art) beside [label]. */
@Composable
fun Action(label: String, icon: ImageVector? = null, enabled: Boolean = true, artName: String? = null, tag: String? = null, onClick: () -> Unit) {
    DropdownMenuItem(
        text = { Text(label, color = LocalStudio.current.fg, fontSize = 14.sp) },
        onClick = onClick,
        modifier = if (tag != null) Modifier.testTag(tag) else Modifier,
        leadingIcon = {
            if (artName != null) ArtImage(artName, Modifier.size(24.dp), enabled, icon ?: CyIcons.More)
            else if (icon != null) ArtGlyph(icon, Modifier.size(24.dp), enabled)
        },
        enabled = enabled,
    )
}
