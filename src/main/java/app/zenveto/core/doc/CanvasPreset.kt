/*
 * Lists preset canvas dimensions; Custom starts from the same size as Square.
 */
package app.zenveto.core.doc

public enum class CanvasPreset(
    public val width: Double,
    public val height: Double,
) {
    Square(1080.0, 1080.0),
    Portrait(1080.0, 1920.0),
    Landscape(1920.0, 1080.0),
    Custom(1080.0, 1080.0),
    ;

    public companion object {
        /** Bounds applied by [clamp]. */
        public const val MIN: Double = 64.0
        public const val MAX: Double = 4096.0

        /**
         * Out-of-range sizes snap to the nearest bound: 5000 becomes 4096, and 10 becomes 64.
         */
        public fun clamp(v: Double): Double = v.coerceIn(MIN, MAX)
    }
}
