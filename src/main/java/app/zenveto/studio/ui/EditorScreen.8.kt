/*
 * Shows a button that toggles a list of the artboards in the view model's overlap list, so the
 * user can choose one. A local open flag drives both the icon tint and whether the list is
 * composed. Choosing a row clears the flag, then passes that entry to pickArtboard.
 */
package app.zenveto.studio.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zenveto.studio.R

/**
 * Picker shown when two artboards overlap at the tap point: a small pill near the top
 * of the canvas with a Layers icon button that toggles the candidate list open, and
 * (only when open) the candidate names below it. Tapping a row picks that artboard.
 */
@Composable
private fun OverlapPicker(vm: EditorViewModel, modifier: Modifier) {
    val s = LocalStudio.current
    // Kept with remember, so it survives recomposition but resets to false whenever the picker
    // leaves composition.
    var open by remember { mutableStateOf(false) }
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        PillButton(contentDescription = stringResource(R.string.overlap_picker_label), artId = "toolbar_layers", modifier = Modifier, onClick = { open = !open }) {
            // The tint tracks open: accent while the list is showing, the normal foreground
            // otherwise.
            val tint = if (open) s.accent else s.fg
            ArtImage("toolbar_layers", Modifier.size(20.dp).approxColor(), false, tint)
        }
        if (open) {
            // The same LabShape is used for clip and border, so the outline follows the clipped
            // corners.
            Column(Modifier.clip(LabShape).background(s.surface.copy(alpha = 0.98f)).border(1.dp, s.stroke, LabShape).padding(4.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // Rows appear in vm.overlap order, and an empty list leaves only the padded
                // container. Each row's clickable sits after clip and before padding, so the
                // ripple is rounded and the padded area is touchable.
                vm.overlap.forEach { info ->
                    Text(info.name, color = s.fg, fontSize = 13.sp,
                        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(6.dp)).clickable { open = false; vm.pickArtboard(info) }.padding(horizontal = 12.dp, vertical = 7.dp))
                }
            }
        }
    }
}
