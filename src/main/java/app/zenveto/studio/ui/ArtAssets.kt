/*
 * Turns vector icons into drawn art. glyphArtId maps an icon's name to an asset id, and ArtImage
 * draws the drawable that ArtResources finds for that id, or a palette-tinted vector icon when
 * none exists. The table is many-to-one: framehold and framemore both give hold_more, while
 * frameless and minus both give hold_less. The id coming from glyphArtId is what decides whether
 * bundled art or the fallback vector appears.
 */
package app.zenveto.studio.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

// Maps an icon's name to its art asset id; unknown names map to themselves.
fun glyphArtId(icon: ImageVector): String = when (icon.name) {
  "plus" -> "new_project"
  "globe" -> "lang_en"
  "palette" -> "colour"
  "previous" -> "lesson_previous"
  "next" -> "lesson_next"
  "archive" -> "open_archive"
  "menu" -> "menu"
  "back" -> "projects"
  "more" -> "more"
  "alltools" -> "all_tools"
  "select" -> "tool_select"
  "boxselect" -> "select_box"
  "lasso" -> "select_lasso"
  "arrange" -> "tool_arrange"
  "shapes" -> "tool_shapes"
  "points" -> "tool_points"
  "construct" -> "tool_construct"
  "pen" -> "tool_pen"
  "outline" -> "tool_outline"
  "fill" -> "paint_fill"
  "fliph" -> "flip_h"
  "flipv" -> "flip_v"
  "frames" -> "tool_frames"
  "motion" -> "tool_motion"
  "loop" -> "repeat_loop"
  "image" -> "export_png"
  "sound" -> "tool_sound"
  "keys" -> "tool_keys"
  "export" -> "export"
  "story" -> "lesson_library"
  "focus" -> "focus"
  "lightbulb" -> "lesson_hint_show"
  "check" -> "apply"
  "framehold" -> "hold_more"
  "frameless" -> "hold_less"
  "framemore" -> "hold_more"
  "group" -> "group"
  "groupenter" -> "enter_group"
  "groupexit" -> "exit_group"
  "ungroup" -> "ungroup"
  "combine" -> "tool_combine"
  "join" -> "join_ends"
  "closedpath" -> "close_shape"
  "dup" -> "duplicate_object"
  "openpath" -> "open_shape"
  "cappoint" -> "cap_point"
  "corner" -> "point_corner"
  "easein" -> "ease_in"
  "easeout" -> "ease_out"
  "easesmooth" -> "ease_smooth"
  "fit" -> "points_zoom"
  "smooth" -> "point_smooth"
  "symmetric" -> "point_symmetric"
  "curve" -> "make_curve"
  "extend" -> "path_extend"
  "straight" -> "straighten"
  "split" -> "split"
  "trim" -> "path_trim"
  "eye" -> "layer_show"
  "eyeoff" -> "layer_hide"
  "frameadd" -> "frame_add"
  "keynext" -> "key_next"
  "keyprevious" -> "key_previous"
  "lock" -> "layer_lock"
  "unlock" -> "layer_unlock"
  "pivot" -> "pivot"
  "swap" -> "swap_order"
  "down" -> "send_backward"
  "up" -> "bring_forward"
  "trash" -> "delete_object"
  "alignleft" -> "align_left"
  "aligncenter" -> "align_hcenter"
  "alignright" -> "align_right"
  "aligntop" -> "align_top"
  "alignmiddle" -> "align_vcenter"
  "alignbottom" -> "align_bottom"
  "distributeh" -> "distribute_h"
  "distributev" -> "distribute_v"
  "landscape" -> "preset_landscape"
  "portrait" -> "preset_portrait"
  "square" -> "preset_square"
  "capflat" -> "cap_flat"
  "capround" -> "cap_round"
  "rectangle" -> "shape_rect"
  "ellipse" -> "shape_ellipse"
  "polygon" -> "shape_polygon"
  "star" -> "shape_star"
  "minus" -> "hold_less"
  else -> icon.name
}

// Shows the drawable for the art id, or tints the fallback icon when no drawable exists.
@Composable
fun ArtImage(
  id: String,
  modifier: Modifier = Modifier.size(32.dp),
  enabled: Boolean = true,
  fallback: ImageVector = CyIcons.More,
) {
  // A null result means there is no bundled drawable for this id, which selects the tinted vector
  // branch below.
  val resId = ArtResources.drawable(id)
  // Both branches are enlarged by 20% at draw time. graphicsLayer scaling leaves the layout size
  // alone, so the default 32 dp slot still measures 32 dp while its content draws at about 38.4
  // dp.
  val artModifier = modifier.graphicsLayer {
    scaleX = 1.2f
    scaleY = 1.2f
  }
  // A null id result can't reach painterResource, since this check sends it to the vector branch
  // instead.
  if (resId != null) {
    // Disabled drawables are dimmed to half opacity, whereas the vector fallback is dimmed by
    // switching to the muted palette colour.
    Image(
      painter = painterResource(resId),
      contentDescription = null,
      modifier = artModifier.alpha(if (enabled) 1f else 0.5f),
    )
  } else {
    // The palette comes from composition, so the fallback tint follows whatever LocalStudio
    // provides above this call: fg when enabled, muted when disabled.
    val palette = LocalStudio.current
    // The fallback defaults to CyIcons.More, so an id without a drawable still shows a visible
    // glyph rather than an empty slot.
    Icon(
      imageVector = fallback,
      contentDescription = null,
      modifier = artModifier,
      tint = if (enabled) palette.fg else palette.muted,
    )
  }
}
