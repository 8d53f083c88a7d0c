package app.zenveto.studio.ui

/** Which part of a stroke is painted: its fill or its outline. */
enum class PaintTarget { Fill, Outline }
