package app.zenveto.core.doc

import kotlinx.serialization.Serializable

/** How much a vertex follows one bone ([bone] is the bone's id). */
@Serializable
data class BoneWeight3D(val bone: String, val weight: Double)
