package app.zenveto.studio.ui

/** The panels of the drawing screen's top bar. */
enum class DrawingTopPanel { Materials, Rulers, Shapes, Stabilizer, Selection, View }
