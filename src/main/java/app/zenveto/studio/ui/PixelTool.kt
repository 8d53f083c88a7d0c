package app.zenveto.studio.ui

/** The pen's pixel tool (DrawingBottom93): Single draws plain strokes, the others paint pixels with PixelBrush74. */
enum class PixelTool { Single, Smudge, Blur }
