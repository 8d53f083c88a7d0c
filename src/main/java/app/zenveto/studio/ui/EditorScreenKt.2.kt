package app.zenveto.studio.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.zenveto.studio.R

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
    val y = if (bottom) size.height - width.toPx() / 2 else width.toPx() / 2
    drawLine(color, Offset(0f, y), Offset(size.width, y), width.toPx())
}

@Composable
private fun PlaybackClock(vm: EditorViewModel) {
    // Keyed on playing, so a toggle cancels the running loop and starts again; when paused, the
    // new effect returns at once.
    LaunchedEffect(vm.playing) {
        if (!vm.playing) return@LaunchedEffect
        // The first frame only sets the baseline, so the first advance gets one frame's delta
        // rather than the time since the frame clock's origin.
        var last = withFrameNanos { it }
        while (vm.playing) {
            // Integer division drops sub-microsecond remainders, so a 16,666,667 ns frame advances
            // by 16,666 µs.
            withFrameNanos { now ->
                vm.advance((now - last) / 1_000)   // dt in microseconds
                last = now
            }
        }
    }
}
