package app.zenveto.core.fit

/** The seven smart-shape kinds. */
enum class SmartShapeKind { Line, Circle, Ellipse, Rectangle, Polygon, Bezier, Polyline }
