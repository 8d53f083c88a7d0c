package app.zenveto.core.bool

import kotlinx.serialization.Serializable

/**
 * The boolean operation applied to a selection of closed shapes.
 *
 * Open shapes are refused up front with [app.zenveto.core.path.Refusal.OpenShapeCannotFill].
 */
@Serializable
enum class BooleanOp { Union, Subtract, Intersect, Exclude }
