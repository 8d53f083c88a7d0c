package app.zenveto.studio.ui

/** Ruler that guides strokes while drawing; [Off] draws a plain stroke. */
enum class DrawingRuler { Off, Straight, Circle, Ellipse, Radial }
