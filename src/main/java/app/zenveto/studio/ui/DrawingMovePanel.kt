/*
 * A resizable transform panel for moving a drawing, built with Jetpack Compose and driven by an
 * EditorViewModel. DrawingMoveWindow owns only its own height state and wraps DrawingMovePanel
 * under a drag handle. Everything else is read from and written back to the view model, so the vm
 * is the single shared state behind every control. The mode tabs choose between the
 * translate/zoom/angle sliders, PerspectiveMoveControls and MeshMoveControls, and both warp modes
 * end with the shared WarpRepeatSliders, which edit vm.perspectiveOptions. Each slider here goes
 * through MoveSlider, and the action row reports the outcome through onFinish, with true for Apply
 * and false for Cancel.
 */
package app.zenveto.studio.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Lays out a grab handle above the panel and keeps the column's height between minHeight and
 * maxHeight. Until the user resizes, the column wraps its content; after that, it holds the height
 * the user picked.
 */
@Composable
fun DrawingMoveWindow(
    vm: EditorViewModel,
    lang: String,
    maxHeight: Dp,
    modifier: Modifier,
    onFinish: (Boolean) -> Unit
) {
    val colors = LocalStudio.current
    val density = LocalDensity.current
    // Capping at maxHeight keeps coerceIn's bounds ordered, because coerceIn throws when min
    // exceeds max. If maxHeight is 150.dp, both bounds become 150.dp and the panel cannot be
    // resized.
    val minHeight = minOf(200.dp, maxHeight)
    // measuredHeight is only a seed and is overwritten by onSizeChanged after layout. A null
    // requestedHeight means the user has not resized yet.
    var measuredHeight by remember { mutableStateOf(minHeight) }
    var requestedHeight by remember { mutableStateOf<Dp?>(null) }

    // Until the user resizes, the measured height is the starting point.
    fun resize(delta: Dp) {
        // Both the starting value and the result are clamped, because maxHeight may have shrunk
        // since the last resize. For example, with a measured 300.dp, a +40.dp step and a
        // maxHeight of 320.dp, the result is 320.dp.
        val current = (requestedHeight ?: measuredHeight).coerceIn(minHeight, maxHeight)
        requestedHeight = (current + delta).coerceIn(minHeight, maxHeight)
    }

    // Deltas are negated so that dragging the top handle upward, which gives negative pixels,
    // makes the panel taller. At density 2, a -30 px drag becomes +15.dp.
    val drag = rememberDraggableState { deltaPx ->
        resize(with(density) { (-deltaPx).toDp() })
    }
    // The stored height is clamped again on every composition, because maxHeight can change after
    // requestedHeight was set.
    val explicitHeight = requestedHeight?.coerceIn(minHeight, maxHeight)
    Column(
        modifier = modifier
            .then(
                if (explicitHeight == null) {
                    // With no user height, the column sizes to its content and is bounded only by
                    // maxHeight.
                    Modifier.heightIn(max = maxHeight)
                } else {
                    Modifier.height(explicitHeight)
                }
            )
            .onSizeChanged { measuredHeight = with(density) { it.height.toDp() } }
            .clip(RoundedCornerShape(22.dp))
            .background(colors.panel.copy(alpha = .68f))
            .border(1.dp, colors.line, RoundedCornerShape(22.dp))
    ) {
        Box(
            Modifier
                .fillMaxWidth()
                .height(30.dp)
                .draggable(drag, Orientation.Vertical)
                .semantics {
                    // Screen-reader users get the same resize through custom actions in 40.dp
                    // steps. Each action returns true to report that it was handled.
                    contentDescription = starText(
                        lang,
                        "Resize Transform panel height",
                        "Redimensionner le panneau Transformation",
                        "Cambiar la altura del panel Transformar"
                    )
                    customActions = listOf(
                        CustomAccessibilityAction(
                            starText(lang, "Increase height", "Augmenter la hauteur", "Aumentar la altura")
                        ) { resize(40.dp); true },
                        CustomAccessibilityAction(
                            starText(lang, "Decrease height", "Réduire la hauteur", "Reducir la altura")
                        ) { resize((-40).dp); true }
                    )
                },
            contentAlignment = Alignment.Center
        ) {
            // Purely visual grab bar; the drag area is the full-width 30.dp box around it.
            Box(
                Modifier
                    .width(44.dp)
                    .height(4.dp)
                    .background(colors.fg.copy(alpha = .75f), CircleShape)
            )
        }
        // fill is true only once a height is fixed, so the panel then stretches to fill the
        // column. Otherwise the weight lets it shrink to its content.
        DrawingMovePanel(
            vm = vm,
            lang = lang,
            modifier = Modifier.weight(1f, fill = explicitHeight != null),
            onFinish = onFinish
        )
    }
}

/**
 * Builds the mode tabs, the mode-specific controls, the target picker and the action row. Every
 * edit is pushed to the vm at once, and onFinish decides whether the change is kept.
 */
@Composable
private fun DrawingMovePanel(
    vm: EditorViewModel,
    lang: String,
    modifier: Modifier,
    onFinish: (Boolean) -> Unit
) {
    // Local shorthand that passes the English, French and Spanish strings to starText in that
    // order, along with the panel's lang.
    fun t(en: String, fr: String, es: String): String = starText(lang, en, fr, es)

    val colors = LocalStudio.current
    val pose = vm.drawingMovePose
    Column(modifier = modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp)) {
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(colors.work.copy(alpha = .55f))
                .selectableGroup()
        ) {
            listOf(
                Triple(0, CyIcons.MoveLayer98, t("Translate / Scale", "Déplacer / Échelle", "Mover / Escalar")),
                Triple(1, CyIcons.RulerPerspective, t("Perspective Form", "Forme en perspective", "Forma en perspectiva")),
                Triple(2, CyIcons.MeshForm, t("Mesh Form", "Forme maillée", "Forma de malla"))
            ).forEach { (index, icon, label) ->
                val selectedMode = when {
                    vm.meshMoveActive -> 2
                    vm.perspectiveMoveActive -> 1
                    else -> 0
                }
                val selected = index == selectedMode
                Column(
                    Modifier
                        .weight(1f)
                        .background(if (selected) colors.fg.copy(alpha = .16f) else Color.Transparent)
                        .selectable(
                            selected = selected,
                            role = Role.RadioButton,
                            onClick = {
                                when (index) {
                                    // The Translate tab only turns perspective off; it makes no
                                    // mesh call.
                                    0 -> vm.setPerspectiveMove(false)
                                    1 -> {
                                        // From mesh mode, the calls run in a fixed order:
                                        // setPerspectiveMove(false) and then
                                        // setPerspectiveMove(true).
                                        if (vm.meshMoveActive) vm.setPerspectiveMove(false)
                                        vm.setPerspectiveMove(true)
                                    }
                                    2 -> vm.setMeshMove()
                                }
                            }
                        )
                        .padding(vertical = 6.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Icon(icon, null, Modifier.size(19.dp), tint = colors.fg)
                    Text(
                        label,
                        color = colors.fg,
                        fontSize = 11.sp,
                        textAlign = TextAlign.Center,
                        lineHeight = 13.sp
                    )
                }
            }
        }
        // The notice is shown for as long as the vm's error flag stays set; the text states the
        // layer and canvas-size limits.
        if (vm.perspectiveMoveError) {
            Text(
                t(
                    "Warping needs static layers and a canvas up to 2048 px per side.",
                    "La perspective nécessite des calques fixes et une toile de 2048 px maximum par côté.",
                    "La perspectiva requiere capas estáticas y un lienzo de hasta 2048 px por lado."
                ),
                color = colors.fg,
                fontSize = 11.sp
            )
        }
        // fill = false with vertical scrolling lets this list use only the space left over and
        // scroll when it overflows. This keeps the action row below it visible.
        Column(
            Modifier
                .weight(1f, fill = false)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            if (vm.meshMoveActive) {
                MeshMoveControls(vm = vm, lang = lang)
            } else if (vm.perspectiveMoveActive) {
                PerspectiveMoveControls(vm = vm, lang = lang)
            } else {
                // The range is at least the artboard size but widens to the current offset, so the
                // thumb never lies outside its range. With a width of 1000 and x = -1500, the
                // range becomes -1500..1500.
                val horizontalRange = max(vm.doc.artboard.width.toFloat(), abs(pose.x))
                val verticalRange = max(vm.doc.artboard.height.toFloat(), abs(pose.y))
                MoveSlider(t("Translation X", "Translation X", "Traslación X"), pose.x, -horizontalRange..horizontalRange, "px") {
                    // The copy is made from vm.drawingMovePose rather than the captured pose, so
                    // other fields changed since this composition are not overwritten with stale
                    // values.
                    vm.updateDrawingMove(vm.drawingMovePose.copy(x = it))
                }
                MoveSlider(t("Translation Y", "Translation Y", "Traslación Y"), pose.y, -verticalRange..verticalRange, "px") {
                    vm.updateDrawingMove(vm.drawingMovePose.copy(y = it))
                }
                // Zoom is kept as a percentage from 10 to 400.
                MoveSlider(t("Zoom", "Zoom", "Zoom"), pose.zoom, 10f..400f, "%") {
                    vm.updateDrawingMove(vm.drawingMovePose.copy(zoom = it))
                }
                MoveSlider(t("Angle", "Angle", "Ángulo"), pose.angle, -180f..180f, "°") {
                    vm.updateDrawingMove(vm.drawingMovePose.copy(angle = it))
                }
            }

            Text(t("Target", "Cible", "Destino"), color = colors.fg, fontSize = 12.sp)
            // A lasso move always acts on the selection, so the layer/canvas choice is hidden.
            if (vm.drawingMoveIsLasso) {
                Text(t("Selected Area", "Zone sélectionnée", "Área seleccionada"), color = colors.fg)
            } else {
                Row(horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                    // The two chips reflect one boolean, so exactly one of them is selected at a
                    // time.
                    FilterChip(
                        selected = !vm.drawingMoveCanvas,
                        onClick = { vm.setDrawingMoveTarget(false) },
                        label = { Text(t("Current Layer", "Calque actif", "Capa actual"), fontSize = 11.sp) },
                        modifier = Modifier.weight(1f)
                    )
                    FilterChip(
                        selected = vm.drawingMoveCanvas,
                        onClick = { vm.setDrawingMoveTarget(true) },
                        label = { Text(t("Canvas", "Toile", "Lienzo"), fontSize = 11.sp) },
                        modifier = Modifier.weight(1f)
                    )
                }
            }
            SettingSwitch(
                label = t("Show Frame around Object", "Afficher le cadre", "Mostrar marco"),
                checked = vm.showDrawingMoveFrame,
                compact = true
            ) { vm.showDrawingMoveFrame = it }
        }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
                // Sits at the start of the row; the spacer after it pushes Cancel and Apply to the
                // end.
                StarIcon68(
                    t("Reset", "Réinitialiser", "Restablecer"),
                    CyIcons.Undo,
                    modifier = Modifier.size(36.dp)
                ) {
                    // Perspective mode has its own reset. Every other case replaces the pose with
                    // a default MovePose.
                    if (vm.perspectiveMoveActive) vm.resetPerspectiveMove()
                    else vm.updateDrawingMove(EditorViewModel.MovePose())
                }
            Spacer(Modifier.weight(1f))
            TextButton(onClick = { onFinish(false) }) {
                Icon(CyIcons.Close, null, Modifier.size(16.dp))
                Spacer(Modifier.width(4.dp))
                Text(t("Cancel", "Annuler", "Cancelar"))
            }
            TextButton(onClick = { onFinish(true) }) {
                Icon(CyIcons.Check, null, Modifier.size(16.dp))
                Spacer(Modifier.width(4.dp))
                Text(t("Apply", "Appliquer", "Aplicar"))
            }
        }
    }
}

/**
 * Shows a projective toggle, a four-way repeat selector and the shared repeat sliders. Each change
 * copies vm.perspectiveOptions as it is at the moment of the click.
 */
@Composable
private fun PerspectiveMoveControls(vm: EditorViewModel, lang: String) {
    fun t(en: String, fr: String, es: String): String = starText(lang, en, fr, es)

    val colors = LocalStudio.current
    val options = vm.perspectiveOptions

    SettingSwitch(
        label = t("Perspective", "Perspective", "Perspectiva"),
        checked = options.projective,
        compact = true
    ) {
        vm.changePerspectiveOptions(vm.perspectiveOptions.copy(projective = it))
    }

    Text(t("Repeat", "Répétition", "Repetir"), color = colors.fg, fontSize = 12.sp)
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(colors.work.copy(alpha = 0.55f))
            .selectableGroup(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // The repeat modes are laid out as equal-width radio buttons inside one selectable group.
        listOf(
            PerspectiveRepeat.Off to t("Off", "Non", "No"),
            PerspectiveRepeat.Inner to t("Inner", "Intérieur", "Interior"),
            PerspectiveRepeat.Horizon to t("Horizon", "Horizon", "Horizonte"),
            PerspectiveRepeat.Full to t("Full", "Total", "Total")
        ).forEach { (mode, label) ->
            val selected = options.repeat == mode
            Box(
                Modifier
                    .weight(1f)
                    .heightIn(min = 34.dp)
                    .background(if (selected) colors.fg.copy(alpha = 0.18f) else Color.Transparent)
                    .selectable(
                        selected = selected,
                        role = Role.RadioButton,
                        onClick = {
                            vm.changePerspectiveOptions(vm.perspectiveOptions.copy(repeat = mode))
                        }
                    )
                    .padding(3.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    label,
                    color = colors.fg,
                    fontSize = 10.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 12.sp
                )
            }
        }
    }

    WarpRepeatSliders(vm = vm, lang = lang)
}

/**
 * Integer mesh settings are edited through float sliders with step 1 and rounded back with
 * roundToInt. For example, 2.9999998 becomes 3 before it is stored.
 */
@Composable
private fun MeshMoveControls(vm: EditorViewModel, lang: String) {
    fun t(en: String, fr: String, es: String): String = starText(lang, en, fr, es)

    val options = vm.meshOptions
    MoveSlider(
        label = t("Draw Order", "Ordre de dessin", "Orden de dibujo"),
        value = options.drawOrder.toFloat(),
        range = 1f..2f,
        unit = "",
        step = 1f,
        compact = true
    ) { vm.changeMeshOptions(vm.meshOptions.copy(drawOrder = it.roundToInt())) }
    MoveSlider(
        label = t("Division X", "Division X", "División X"),
        value = options.columns.toFloat(),
        range = 1f..8f,
        unit = "",
        step = 1f,
        compact = true
    ) { vm.changeMeshOptions(vm.meshOptions.copy(columns = it.roundToInt())) }
    MoveSlider(
        label = t("Division Y", "Division Y", "División Y"),
        value = options.rows.toFloat(),
        range = 1f..8f,
        unit = "",
        step = 1f,
        compact = true
    ) { vm.changeMeshOptions(vm.meshOptions.copy(rows = it.roundToInt())) }
    MoveSlider(
        label = t("Smoothness", "Lissage", "Suavidad"),
        value = options.smoothness.toFloat(),
        range = 0f..100f,
        unit = "%",
        step = 1f,
        compact = true
    ) { vm.changeMeshOptions(vm.meshOptions.copy(smoothness = it.roundToInt())) }
    // This switch only toggles between Off and Inner. A Horizon or Full setting shows as on, and
    // turning it off sets Off.
    SettingSwitch(
        label = t("Repeat", "Répétition", "Repetir"),
        checked = vm.perspectiveOptions.repeat != PerspectiveRepeat.Off,
        compact = true
    ) { enabled ->
        vm.changePerspectiveOptions(
            vm.perspectiveOptions.copy(
                repeat = if (enabled) PerspectiveRepeat.Inner else PerspectiveRepeat.Off
            )
        )
    }
    WarpRepeatSliders(vm = vm, lang = lang)
}

/**
 * Shared by the perspective and mesh modes. The four sliders are disabled while repeat is Off, but
 * the interpolation switch stays active.
 */
@Composable
private fun WarpRepeatSliders(vm: EditorViewModel, lang: String) {
    fun t(en: String, fr: String, es: String): String = starText(lang, en, fr, es)

    val options = vm.perspectiveOptions
    val enabled = options.repeat != PerspectiveRepeat.Off
    // Compact layout follows mesh mode, so these rows match the compact mesh sliders above them;
    // in perspective mode they use the stacked layout.
    MoveSlider(
        label = t("Repeat X", "Répétition X", "Repetición X"),
        value = options.repeatX,
        range = 0.25f..4f,
        unit = "×",
        step = 0.05f,
        enabled = enabled,
        compact = vm.meshMoveActive
    ) { vm.changePerspectiveOptions(vm.perspectiveOptions.copy(repeatX = it)) }
    MoveSlider(
        label = t("Repeat Y", "Répétition Y", "Repetición Y"),
        value = options.repeatY,
        range = 0.25f..4f,
        unit = "×",
        step = 0.05f,
        enabled = enabled,
        compact = vm.meshMoveActive
    ) { vm.changePerspectiveOptions(vm.perspectiveOptions.copy(repeatY = it)) }
    MoveSlider(
        label = t("Phase X", "Phase X", "Fase X"),
        value = options.phaseX,
        range = 0f..100f,
        unit = "%",
        step = 1f,
        enabled = enabled,
        compact = vm.meshMoveActive
    ) { vm.changePerspectiveOptions(vm.perspectiveOptions.copy(phaseX = it)) }
    MoveSlider(
        label = t("Phase Y", "Phase Y", "Fase Y"),
        value = options.phaseY,
        range = 0f..100f,
        unit = "%",
        step = 1f,
        enabled = enabled,
        compact = vm.meshMoveActive
    ) { vm.changePerspectiveOptions(vm.perspectiveOptions.copy(phaseY = it)) }
    // The switch writes interpolate whatever the repeat mode is.
    SettingSwitch(
        label = t("Interpolation", "Interpolation", "Interpolación"),
        checked = options.interpolate,
        compact = true
    ) { vm.changePerspectiveOptions(vm.perspectiveOptions.copy(interpolate = it)) }
}

/**
 * Wraps BottomSlider93 with a label. Compact mode puts the label and slider on one row with a 0.7
 * to 1.3 width split; otherwise the label sits above a full-width slider.
 */
@Composable
private fun MoveSlider(
    label: String,
    value: Float,
    range: ClosedFloatingPointRange<Float>,
    unit: String,
    step: Float = 1f,
    enabled: Boolean = true,
    compact: Boolean = false,
    onChange: (Float) -> Unit
) {
    val colors = LocalStudio.current
    // Built once so both layouts pass identical slider arguments and differ only in the modifier.
    val controls: @Composable (Modifier) -> Unit = { modifier ->
        BottomSlider93(
            label = label,
            value = value,
            range = range,
            step = step,
            unit = unit,
            enabled = enabled,
            modifier = modifier,
            controlTint = if (LocalWhiteDrawingSettings.current) Color.White else null,
            onChange = onChange
        )
    }
    if (compact) {
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 30.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                label,
                Modifier.weight(0.7f),
                color = if (enabled) colors.fg else colors.muted,
                fontSize = 11.sp,
                lineHeight = 13.sp
            )
            controls(Modifier.weight(1.3f).height(30.dp))
        }
    } else {
        Text(
            label,
            color = colors.fg,
            fontSize = 12.sp,
            lineHeight = 14.sp
        )
        controls(Modifier.fillMaxWidth().height(30.dp))
    }
}
