package app.zenveto.core.doc

import kotlinx.serialization.Serializable

/** A saved 3D model (version 3): mesh + optional bone rig & animation. */
@Serializable
data class MeshModel3D(
    val version: Int = 3,
    val name: String = "Cube",
    val mesh: Mesh3D = MeshOps3D.cube(),
    val colour: Long = 0xFF999999, // ARGB
    val rig: Rig3D = Rig3D(),
    val pose: List<BonePose3D> = emptyList(),
    val motion: Transform3D = Transform3D(),
    val animation: Animation3D = Animation3D(),
)
