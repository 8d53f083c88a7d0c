package app.zenveto.core.bool

import app.zenveto.core.path.PathGeometry
import app.zenveto.core.path.Refusal

/**
 * The result of [BooleanEngine.apply]: a shape, an empty result, or a refusal of an operand.
 */
sealed class BooleanOutcome {
    /** The boolean result as a single [PathGeometry] with at least one contour. */
    data class Shape(val geometry: PathGeometry) : BooleanOutcome()

    /** The result has no or negligible area. */
    object Empty : BooleanOutcome()

    /** An operand cannot be used (e.g. an open shape), or too few operands were given (index -1). */
    data class Unsupported(val reason: Refusal, val operandIndex: Int) : BooleanOutcome()
}
