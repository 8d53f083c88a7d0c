package app.zenveto.core.doc

import kotlinx.serialization.Serializable
import kotlin.math.abs

/** The bone rig of a 3D model: its bones and the vertex weights that bind the mesh to them. */
@Serializable
data class Rig3D(
    val bones: List<Bone3D> = emptyList(),
    val bindings: List<VertexBinding3D> = emptyList(),
) {
    /** Throws IllegalArgumentException unless the rig fits a mesh of [vertexCount] vertices; returns this. */
    fun checked(vertexCount: Int): Rig3D {
        val ids = bones.map { it.id }
        require(bones.size <= 256 && ids.distinct().size == ids.size) { "Invalid bones" }
        bones.forEach { bone ->
            require(bone.id.isNotBlank() && bone.name.length <= 256)
            require(listOf(bone.head, bone.tail).all { v -> listOf(v.x, v.y, v.z).all { it.isFinite() && abs(it) <= 1e6 } })
            // A bone needs a direction: head and tail cannot be the same.
            require((bone.tail - bone.head).dot(bone.tail - bone.head) > 1e-12) { "Degenerate bone" }
            require(bone.parent == null || bone.parent in ids)
        }
        // Parent chains must end at a root bone.
        val byId = bones.associateBy { it.id }
        bones.forEach { bone ->
            val seen = mutableSetOf(bone.id)
            var at = bone.parent
            while (at != null) {
                require(seen.add(at)) { "Cyclic bone parents" }
                at = byId.getValue(at).parent
            }
        }
        // One binding per vertex, each weight naming a bone of this rig.
        require(bindings.map { it.vertex }.distinct().size == bindings.size) { "Invalid bindings" }
        bindings.forEach { binding ->
            require(binding.vertex in 0 until vertexCount && binding.weights.size in 1..8)
            require(binding.weights.all { it.bone in ids && it.weight.isFinite() && it.weight in 0.0..1.0 })
            require(abs(binding.weights.sumOf { it.weight } - 1.0) <= 1e-6) { "Weights must total 1" }
        }
        return this
    }
}
