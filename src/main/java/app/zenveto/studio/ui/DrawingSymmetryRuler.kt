package app.zenveto.studio.ui

/** Symmetry applied to strokes while drawing; [Off] disables it. */
enum class DrawingSymmetryRuler { Off, Mirror, Quadrant, Radial, OnePoint, TwoPoint }
