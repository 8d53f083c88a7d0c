package app.zenveto.studio.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.zenveto.studio.R

// Colour chip shown in the strip; it previews the fill or outline colour and calls openMore when tapped.
@Composable
private fun ColourChip(vm: EditorViewModel) {
    val s = LocalStudio.current
    // remember(vm) keeps one click lambda per view model, so recompositions don't give ArtControl
    // a new lambda each time.
    ArtControl(
        label = stringResource(R.string.colour),
        modifier = Modifier.width(64.dp).heightIn(min = 86.dp),
        onClick = remember(vm) { { vm.openMore() } },
    ) {
        if (vm.paintTarget == PaintTarget.Fill) {
            // clip comes before background so the fill stays inside the circle.
            Box(
                Modifier.size(28.dp).clip(CircleShape).background(Color(vm.color))
                    .border(2.dp, s.fg2, CircleShape)
            )
        } else {
            // Any target other than Fill previews the outline colour as a 6dp ring with a thin fg2
            // edge.
            Box(
                Modifier.size(28.dp).border(6.dp, Color(vm.outlineColor), CircleShape)
                    .border(1.dp, s.fg2, CircleShape)
            )
        }
    }
}
