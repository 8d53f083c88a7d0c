package app.zenveto.core.construct

import kotlinx.serialization.Serializable

/** How a stroke's two open ends terminate. */
@Serializable
enum class Cap {
    /** Cut flat at the endpoint, nothing beyond it. */
    Butt,

    /** A half-disc of width diameter centred on the endpoint. */
    Round,

    /** Extend the stroke edge by half-width along the end tangent, then cut flat. */
    Square,

    /** A pointed terminal. */
    Point,
}
