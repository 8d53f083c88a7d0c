package app.zenveto.studio.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zenveto.core.doc.Tree
import app.zenveto.core.geom.Vec2
import app.zenveto.studio.R
import java.util.Locale
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast

/**
 * Height of the DrawingBottom93 row. Every button shares it through equal weights.
 */
val drawingIconRowHeight93 = 30.dp

val drawingControlsHeight93 = 30.dp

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
    val darkToolbar = vm.darkHome69
    val light = Color.White
    val s = LocalStudio.current
    val iconTint = if (darkToolbar) s.fg else light
    val labelTint = if (darkToolbar) s.fg else light
    // Only the non-focus dark toolbar fills the size badge. Its text switches to the panel colour
    // at the same time so it stays readable on the fg fill.
    val controlsBackground = if (!vm.focus && vm.darkHome69) s.fg else Color.Transparent
    val controlsBorder = if (vm.darkHome69) s.fg2 else iconTint
    val controlsTextColor = if (!vm.focus && vm.darkHome69) s.panel else iconTint
    // While a photo is being placed, the editing actions are disabled. Fullscreen and menu are
    // passed true, so they stay usable during placement.
    val toolbarInteractive = vm.placingPhoto70 == null
    val transparentBackground = vm.focus
    // The backdrop is skipped in focus mode and when the caller already draws one shared backdrop
    // behind several rows.
    val toolbarModifier = if (!vm.focus && !sharedBackdrop) {
        Modifier.toolbarBackdrop98(vm, backdropOffset98, s.work, ToolbarBackdrop98.tint(s.panel, vm.darkHome69), bottomInset)
    } else {
        Modifier
    }
    Row(
        modifier.fillMaxWidth().height(drawingIconRowHeight93).then(toolbarModifier),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        BottomAction93(
            t("Brush / eraser", "Pinceau / gomme", "Pincel / borrador"), toolbarInteractive, Modifier.weight(1f), onHint, onToggle,
        ) {
            Icon(CyIcons.brushEraser93, null, Modifier.size(25.dp), iconTint)
        }
        // Lasso, eyedropper, canvas and plain point placement get no middle control. A weighted
        // spacer still fills the slot, so the remaining buttons stay where they are.
        if (!vm.paintLasso73 && vm.drawingAction73 != DrawingAction73.Eyedropper && vm.drawingAction73 != DrawingAction73.Canvas && !(vm.tool == Tool.Points && vm.drawingAction73 == DrawingAction73.Normal)) {
            // Pixel tools without parameters have nothing to open here, so the slot stays empty
            // but keeps its width.
            if (vm.isPixelTool74() && !vm.hasToolParameters96()) {
                Spacer(Modifier.weight(1f))
            } else if (vm.drawingAction73 == DrawingAction73.Bucket) {
                BottomAction93(t("Bucket tolerance", "Tolérance du pot", "Tolerancia de cubeta"), toolbarInteractive, Modifier.weight(1f), onHint, onProperties) {
                    Box(
                        Modifier.size(26.dp).border(1.dp, iconTint, CircleShape),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Strength is scaled from 0..255 to a percentage. The 255f divisor forces
                        // float division before rounding, so 128 gives 12800 / 255 ≈ 50.2, which
                        // displays as "50%".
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
                        // roundToInt only exists on Float and Double, so detectionStrength73 is
                        // floating point and the division by 255 keeps the fraction. For example,
                        // 64 gives 25.1, which displays as "25%".
                        val percent = (vm.detectionStrength73 * 100 / 255).roundToInt()
                        Text("$percent%", color = labelTint, fontSize = 10.sp)
                    }
                }
            } else {
                BottomAction93(
                    t("Brush preview and settings", "Aperçu et réglages du pinceau", "Vista y ajustes del pincel"),
                    toolbarInteractive, Modifier.weight(1f), onHint, onProperties,
                ) {
                    // Pixel tools report their own size, the stroke eraser its eraser size, and
                    // everything else the outline width.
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
                        // Sizes under 10 keep one decimal and larger ones are rounded: 2.5 gives
                        // "2.5" and 12.4 gives "12". Locale.ROOT keeps the decimal separator a dot
                        // whatever the device locale.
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
        BottomAction93(t("Colour", "Couleur", "Color"), toolbarInteractive, Modifier.weight(1f), onHint, onColour) {
            // In focus mode the swatch is transparent and only its border remains.
            Box(
                Modifier.size(27.dp).background(if (transparentBackground) Color.Transparent else Color(vm.targetColour()), RoundedCornerShape(3.dp)).border(1.dp, iconTint, RoundedCornerShape(3.dp)),
            )
        }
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
                if (vm.focus) CyIcons.up else CyIcons.fullscreen93,
                null,
                Modifier.size(25.dp),
                iconTint,
            )
        }
        // remember(vm) keeps the same lambda instance across recompositions and rebuilds it only
        // when the view model changes.
        BottomAction93(t("Undo", "Annuler", "Deshacer"), toolbarInteractive && vm.undoAvailable(), Modifier.weight(1f), onHint, remember(vm) {
            { vm.undo() }
        }) {
            Icon(
                CyIcons.undo,
                null,
                Modifier.size(25.dp),
                if (toolbarInteractive && (vm.undoAvailable())) iconTint else iconTint.copy(0.25f),
            )
        }
        BottomAction93(t("Redo", "Rétablir", "Rehacer"), toolbarInteractive && vm.canRedo, Modifier.weight(1f), onHint, remember(vm) {
            { vm.redo() }
        }) {
            Icon(
                CyIcons.redo,
                null,
                Modifier.size(25.dp),
                if (toolbarInteractive && (vm.canRedo)) iconTint else iconTint.copy(0.25f),
            )
        }
        BottomAction93(t("Layers", "Calques", "Capas"), toolbarInteractive, Modifier.weight(1f), onHint, onLayers) {
            val active = vm.entered ?: vm.selection.firstOrNull()
            // The badge shows the 1-based position of the first top-level node for which Tree.find
            // locates the entered node, or else the first selected one. For example, an active
            // node inside the third top-level node shows "3". With nothing active or no match, it
            // shows the node count, floored at 1 so an empty document still reads "1".
            val current = vm.doc.nodes.indexOfFirst { active != null && Tree.find(listOf(it), active) != null }
                .let { if (it >= 0) it + 1 else vm.doc.nodes.size.coerceAtLeast(1) }
            Box(Modifier.size(30.dp), contentAlignment = Alignment.Center) {
                // This back square is offset by 3dp behind the numbered square, so the two read as
                // stacked layers.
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
        // During photo placement this button is labelled Cancel instead of Menu. It still calls
        // onMenu.
        BottomAction93(
            if (toolbarInteractive) stringResource(R.string.menu) else t(
                "Cancel",
                "Annuler",
                "Cancelar",
            ), true, Modifier.weight(1f), onHint, onMenu,
        ) {
            Icon(CyIcons.back, null, Modifier.size(25.dp), iconTint)
        }
    }
}

@Composable
private fun DrawingTopClose(vm: EditorViewModel, darkToolbar: Boolean, onClose: () -> Unit, onHint: (String) -> Unit, toolbarOffset: Vec2 = Vec2.ZERO, modifier: Modifier = Modifier) {
    val s = LocalStudio.current
    val light = Color.White
    val tint = if (darkToolbar) s.fg else light
    val lang = vm.lang
    val toolbarInteractive = vm.placingPhoto70 == null
    val toolbarModifier = if (!vm.focus) Modifier.toolbarBackdrop98() else Modifier
    val toolbarFill = ToolbarBackdrop98.tint(s.panel, vm.darkHome69)
    // drawBehind paints the tint under the row's content, after the backdrop and offset in the
    // chain.
    Row(modifier.fillMaxWidth().height(42.dp).then(toolbarModifier).toolbarOffset(toolbarOffset).drawBehind { drawRect(toolbarFill) }, verticalAlignment = Alignment.CenterVertically) {
        BottomAction93(localized(lang, "Close", "Fermer", "Cerrar"), toolbarInteractive, Modifier.weight(1f), onHint, onClose) {
            Icon(CyIcons.back, null, Modifier.size(25.dp), tint)
        }
        BottomAction93(localized(lang, "Undo", "Annuler", "Deshacer"), toolbarInteractive && vm.undoAvailable(), Modifier.weight(1f), onHint, remember(vm) { { vm.undo() } }) {
            Icon(CyIcons.undo, null, Modifier.size(25.dp), if (toolbarInteractive && vm.undoAvailable()) tint else tint.copy(0.25f))
        }
        BottomAction93(localized(lang, "Redo", "Rétablir", "Rehacer"), toolbarInteractive && vm.canRedo, Modifier.weight(1f), onHint, remember(vm) { { vm.redo() } }) {
            Icon(CyIcons.redo, null, Modifier.size(25.dp), if (toolbarInteractive && vm.canRedo) tint else tint.copy(0.25f))
        }
    }
}

@Composable
private fun DrawingControlStrip(vm: EditorViewModel, lang: String, darkToolbar: Boolean, onProperties: () -> Unit, onLayers: () -> Unit, onMenu: () -> Unit, onHint: (String) -> Unit, toolbarOffset: Vec2 = Vec2.ZERO, modifier: Modifier = Modifier) {
    val s = LocalStudio.current
    val light = Color.White
    val icon = if (darkToolbar) s.fg else light
    val toolbarInteractive = vm.placingPhoto70 == null
    val toolbarModifier = if (!vm.focus) Modifier.toolbarBackdrop98() else Modifier
    val toolbarFill = ToolbarBackdrop98.tint(s.panel, vm.darkHome69)
    Row(modifier.fillMaxWidth().height(42.dp).then(toolbarModifier).toolbarOffset(toolbarOffset).drawBehind { drawRect(toolbarFill) }, verticalAlignment = Alignment.CenterVertically) {
        val brushSize = when {
            vm.isPixelTool74() -> vm.activePixelSettings74().size
            vm.strokeEraser68 -> vm.eraserSize71
            else -> vm.outlineWidth
        }
        BottomAction93(localized(lang, "Brush settings", "Réglages du pinceau", "Ajustes del pincel"), toolbarInteractive, Modifier.weight(1f), onHint, onProperties) {
            Box(Modifier.size(28.dp), contentAlignment = Alignment.Center) {
                PressureBrushPreview(
                    vm = vm,
                    settings = vm.effectivePixelBrushSettings(),
                    color = Color(vm.currentPixelBrushColour()),
                    transparentBackground = vm.placingPhoto70 != null,
                    selectedImagePath = vm.entered?.let { vm.doc.pixelImages[it]?.second },
                    modifier = Modifier.size(26.dp),
                )
                Text(
                    if (brushSize < 10) String.format(Locale.ROOT, "%.1f", brushSize) else brushSize.roundToInt().toString(),
                    color = icon,
                    fontSize = 9.sp,
                    modifier = Modifier.align(Alignment.BottomEnd).background(s.panel.copy(alpha = if (darkToolbar) 0.65f else 0.85f), RoundedCornerShape(8.dp)).padding(horizontal = 3.dp),
                )
            }
        }
        BottomAction93(localized(lang, "Layers", "Calques", "Capas"), toolbarInteractive, Modifier.weight(1f), onHint, onLayers) {
            Icon(CyIcons.layers97, null, Modifier.size(25.dp), icon)
        }
        // While a photo is being placed, the menu button is replaced by a spacer, so the strip
        // keeps three equal slots.
        if (vm.placingPhoto70 == null) {
            BottomAction93(localized(lang, "Menu", "Menu", "Menú"), true, Modifier.weight(1f), onHint, onMenu) {
                Icon(CyIcons.menu, null, Modifier.size(25.dp), icon)
            }
        } else {
            Spacer(Modifier.weight(1f))
        }
    }
}

@Composable
private fun DrawingLegacyStrip(vm: EditorViewModel, lang: String, darkToolbar: Boolean, onToggle: () -> Unit, onProperties: () -> Unit, onColour: () -> Unit, onFullscreen: () -> Unit, onLayers: () -> Unit, onMenu: () -> Unit, onHint: (String) -> Unit, toolbarOffset: Vec2 = Vec2.ZERO, modifier: Modifier = Modifier) {
    val s = LocalStudio.current
    val light = Color.White
    val iconTint = if (darkToolbar) s.fg else light
    val colourPreviewBackground = if (vm.focus) Color.Transparent else Color(vm.targetColour())
    // Placing a photo disables the row's editing actions.
    val toolbarInteractive = vm.placingPhoto70 == null
    val toolbarModifier = if (!vm.focus) Modifier.toolbarBackdrop98() else Modifier
    val toolbarFill = ToolbarBackdrop98.tint(s.panel, vm.darkHome69)
    Row(modifier.fillMaxWidth().height(42.dp).then(toolbarModifier).toolbarOffset(toolbarOffset).drawBehind { drawRect(toolbarFill) }, verticalAlignment = Alignment.CenterVertically) {
        BottomAction93(localized(lang, "Appearance", "Apparence", "Apariencia"), toolbarInteractive, Modifier.weight(1f), onHint, onToggle) {
            DropdownChevron96(Modifier.size(25.dp), iconTint)
        }
        BottomAction93(localized(lang, "Active Drawing Tool", "Outil de dessin actif", "Herramienta de dibujo activa"), toolbarInteractive, Modifier.weight(1f), onHint, onProperties) {
            // The tool icon takes the brush colour only for a non-image shape using the pen in
            // normal mode with a pixel tool other than Single. Otherwise it is white.
            val pixelColour = if (!vm.shape.isImage && vm.tool == Tool.Pen && vm.drawingAction73 == DrawingAction73.Normal && vm.pixelTool72 != PixelTool.Single) Color(vm.currentPixelBrushColour()) else light
            ToolIcon96(vm, Modifier.size(25.dp), pixelColour)
        }
        BottomAction93(localized(lang, "Colour", "Couleur", "Color"), toolbarInteractive, Modifier.weight(1f), onHint, onColour) {
            Box(Modifier.size(27.dp).background(colourPreviewBackground, RoundedCornerShape(3.dp)).border(1.dp, iconTint, RoundedCornerShape(3.dp)))
        }
        BottomAction93(if (vm.focus) localized(lang, "Restore toolbars", "Rétablir les barres d’outils", "Restaurar barras de herramientas") else localized(lang, "Fullscreen", "Plein écran", "Pantalla completa"), true, Modifier.weight(1f), onHint, onFullscreen) {
            Icon(if (vm.focus) CyIcons.up else CyIcons.fullscreen93, null, Modifier.size(25.dp), iconTint)
        }
        BottomAction93(localized(lang, "Layers", "Calques", "Capas"), toolbarInteractive, Modifier.weight(1f), onHint, onLayers) {
            val activeDocument = vm.entered ?: vm.selection.firstOrNull()
            val documentIndex = vm.doc.nodes.indexOfFirst { activeDocument != null && Tree.find(listOf(it), activeDocument) != null }
                .let { if (it >= 0) it + 1 else vm.doc.nodes.size.coerceAtLeast(1) }
            Box(Modifier.size(30.dp), contentAlignment = Alignment.Center) {
                Box(Modifier.offset(3.dp, 3.dp).size(22.dp).border(1.dp, iconTint, RoundedCornerShape(2.dp)))
                // This badge fills with fg unless in focus mode, unlike the bottom bar, which
                // fills with panel only on a dark toolbar.
                Box(Modifier.offset(0.dp, 0.dp).size(22.dp).background(if (vm.focus) Color.Transparent else s.fg, RoundedCornerShape(2.dp)).border(1.dp, iconTint, RoundedCornerShape(2.dp)), contentAlignment = Alignment.Center) {
                    Text("$documentIndex", color = iconTint, fontSize = 11.sp)
                }
            }
        }
        BottomAction93(if (vm.placingPhoto70 == null) stringResource(R.string.menu) else localized(lang, "Cancel", "Annuler", "Cancelar"), true, Modifier.weight(1f), onHint, onMenu) {
            if (vm.placingPhoto70 == null) Icon(CyIcons.menu, null, Modifier.size(25.dp), iconTint) else Icon(CyIcons.back, null, Modifier.size(25.dp), iconTint)
        }
    }
}
