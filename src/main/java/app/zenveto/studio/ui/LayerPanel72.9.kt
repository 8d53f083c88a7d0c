package app.zenveto.studio.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// This file holds part of the LayerPanel72 file: the checker background and the layer glyph button.
// The member below lives in another part and is used here:
//   @Composable fun LayerTooltip98(label: String, content: @Composable () -> Unit)

// ---------------------------------------------------------------------------
// Checker background 98: transparency checkerboard / selection tint.
// ---------------------------------------------------------------------------

@Composable
private fun Checker98(modifier: Modifier, selection: Boolean = false, dark: Boolean = false) {
    Canvas(modifier) {
        // cell is the number of squares per side, not their size, so the grid is always 8 by 8. A
        // 64-pixel canvas gets 8-pixel squares.
        val cell = 8
        for (cy in 0 until cell) for (cx in 0 until cell) {
            // An even cx + cy gives the lighter square, so the top-left square is always the
            // lighter colour.
            val alt = (cx + cy) % 2 == 0
            // Dark mode ignores selection. The tint only replaces the light-gray squares, so white
            // squares stay white.
            val c = if (dark) (if (alt) Color.DarkGray else Color.Gray)
                    else (if (alt) Color.White else (if (selection) Color(0xFFFFCECE) else Color.LightGray))
            drawRect(c, Offset(cx * size.width / cell, cy * size.height / cell), Size(size.width / cell, size.height / cell))
        }
    }
}

@Composable
private fun LayerGlyph98(
    label: String,
    icon: ImageVector,
    enabled: Boolean,
    width: Dp = 28.dp,
    selected: Boolean? = null,
    onClick: () -> Unit,
) {
    val studio = LocalStudio.current
    LayerTooltip98(label) {
        // A null selected leaves selection out of the semantics. False reports not selected, and
        // only true draws the tint.
        Box(Modifier
            .width(width)
            .height(26.dp)
            .background(if (selected == true) studio.create.copy(alpha = .24f) else Color.Transparent)
            .semantics { contentDescription = label; role = Role.Button; selected?.let { this.selected = it } }
            .clickable(enabled, onClick = onClick), Alignment.Center) {
            // The icon has no description because the Box already carries the label. A disabled
            // icon drops to 30% alpha.
            Icon(icon, null, Modifier.size(17.dp), studio.fg.copy(alpha = if (enabled) 1f else .3f))
        }
    }
}
