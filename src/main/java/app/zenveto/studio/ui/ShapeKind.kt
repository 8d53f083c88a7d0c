package app.zenveto.studio.ui

/** A parametric shape addition primitive. */
enum class ShapeKind { Rect, Ellipse, Star, Polygon }
