package app.zenveto.core.fit

import app.zenveto.core.geom.Vec2
import kotlinx.serialization.Serializable

/** The raw pen input for one stroke. */
@Serializable
data class RawStroke(val samples: List<StrokeSample>) {
    /**
     * A new list is built on every access.
     */
    val points: List<Vec2> get() = samples.map { it.p }
}
