/*
 * Icon-only pressable controls whose name appears in a small popup, plus the function that places
 * that popup. ArtControl sends press, hover and focus through one shared MutableInteractionSource;
 * a LaunchedEffect turns those signals into nameVisible, which shows the Popup. actionNamePosition
 * places the Popup, and the same signals scale the art for feedback. When disabled, the control
 * drops click handling but still tracks hover and raw presses, so the name stays discoverable.
 */
package app.zenveto.studio.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties
import kotlinx.coroutines.delay

/** Centres the name popup above the anchor, or below it when there is no room, kept inside the window. */
internal fun actionNamePosition(anchor: IntRect, window: IntSize, popup: IntSize, gap: Int): IntOffset {
  // The popup is centred on the anchor, then clamped to [gap, window width − popup width − gap].
  // For example, with anchor left 100 and width 60, popup width 80, window width 400 and gap 8, x
  // = 100 + (60 − 80) / 2 = 90, which falls inside [8, 312]. coerceAtLeast(gap) keeps the upper
  // bound from dropping below the lower one when the popup is wider than the window; coerceIn
  // would throw in that case, and instead the popup is pinned at gap.
  val x =
      (anchor.left + (anchor.width - popup.width) / 2).coerceIn(
          gap,
          (window.width - popup.width - gap).coerceAtLeast(gap),
      )
  // For example, anchor top 20, popup height 40 and gap 8 give above = −28. That is less than gap,
  // so the popup goes below the anchor at anchor.bottom + 8. The result is then clamped to the
  // window height the same way as x.
  val above = anchor.top - popup.height - gap
  val y =
      (if (above >= gap) {
              above
          } else {
              anchor.bottom + gap
          })
          .coerceIn(gap, (window.height - popup.height - gap).coerceAtLeast(gap))
  return IntOffset(x, y)
}

/** Art-only control whose name is shown on long press, press, hover or focus. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ArtControl(
    label: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    selected: Boolean = false,
    role: Role = Role.Button,
    caption: Boolean = true,
    magnify: Boolean = true,
    captionLabel: String = label,
    onClick: () -> Unit,
    content: @Composable BoxScope.() -> Unit,
) {
  val s = LocalStudio.current
  // This one source is shared by combinedClickable, or by hoverable when disabled, so both paths
  // feed the same pressed, hovered and focused states.
  val source = remember { MutableInteractionSource() }
  val pressed by source.collectIsPressedAsState()
  val hovered by source.collectIsHoveredAsState()
  val focused by source.collectIsFocusedAsState()
  var nameVisible by remember { mutableStateOf(false) }
  var disabledPress by remember { mutableStateOf(false) }
  // The effect restarts whenever a key changes, which cancels any pending delay. The name
  // therefore hides only 1.1 s after the last press, hover, focus or disabled press ends. A long
  // press sets nameVisible directly, and the timer also clears it once the press is released.
  LaunchedEffect(pressed, hovered, focused, disabledPress) {
    if (pressed || hovered || focused || disabledPress) {
      nameVisible = true
    } else {
      delay(1_100)
      nameVisible = false
    }
  }
  val artScale by
      animateFloatAsState(
          when {
            // Disabled controls keep their normal size even when hovered or focused.
            !enabled -> 1f
            pressed -> 0.94f
            hovered || focused -> 1.06f
            else -> 1f
          },
          label = "artFeedback",
      )
  val density = LocalDensity.current
  val gap = with(density) { 8.dp.roundToPx() }
  // The anonymous provider is rebuilt only when the pixel gap changes, for example after a density
  // change, so the Popup keeps a stable positioner across recompositions.
  val position =
      remember(gap) {
        object : PopupPositionProvider {
          override fun calculatePosition(
              anchorBounds: IntRect,
              windowSize: IntSize,
              layoutDirection: LayoutDirection,
              popupContentSize: IntSize,
          ): IntOffset =
              actionNamePosition(anchorBounds, windowSize, popupContentSize, gap)
        }
      }
  Box(
      modifier =
          modifier
              .sizeIn(minWidth = 60.dp, minHeight = if (caption) 86.dp else 60.dp)
              .semantics(mergeDescendants = true) {
                contentDescription = label
                this.selected = selected
                if (role == Role.Switch) {
                  toggleableState = if (selected) ToggleableState.On else ToggleableState.Off
                }
              }
              .then(
                  if (enabled) {
                    Modifier.combinedClickable(
                        interactionSource = source,
                        indication = null,
                        role = role,
                        onLongClick = { nameVisible = true },
                        onClick = onClick,
                    )
                  } else {
                    // Disabled controls get no click handler, but hover and raw presses are still
                    // observed so the name popup can still be revealed.
                    Modifier
                        .hoverable(interactionSource = source)
                        .semantics(mergeDescendants = false) {
                          disabled()
                          this.role = role
                        }
                        .pointerInput(label) {
                          detectTapGestures(
                              onPress = {
                                disabledPress = true
                                try {
                                  tryAwaitRelease()
                                } finally {
                                  disabledPress = false
                                }
                              }
                          )
                        }
                  }
              ),
      contentAlignment = Alignment.Center,
  ) {
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(2.dp)) {
      Box(
          Modifier.heightIn(min = 60.dp).graphicsLayer {
            val magnification = if (magnify) 1.25f else 1f
            scaleX = artScale * magnification
            scaleY = artScale * if (magnify) 1.25f else 1f
          },
          contentAlignment = Alignment.Center,
      ) {
        content()
      }
      if (caption) {
        // The indicator is always laid out and only becomes transparent when unselected, so the
        // caption does not shift as selection toggles.
        Box(
            Modifier.width(18.dp).height(3.dp).clip(RoundedCornerShape(2.dp)).background(
                if (selected) s.edit else Color.Transparent
            ),
        )
      }
      if (caption && captionLabel.isNotBlank()) {
        val labelColor = if (enabled) s.fg2 else s.muted
        Text(
            text = captionLabel,
            modifier = Modifier.widthIn(max = 84.dp).padding(horizontal = 3.dp).semantics {},
            color = labelColor,
            fontSize = 9.sp,
            textAlign = TextAlign.Center,
            lineHeight = 12.sp,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 2,
        )
      }
    }
    // Without a caption, the selection bar is overlaid at the bottom of the control rather than
    // placed in the column.
    if (selected && !caption) {
      Box(
          Modifier.align(Alignment.BottomCenter).padding(bottom = 2.dp).width(18.dp)
              .height(3.dp).clip(RoundedCornerShape(2.dp)).background(s.edit),
      )
    }
    if (nameVisible && label.isNotBlank()) {
      // The popup is not focusable, so showing it does not take focus away from the control. A
      // dismiss request hides it immediately, without the 1.1 s delay.
      Popup(
          popupPositionProvider = position,
          onDismissRequest = { nameVisible = false },
          properties = PopupProperties(focusable = false, clippingEnabled = true),
      ) {
        Text(
            text = label,
            modifier =
                Modifier.widthIn(max = 240.dp)
                    .clip(RoundedCornerShape(9.dp))
                    .background(s.raised)
                    .padding(horizontal = 12.dp, vertical = 8.dp),
            color = s.fg,
            fontSize = 12.sp,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 3,
        )
      }
    }
  }
}
