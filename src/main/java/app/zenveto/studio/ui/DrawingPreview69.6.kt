package app.zenveto.studio.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import java.io.File

/**
 * Playback controls of the drawing preview: play/pause, jump to the finished
 * artwork and cycle the playback speed.
 */
@Composable
private fun DrawingPreviewControls(
    playing: MutableState<Boolean>,
    index: MutableState<Int>,
    files: MutableState<List<File>>,
    fraction: MutableState<Double>,
    primary: ButtonColors,
    secondary: ButtonColors,
    speed: MutableState<Int>,
    lang: String,
) {
    Button(
        onClick = {
            if (playing.value) {
                // Pausing leaves index and fraction as they are, so the next press resumes from
                // the same frame.
                playing.value = false
            } else {
                // Start over from the first frame when no frame or the last frame is shown.
                if (index.value < 0 || index.value >= files.value.lastIndex) {
                    // fraction is reset together with index, so a restart does not carry over
                    // progress from the previous run.
                    fraction.value = 0.0
                    index.value = 0
                }
                playing.value = true
            }
        },
        colors = primary,
    ) {
        playButtonContent(lang, playing)
    }
    // An index of -1 shows the finished artwork instead of a history frame.
    TextButton(
        onClick = {
            playing.value = false
            index.value = -1
        },
        colors = secondary,
    ) {
        Text(starText(lang, "Artwork", "Dessin", "Dibujo"))
    }
    // Cycles the speed 1× → 2× → 4× → 1×.
    TextButton(
        onClick = {
            speed.value = if (speed.value == 4) 1 else speed.value * 2
        },
        colors = secondary,
    ) {
        Text("${speed.value}\u00d7")
    }
}

/**
 * A RowScope extension because Button's content lambda is a RowScope, so icon, spacer and label
 * are laid out in one row.
 */
@Composable
private fun RowScope.playButtonContent(
    lang: String,
    playing: MutableState<Boolean>,
) {
    // No content description: the Text beside the icon already labels the button.
    Icon(
        if (playing.value) CyIcons.pause else CyIcons.play,
        null,
        Modifier.size(18.dp),
    )
    androidx.compose.foundation.layout.Spacer(Modifier.width(6.dp))
    Text(
        if (playing.value) {
            starText(lang, "Pause", "Pause", "Pausa")
        } else {
            "Speedpaint"
        },
    )
}

/**
 * A compact icon-and-label text button; narrow horizontal padding keeps several of them in one
 * row.
 */
@Composable
private fun PreviewAction(
    icon: ImageVector,
    label: String,
    colors: ButtonColors,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    TextButton(
        onClick = onClick,
        enabled = enabled,
        colors = colors,
        contentPadding = PaddingValues(horizontal = 6.dp),
    ) {
        Icon(icon, null, Modifier.size(18.dp))
        androidx.compose.foundation.layout.Spacer(Modifier.width(5.dp))
        Text(label)
    }
}
