/*
 * Builds the floating selection toolbars for the lasso and magic wand tools, and both reuse
 * PaintSelectionActions. That shared row reads the view model's current paint boundary and
 * operation, writes the operation back when a mode cell is tapped, and calls the view model's
 * invert and clear methods directly. The lasso strip can stack a status message above its row and
 * passes a move callback. The wand strip has no move action but adds a gap toggle and a button
 * that opens the tool parameters. Labels come from starText, which picks among English, French and
 * Spanish forms by lang.
 */
package app.zenveto.studio.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.zenveto.core.select.PaintRegion

/**
 * End alignment keeps the narrower message bubble flush right above the row; the width fills the
 * parent but never exceeds 268dp.
 */
@Composable
internal fun LassoActionStrip(
    vm: EditorViewModel,
    lang: String,
    modifier: Modifier,
    onMove: () -> Unit,
) = Column(
    modifier = modifier.widthIn(max = 268.dp).fillMaxWidth(),
    horizontalAlignment = Alignment.End,
) {
    // The message appears only when it has visible text; a blank or whitespace-only message leaves
    // the row alone.
    if (vm.selectionTransformMessage85.isNotBlank()) Text(
        text = vm.selectionTransformMessage85,
        modifier = Modifier
            .background(LocalStudio.current.panel, RoundedCornerShape(10.dp))
            .padding(6.dp),
        color = LocalStudio.current.fg,
        fontSize = 11.sp,
    )
    // PaintSelectionActions is a RowScope extension because it uses weight, so it must be called
    // inside a Row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(LocalStudio.current.panel.copy(alpha = .94f), RoundedCornerShape(16.dp))
            .padding(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) { PaintSelectionActions(vm, lang, onMove) }
}

// Set/Add/Subtract mode picker followed by the move (optional), invert and clear actions.
@Composable
fun RowScope.PaintSelectionActions(
    vm: EditorViewModel,
    lang: String,
    onMove: (() -> Unit)? = null,
) {
    val s = LocalStudio.current
    // Reading the boundary once means the move, invert and clear enable checks all see the same
    // value within one composition.
    val boundary = vm.paintBoundary73
    // The picker's weight 3f is shared with 1f per action cell. With a move callback that gives 3
    // of 6 shares, about half the width minus the fixed 4dp spacer. Without one it gives 3 of 5.
    Row(
        modifier = Modifier
            .weight(3f)
            .clip(RoundedCornerShape(10.dp))
            .border(1.dp, s.line, RoundedCornerShape(10.dp))
            .selectableGroup(),
        verticalAlignment = Alignment.Top,
    ) {
        listOf(
            Triple(PaintRegion.Operation.Set, CyIcons.LassoSet, starText(lang, "Set", "Définir", "Definir")),
            Triple(PaintRegion.Operation.Add, CyIcons.LassoAdd, starText(lang, "Add", "Ajouter", "Añadir")),
            Triple(
                PaintRegion.Operation.Subtract,
                CyIcons.LassoSubtract,
                starText(lang, "Subtract", "Retirer", "Restar"),
            ),
        ).forEach { (mode, icon, name) ->
            val selected = mode == vm.paintOperation73
            // The RadioButton role inside selectableGroup exposes the three cells as one radio
            // set. The icon has no description because the Box semantics carries the label.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(38.dp)
                    .background(if (selected) s.fg.copy(alpha = .19f) else Color.Transparent)
                    .selectable(selected, role = Role.RadioButton) { vm.paintOperation73 = mode }
                    .semantics { contentDescription = name },
                contentAlignment = Alignment.Center,
            ) { Icon(icon, null, Modifier.size(20.dp), tint = s.fg) }
        }
    }
    Spacer(Modifier.width(4.dp))
    // Move appears only when a callback is supplied, and it is enabled only if the boundary has at
    // least one contour. Invert and Clear need only a non-null boundary, so an empty boundary
    // still allows those two.
    onMove?.let {
        LassoAction(starText(lang, "Move", "Déplacer", "Mover"), CyIcons.MoveLayer98, boundary?.contours?.isNotEmpty() == true, it)
    }
    LassoAction(starText(lang, "Invert", "Inverser", "Invertir"), CyIcons.InvertArea, boundary != null, vm::invertPaintBoundary73)
    LassoAction(starText(lang, "Clear", "Effacer", "Limpiar"), CyIcons.DeselectArea, boundary != null, vm::clearPaintBoundary73)
}

/**
 * A disabled cell keeps its weighted space but ignores taps and draws its icon in the muted tint.
 */
@Composable
private fun RowScope.LassoAction(
    name: String,
    icon: ImageVector,
    enabled: Boolean,
    action: () -> Unit,
) {
    val s = LocalStudio.current
    Box(
        modifier = Modifier
            .weight(1f)
            .height(38.dp)
            .clickable(enabled = enabled, role = Role.Button, onClick = action)
            .semantics { contentDescription = name },
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            icon,
            null,
            Modifier.size(20.dp),
            tint = if (enabled) s.fg else s.muted,
        )
    }
}

/**
 * The settings column takes all remaining width through weight, while the icon keeps a fixed 42dp.
 * Bottom alignment lines the icon up with the foot of the column.
 */
@Composable
internal fun WandActionStrip(vm: EditorViewModel, lang: String, modifier: Modifier) = Row(
    modifier = modifier
        .widthIn(max = 280.dp)
        .fillMaxWidth()
        .background(LocalStudio.current.panel.copy(alpha = .94f), RoundedCornerShape(16.dp))
        .padding(6.dp),
    verticalAlignment = Alignment.Bottom,
) {
    val s = LocalStudio.current
    Column(
        modifier = Modifier
            .weight(1f)
            .background(s.raised, RoundedCornerShape(10.dp))
            .padding(horizontal = 5.dp),
    ) {
        // No move callback is passed here, so the row shows only the mode picker, Invert and
        // Clear, a 3:2 split.
        Row(
            Modifier.fillMaxWidth().padding(top = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) { PaintSelectionActions(vm, lang) }
        // Toggling writes the new value straight to wandGap77.
        SettingSwitch(
            starText(lang, "Gap Recognition", "Reconnaissance des espaces", "Reconocer huecos"),
            vm.wandGap77,
            false,
            true,
        ) { vm.wandGap77 = it }
    }
    StarIcon68(
        starText(lang, "Magic Wand settings", "Réglages de la baguette magique", "Ajustes de varita mágica"),
        CyIcons.More,
        onClick = vm::openToolParameters96,
        modifier = Modifier.size(42.dp),
    )
}
