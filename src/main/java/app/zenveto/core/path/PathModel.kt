package app.zenveto.core.path

import kotlin.math.abs

/** |[v]| < [eps]. */
fun nearlyZero(v: Double, eps: Double = 1e-12): Boolean = abs(v) < eps
