package app.zenveto.studio.ui

/** Window size class. */
enum class WindowSize { Compact, Medium, Expanded }
