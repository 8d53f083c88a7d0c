package app.zenveto.studio.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import app.zenveto.core.geom.Vec2
import app.zenveto.core.path.HandleSide
import app.zenveto.studio.R
import app.zenveto.studio.workspaceDialogProperties
import kotlin.math.abs

/**
 * Outside the dialog the default is false, so parameters are not quiet there.
 */
private val LocalQuietParameters62: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }

/**
 * label holds a string resource id, not display text.
 */
private enum class Parameter62(val label: Int) { Construction(R.string.creation), Physics(R.string.param_force), Colour(R.string.param_inside), Rotate(R.string.param_angle), Shear(R.string.param_shear), Motion(R.string.param_motion), Routes(R.string.param_routes), Weather(R.string.param_weather), Keys(R.string.param_keys), Move(R.string.param_move), Size(R.string.param_size), Point(R.string.param_point), Center(R.string.param_center), Frames(R.string.param_frames), Sound(R.string.param_sound), Handles(R.string.param_handles) }
@Composable private fun ParameterDialog62(model: EditorViewModel, parameter: Parameter62, onClose: () -> Unit) {
    val s = LocalStudio.current
    Dialog(onDismissRequest = onClose, properties = workspaceDialogProperties()) {
        // maxHeight here is measured after system bars, keyboard and padding, and caps the surface
        // height.
        BoxWithConstraints(
            Modifier.fillMaxSize().systemBarsPadding().imePadding().padding(16.dp),
            contentAlignment = Alignment.Center,
            propagateMinConstraints = false,
        ) {
            Surface(
                Modifier.widthIn(max = 420.dp).fillMaxWidth().heightIn(max = maxHeight),
                shape = RoundedCornerShape(20.dp), color = s.panel,
            ) {
                // Controls inside the dialog use the compact style and quiet parameters.
                CompositionLocalProvider(
                    LocalCompactControls provides true,
                    LocalQuietParameters62 provides true,
                ) {
                    Column(Modifier.padding(12.dp)) {
                        // When a parameter has no title, End arrangement still keeps the close
                        // control on the right.
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.End) {
                            // The title takes the remaining width, up to two lines.
                            (when (parameter) { Parameter62.Colour -> R.string.colour; Parameter62.Physics -> R.string.force_title; Parameter62.Rotate -> R.string.rotate_object; Parameter62.Shear -> R.string.shear_degrees; Parameter62.Handles -> R.string.handle_precision; else -> null })
                                ?.let { Text(stringResource(it), color = s.fg, maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f)) }
                            ArtControl(stringResource(R.string.close), onClick = onClose) { Icon(Icons.Rounded.Close72, contentDescription = null) }
                        }
                        // weight(1f, fill = false) lets the body shrink to its content but never
                        // grow past the height left under the header, so the close row stays
                        // visible while the body scrolls.
                        Column(Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())) {
                    when (parameter) {
                        Parameter62.Physics -> ForceControls(model, promote = true)
                        Parameter62.Colour -> ColourRow(model, large = false)
                        Parameter62.Rotate, Parameter62.Shear -> {
                            // The field starts at "0", so Apply is disabled when the dialog opens.
                            var text by remember { mutableStateOf("0") }
                            // Decimal commas are accepted, so "12,5" parses as 12.5. Infinite and
                            // NaN values are rejected, and shear is limited to ±75 degrees, so
                            // "80" shows an error for Shear but is valid for Rotate.
                            val value = text.replace(',', '.').toDoubleOrNull()?.takeIf { it.isFinite() && (parameter != Parameter62.Shear || abs(it) <= 75.0) }
                            // Input is cut to 16 characters.
                            OutlinedTextField(text, { text = it.take(16) }, isError = value == null,
                                label = { Text(stringResource(if (parameter == Parameter62.Rotate) R.string.rotate_by else R.string.shear_degrees)) }, singleLine = true)
                            // Apply stays disabled for invalid input and for zero, since zero
                            // would change nothing.
                            Action(stringResource(R.string.apply), enabled = value != null && value != 0.0, tag = "apply") {
                                // Resetting the field to "0" disables Apply until a new nonzero
                                // value is typed, so one entry is applied only once.
                                value?.let { if (parameter == Parameter62.Rotate) model.rotateObjectBy(it) else model.skewObjectBy(it); text = "0" }
                            }
                        }
                        // One editor appears per handle side that has an offset; sides returning
                        // null are skipped.
                        Parameter62.Handles -> HandleSide.entries.forEach { side -> model.selectedHandleOffset(side)?.let {
                            NumericPair(stringResource(if (side == HandleSide.In) R.string.handle_in_offset else R.string.handle_out_offset), "X", "Y", it, stringResource(R.string.apply), "apply") { x, y -> model.setSelectedHandleOffset(side, Vec2(x, y)) }
                        } }
                        // With no object bounds, the Move and Size pages show nothing.
                        Parameter62.Move -> model.preciseObjectBounds()?.let { NumericPair(stringResource(R.string.move_object), "X", "Y", it.center, stringResource(R.string.apply), "apply") { x, y -> model.moveObjectCenterTo(Vec2(x, y)) } }
                        Parameter62.Size -> model.preciseObjectBounds()?.let { NumericPair(stringResource(R.string.resize_object), stringResource(R.string.width), stringResource(R.string.height), Vec2(it.width, it.height), stringResource(R.string.apply), "apply", min = true, allowZero = true) { w, h -> model.resizeObjectTo(w, h) } }
                        Parameter62.Point -> model.selectedAnchorPosition()?.let { NumericPair(stringResource(R.string.point_position), "X", "Y", it, stringResource(R.string.apply), "apply") { x, y -> model.moveSelectedAnchorTo(Vec2(x, y)) } }
                        Parameter62.Center -> CenterControls65(model)
                        Parameter62.Construction -> ConstructPanel(model)
                        Parameter62.Motion -> MotionPanel(model)
                        // The dialog is closed before the tool or playback is switched.
                        Parameter62.Routes -> RouteControls65(model) { onClose(); model.activateDrawingTool(Tool.Motion) }
                        Parameter62.Weather -> WeatherControls65(model) { onClose(); model.togglePreviewPlayback() }
                        Parameter62.Keys -> KeysPanel(model)
                        Parameter62.Frames -> FramesPanel(model)
                        Parameter62.Sound -> SoundPanel(model)
                    }
                        }
                    }
                }
            }
        }
    }
}
