package app.zenveto.studio.ui

/** Pages of the drawing menu. */
private enum class DrawingMenuPage { Actions, Help, Settings }
