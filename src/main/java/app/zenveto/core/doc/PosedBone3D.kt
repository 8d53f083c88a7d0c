package app.zenveto.core.doc

/** A bone placed by a pose and the model motion, for drawing and picking. */
data class PosedBone3D(val id: String, val name: String, val head: V3, val tail: V3)
