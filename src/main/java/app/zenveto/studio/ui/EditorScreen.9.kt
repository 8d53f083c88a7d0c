package app.zenveto.studio.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zenveto.core.doc.Tree
import app.zenveto.core.doc.find
import app.zenveto.studio.R

/** Strip of the overlapping nodes in vm.overlap: tapping one picks it, the close button dismisses the strip. */
@Composable
private fun OverlapPicker(vm: EditorViewModel, modifier: Modifier) {
    val s = LocalStudio.current
    // The scene and guide colour are read once and shared by every chip's thumbnail.
    val scene = vm.scene()
    val guide = s.animate.toArgb()
    Row(modifier.widthIn(max = 560.dp).clip(RoundedCornerShape(16.dp)).background(s.panel)
        .border(1.dp, s.line, RoundedCornerShape(16.dp)).padding(6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        // The weight lets this scrolling row take only the leftover width, so the close button
        // stays in view.
        Row(Modifier.weight(1f).horizontalScroll(rememberScrollState()),
            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(stringResource(R.string.also_here), color = s.fg2, fontSize = 12.5.sp,
                modifier = Modifier.padding(horizontal = 6.dp))
            for (id in vm.overlap) {
                // Ids in vm.overlap that no longer resolve in vm.doc are skipped without a chip,
                // so the strip can show fewer entries than vm.overlap holds.
                val n = find(vm.doc, id) ?: continue
                val on = id in vm.selection
                // Walking the subtree on every recomposition is avoided; the set is rebuilt only
                // when n compares unequal to the previous node, so an edit that yields a new node
                // refreshes the thumbnail.
                val ids = remember(n) { Tree.walk(listOf(n)).map { it.id }.toSet() }   // ids of the node's subtree
                Row(
                    Modifier.height(48.dp).clip(RoundedCornerShape(12.dp))
                        .background(if (on) s.edit.copy(alpha = 0.18f) else s.raised)
                        .border(if (on) 1.5.dp else 1.dp, if (on) s.edit else s.line, RoundedCornerShape(12.dp))
                        .semantics { selected = on }
                        .clickable(role = Role.Button) { vm.pickOverlap(id) }
                        .padding(horizontal = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Canvas(Modifier.size(32.dp).clip(RoundedCornerShape(6.dp))
                        .background(Color(0xFFFFFBF3))) {
                        drawIntoCanvas {
                            // Only the ids in the set are drawn from the shared scene, sized to
                            // the box's smaller side (32dp) and using the guide colour.
                            SceneRenderer.drawThumbnail(it.nativeCanvas, scene, ids, size.minDimension, guide)
                        }
                    }
                    Spacer(Modifier.width(8.dp))
                    Text(n.name, color = s.fg, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.widthIn(max = 120.dp))
                }
            }
        }
        ArtControl(stringResource(R.string.close), iconOnly = false, primary = false, onClick = { vm.dismissOverlap() }) {
            // The icon is decorative because the button already shows its text label.
            Icon(Ic.X, contentDescription = null)
        }
    }
}
