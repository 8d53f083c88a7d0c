package app.zenveto.core.doc

import app.zenveto.core.fit.Assistance
import app.zenveto.core.fit.RawStroke
import app.zenveto.core.fit.RecognizedKind
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Provenance of a path node, kept so later edits can work from the original source:
 *  - [Converted] — traced from a source [SceneNode].
 *  - [Drawn]     — a Fit pipeline output; keeps the raw input stroke, the assistance level
 *    used to shape it and the recognized kind.
 *  - [Primitive] — a primitive given by its kind and numeric parameters.
 */
@Serializable
sealed class PathOrigin {
    /** Traced from a source scene node. */
    @Serializable @SerialName("converted")
    data class Converted(val source: SceneNode) : PathOrigin()

    /** A Fit pipeline output — the raw input stroke + the assistance used. */
    @Serializable @SerialName("drawn")
    data class Drawn(
        val raw: RawStroke,
        val assistance: Assistance,
        val recognized: RecognizedKind = RecognizedKind.None,
    ) : PathOrigin()

    /** A primitive — the geometry is its own origin. */
    @Serializable @SerialName("primitive")
    data class Primitive(val kind: String, val params: List<Double>) : PathOrigin()
}
