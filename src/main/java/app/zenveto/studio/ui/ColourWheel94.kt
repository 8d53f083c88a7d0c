/*
 * Implements a Compose colour picker: a canvas with a hue ring around a saturation/brightness
 * square, plus sliders, all editing one HSV state that is converted back to ARGB Longs.
 * ColourWheel94 holds that HSV state, rebuilds it whenever the colour passed in changes, and
 * reports each edit through onColour while keeping the alpha byte of the latest colour.
 * ColourWheelButton94 shows a swatch or button that opens a dialog. The dialog edits a draft copy
 * of the colour, feeds it back into the wheel, and passes it to onApply only on confirm and only
 * if it changed. An optional opacity slider edits the draft's top byte directly.
 */
package app.zenveto.studio.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Keeps its own HSV copy of colour so hue and saturation survive colours from which they cannot be
 * recovered. The parent is expected to pass each reported colour back in. onFinish is called when
 * a drag or slider gesture ends, and also when this composable leaves composition. onCancel
 * receives the colour from the start of a cancelled drag.
 */
@Composable
fun ColourWheel94(colour: Long, lang: String, onColour: (Long) -> Unit, onFinish: () -> Unit, onCancel: (Long) -> Unit) {
    val theme = LocalStudio.current
    // Seeded once from the first colour; later colours arrive through the LaunchedEffect below,
    // not through remember.
    var hsv by remember { mutableStateOf(ColourMath94.hsv(colour)) }
    // Always holds the newest colour argument, so the long-lived pointerInput block and applyHsv
    // read the current alpha instead of the alpha from the first composition.
    val latestColour by rememberUpdatedState(colour)
    // Keyed on colour, so it also runs after the wheel's own edits come back from the parent,
    // re-deriving HSV from the stored ARGB.
    LaunchedEffect(colour) {
        val fresh = ColourMath94.hsv(colour)
        // Hue is undefined when saturation or brightness is near zero, so the previous hue is
        // kept; otherwise dragging saturation to 0 and back would snap the hue to 0.
        // Saturation is likewise undefined at brightness near zero, so the previous saturation is kept.
        hsv = fresh.copy(hue = if (fresh.saturation < 0.001f || fresh.value < 0.001f) hsv.hue else fresh.hue, saturation = if (fresh.value < 0.001f) hsv.saturation else fresh.saturation)
    }
    // Keyed on Unit, so onFinish runs once when the wheel is removed, for example when the dialog
    // closes, even if no gesture end was seen.
    DisposableEffect(Unit) { onDispose { onFinish() } }
    // Every edit path (ring, square and the three sliders) goes through here, so the state and the
    // reported colour stay in step.
    fun applyHsv(next: ColourMath94.Hsv) {
        hsv = next
        // Shifting right by 24 and masking with 0xff takes the alpha byte; e.g. 0x80336699 gives
        // 0x80 = 128, so HSV edits never change opacity.
        onColour(ColourMath94.argb(next.hue, next.saturation, next.value, (latestColour shr 24 and 0xffL).toInt()))
    }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        BoxWithConstraints(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            // The wheel is at most 220 dp across and shrinks to the available width when space is
            // narrow.
            val wheelSize = minOf(maxWidth, 220.dp)
            Canvas(
                Modifier.size(wheelSize).semantics { contentDescription = colourWheelText(lang, "Colour wheel: hue ring and saturation/value square", "Roue des couleurs : teinte et carré saturation/luminosité", "Rueda de color: tono y cuadro saturación/brillo") }
                    .pointerInput(Unit) {
                        // Drags that start on the ring set the hue; drags inside the square set saturation and brightness.
                        var startColour = latestColour
                        // Decided once per drag in onDragStart, so a drag that begins on the ring
                        // keeps changing hue even if the finger moves into the square, and the
                        // other way round.
                        var onRing = false
                        fun pick(position: Offset) {
                            val center = Offset(size.width / 2f, size.height / 2f)
                            // These proportions match the drawing code below. With a 220 px
                            // canvas, radius is 96.8, thickness 18.7 and half about 50, so the
                            // square spans 50 px either side of the centre.
                            val radius = minOf(size.width, size.height) * 0.44f
                            val thickness = minOf(size.width, size.height) * 0.085f
                            val half = (radius - thickness) * 0.64f
                            val delta = position - center
                            if (onRing) {
                                // atan2 gives -180..180 with y pointing down; adding 360 and
                                // taking the remainder maps it to 0..360. For example, a point
                                // straight above the centre gives -90, which is stored as 270.
                                val degrees = atan2(delta.y, delta.x) * 180f / PI.toFloat()
                                applyHsv(hsv.copy(hue = (degrees + 360f) % 360f))
                            } else {
                                // x across the square maps to saturation 0..1 and y to brightness
                                // 1..0, clamped so dragging past an edge holds the edge value;
                                // with half 50, delta (0, -50) gives saturation 0.5 and brightness
                                // 1.
                                applyHsv(hsv.copy(saturation = ((delta.x + half) / (half * 2)).coerceIn(0f, 1f), value = 1f - ((delta.y + half) / (half * 2)).coerceIn(0f, 1f)))
                            }
                        }
                        // startColour is captured at drag start so a cancelled drag can hand the
                        // pre-drag colour to onCancel. Any start point farther than radius minus
                        // thickness from the centre counts as a ring drag, including points
                        // outside the ring. Each move is consumed before picking.
                        detectDragGestures(
                            onDragStart = { start ->
                                startColour = latestColour
                                val radius = minOf(size.width, size.height) * 0.44f
                                val thickness = minOf(size.width, size.height) * 0.085f
                                onRing = (start - Offset(size.width / 2f, size.height / 2f)).getDistance() > radius - thickness
                                pick(start)
                            },
                            onDragEnd = { onFinish() },
                            onDragCancel = { onCancel(startColour) },
                            onDrag = { change, _ -> change.consume(); pick(change.position) }
                        )
                    }
            ) {
                // Uses the same geometry as pick, recomputed from the draw size so touches and
                // drawing agree.
                val center = Offset(size.width / 2f, size.height / 2f)
                val radius = minOf(size.width, size.height) * 0.44f
                val stroke = minOf(size.width, size.height) * 0.085f
                val boxSize = (radius - stroke) * 0.64f
                // Seven stops at 0, 60 … 360 degrees, so the sweep ends on the same colour it
                // starts with and the ring has no seam.
                drawCircle(Brush.sweepGradient((0..6).map { Color(ColourMath94.argb(it * 60f, 1f, 1f, 255)) }, center), radius, center, style = Stroke(stroke))
                val topLeft = Offset(center.x - boxSize, center.y - boxSize)
                val square = Size(boxSize * 2, boxSize * 2)
                // The square is drawn in two layers: white to the full-strength current hue
                // across, then transparent to black downwards, matching the saturation and
                // brightness mapping in pick.
                drawRect(Brush.horizontalGradient(listOf(Color.White, Color(ColourMath94.argb(hsv.hue, 1f, 1f, 255))), topLeft.x, topLeft.x + square.width), topLeft, square)
                drawRect(Brush.verticalGradient(listOf(Color.Transparent, Color.Black), topLeft.y, topLeft.y + square.height), topLeft, square)
                val hueRadians = hsv.hue * PI.toFloat() / 180f
                // Uses the same angle convention as pick, so the handle sits on the ring where the
                // touch was.
                val hueHandle = center + Offset(cos(hueRadians) * radius, sin(hueRadians) * radius)
                // Brightness 1 is at the top, so the y position uses 1 - value.
                val squareHandle = Offset(topLeft.x + hsv.saturation * square.width, topLeft.y + (1f - hsv.value) * square.height)
                // A black ring under a thinner white one keeps each handle visible on both light
                // and dark colours.
                listOf(hueHandle, squareHandle).forEach { pos ->
                    drawCircle(Color.Black, 6.dp.toPx(), pos, style = Stroke(3.dp.toPx()))
                    drawCircle(Color.White, 6.dp.toPx(), pos, style = Stroke(1.5f.dp.toPx()))
                }
            }
        }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // The swatch and hex text show the colour argument, so they reflect what the parent
            // has accepted rather than the local HSV.
            Box(Modifier.size(34.dp).background(Color(colour), RoundedCornerShape(5.dp)).border(1.dp, theme.fg, RoundedCornerShape(5.dp)))
            // Masking to 32 bits and padding to eight digits prints AARRGGBB; e.g. 0x0A00FF00
            // prints 0A00FF00.
            Text("#${colour.and(0xffffffffL).toString(16).uppercase().padStart(8, '0')}", color = theme.fg, fontSize = 12.sp)
        }
        // Hue stops at 359.9, so the slider never produces 360. The saturation and brightness
        // sliders work in 0..100 and are divided back to 0..1.
        WheelSlider94(colourWheelText(lang, "Hue", "Teinte", "Tono"), hsv.hue, 0f..359.9f, { applyHsv(hsv.copy(hue = it)) }, onFinish)
        WheelSlider94(colourWheelText(lang, "Saturation", "Saturation", "Saturación"), hsv.saturation * 100f, 0f..100f, { applyHsv(hsv.copy(saturation = it / 100f)) }, onFinish)
        WheelSlider94(colourWheelText(lang, "Brightness", "Luminosité", "Brillo"), hsv.value * 100f, 0f..100f, { applyHsv(hsv.copy(value = it / 100f)) }, onFinish)
    }
}

/**
 * Lays out a label, a slider and the rounded value in one row. The label also becomes the slider's
 * accessibility description, and onFinish is passed as the slider's end-of-change callback.
 */
@Composable
private fun WheelSlider94(label: String, value: Float, range: ClosedFloatingPointRange<Float>, onChange: (Float) -> Unit, onFinish: () -> Unit) {
    val theme = LocalStudio.current
    Row(Modifier.fillMaxWidth().height(32.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.width(84.dp), color = theme.fg, fontSize = 10.sp)
        Slider(value, onChange, Modifier.weight(1f).semantics { contentDescription = label }, valueRange = range, onValueChangeFinished = onFinish)
        Text(value.roundToInt().toString(), Modifier.width(28.dp), color = theme.fg, fontSize = 10.sp)
    }
}

/**
 * Edits a draft that is reset to current each time the picker opens, so cancelling or dismissing
 * leaves the caller's colour untouched.
 */
@Composable
fun ColourWheelButton94(name: String, current: Long, lang: String, opacity: Boolean = false, swatchOnly: Boolean = false, onApply: (Long) -> Unit) {
    val theme = LocalStudio.current
    var open by remember { mutableStateOf(false) }
    // Initialised only once, so both open actions reassign it because current may have changed
    // since.
    var draft by remember { mutableStateOf(current) }
    val description = colourWheelText(lang, "Choose colour", "Choisir la couleur", "Elegir color")
    // swatchOnly shows a wide clickable swatch beside the name; otherwise the name sits above an
    // outlined button with a small swatch.
    if (swatchOnly) {
        Row(Modifier.fillMaxWidth().heightIn(min = 44.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(name, Modifier.weight(1f), color = theme.fg, fontSize = 12.sp)
            Box(
                Modifier.size(width = 60.dp, height = 30.dp).background(Color(current), RoundedCornerShape(5.dp)).border(1.dp, theme.fg, RoundedCornerShape(5.dp))
                    .semantics { contentDescription = "$description · $name" }.clickable(role = Role.Button) { draft = current; open = true }
            )
        }
    } else {
        Text(name, color = theme.fg, fontSize = 12.sp)
        OutlinedButton({ draft = current; open = true }, Modifier.semantics { contentDescription = "$description · $name" }) {
            Box(Modifier.size(22.dp).background(Color(current), RoundedCornerShape(4.dp)).border(1.dp, theme.fg, RoundedCornerShape(4.dp)))
            Spacer(Modifier.width(8.dp)); Text(description, color = theme.fg)
        }
    }
    if (open) {
        // Apply calls onApply only when the draft differs from current; Cancel and outside
        // dismissal just close the dialog.
        AlertDialog(
            onDismissRequest = { open = false },
            title = { Text(name) },
            text = { Column(Modifier.verticalScroll(rememberScrollState()), horizontalAlignment = Alignment.Start) {
                // The wheel's colour edits and cancelled drags both write draft, and draft is
                // passed back as its colour, closing the loop that the wheel's LaunchedEffect
                // relies on. The wheel's finish callback does nothing here.
                ColourWheel94(draft, lang, { draft = it }, {}, { draft = it })
                if (opacity) {
                    val opacityLabel = colourWheelText(lang, "Opacity", "Opacité", "Opacidad")
                    // Reads the alpha byte as 0..255, then writes it back by keeping the low 24
                    // bits and or-ing in the rounded value shifted up 24; e.g. 127.6 on 0xFF336699
                    // gives 0x80336699.
                    WheelSlider94(opacityLabel, (draft ushr 24 and 0xffL).toFloat(), 0f..255f, { draft = draft and 0xffffffL or (it.roundToInt().toLong() shl 24) }, {})
                }
            } },
            confirmButton = { TextButton({ if (draft != current) onApply(draft); open = false }) { Icon(CyIcons.Check, null, Modifier.size(18.dp)); Spacer(Modifier.width(4.dp)); Text(colourWheelText(lang, "Apply", "Appliquer", "Aplicar"), color = theme.fg) } },
            dismissButton = { TextButton({ open = false }) { Icon(CyIcons.Close, null, Modifier.size(18.dp)); Spacer(Modifier.width(4.dp)); Text(colourWheelText(lang, "Cancel", "Annuler", "Cancelar"), color = theme.fg) } },
            containerColor = theme.panel, titleContentColor = theme.fg
        )
    }
}

// Sets the wheel's HSV state and reports the colour, keeping the alpha byte of the latest colour.
internal fun colourWheel94Apply(latestColour: androidx.compose.runtime.State<Long>, hsv: androidx.compose.runtime.MutableState<ColourMath94.Hsv>, onColour: (Long) -> Unit, value: ColourMath94.Hsv) {
    // Follows the same steps as applyHsv inside ColourWheel94, but takes the state holders as
    // parameters instead of closing over remembered state.
    hsv.value = value
    onColour(ColourMath94.argb(value.hue, value.saturation, value.value, (latestColour.value shr 24 and 0xffL).toInt()))
}

/**
 * Passes lang and the three translations straight to starText, which chooses the string.
 */
private fun colourWheelText(lang: String, english: String, french: String, spanish: String): String = starText(lang, english, french, spanish)
