package app.zenveto.core.doc

import kotlinx.serialization.Serializable

/** A bone's pose: [transform] in the bone's own frame ([bone] is the bone's id). */
@Serializable
data class BonePose3D(val bone: String, val transform: Transform3D = Transform3D())
