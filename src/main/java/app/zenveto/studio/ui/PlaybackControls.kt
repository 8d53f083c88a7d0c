/*
 * Draws a row of preview playback controls bound to an EditorViewModel: play/pause, an
 * elapsed-over-total time readout, stop, and a focus toggle. Each composition reads every label,
 * enabled flag, icon and color from the view model's playing, timeUs, doc and focus values. Every
 * click calls straight back into the view model. The row itself keeps no state apart from the halo
 * animation. Colors come from LocalStudio, and compact only shrinks the play button and some font
 * sizes.
 */
package app.zenveto.studio.ui

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zenveto.studio.R
import kotlin.ranges.coerceAtLeast

@Composable
fun PlaybackControls(vm: EditorViewModel, compact: Boolean = false) {
    val s = LocalStudio.current
    val playLabel = stringResource(if (vm.playing) R.string.pause else R.string.play)
    val playState = stringResource(
        if (vm.playing) R.string.preview_running else R.string.preview_paused,
    )
    // True only when paused with the playhead at zero. Paused at 0 makes the stop control announce
    // the at-start text, while paused at 1_500_000 µs reuses the paused text.
    val previewStopped = !vm.playing && vm.timeUs == 0L
    val stopState = if (previewStopped) stringResource(R.string.preview_at_start) else playState
    // While playing, the halo alpha rises from 0.12 to 0.28 over 1200 ms, reverses and repeats
    // forever. When playback stops, this branch leaves composition, so the transition is dropped
    // and the halo falls back to a fixed 0.08.
    val haloAlpha = if (vm.playing) {
        val transition = rememberInfiniteTransition("previewRunning")
        val animated by transition.animateFloat(
            initialValue = 0.12f,
            targetValue = 0.28f,
            animationSpec = infiniteRepeatable(tween(1_200), RepeatMode.Reverse),
            label = "previewHalo",
        )
        animated
    } else {
        0.08f
    }
    Row(
        Modifier.padding(horizontal = 4.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Stays enabled while playing so it can pause. When stopped, it is enabled only if
        // canStartPreviewPlayback allows it. vm.playing is also passed positionally to ArtControl.
        ArtControl(
            playLabel,
            Modifier.width(92.dp).semantics {
                // Accessibility services read running or paused alongside the Play/Pause label.
                stateDescription = playState
            },
            vm.playing || vm.canStartPreviewPlayback(),
            vm.playing,
            onClick = vm::togglePreviewPlayback,
        ) {
            // Play/pause framed by an accent halo that pulses while the preview runs.
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Box(Modifier.size(if (compact) 64.dp else 76.dp), contentAlignment = Alignment.Center) {
                    Canvas(Modifier.matchParentSize()) {
                        // The filled disc uses the pulsing alpha. The ring drawn next is brighter
                        // while playing, at 0.7 rather than 0.24.
                        drawCircle(s.animate.copy(alpha = haloAlpha))
                        drawCircle(
                            s.animate.copy(alpha = if (vm.playing) 0.7f else 0.24f),
                            radius = (size.minDimension / 2 - 2.dp.toPx()).coerceAtLeast(0f),
                            style = Stroke(1.5.dp.toPx()),
                        )
                    }
                    ArtImage(if (vm.playing) "pause" else "play", Modifier.size(if (compact) 52.dp else 64.dp))
                }
                Text(
                    playLabel,
                    color = s.fg,
                    fontSize = if (compact) 11.sp else 13.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    textAlign = TextAlign.Center,
                    lineHeight = 16.sp,
                )
            }
        }
        // Fixed 64 dp width. Both lines are one line long and ellipsized if the formatted seconds
        // run longer.
        Column(Modifier.width(64.dp)) {
            Text(
                stringResource(R.string.seconds, secs(vm.timeUs)),
                color = s.fg,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Total length comes from the document's animation durationUs and is formatted with
            // the same seconds string as the elapsed time.
            Text(
                "/ ${stringResource(R.string.seconds, secs(vm.doc.animation.durationUs))}",
                color = s.muted,
                fontSize = 11.5.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        val stopLabel = stringResource(R.string.preview_stop)
        // Enabled state, icon tint and label color all follow canStopPreviewPlayback. The view
        // model is asked three times per composition, so all three stay in step. The state
        // description uses stopState from above.
        ArtControl(
            stopLabel,
            Modifier.width(52.dp).semantics {
                stateDescription = stopState
            },
            vm.canStopPreviewPlayback(),
            onClick = vm::stopPreviewPlayback,
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Box(Modifier.height(38.dp), contentAlignment = Alignment.Center) {
                    ArtImage(
                        "previous_tracks",
                        Modifier.size(28.dp),
                        vm.canStopPreviewPlayback(),
                    )
                }
                Text(
                    stringResource(R.string.preview_stop),
                    color = if (vm.canStopPreviewPlayback()) s.fg2 else s.muted,
                    fontSize = if (compact) 9.5.sp else 11.sp,
                    maxLines = 2,
                    textAlign = TextAlign.Center,
                    lineHeight = 14.sp,
                )
            }
        }
        // The click flips vm.focus directly. The control's label names the action it will take
        // (show tools or focus), while the caption under the icon reads the tools-rail text when
        // focus is on.
        ArtControl(
            stringResource(if (vm.focus) R.string.show_tools else R.string.focus),
            Modifier.width(60.dp),
            onClick = { vm.focus = !vm.focus },
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Box(Modifier.height(38.dp), contentAlignment = Alignment.Center) {
                    ArtImage(if (vm.focus) "show_tools" else "focus", Modifier.size(28.dp))
                }
                Text(
                    stringResource(if (vm.focus) R.string.rail_tools else R.string.focus),
                    color = s.fg2,
                    fontSize = if (compact) 9.5.sp else 11.sp,
                    maxLines = 2,
                    textAlign = TextAlign.Center,
                    lineHeight = 14.sp,
                )
            }
        }
    }
}
