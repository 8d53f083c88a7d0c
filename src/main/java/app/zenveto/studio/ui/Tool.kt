/*
 * Lists the drawing tools, each carrying the string resource id of its label; ToolPicker shows
 * that label as the button tip and builds the tool's image key from its lowercased name.
 */
package app.zenveto.studio.ui

import androidx.annotation.StringRes
import app.zenveto.studio.R

/** Active drawing tool. */
enum class Tool(@StringRes val label: Int) {
    Select(R.string.tool_select),
    Points(R.string.tool_points),
    Outline(R.string.tool_outline),
    Pen(R.string.tool_pen),
    Construct(R.string.tool_construct),
    Shapes(R.string.tool_shapes),
    Combine(R.string.tool_combine),
    Arrange(R.string.tool_arrange),
    Motion(R.string.tool_motion),
    Keys(R.string.tool_keys),
    Frames(R.string.tool_frames),
    Sound(R.string.tool_sound),
}
