package app.zenveto.core.doc

/**
 * Sample-model data: the rest transform of the models group and the sample
 * pose for its bones.
 */
data class Sample3D(
    val motion: Transform3D,
    val pose: List<BonePose3D>,
)
