package app.zenveto.studio.ui

import app.zenveto.studio.R

/** What format the drawing would go out as. */
enum class ExportKind(val label: Int, val ext: String, val mime: String) {
    Png(R.string.export_png, ".png", "image/png"),
    Svg(R.string.export_svg, ".svg", "image/svg+xml"),
    Video(R.string.export_video, ".mp4", "video/mp4"),
    Gif(R.string.export_gif, ".gif", "image/gif"),
    /**
     * The ext is added after the cleaned name, so the frames of "Walk" go to "Walk_frames.zip".
     */
    PngSequence(R.string.export_sequence, "_frames.zip", "application/zip"),
    /**
     * Shares the zip MIME type with PngSequence. Only the ext tells the two apart.
     */
    Project(R.string.export_project, ".cyrinkzip", "application/zip");

    /** There are animations here. Needs a fps and a length. */
    val animated get() = this == Video || this == Gif || this == PngSequence

    /** This format can keep the transparency. Video cannot. */
    val canBeSeeThrough get() = this == Png || this == Gif || this == PngSequence

    /** Whether a pixel size can be chosen; not for SVG or Project. */
    val hasSizes get() = this != Svg && this != Project
}
