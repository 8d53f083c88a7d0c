/*
 * Draws one horizontal bar of preview controls that reads all its state from the view model on
 * each recomposition: a play/pause toggle, a current/total time readout, a stop button and a
 * timeline toggle. Each button hands its click straight to an `EditorViewModel` method, and the
 * enabled state is checked again every time the bar recomposes.
 */
package app.zenveto.studio.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zenveto.studio.R

@Composable
fun CompactTransport66(vm: EditorViewModel) {
    Row(
        Modifier.fillMaxWidth().background(LocalStudio.current.chrome).padding(4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
    ) {
        // Stays enabled while playing, so a running preview can always be paused. When stopped, it
        // is enabled only if `canStartPreviewPlayback()` allows it. The icon, the label and
        // `selected` all follow `vm.playing`.
        ArtControl(
            content = {
                ArtImage(
                    if (vm.playing) "pause" else "play",
                    Modifier.size(36.dp),
                )
            },
            label = stringResource(if (vm.playing) R.string.pause else R.string.play),
            onClick = vm::togglePreviewPlayback,
            enabled = vm.playing || vm.canStartPreviewPlayback(),
            selected = vm.playing,
            modifier = Modifier.size(48.dp),
        )
        // `weight(1f)` gives the readout the width left over by the fixed 48dp buttons. A single
        // line with an ellipsis keeps the bar's height fixed when the times are long.
        Text(
            "${compactTimelineTime(vm.timeUs)} / ${compactTimelineTime(vm.doc.animation.durationUs)}",
            color = LocalStudio.current.fg,
            fontSize = 12.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 8.dp),
        )
        // Enablement comes only from `canStopPreviewPlayback()`, not from `vm.playing`.
        ArtControl(
            content = { ArtImage("stop", Modifier.size(36.dp)) },
            label = stringResource(R.string.preview_stop),
            onClick = vm::stopPreviewPlayback,
            enabled = vm.canStopPreviewPlayback(),
            modifier = Modifier.size(48.dp),
        )
        // Passes no `enabled` or `selected` argument, so it uses `ArtControl`'s defaults.
        ArtControl(
            content = { ArtImage("timeline66", Modifier.size(36.dp)) },
            label = stringResource(R.string.show_timeline66),
            onClick = vm::toggleTimeline66,
            modifier = Modifier.size(48.dp),
        )
    }
}
