package app.zenveto.studio.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zenveto.core.doc.find
import app.zenveto.studio.R

@Composable
internal fun topBarIdentity(vm: EditorViewModel, st: Studio, modifier: Modifier) {
  // Recording takes precedence over mode, so the key time shows even outside Animate.
  val s =
      if (vm.recording) {
        // timeUs is in microseconds and is shown as seconds with two decimals, e.g. 1_500_000
        // gives "1.50". format uses the default locale, so the separator may be a comma.
        stringResource(R.string.editing_key, "%.2f".format(vm.timeUs / 1_000_000.0))
      } else {
        stringResource(
            if (vm.mode == Mode.Animate) R.string.editing_preview else R.string.editing_base
        )
      }
  val sel =
      when {
        // If find returns null the caption is empty after the separator.
        vm.selection.size == 1 -> find(vm.doc, vm.selection.first())?.name ?: ""
        vm.selection.isEmpty() -> stringResource(R.string.nothing_selected)
        else -> stringResource(R.string.selected_n, vm.selection.size)
      }
  // A pending save replaces the whole mode and selection line rather than being appended to it.
  val status =
      if (vm.saveStatus == SaveStatus.Pending) stringResource(R.string.save_pending)
      else "$s · $sel"
  Column(
      modifier =
          modifier.clip(RoundedCornerShape(10.dp)).padding(start = 8.dp, top = 4.dp, bottom = 4.dp),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
  ) {
    Text(
        vm.doc.name,
        color = st.fg,
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold,
        lineHeight = 18.sp,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
    )
    Text(
        status,
        color = st.muted,
        fontSize = 11.5.sp,
        lineHeight = 14.sp,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
    )
  }
}

@Composable
fun BarButton(
    icon: ImageVector,
    label: String,
    showLabel: Boolean,
    enabled: Boolean = true,
    active: Boolean = false,
    artId: String,
    compact: Boolean = false,
    modifier: Modifier = Modifier,
    captionLabel: String = label,
    onClick: () -> Unit,
) {
  // Compact mode draws only the art action, so icon, modifier and captionLabel are ignored here.
  if (compact) {
    CompactArtAction(label, artId, enabled, active, onClick = onClick)
    return
  }
  ArtControl(
      label = label,
      modifier = modifier,
      enabled = enabled,
      selected = active,
      captionLabel = captionLabel,
      onClick = onClick,
  ) {
    ArtImage(
        artId,
        Modifier.size(40.dp),
        enabled,
        icon,
    )
  }
}

/**
 * Each when has no else branch, so adding an enum value fails compilation until it is mapped here.
 */
fun modeColor(s: Studio, m: Mode): Color =
    when (m) {
      Mode.Create -> s.create
      Mode.Edit -> s.edit
      Mode.Animate -> s.animate
    }

fun modeLabel(m: Mode): Int =
    when (m) {
      Mode.Create -> R.string.mode_create
      Mode.Edit -> R.string.mode_edit
      Mode.Animate -> R.string.mode_animate
    }

fun toolIcon(t: Tool): ImageVector =
    when (t) {
      Tool.Select -> CyIcons.select
      Tool.Points -> CyIcons.points
      Tool.Outline -> CyIcons.outline
      Tool.Pen -> CyIcons.pen
      Tool.Construct -> CyIcons.construct
      Tool.Shapes -> CyIcons.shapes
      Tool.Combine -> CyIcons.combine
      Tool.Arrange -> CyIcons.arrange
      Tool.Motion -> CyIcons.motion
      Tool.Keys -> CyIcons.keys
      Tool.Frames -> CyIcons.frames
      Tool.Sound -> CyIcons.sound
    }
