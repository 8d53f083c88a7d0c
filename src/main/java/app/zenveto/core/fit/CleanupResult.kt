/*
 * Pairs the resulting contour with its recognized kind, a confidence value and a corner count.
 */
package app.zenveto.core.fit

import app.zenveto.core.path.Contour

data class CleanupResult(
    val contour: Contour,
    val recognized: RecognizedKind,
    val confidence: Double,
    val cornerCount: Int,
)
