/*
 * Holds mesh settings: column and row counts, smoothness and draw order, each with a default.
 */
package app.zenveto.studio.ui

data class MeshOptions(
    val columns: Int = 3,
    val rows: Int = 3,
    val smoothness: Int = 100,
    val drawOrder: Int = 1,
)
