package app.zenveto.studio.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.ranges.ClosedFloatingPointRange

/**
 * artIds is indexed in step with options, so it needs at least as many entries as options or this
 * throws. Each click lambda is remembered per index so it is rebuilt only when onPick or the index
 * changes.
 */
@Composable
private fun FlowRowScope.segContent(
    options: List<String>, enabled: Boolean, selected: Int, onPick: (Int) -> Unit, artIds: List<String>,
) {
    // One radio-style art button per option; the picked index is reported through onPick.
    options.forEachIndexed { i, label ->
        val onClick = remember(onPick, i) { { onPick(i) } }
        // A selected index outside options marks no button as picked.
        ArtControl(
            icon = label,
            active = enabled,
            selected = i == selected,
            role = Role.RadioButton,
            onClick = onClick,
        ) {
            ArtImage(artIds[i], Modifier.size(40.dp), enabled, CyIcons.more)
        }
    }
}

@Composable
private fun StripHint(text: String) {
    val s = LocalStudio.current
    Text(text, modifier = Modifier.widthIn(max = 520.dp).padding(start = 6.dp), color = s.fg2, fontSize = 13.sp, lineHeight = 17.sp, overflow = TextOverflow.Ellipsis, maxLines = 2)
}

@Composable
private fun StripSlider(label: String, value: Float, range: ClosedFloatingPointRange<Float>, display: String, onChange: (Float) -> Unit, onDone: () -> Unit = {}) {
    val s = LocalStudio.current
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = s.fg2, fontSize = 12.5.sp, maxLines = 1)
        Spacer(Modifier.width(8.dp))
        // onChange fires on every drag step. onDone fires once when the drag ends and does nothing
        // by default.
        Slider(value, onChange, Modifier.width(160.dp), valueRange = range, onValueChangeFinished = onDone,
            colors = SliderDefaults.colors(thumbColor = s.fg, activeTrackColor = modeColor(s, Mode.Create), inactiveTrackColor = s.line))
        Spacer(Modifier.width(8.dp))
        // The minimum width keeps short readouts from shifting the row as the value changes.
        Text(display, modifier = Modifier.widthIn(min = 36.dp), color = s.fg, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1)
    }
}
