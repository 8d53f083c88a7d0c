/*
 * Builds a fixed set of 24×24 vector icons for the Compose UI from SVG path strings, one public
 * property per glyph. Every property goes through the private icon helper. The helper parses each
 * string with addPathNodes and adds it as one path of an ImageVector. That path is either stroked
 * with round caps and joins or, when filled is true, filled with no stroke. The properties are
 * initializers of a Kotlin object, so all of them are parsed and built together the first time any
 * member of CyIcons is accessed, and every later caller shares the same vectors.
 */
package app.zenveto.studio.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

/** Icon set (24x24, 1.8px stroke, round caps/joins) built from SVG path data.
 *  Filled icons are drawn with a fill and no stroke. */
object CyIcons {

    /**
     * Each string in paths becomes its own path in the vector, so an icon given several strings is
     * drawn as several separate stroke or fill passes in array order. A single string can still
     * hold several subpaths, each started by an M command. An empty array yields a vector with no
     * paths, which draws nothing.
     */
    private fun icon(name: String, paths: Array<String>, filled: Boolean = false): ImageVector {
        // Default size and viewport are both 24, so at the default size one path unit equals one
        // dp, and scaling the icon scales the stroke width along with the geometry.
        val b = ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f)
        for (d in paths) {
            b.addPath(
                pathData = addPathNodes(d),
                fill = if (filled) SolidColor(Color.Black) else null,
                stroke = if (filled) null else SolidColor(Color.Black),
                strokeLineWidth = 1.8f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
        }
        return b.build()
    }

    /**
     * Path data is SVG syntax: uppercase commands are absolute and lowercase ones are relative to
     * the current point. M3 3h7v7H3z draws a square from (3,3) to (10,10), and the next three
     * subpaths repeat it at offsets of 11 to form a 2×2 grid.
     */
    val AllTools = icon("alltools", arrayOf("M3 3h7v7H3zM14 3h7v7h-7zM3 14h7v7H3zM14 14h7v7h-7z"))
    /**
     * Each small circle is two half arcs, because a single SVG arc cannot end where it starts.
     * From (3,5) a radius-2 arc goes to (7,5), then a second arc moves back by -4, giving a circle
     * centred at (5,5).
     */
    val Trim = icon("trim", arrayOf(
        "M3 5l18 14M3 19L21 5",
        "M3 5a2 2 0 1 0 4 0a2 2 0 1 0-4 0M3 19a2 2 0 1 0 4 0a2 2 0 1 0-4 0"))
    val Extend = icon("extend", arrayOf("M3 17c5 0 5-10 11-10h5M15 3l4 4-4 4M22 2v20"))
    val Close = icon("close", arrayOf("M6 6l12 12M18 6L6 18"))
    /**
     * The arrowhead runs (9,14) to (4,9) to (9,4). The shaft goes from (4,9) to (14,9), the
     * radius-6 arc with its end 12 units lower turns half a circle to (14,21), and h-3 stops at
     * (11,21). Redo mirrors this about x=12.
     */
    val Undo = icon("undo", arrayOf("M9 14L4 9l5-5M4 9h10a6 6 0 0 1 0 12h-3"))
    val Redo = icon("redo", arrayOf("M15 14l5-5-5-5M20 9H10a6 6 0 0 0 0 12h3"))
    val Layers = icon("layers", arrayOf("M12 3l9 5-9 5-9-5zM3 13l9 5 9-5"))
    val Focus = icon("focus", arrayOf("M4 9V4h5M15 4h5v5M20 15v5h-5M9 20H4v-5"))
    val Select = icon("select", arrayOf("M6 3v16l4.5-4.5 3 6.5 2.6-1.2-3-6.3H19z"))
    val Points = icon("points", arrayOf(
        "M4 18C8 6 16 6 20 18",
        "M2.5 16.5h3v3h-3zM18.5 16.5h3v3h-3zM10.5 7.5h3v3h-3z"))
    val Pen = icon("pen", arrayOf("M4 20l3-1 11-11-2-2L5 17z", "M14 6l2-2 4 4-2 2", "M4 20h7"))
    val Pivot = icon("pivot", arrayOf(
        "M12 8a4 4 0 1 0 0 8a4 4 0 1 0 0-8M12 2v5M12 17v5M2 12h5M17 12h5"))
    val Keys = icon("keys", arrayOf("M12 3l6 6-6 6-6-6z", "M4 20h16"))
    val Outline = icon("outline", arrayOf("M2 19c3-9 6 4 9-3M11 13l8-9 3 3-9 8-3 1zM17 6l3 3"))
    val Construct = icon("construct", arrayOf(
        "M3 15C8 5 16 5 21 11v5c-6-5-12-5-18 4z", "M4.5 17.5C9 10 15 8 20 13.5"))
    val Shapes = icon("shapes", arrayOf("M3 9a4 4 0 1 0 8 0a4 4 0 1 0-8 0M13 4h7v7h-7zM7.5 20l4-7 4 7z"))
    /**
     * Two radius-6 circles centred at (9,12) and (15,12) overlap by 6 units, and both are stroked
     * in one path.
     */
    val Combine = icon("combine", arrayOf("M3 12a6 6 0 1 0 12 0a6 6 0 1 0-12 0M9 12a6 6 0 1 0 12 0a6 6 0 1 0-12 0"))
    val Arrange = icon("arrange", arrayOf("M3 4h10v4H3zM3 11h7v4H3zM3 18h10v3H3zM18 3v18M15 6l3-3 3 3M15 18l3 3 3-3"))
    val Lock = icon("lock", arrayOf("M6 11h12v10H6zM8.5 11V7.5a3.5 3.5 0 0 1 7 0V11"))
    val Unlock = icon("unlock", arrayOf("M6 11h12v10H6zM8.5 11V7.5a3.5 3.5 0 0 1 6.8-1.2"))
    val Motion = icon("motion", arrayOf("M3 19c4 0 4-10 9-10s5 6 9 6", "M18 12l3 3-3 3"))
    val Sound = icon("sound", arrayOf("M4 9h4l5-4v14l-5-4H4z", "M16.5 8.5a5 5 0 0 1 0 7M19 6a8.5 8.5 0 0 1 0 12"))
    val Frames = icon("frames", arrayOf(
        "M4 5h16v14H4zM4 9h16M4 15h16M8 5v4M12 5v4M16 5v4M8 15v4M12 15v4M16 15v4"))
    /**
     * Play and Pause are the only icons built with filled = true. The triangle (7,4), (20,12),
     * (7,20) is filled using the builder's default fill type.
     */
    val Play = icon("play", arrayOf("M7 4l13 8-13 8z"), filled = true)
    /**
     * The bars span x 7 to 10.5 and 13.5 to 17, each 16 units tall, leaving a 3-unit gap between
     * them.
     */
    val Pause = icon("pause", arrayOf("M7 4h3.5v16H7zM13.5 4H17v16h-3.5z"), filled = true)
    val Plus = icon("plus", arrayOf("M12 5v14M5 12h14"))
    val Trash = icon("trash", arrayOf("M4 7h16M10 11v6M14 11v6M6 7l1 13h10l1-13M9 7V4h6v3"))
    val Duplicate = icon("dup", arrayOf("M8 8h12v12H8zM4 16V4h12"))
    /**
     * An s command takes its first control point as the reflection of the previous curve's second
     * one. So the lid joins smoothly at (12,5) and (12,19), while (2,12) and (22,12) stay pointed
     * because there the reflected control point equals the endpoint.
     */
    val Eye = icon("eye", arrayOf(
        "M2 12s4-7 10-7 10 7 10 7-4 7-10 7S2 12 2 12zM9 12a3 3 0 1 0 6 0a3 3 0 1 0-6 0"))
    val EyeOff = icon("eyeoff", arrayOf(
        "M3 3l18 18M10.6 5.1A10 10 0 0 1 12 5c6 0 10 7 10 7a17 17 0 0 1-3.2 3.9M6.6 6.6C3.8 8.4 2 12 2 12s4 7 10 7c1.9 0 3.5-.6 4.9-1.5"))
    val FlipH = icon("fliph", arrayOf("M12 3v18M8 7l-5 5 5 5zM16 7l5 5-5 5z"))
    val FlipV = icon("flipv", arrayOf("M3 12h18M7 8l5-5 5 5zM7 16l5 5 5-5z"))
    val Up = icon("up", arrayOf("M5 15l7-7 7 7"))
    val Down = icon("down", arrayOf("M5 9l7 7 7-7"))
    val Swap = icon("swap", arrayOf("M7 4L3 8l4 4M3 8h14M17 20l4-4-4-4M21 16H7"))
    val Fit = icon("fit", arrayOf("M4 9V4h5M15 4h5v5M20 15v5h-5M9 20H4v-5M9 9h6v6H9z"))
    val Check = icon("check", arrayOf("M5 12l5 5 9-10"))
    val Export = icon("export", arrayOf("M12 3v12M7 8l5-5 5 5M5 14v6h14v-6"))
    val Menu = icon("menu", arrayOf("M4 7h16M4 12h16M4 17h16"))
    val Back = icon("back", arrayOf("M15 5l-7 7 7 7"))
    val More = icon("more", arrayOf("M4 7h9M17 7h3M4 17h3M11 17h9M15 5v4M9 15v4"))
    val Group = icon("group", arrayOf(
        "M3 3h3M18 3h3M3 21h3M18 21h3M3 3v3M21 3v3M3 18v3M21 18v3",
        "M8 8h5v5H8zM11 13v3h5v-5h-3"))
    // Node (anchor) types, segment types and open/closed path glyphs.
    val Corner = icon("corner", arrayOf("M4 19L12 5l8 14M10 3h4v4h-4z"))
    val Smooth = icon("smooth", arrayOf("M3 19C8 19 7 5 12 5s4 14 9 14M3 5h18M10 3h4v4h-4z"))
    val Symmetric = icon("symmetric", arrayOf("M3 17C7 17 7 7 12 7s5 10 9 10M4 7h16M10 5h4v4h-4z"))
    val Straight = icon("straight", arrayOf("M4 18L20 6M2 16h4v4H2zM18 4h4v4h-4z"))
    val Curve = icon("curve", arrayOf("M3 18C8 18 5 6 12 6s4 12 9 12M10 4h4v4h-4z"))
    val Split = icon("split", arrayOf("M3 18L9 8M15 8l6 10M7 5h4v4H7zM13 5h4v4h-4zM12 12v8"))
    val Join = icon("join", arrayOf("M3 18L9 8h6l6 10M7 6h4v4H7zM13 6h4v4h-4z"))
    val OpenPath = icon("openpath", arrayOf("M8 5C2 6 2 19 12 19s10-13 4-14M6 3h4v4H6zM14 3h4v4h-4z"))
    val ClosedPath = icon("closedpath", arrayOf("M12 4C2 4 1 20 12 20S22 4 12 4zM10 2h4v4h-4z"))
    val AlignLeft = icon("alignleft", arrayOf("M4 3v18M8 6h12v5H8zM8 15h8v4H8z"))
    val AlignCenter = icon("aligncenter", arrayOf("M12 2v20M3 5h18v5H3zM7 14h10v5H7z"))
    val AlignRight = icon("alignright", arrayOf("M20 3v18M4 6h12v5H4zM8 15h8v4H8z"))
    val AlignTop = icon("aligntop", arrayOf("M3 4h18M6 8h5v12H6zM15 8h4v8h-4z"))
    val AlignMiddle = icon("alignmiddle", arrayOf("M2 12h20M5 3h5v18H5zM14 7h5v10h-5z"))
    val AlignBottom = icon("alignbottom", arrayOf("M3 20h18M6 4h5v12H6zM15 8h4v8h-4z"))
    val DistributeH = icon("distributeh", arrayOf("M3 3v18M21 3v18M7 7h3v10H7zM14 5h3v14h-3z"))
    val DistributeV = icon("distributev", arrayOf("M3 3h18M3 21h18M7 7h10v3H7zM5 14h14v3H5z"))
    /**
     * Each radius-8 arc bends from one side, a short line extends it, and an L-shaped head (v5h-5
     * or v-5h5) marks its end, giving two opposed arrows.
     */
    val Loop = icon("loop", arrayOf("M4 8a8 8 0 0 1 14-3l2 3M20 3v5h-5M20 16a8 8 0 0 1-14 3l-2-3M4 21v-5h5"))
    val Next = icon("next", arrayOf("M5 12h14M13 5l7 7-7 7"))
    val Previous = icon("previous", arrayOf("M19 12H5M11 5l-7 7 7 7"))
    /**
     * The outline is one closed curved subpath. The four h.1 subpaths at (7,8), (12,6), (17,8) and
     * (6,13) render as dots only through the round caps.
     */
    val Palette = icon("palette", arrayOf("M12 3C1 3 0 18 10 21c4 1 1-5 5-5h3c7-1 4-13-6-13zM7 8h.1M12 6h.1M17 8h.1M6 13h.1"))
    val Story = icon("story", arrayOf("M3 5h8l2 2h8v13H3zM8 11l8 4-8 4z"))
    val Lightbulb = icon("lightbulb", arrayOf("M8 16c0-3-3-3-3-7a7 7 0 0 1 14 0c0 4-3 4-3 7zM8 19h8M10 22h4"))
    val Globe = icon("globe", arrayOf("M2 12a10 10 0 1 0 20 0a10 10 0 1 0-20 0M2 12h20M12 2c-6 5-6 15 0 20M12 2c6 5 6 15 0 20"))
    val Rename = icon("rename", arrayOf("M3 5h10M8 5v14M4 19h8M14 18l6-6 2 2-6 6-3 1z"))
    val Image = icon("image", arrayOf("M3 4h18v16H3zM3 16l6-6 5 6 3-3 4 4M15 8h.1"))
    val FrameAdd = icon("frameadd", arrayOf("M3 5h14v14H3zM3 9h10M18 9V3M15 6h6M8 13v4M6 15h4"))
    val FrameHold = icon("framehold", arrayOf("M3 5h12v14H3zM18 8v8M21 8v8M3 9h12"))
    val KeyNext = icon("keynext", arrayOf("M7 5l7 7-7 7-6-7zM16 5l6 7-6 7"))
    val KeyPrevious = icon("keyprevious", arrayOf("M17 5l6 7-6 7-7-7zM8 5l-6 7 6 7"))
    val Archive = icon("archive", arrayOf("M3 8h18v13H3zM2 3h20v5H2zM9 12h6M12 12v5"))
    val GroupEnter = icon("groupenter", arrayOf("M4 3h16v18H4M2 12h12M10 8l4 4-4 4"))
    val GroupExit = icon("groupexit", arrayOf("M4 3h16v18H4M10 12h12M18 8l4 4-4 4"))
    val Minus = icon("minus", arrayOf("M5 12h14"))
    val Fill = icon("fill", arrayOf("M5 7l7-5 9 9-9 9-9-9zM3 22h18M8 3l7 7"))
    val BoxSelect = icon("boxselect", arrayOf("M3 8V3h5M16 3h5v5M21 16v5h-5M8 21H3v-5"))
    /**
     * A minus sign also separates numbers, so C12-1 1 4 3 12 reads control points (12,-1) and
     * (1,4), ending at (3,12).
     */
    val Lasso = icon("lasso", arrayOf("M19 5C12-1 1 4 3 12s18 6 18-1-4-6-6-5M6 15c-6 4-2 9 2 6"))
    val Ungroup = icon("ungroup", arrayOf("M2 2h7v7H2zM15 15h7v7h-7zM15 2h7v7h-7zM2 15h7v7H2z"))
    val FrameLess = icon("frameless", arrayOf("M3 5h16v14H3zM3 9h16M7 14h8"))
    val FrameMore = icon("framemore", arrayOf("M3 5h16v14H3zM3 9h16M7 14h8M11 11v6"))
    // Primitives + canvas presets
    val Rectangle = icon("rectangle", arrayOf("M3 5h18v14H3z"))
    /**
     * Radii 10 and 7 make the two half arcs between (2,12) and (22,12) an ellipse centred at
     * (12,12) that spans y from 5 to 19.
     */
    val Ellipse = icon("ellipse", arrayOf("M2 12a10 7 0 1 0 20 0a10 7 0 1 0-20 0"))
    val Star = icon("star", arrayOf("M12 2l3 6 7 1-5 5 1 8-6-4-6 4 1-8-5-5 7-1z"))
    val Polygon = icon("polygon", arrayOf("M12 2l9 5v10l-9 5-9-5V7z"))
    val MeshForm = icon("meshform", arrayOf("M12 2l9 5v10l-9 5-9-5V7zM3 7l9 5 9-5M12 12v10"))
    val Square = icon("square", arrayOf("M4 4h16v16H4z"))
    val Portrait = icon("portrait", arrayOf("M6 2h12v20H6z"))
    val Landscape = icon("landscape", arrayOf("M2 6h20v12H2z"))
    // Stroke caps (line-cap) variants.
    val CapRound = icon("capround", arrayOf("M5 20V9a7 7 0 0 1 14 0v11M5 15h14"))
    val CapFlat = icon("capflat", arrayOf("M5 20V4h14v16M5 15h14"))
    val CapPoint = icon("cappoint", arrayOf("M5 20V9l7-7 7 7v11M5 15h14"))
    // Easing glyphs (ease in / ease out / smooth).
    val EaseIn = icon("easein", arrayOf("M3 3v18h18M5 18C15 18 18 15 19 5"))
    val EaseOut = icon("easeout", arrayOf("M3 3v18h18M5 18C6 8 9 5 19 5"))
    val EaseSmooth = icon("easesmooth", arrayOf("M3 3v18h18M5 18C17 18 7 5 19 5"))
    // Newer drawing panels (VectorActionPanel, PixelToolPanel74, ...).
    val TopCircle = icon("topcircle", arrayOf("M3 12a9 9 0 1 0 18 0a9 9 0 1 0-18 0"))
    val RulerStraight = icon("rulerstraight", arrayOf("M3 17L17 3l4 4L7 21zM7 13l2 2M10 10l2 2M13 7l2 2"))
    val RulerRadial = icon("rulerradial", arrayOf("M12 2v20M2 12h20M5 5l14 14M19 5L5 19"))
    val RulerQuadrants = icon("rulerquadrants", arrayOf("M4 4h16v16H4zM12 2v20M2 12h20"))
    val RulerPerspective = icon("rulerperspective", arrayOf("M2 20h20M12 5L2 20M12 5l10 15M12 5v15"))
    val RulerTwoPoint = icon("rulertwopoint", arrayOf("M2 9h20M2 9l8 6M22 9l-8 6M10 5v14M14 5v14"))
    val LassoSet = icon("lassoset", arrayOf("M19 5C12-1 1 4 3 12s18 6 18-1-4-6-6-5M6 15c-6 4-2 9 2 6"))
    val LassoAdd = icon("lassoadd", arrayOf("M17 5C11 0 1 4 3 11s15 6 16 0M6 15c-6 4-2 9 2 6M19 13v8M15 17h8"))
    val LassoSubtract = icon("lassosubtract", arrayOf("M17 5C11 0 1 4 3 11s15 6 16 0M6 15c-6 4-2 9 2 6M15 17h8"))
    val MoveLayer98 = icon("movelayer", arrayOf("M12 2v20M2 12h20M9 5l3-3 3 3M9 19l3 3 3-3M5 9l-3 3 3 3M19 9l3 3-3 3"))
    // Layer panel (LayerPanel72).
    val Fullscreen93 = icon("fullscreen", arrayOf("M3 9V3h6M15 3h6v6M21 15v6h-6M9 21H3v-6"))
    val Camera98 = icon("camera", arrayOf("M3 7h4l2-3h6l2 3h4v13H3z", "M9 13a3 3 0 1 0 6 0a3 3 0 1 0-6 0"))
    val ClearLayer98 = icon("clearlayer", arrayOf("M4 4h16v16H4zM8 8l8 8M16 8l-8 8"))
    /**
     * The second path is a half circle on the right from (12,3) to (12,21), and z closes it back
     * up the vertical diameter. Because filled is false, it is stroked over the full circle rather
     * than filled.
     */
    val Invert94 = icon("invert", arrayOf("M3 12a9 9 0 1 0 18 0a9 9 0 1 0-18 0", "M12 3a9 9 0 0 1 0 18z"))
    val MergeDown94 = icon("mergedown", arrayOf("M4 4h16v5H4zM12 11v9M8 16l4 4 4-4"))
    val LayerMenu98 = icon("layermenu", arrayOf("M4 6h16M4 12h16M4 18h16"))
    val ClipLayer98 = icon("cliplayer", arrayOf("M4 14h16v6H4zM8 10V4M8 10l-3-3M8 10l3-3"))
    val InvertArea = icon("invertarea", arrayOf("M3 3h18v18H3z", "M8 8h8v8H8z"))
    val DeselectArea = icon("deselectarea", arrayOf("M3 8V3h5M16 3h5v5M21 16v5h-5M8 21H3v-5M8 8l8 8M16 8l-8 8"))
    /**
     * Each corner is rounded with a radius-2 quarter arc whose chord is 2.8 units, about 2√2, the
     * chord of a quarter circle of radius 2.
     */
    val Eraser = icon("eraser", arrayOf("M8 20l-4.5-4.5a2 2 0 0 1 0-2.8l9.7-9.7a2 2 0 0 1 2.8 0l4.5 4.5a2 2 0 0 1 0 2.8L12 20zM8 20h13M9 8l7 7"))
    // Drawing bar, brush picker and drawing settings (DrawingBottom93, BrushPicker, DrawingSettingsPanel):
    val BrushEraser93 = icon("brusheraser", arrayOf("M3 21l2-6 9-9 3 3-9 9zM12 8l3 3", "M15 21l5-5 2 2-5 5z"))
    val Layers97 = icon("layers97", arrayOf("M12 3l9 5-9 5-9-5zM3 12l9 5 9-5M3 16l9 5 9-5"))
    val BrushSearch = icon("brushsearch", arrayOf("M4 10a6 6 0 1 0 12 0a6 6 0 1 0-12 0M14.5 14.5L21 21"))
    /**
     * The large arc of radius 2.5 from (9.5,9) curls over into the hook of the question mark. The
     * trailing v.5 at (12,17.5) is its dot.
     */
    val TopHelp = icon("tophelp", arrayOf("M3 12a9 9 0 1 0 18 0a9 9 0 1 0-18 0M9.5 9a2.5 2.5 0 1 1 3.5 2.3c-.6.3-1 .9-1 1.6V14M12 17.5v.5"))
    /**
     * The sweep flag 0 makes the radius-6 arc from (6,15) to (18,15) the lower half circle, which
     * forms the round base of the drop.
     */
    val Blur74 = icon("blur", arrayOf("M12 3C9 8 6 11 6 15a6 6 0 0 0 12 0c0-4-3-7-6-12z"))
    val TopLine = icon("topline", arrayOf("M4 20L20 4"))
    val TopGrid = icon("topgrid", arrayOf("M3 3h18v18H3zM9 3v18M15 3v18M3 9h18M3 15h18"))
    val TopBubble = icon("topbubble", arrayOf("M4 5h16v11H10l-5 4v-4H4z"))
    val TopPolyline = icon("toppolyline", arrayOf("M3 18l5-10 6 7 7-11"))
    val BucketSurround = icon("bucketsurround", arrayOf("M4 4h16v16H4z", "M8 8h8v8H8z"))
    val BucketSurroundErase = icon("bucketsurrounderase", arrayOf("M4 4h16v16H4z", "M8 8l8 8M16 8l-8 8"))
    val BucketSettings = icon("bucketsettings", arrayOf("M4 7h16M4 12h16M4 17h16", "M8 5v4M15 10v4M10 15v4"))
    val LiquifyDrag = icon("liquifydrag", arrayOf("M4 12c4-6 8 6 16 0", "M16 8l4 4-4 4"))
    val LiquifyShrink = icon("liquifyshrink", arrayOf("M3 3l6 6M21 3l-6 6M3 21l6-6M21 21l-6-6"))
    val LiquifyExpand = icon("liquifyexpand", arrayOf("M9 9L3 3M15 9l6-6M9 15l-6 6M15 15l6 6"))
    val LiquifySmooth = icon("liquifysmooth", arrayOf("M3 12c3-4 6-4 9 0s6 4 9 0"))
    val SelectOpacity = icon("selectopacity", arrayOf("M3 8V3h5M16 3h5v5M21 16v5h-5M8 21H3v-5", "M8 8h8v8H8z"))
    val ResizeSelection = icon("resizeselection", arrayOf("M3 8V3h5M16 3h5v5M21 16v5h-5M8 21H3v-5", "M9 12h6M12 9v6"))
    /**
     * An arc whose endpoint is only 0.01 away, with the large-arc flag set, draws almost a whole
     * radius-2 circle. That stands in for a full circle in a single command.
     */
    val CutSelection = icon("cutselection", arrayOf("M6 6a2 2 0 1 0 0.01 0M6 18a2 2 0 1 0 0.01 0M8 7l12 10M8 17L20 7"))
    /**
     * The board outline has no z, so it stays open along the top between x=6 and x=18, where the
     * clip rectangle from (8,4) to (16,7) sits.
     */
    val PasteSelection = icon("pasteselection", arrayOf("M8 4h8v3H8zM6 5H4v16h16V5h-2"))
}
