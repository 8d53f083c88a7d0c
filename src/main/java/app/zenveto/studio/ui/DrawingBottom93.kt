/*
 * Builds the editor's drawing-mode toolbars and its slider strip in Jetpack Compose. Every shown
 * value and enabled state is read from an EditorViewModel, and taps go back through callbacks or
 * direct view-model calls. Each icon row is a Row of equal-weight BottomAction93 cells: a tap runs
 * the cell's action, and a long press passes its label to onHint. DrawingControls93 shows size and
 * strength sliders for pixel tools, or size and opacity sliders for other tools. Each slider is a
 * BottomSlider93 that clamps its value, shows a unit-specific readout, and offers step buttons and
 * a numeric-entry dialog. While vm.placingPhoto70 is non-null most actions are disabled, and
 * vm.focus removes the toolbar backdrop and the colour fills.
 */
package app.zenveto.studio.ui

import android.graphics.BitmapFactory
import androidx.compose.foundation.Canvas
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.IntSize
import app.zenveto.core.doc.PixelBrush74
import kotlin.math.PI
import kotlin.math.sin
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zenveto.core.doc.Tree
import app.zenveto.core.geom.Vec2
import app.zenveto.studio.R
import java.util.Locale
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast

/**
 * Height of the DrawingBottom93 row; the private strips below use a fixed 42.dp instead.
 */
val drawingIconRowHeight93 = 30.dp

/**
 * Main drawing toolbar with eight equal-width slots: brush/eraser toggle, a context slot, colour,
 * fullscreen, undo, redo, layers and menu. The context slot shows bucket tolerance, wand
 * tolerance, a brush-size badge, or an empty spacer, chosen from the view model's tool and drawing
 * action. Labels come from the local t() helper, keyed on lang, rather than from the view model's
 * language.
 */
@Composable
fun DrawingBottom93(
    vm: EditorViewModel,
    lang: String,
    onToggle: () -> Unit,
    onProperties: () -> Unit,
    onColour: () -> Unit,
    onFullscreen: () -> Unit,
    onLayers: () -> Unit,
    onMenu: () -> Unit,
    onHint: (String) -> Unit,
    backdropOffset98: Vec2 = Vec2.ZERO,
    bottomInset: WindowInsets = WindowInsets(0, 0, 0, 0),
    modifier: Modifier = Modifier,
    sharedBackdrop: Boolean = false,
) {
    // Picks the label for the current language, English otherwise.
    fun t(en: String, fr: String, es: String): String = when (lang) {
        "fr" -> fr
        "es" -> es
        else -> en
    }
    // On a dark home toolbar, icons and labels use the studio foreground colour; otherwise they
    // are plain white. iconTint and labelTint are therefore always equal here.
    val darkToolbar = vm.darkHome69
    val light = Color.White
    val s = LocalStudio.current
    val iconTint = if (darkToolbar) s.fg else light
    val labelTint = if (darkToolbar) s.fg else light
    // The size badge is filled with s.fg and carries s.panel text only outside focus mode on a
    // dark toolbar; in every other case it is transparent with icon-tinted text.
    val controlsBackground = if (!vm.focus && vm.darkHome69) s.fg else Color.Transparent
    val controlsBorder = if (vm.darkHome69) s.fg2 else iconTint
    val controlsTextColor = if (!vm.focus && vm.darkHome69) s.panel else iconTint
    // False while a photo is being placed. Most cells pass this as their enabled flag, but
    // fullscreen and menu pass true, so they stay usable during placement.
    val toolbarInteractive = vm.placingPhoto70 == null
    val transparentBackground = vm.focus
    // When sharedBackdrop is true the caller supplies the backdrop, so the row adds none; focus
    // mode also leaves the row bare.
    val toolbarModifier = if (!vm.focus && !sharedBackdrop) {
        Modifier.toolbarBackdrop98(vm, backdropOffset98, s.work, ToolbarBackdrop98.tint(s.panel, vm.darkHome69), bottomInset)
    } else {
        Modifier
    }
    // Every child, spacers included, takes weight 1f. A hidden context cell therefore leaves a gap
    // instead of shifting the other cells sideways.
    Row(
        modifier.fillMaxWidth().height(drawingIconRowHeight93).then(toolbarModifier),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        BottomAction93(
            t("Brush / eraser", "Pinceau / gomme", "Pincel / borrador"), toolbarInteractive, Modifier.weight(1f), onHint, onToggle,
        ) {
            Icon(CyIcons.BrushEraser93, null, Modifier.size(25.dp), iconTint)
        }
        // The context slot is empty while a paint lasso is active, for the eyedropper and canvas
        // actions, and for the Points tool in the Normal action.
        if (!vm.paintLasso73 && vm.drawingAction73 != DrawingAction73.Eyedropper && vm.drawingAction73 != DrawingAction73.Canvas && !(vm.tool == Tool.Points && vm.drawingAction73 == DrawingAction73.Normal)) {
            // A pixel tool without tool parameters has nothing to show, so a spacer holds its
            // place.
            if (vm.isPixelTool74() && !vm.hasToolParameters96()) {
                Spacer(Modifier.weight(1f))
            } else if (vm.drawingAction73 == DrawingAction73.Bucket) {
                BottomAction93(t("Bucket tolerance", "Tolérance du pot", "Tolerancia de cubeta"), toolbarInteractive, Modifier.weight(1f), onHint, onProperties) {
                    Box(
                        Modifier.size(26.dp).border(1.dp, iconTint, CircleShape),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Strength is read on a 0–255 scale. For example, 128 gives 128·100/255 ≈
                        // 50.2, which rounds to 50%.
                        val percent = (vm.bucketSettings76().strength * 100 / 255f).roundToInt()
                        Text("$percent%", color = labelTint, fontSize = 10.sp)
                    }
                }
            } else if (vm.drawingAction73 == DrawingAction73.Wand) {
                BottomAction93(
                    t(
                        "Magic Wand tolerance",
                        "Tolérance de la baguette",
                        "Tolerancia de la varita",
                    ),
                    toolbarInteractive, Modifier.weight(1f), onHint, onProperties,
                ) {
                    Box(
                        Modifier.size(26.dp).border(1.dp, iconTint, CircleShape),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Detection strength uses the same 0–255 scale. For example, 64 gives
                        // about 25.1, shown as 25%.
                        val percent = (vm.detectionStrength73 * 100 / 255).roundToInt()
                        Text("$percent%", color = labelTint, fontSize = 10.sp)
                    }
                }
            } else {
                BottomAction93(
                    t("Brush preview and settings", "Aperçu et réglages du pinceau", "Vista y ajustes del pincel"),
                    toolbarInteractive, Modifier.weight(1f), onHint, onProperties,
                ) {
                    // Source order matters: pixel-tool settings win first, then the eraser size
                    // when the stroke eraser is on, and otherwise the outline width.
                    val brushSize = when {
                        vm.isPixelTool74() -> vm.activePixelSettings74().size
                        vm.strokeEraser68 -> vm.eraserSize71
                        else -> vm.outlineWidth
                    }
                    Box(
                        Modifier
                            .size(26.dp)
                            .background(controlsBackground, CircleShape)
                            .border(1.dp, controlsBorder, CircleShape),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Sizes under 10 keep one decimal, so 2.5 shows as "2.5", while 12.6
                        // rounds to "13". Locale.ROOT keeps the decimal separator a dot in every
                        // locale.
                        val label = if (brushSize < 10) String.format(
                            Locale.ROOT,
                            "%.1f",
                            brushSize,
                        ) else brushSize.roundToInt().toString()
                        Text(label, color = controlsTextColor, fontSize = 10.sp)
                    }
                }
            }
        } else {
            Spacer(Modifier.weight(1f))
        }
        // The swatch shows vm.targetColour() with its alpha; in focus mode only the outline
        // remains.
        BottomAction93(t("Colour", "Couleur", "Color"), toolbarInteractive, Modifier.weight(1f), onHint, onColour) {
            Box(
                Modifier.size(27.dp).background(if (transparentBackground) Color.Transparent else Color(vm.targetColour()), RoundedCornerShape(3.dp)).border(1.dp, iconTint, RoundedCornerShape(3.dp)),
            )
        }
        // The same cell toggles between entering and leaving fullscreen, so both its label and its
        // icon follow vm.focus.
        BottomAction93(
            if (vm.focus) t(
                "Restore toolbars",
                "Rétablir les barres d’outils",
                "Restaurar barras de herramientas",
            ) else t("Fullscreen", "Plein écran", "Pantalla completa"),
            true,
            Modifier.weight(1f),
            onHint,
            onFullscreen,
        ) {
            Icon(
                if (vm.focus) CyIcons.Up else CyIcons.Fullscreen93,
                null,
                Modifier.size(25.dp),
                iconTint,
            )
        }
        // remember(vm) keeps one lambda instance per view model across recompositions. The cell is
        // enabled only when the toolbar is interactive and undo is available; the icon dims to 25%
        // alpha under exactly that condition.
        BottomAction93(t("Undo", "Annuler", "Deshacer"), toolbarInteractive && vm.undoAvailable(), Modifier.weight(1f), onHint, remember(vm) {
            { vm.undo() }
        }) {
            Icon(
                CyIcons.Undo,
                null,
                Modifier.size(25.dp),
                if (toolbarInteractive && (vm.undoAvailable())) iconTint else iconTint.copy(0.25f),
            )
        }
        // Redo mirrors undo, using vm.canRedo for both the enabled flag and the dimming.
        BottomAction93(t("Redo", "Rétablir", "Rehacer"), toolbarInteractive && vm.canRedo, Modifier.weight(1f), onHint, remember(vm) {
            { vm.redo() }
        }) {
            Icon(
                CyIcons.Redo,
                null,
                Modifier.size(25.dp),
                if (toolbarInteractive && (vm.canRedo)) iconTint else iconTint.copy(0.25f),
            )
        }
        BottomAction93(t("Layers", "Calques", "Capas"), toolbarInteractive, Modifier.weight(1f), onHint, onLayers) {
            // The active node is the entered node if there is one, otherwise the first selected
            // node, otherwise null.
            val active = vm.entered ?: vm.selection.firstOrNull()
            // The badge number is the 1-based position of the top-level node whose subtree
            // contains the active node, found by Tree.find on a one-element list. With no match it
            // shows the node count, at least 1. For example, an active node inside the third
            // top-level node gives 3; no active node and an empty document give 1.
            val current = vm.doc.nodes.indexOfFirst { active != null && Tree.find(listOf(it), active) != null }
                .let { if (it >= 0) it + 1 else vm.doc.nodes.size.coerceAtLeast(1) }
            // Two 22dp squares, the back one offset by 3dp, form a stacked-layers glyph that holds
            // the number.
            Box(Modifier.size(30.dp), contentAlignment = Alignment.Center) {
                Box(Modifier.offset(3.dp, 3.dp).size(22.dp).border(1.dp, iconTint, RoundedCornerShape(2.dp)))
                Box(
                    Modifier.offset(0.dp, 0.dp).size(22.dp).background(if (!vm.focus && vm.darkHome69) s.panel else Color.Transparent, RoundedCornerShape(2.dp))
                        .border(1.dp, iconTint, RoundedCornerShape(2.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(current.toString(), color = labelTint, fontSize = 11.sp)
                }
            }
        }
        // While a photo is being placed this cell becomes Cancel; its Back icon stays the same in
        // both cases.
        BottomAction93(
            if (toolbarInteractive) stringResource(R.string.menu) else t(
                "Cancel",
                "Annuler",
                "Cancelar",
            ), true, Modifier.weight(1f), onHint, onMenu,
        ) {
            Icon(CyIcons.Back, null, Modifier.size(25.dp), iconTint)
        }
    }
}

/**
 * A 42dp row with close, undo and redo cells, labelled in vm.uiLanguage68. Outside focus mode it
 * adds the toolbar backdrop. In every mode, drawBehind paints the ToolbarBackdrop98 tint behind
 * the cells. Undo and redo follow the same enabled and dimming rules as in DrawingBottom93.
 */
@Composable
private fun DrawingTopClose(vm: EditorViewModel, darkToolbar: Boolean, onClose: () -> Unit, onHint: (String) -> Unit, toolbarOffset: Vec2 = Vec2.ZERO, modifier: Modifier = Modifier) {
    val s = LocalStudio.current
    val light = Color.White
    val tint = if (darkToolbar) s.fg else light
    val lang = vm.uiLanguage68
    val toolbarInteractive = vm.placingPhoto70 == null
    val toolbarModifier = if (!vm.focus) Modifier.toolbarBackdrop98(vm, toolbarOffset, s.work) else Modifier
    val toolbarFill = ToolbarBackdrop98.tint(s.panel, vm.darkHome69)
    Row(modifier.fillMaxWidth().height(42.dp).then(toolbarModifier).drawBehind { drawRect(toolbarFill) }, verticalAlignment = Alignment.CenterVertically) {
        BottomAction93(drawingBottom93T(lang, "Close", "Fermer", "Cerrar"), toolbarInteractive, Modifier.weight(1f), onHint, onClose) {
            Icon(CyIcons.Back, null, Modifier.size(25.dp), tint)
        }
        BottomAction93(drawingBottom93T(lang, "Undo", "Annuler", "Deshacer"), toolbarInteractive && vm.undoAvailable(), Modifier.weight(1f), onHint, remember(vm) { { vm.undo() } }) {
            Icon(CyIcons.Undo, null, Modifier.size(25.dp), if (toolbarInteractive && vm.undoAvailable()) tint else tint.copy(0.25f))
        }
        BottomAction93(drawingBottom93T(lang, "Redo", "Rétablir", "Rehacer"), toolbarInteractive && vm.canRedo, Modifier.weight(1f), onHint, remember(vm) { { vm.redo() } }) {
            Icon(CyIcons.Redo, null, Modifier.size(25.dp), if (toolbarInteractive && vm.canRedo) tint else tint.copy(0.25f))
        }
    }
}

/**
 * A 42dp row with three cells: brush settings with a live stroke preview and size badge, layers,
 * and menu. It uses the same backdrop and tint-fill arrangement as DrawingTopClose.
 */
@Composable
private fun DrawingControlStrip(vm: EditorViewModel, lang: String, darkToolbar: Boolean, onProperties: () -> Unit, onLayers: () -> Unit, onMenu: () -> Unit, onHint: (String) -> Unit, toolbarOffset: Vec2 = Vec2.ZERO, modifier: Modifier = Modifier) {
    val s = LocalStudio.current
    val light = Color.White
    val icon = if (darkToolbar) s.fg else light
    val toolbarInteractive = vm.placingPhoto70 == null
    val toolbarModifier = if (!vm.focus) Modifier.toolbarBackdrop98(vm, toolbarOffset, s.work) else Modifier
    val toolbarFill = ToolbarBackdrop98.tint(s.panel, vm.darkHome69)
    Row(modifier.fillMaxWidth().height(42.dp).then(toolbarModifier).drawBehind { drawRect(toolbarFill) }, verticalAlignment = Alignment.CenterVertically) {
        // Same size source order as DrawingBottom93: pixel settings first, then eraser size, then
        // outline width.
        val brushSize = when {
            vm.isPixelTool74() -> vm.activePixelSettings74().size
            vm.strokeEraser68 -> vm.eraserSize71
            else -> vm.outlineWidth
        }
        BottomAction93(drawingBottom93T(lang, "Brush settings", "Réglages du pinceau", "Ajustes del pincel"), toolbarInteractive, Modifier.weight(1f), onHint, onProperties) {
            Box(Modifier.size(28.dp), contentAlignment = Alignment.Center) {
                // While a photo is being placed the preview skips its work-colour background. When
                // a node is entered and has a pixel image, that image's file path is passed for
                // the preview to draw behind the stroke.
                PressureBrushPreview(
                    vm = vm,
                    settings = vm.activePixelSettings74(),
                    color = Color(vm.targetColour()),
                    transparentBackground = vm.placingPhoto70 != null,
                    selectedImagePath = vm.entered?.let { vm.pixelImage(it)?.path },
                    modifier = Modifier.size(26.dp),
                )
                // The badge sits in the bottom-end corner over a panel-coloured pill, more opaque
                // on a light toolbar (0.85) than on a dark one (0.65), so the number stays
                // readable over the preview.
                Text(
                    if (brushSize < 10) String.format(Locale.ROOT, "%.1f", brushSize) else brushSize.roundToInt().toString(),
                    color = icon,
                    fontSize = 9.sp,
                    modifier = Modifier.align(Alignment.BottomEnd).background(s.panel.copy(alpha = if (darkToolbar) 0.65f else 0.85f), RoundedCornerShape(8.dp)).padding(horizontal = 3.dp),
                )
            }
        }
        BottomAction93(drawingBottom93T(lang, "Layers", "Calques", "Capas"), toolbarInteractive, Modifier.weight(1f), onHint, onLayers) {
            Icon(CyIcons.Layers97, null, Modifier.size(25.dp), icon)
        }
        // During photo placement the menu cell is removed rather than disabled; the spacer keeps
        // the layers and brush cells in place.
        if (vm.placingPhoto70 == null) {
            BottomAction93(drawingBottom93T(lang, "Menu", "Menu", "Menú"), true, Modifier.weight(1f), onHint, onMenu) {
                Icon(CyIcons.Menu, null, Modifier.size(25.dp), icon)
            }
        } else {
            Spacer(Modifier.weight(1f))
        }
    }
}

/**
 * A 42dp, six-cell row: appearance toggle, active tool icon, colour, fullscreen, layers and menu.
 * It uses the same backdrop and tint fill as the other private strips, and the same enabled rules
 * as DrawingBottom93.
 */
@Composable
private fun DrawingLegacyStrip(vm: EditorViewModel, lang: String, darkToolbar: Boolean, onToggle: () -> Unit, onProperties: () -> Unit, onColour: () -> Unit, onFullscreen: () -> Unit, onLayers: () -> Unit, onMenu: () -> Unit, onHint: (String) -> Unit, toolbarOffset: Vec2 = Vec2.ZERO, modifier: Modifier = Modifier) {
    val s = LocalStudio.current
    val light = Color.White
    val iconTint = if (darkToolbar) s.fg else light
    val colourPreviewBackground = if (vm.focus) Color.Transparent else Color(vm.targetColour())
    // Placing a photo disables the row's editing actions.
    val toolbarInteractive = vm.placingPhoto70 == null
    val toolbarModifier = if (!vm.focus) Modifier.toolbarBackdrop98(vm, toolbarOffset, s.work) else Modifier
    val toolbarFill = ToolbarBackdrop98.tint(s.panel, vm.darkHome69)
    Row(modifier.fillMaxWidth().height(42.dp).then(toolbarModifier).drawBehind { drawRect(toolbarFill) }, verticalAlignment = Alignment.CenterVertically) {
        BottomAction93(drawingBottom93T(lang, "Appearance", "Apparence", "Apariencia"), toolbarInteractive, Modifier.weight(1f), onHint, onToggle) {
            DropdownChevron96(Modifier.size(25.dp), iconTint)
        }
        BottomAction93(drawingBottom93T(lang, "Active Drawing Tool", "Outil de dessin actif", "Herramienta de dibujo activa"), toolbarInteractive, Modifier.weight(1f), onHint, onProperties) {
            // The tool icon takes the target colour only when the entered node has no pixel image,
            // the tool is Pen in the Normal action, and pixelTool72 is not Single; otherwise it is
            // white.
            val pixelColour = if (vm.entered?.let(vm::pixelImage) == null && vm.tool == Tool.Pen && vm.drawingAction73 == DrawingAction73.Normal && vm.pixelTool72 != PixelTool.Single) Color(vm.targetColour()) else light
            ToolIcon96(vm, Modifier.size(25.dp), pixelColour)
        }
        BottomAction93(drawingBottom93T(lang, "Colour", "Couleur", "Color"), toolbarInteractive, Modifier.weight(1f), onHint, onColour) {
            Box(Modifier.size(27.dp).background(colourPreviewBackground, RoundedCornerShape(3.dp)).border(1.dp, iconTint, RoundedCornerShape(3.dp)))
        }
        BottomAction93(if (vm.focus) drawingBottom93T(lang, "Restore toolbars", "Rétablir les barres d’outils", "Restaurar barras de herramientas") else drawingBottom93T(lang, "Fullscreen", "Plein écran", "Pantalla completa"), true, Modifier.weight(1f), onHint, onFullscreen) {
            Icon(if (vm.focus) CyIcons.Up else CyIcons.Fullscreen93, null, Modifier.size(25.dp), iconTint)
        }
        BottomAction93(drawingBottom93T(lang, "Layers", "Calques", "Capas"), toolbarInteractive, Modifier.weight(1f), onHint, onLayers) {
            // Same 1-based top-level index as DrawingBottom93, falling back to the node count with
            // a minimum of 1.
            val activeDocument = vm.entered ?: vm.selection.firstOrNull()
            val documentIndex = vm.doc.nodes.indexOfFirst { activeDocument != null && Tree.find(listOf(it), activeDocument) != null }
                .let { if (it >= 0) it + 1 else vm.doc.nodes.size.coerceAtLeast(1) }
            Box(Modifier.size(30.dp), contentAlignment = Alignment.Center) {
                Box(Modifier.offset(3.dp, 3.dp).size(22.dp).border(1.dp, iconTint, RoundedCornerShape(2.dp)))
                // Unlike DrawingBottom93, the front square is filled with s.fg whenever focus mode
                // is off, whatever the toolbar darkness.
                Box(Modifier.offset(0.dp, 0.dp).size(22.dp).background(if (vm.focus) Color.Transparent else s.fg, RoundedCornerShape(2.dp)).border(1.dp, iconTint, RoundedCornerShape(2.dp)), contentAlignment = Alignment.Center) {
                    Text("$documentIndex", color = iconTint, fontSize = 11.sp)
                }
            }
        }
        // Both the label and the icon switch while a photo is placed: Menu with the menu icon
        // normally, Cancel with the Back icon during placement.
        BottomAction93(if (vm.placingPhoto70 == null) stringResource(R.string.menu) else drawingBottom93T(lang, "Cancel", "Annuler", "Cancelar"), true, Modifier.weight(1f), onHint, onMenu) {
            if (vm.placingPhoto70 == null) Icon(CyIcons.Menu, null, Modifier.size(25.dp), iconTint) else Icon(CyIcons.Back, null, Modifier.size(25.dp), iconTint)
        }
    }
}

/**
 * Passes the three translations to starText in the same en, fr, es order.
 */
private fun drawingBottom93T(lang: String, en: String, fr: String, es: String) = starText(lang, en, fr, es)
// A long press reports the label as a hint; a tap runs the action.
@OptIn(ExperimentalFoundationApi::class)
@Composable private fun BottomAction93(label: String, enabled: Boolean, modifier: Modifier, onHint: (String) -> Unit, onClick: () -> Unit, content: @Composable () -> Unit) {
    // mergeDescendants makes the icon or text inside read as one button named by label. Because
    // combinedClickable is disabled as a whole, a disabled cell ignores the long press too, so it
    // shows no hint.
    Box(modifier.fillMaxHeight().semantics(mergeDescendants = true) { contentDescription = label; role = Role.Button }.combinedClickable(enabled = enabled, onLongClick = { onHint(label) }, onClick = onClick), contentAlignment = Alignment.Center) { content() }
}

/**
 * Height of the DrawingControls93 slider row.
 */
private val drawingControlsHeight93: Dp = 58.dp

/**
 * Bottom slider row of the drawing tools.
 */
@Composable
fun DrawingControls93(vm: EditorViewModel, lang: String, modifier: Modifier = Modifier, backdropOffset98: Vec2 = Vec2.ZERO) {
    val studio = LocalStudio.current
    /* White slider controls unless the home toolbar is dark; null keeps the slider's default colours. */
    val ctrlCast = if (vm.darkHome69) null else Color.White
    // In focus mode the strip paints bare, without the toolbar backdrop.
    val pane = if (vm.focus) Modifier
        else Modifier.toolbarBackdrop98(vm, backdropOffset98, studio.work, ToolbarBackdrop98.tint(studio.panel, vm.darkHome69))
    // The horizontal 4dp padding and 8dp spacing sit inside the backdrop, so the backdrop spans
    // the full width.
    Row(
        modifier.fillMaxWidth().height(drawingControlsHeight93).then(pane).padding(horizontal = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Pixel tools edit their own brush settings; other tools edit stroke width and colour alpha.
        if (vm.isPixelTool74()) {
            // pixelSettings is read once to display values. The change handlers re-read
            // activePixelSettings74(), so each update copies the latest settings rather than this
            // composition's snapshot.
            val pixelSettings = vm.activePixelSettings74()
            // The slider works in Float, but the settings store size as Double; each move converts
            // and writes a full copy of the settings.
            BottomSlider93(
                drawingControls93T(lang, "Tool size", "Taille de l’outil", "Tamaño de herramienta"),
                pixelSettings.size.toFloat(),
                4f..256f,
                1f,
                "px",
                true,
                Modifier.weight(1f),
                controlTint = ctrlCast,
            ) { vm.updatePixelSettings74(vm.activePixelSettings74().copy(size = it.toDouble())) }
            // Strength is stored as 0..1 and edited as a percentage. For example, 0.35 shows as
            // 35, and moving to 60 stores 0.6.
            BottomSlider93(
                drawingControls93T(lang, "Strength", "Intensité", "Intensidad"),
                (pixelSettings.strength * 100).toFloat(),
                0f..100f,
                1f,
                "%",
                true,
                Modifier.weight(1f),
                controlTint = ctrlCast,
            ) {
                vm.updatePixelSettings74(vm.activePixelSettings74().copy(strength = it / 100.0))
            }
        } else {
            // The stroke eraser has its own size; otherwise the outline width is edited. Both
            // share the 1..100 px range.
            BottomSlider93(
                drawingControls93T(lang, "Brush size", "Taille du pinceau", "Tamaño del pincel"),
                if (vm.strokeEraser68) vm.eraserSize71.toFloat() else vm.outlineWidth.toFloat(),
                1f..100f,
                1f,
                "px",
                true,
                Modifier.weight(1f),
                controlTint = ctrlCast,
            ) {
                // The eraser size is assigned directly, while the outline width goes through
                // setOutlineWidth.
                if (vm.strokeEraser68) vm.eraserSize71 = it.toDouble() else vm.setOutlineWidth(it.toDouble())
            }
            // Opacity is the top byte of the colour as a percentage. For example, an alpha byte of
            // 0x80 (128) shows as 128·100/255 ≈ 50.2. The eraser always reads as 100.
            val opacity = if (vm.strokeEraser68) 100f else ((vm.targetColour() shr 24).toInt() and 0xff) * 100f / 255f
            BottomSlider93(
                drawingControls93T(lang, "Brush opacity", "Opacité du pinceau", "Opacidad del pincel"),
                opacity,
                1f..100f,
                1f,
                "%",
                // The eraser has no opacity to edit.
                !vm.strokeEraser68,
                Modifier.weight(1f),
                controlTint = ctrlCast,
            ) {
                // Replace the alpha byte of the target colour, keeping its RGB.
                val alpha = (255 * it / 100).roundToInt()
                // For example, 50% gives 127.5, which rounds to 128 (0x80). The mask 0x00ffffff
                // keeps the RGB bits, and the shifted alpha fills bits 24–31; the infix and/or
                // evaluate left to right.
                vm.setColour(vm.targetColour() and 0x00ff_ffffL or (alpha.toLong() shl 24))
            }
        }
    }
}

/**
 * Same starText wrapper, for the controls row.
 */
private fun drawingControls93T(lang: String, en: String, fr: String, es: String): String = starText(lang, en, fr, es)

// A labelled slider with step buttons, a tappable value readout and a numeric edit dialog.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BottomSlider93(
    label: String,
    value: Float,
    range: ClosedFloatingPointRange<Float>,
    step: Float,
    unit: String,
    enabled: Boolean,
    modifier: Modifier,
    // Commits a change: fired when the slider drag ends, after a step
    // button, and when the edit dialog is confirmed. onChange below
    // is the per-move callback.
    onFinish: () -> Unit = {},
    // Tints the readout, the thumb and the step buttons (null = app colours).
    controlTint: Color? = null,
    // Shown instead of the number and unit when the value is exactly zero.
    // Display only; the committed value is unchanged.
    zeroDisplay: String? = null,
    onChange: (Float) -> Unit,
) {
    val s = LocalStudio.current
    // Tapping the value readout opens a numeric entry so the slider can be
    // set to an exact value.
    val edit = remember { mutableStateOf(false) }
    // Text shown in the edit dialog. It is refilled from the formatted readout each time the
    // dialog opens, so earlier typing is not kept.
    val input = remember { mutableStateOf("") }
    // Clamping keeps the thumb, readout and step buttons inside the range even when the caller
    // passes an outside value. For example, 300 with range 4..256 is treated as 256.
    val amount = value.coerceIn(range.start, range.endInclusive)
    // Decimal places depend on the unit; any other unit rounds to an integer.
    val display = when (unit) {
        "px" -> "%.1f".format(Locale.ROOT, amount)
        "s" -> "%.2f".format(Locale.ROOT, amount)
        "×" -> "%.2f".format(Locale.ROOT, amount)
        else -> amount.roundToInt().toString()
    }
    // At zero, zeroDisplay (without the unit) replaces the readout.
    val readout = if (amount == 0f && zeroDisplay != null) zeroDisplay else "$display$unit"
    Row(modifier.fillMaxHeight(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        // Fixed-width value readout (tap to enter a numeric value); seconds
        // and pixels get a wider column.
        val w = if (unit == "s" || unit == "px") 40.dp else 34.dp
        // Opening the editor seeds it with the formatted text, not the raw value. For example,
        // 12.34 px opens as "12.3", so confirming unchanged text commits 12.3.
        Box(
            Modifier.width(w).fillMaxHeight()
                .semantics { contentDescription = "$label · $readout"; role = Role.Button }
                .clickable(enabled = enabled) { input.value = display; edit.value = true },
            contentAlignment = Alignment.Center,
        ) { Text(readout, color = controlTint ?: s.fg, fontSize = 9.sp) }

        // Step buttons nudge the value by one step within the range and commit it.
        Step93("−", "$label −", enabled && amount > range.start, controlTint) {
            // The result is clamped to the range, so stepping down from 4.5 by 1 with a start of 4
            // lands on 4. The button is disabled once amount equals the start.
            onChange(amount.minus(step).coerceIn(range))
            onFinish()
        }

        // onChange fires on every drag move and onFinish once the drag ends. steps = 0 makes the
        // slider continuous. The thumb shows amount, so it moves only when the caller feeds the
        // new value back in.
        Slider(
            value = amount, onValueChange = onChange,
            modifier = Modifier.weight(1f).semantics { contentDescription = label }, enabled = enabled,
            valueRange = range, steps = 0, onValueChangeFinished = onFinish,
            // Custom thumb and track drawn in the app palette.
            thumb = {
                Box(Modifier.size(14.dp).background(controlTint ?: s.panel, CircleShape)
                    .border(1.dp, controlTint ?: s.fg2, CircleShape))
            },
            track = {
                val frac = if (range.endInclusive > range.start)
                    ((amount - range.start) / (range.endInclusive - range.start)).coerceIn(0f, 1f) else 0f
                Box(Modifier.fillMaxWidth().height(2.dp).background(s.muted)) {
                    // The filled part is the value's fraction of the range. For example, 50.5 in
                    // 1..100 fills 0.5 of the width. A zero-width range gives 0, which avoids a
                    // division by zero.
                    Box(Modifier.fillMaxWidth(frac).height(2.dp).background(controlTint ?: s.fg))
                }
            },
        )

        // Mirrors the minus button: the value is clamped to the range end, and the button is
        // disabled once amount reaches it.
        Step93("+", "$label +", enabled && amount < range.endInclusive, controlTint) {
            onChange(amount.plus(step).coerceIn(range))
            onFinish()
        }
    }

    // The dialog recomposes on each keystroke, so parsed is recomputed from the current text. A
    // comma is accepted as the decimal point ("12,5" becomes 12.5). NaN, infinities and
    // out-of-range numbers give null.
    if (edit.value) {
        // Accept only a finite number inside the range.
        val parsed = input.value.replace(',', '.').toFloatOrNull()
            ?.takeIf { it.isFinite() && it in range }
        // Confirm is enabled only for a valid number; it calls onChange, then onFinish, then
        // closes. Dismissing or Cancel closes without reporting a value.
        AlertDialog(
            onDismissRequest = { edit.value = false },
            confirmButton = {
                TextButton(onClick = { parsed?.let(onChange); onFinish(); edit.value = false }, enabled = parsed != null) {
                    // The confirm and cancel labels come from string resources, not from the
                    // three-language helper.
                    Text(stringResource(R.string.apply), fontSize = 11.sp)
                }
            },
            dismissButton = { TextButton(onClick = { edit.value = false }) { Text(stringResource(R.string.cancel), fontSize = 11.sp) } },
            title = { Text(label) },
            text = {
                OutlinedTextField(
                    value = input.value,
                    onValueChange = { input.value = it },
                    singleLine = true,
                    isError = parsed == null,
                    suffix = { Text(unit) },
                    textStyle = LocalTextStyle.current.copy(color = s.fg, fontSize = 11.sp),
                )
            },
            containerColor = s.panel,
            titleContentColor = s.fg,
            textContentColor = s.fg,
        )
    }
}

// Pieces of BottomSlider93: switching into text editing, the step buttons' actions,
// the slider track, and the numeric value field with its unit suffix.
private fun startEditingValue(
    display: String,
    input: MutableState<String>,
    edit: MutableState<Boolean>,
) {
    // Does the same as the readout's click handler: it seeds the text with the formatted value and
    // opens the dialog.
    input.value = display
    edit.value = true
}

// Steps down by one step, never below the range start, then reports the change as finished.
private fun decrement(
    amount: Float,
    step: Float,
    range: ClosedFloatingPointRange<Float>,
    onChange: (Float) -> Unit,
    onFinish: () -> Unit,
) {
    // Only the lower bound is clamped here. For example, amount 4.5, step 1 and start 4 give 3.5,
    // which is raised to 4.
    onChange((amount - step).coerceAtLeast(range.start))
    onFinish()
}

// Steps up by one step, never above the range end, then reports the change as finished.
private fun increment(
    amount: Float,
    step: Float,
    range: ClosedFloatingPointRange<Float>,
    onChange: (Float) -> Unit,
    onFinish: () -> Unit,
) {
    // Only the upper bound is clamped. For example, amount 99.5, step 1 and end 100 give 100.5,
    // which is lowered to 100.
    onChange((amount + step).coerceAtMost(range.endInclusive))
    onFinish()
}

// Slider track: a faint full-width bar with a filled part proportional to the value.
@Composable
private fun sliderThumb(
    tint: Color?,
    range: ClosedFloatingPointRange<Float>,
    field: Float,
    color: Studio,
) = Box(
    Modifier
        .fillMaxWidth()
        .height(3.dp)
        .background(
            (tint ?: color.fg).copy(alpha = 0.25f),
            CircleShape,
        ),
) {
    // The fill fraction is computed as in BottomSlider93's track. For example, field 25 in 0..100
    // fills a quarter. The fill uses the tint or color.create at full alpha, over a bar at 25%
    // alpha.
    Box(
        modifier = Modifier.fillMaxWidth(((field - range.start) / (range.endInclusive - range.start)).coerceIn(0f, 1f)).fillMaxHeight().background(
            tint ?: color.create,
            CircleShape,
        ),
    )
}

/**
 * A numeric text field with a decimal keyboard and the unit as a suffix. It shows an error state
 * whenever parsed is null.
 */
@Composable
private fun sliderValueField(
    parsed: Float?,
    color: Studio,
    input: MutableState<String>,
    unit: String,
) {
    val err = parsed == null
    // Each edit is cut to its first 8 characters, so typing "123456789" keeps "12345678".
    OutlinedTextField(
        value = input.value,
        onValueChange = { input.value = it.take(8) },
        singleLine = true,
        isError = err,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        suffix = { Text(unit, color = color.fg) },
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = color.fg,
            unfocusedTextColor = color.fg,
            cursorColor = color.create,
            focusedBorderColor = color.create,
            unfocusedBorderColor = color.fg2,
        ),
    )
}

// 작은 원형 스텝 버튼: 틴트가 없으면 채운 원, 있으면 틴트 테두리 원.
@Composable
private fun Step93(
    symbol: String,
    label: String,
    enabled: Boolean,
    controlTint: Color?,
    onClick: () -> Unit,
) {
    val s = LocalStudio.current
    // The 24dp box is the touch target and carries the button semantics; the visible circle inside
    // is only 15dp.
    Box(
        modifier = Modifier
            .size(24.dp)
            .semantics {
                contentDescription = label
                role = Role.Button
            }
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier = Modifier
                .size(15.dp)
                .then(
                    if (controlTint == null) {
                        // Untinted: a filled s.fg circle, dropped to 20% alpha when disabled. The
                        // symbol is drawn in s.panel.
                        Modifier.background(
                            if (enabled) s.fg else s.fg.copy(alpha = 0.20f),
                            CircleShape,
                        )
                    } else {
                        // Tinted: only an outline, at 40% alpha when disabled. The symbol itself
                        // stays in the tint at full alpha.
                        Modifier.border(
                            width = 1.dp,
                            color = controlTint.copy(alpha = if (enabled) 1f else 0.40f),
                            shape = CircleShape,
                        )
                    },
                ),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = symbol,
                color = controlTint ?: s.panel,
                fontSize = 12.sp,
                lineHeight = 12.sp,
            )
        }
    }
}

// The active tool's icon, in the given tint.
@Composable
fun ToolIcon96(vm: EditorViewModel, modifier: Modifier, tint: Color) {
    // The icon comes from toolIcon for vm.tool; it carries no content description, because the
    // surrounding cell supplies the label.
    Icon(toolIcon(vm.tool), null, modifier, tint)
}

/**
 * A downward chevron icon; DrawingLegacyStrip uses it for its appearance toggle cell.
 */
@Composable
fun DropdownChevron96(modifier: Modifier, tint: Color) {
    Icon(CyIcons.Down, null, modifier, tint)
}

/**
 * A short wavy stroke in [color] at the brush's size and strength, over the selected image or the
 * work colour. With pen pressure on, the stroke swells in the middle and thins at both ends.
 */
@Composable
fun PressureBrushPreview(
    vm: EditorViewModel,
    settings: PixelBrush74.Settings,
    color: Color,
    transparentBackground: Boolean,
    selectedImagePath: String?,
    modifier: Modifier = Modifier,
) {
    val s = LocalStudio.current
    // The bitmap is remembered per path, so the file is decoded again only when the path changes.
    // A null path or a failed decode leaves image null, and no picture is drawn.
    val image = remember(selectedImagePath) { selectedImagePath?.let { BitmapFactory.decodeFile(it)?.asImageBitmap() } }
    Canvas(modifier) {
        // Painted first, so a selected image, if any, covers it.
        if (!transparentBackground) drawRect(s.work)
        // The image is scaled to fill the whole canvas, whatever its aspect ratio.
        image?.let { drawImage(it, dstSize = IntSize(size.width.toInt(), size.height.toInt())) }
        // Sizes 1..256 px map onto up to half the preview's height.
        val full = (settings.size / 256.0 * size.height / 2).toFloat().coerceAtLeast(1f)
        // Strength scales the colour's own alpha. For example, alpha 1.0 with strength 0.4 draws
        // at 0.4.
        val ink = color.copy(alpha = color.alpha * settings.strength.toFloat())
        // The curve is drawn as 12 straight segments.
        val steps = 12
        for (i in 0 until steps) {
            val t0 = i / steps.toFloat()
            val t1 = (i + 1) / steps.toFloat()
            // x runs from 10% to 90% of the width. y traces one full sine period, 20% of the
            // height either side of the middle; the minus sign makes the first half rise.
            val p0 = Offset(size.width * (0.1f + 0.8f * t0), size.height * (0.5f - 0.2f * sin(2 * PI * t0).toFloat()))
            val p1 = Offset(size.width * (0.1f + 0.8f * t1), size.height * (0.5f - 0.2f * sin(2 * PI * t1).toFloat()))
            // sin(π·m) at the segment midpoint m is near 0 at the ends and 1 in the middle, so
            // width tapers from 0.3·full toward full. For example, the first segment (m = 1/24)
            // gets 0.3 + 0.7·0.13 ≈ 0.39·full.
            val w = if (vm.pressureBrush71) full * (0.3f + 0.7f * sin(PI * (t0 + t1) / 2).toFloat()) else full
            // Round caps overlap at shared endpoints, hiding the joins between segments of
            // different widths.
            drawLine(ink, p0, p1, strokeWidth = w, cap = StrokeCap.Round)
        }
    }
}
