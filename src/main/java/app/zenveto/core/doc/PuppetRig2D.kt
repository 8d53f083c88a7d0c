/*
 * Holds a whole 2D puppet rig as one immutable value: identity, texture, grid and canvas sizes,
 * nested pose, animation and mesh-edit state, plus deformers, parts, parameters, folders and
 * physics groups; edits are made by copying.
 */
package app.zenveto.core.doc

import kotlinx.serialization.Serializable

/**
 * Every parameter has a default, so Java callers get a no-argument constructor and fields missing
 * from input decode to these defaults.
 */
@Serializable
data class PuppetRig2D @JvmOverloads constructor(
    val id: String = "cyrinko-foxgirl-v1",
    val name: String = "Cyrinko Fox Girl",
    val texture: String = "foxgirl-v1.png",
    val columns: Int = 40,
    val rows: Int = 60,
    val pose: PuppetPose2D = PuppetPose2D(),
    val animation: PuppetAnimation2D = PuppetAnimation2D(),
    val meshEdit: PuppetMeshEdit2D = PuppetMeshEdit2D(),
    val deformers: List<PuppetDeformer2D> = emptyList(),
    val parts: List<PuppetPart2D> = emptyList(),
    val canvasWidth: Int = 1024,
    val canvasHeight: Int = 1536,
    val builtinFace: Boolean = true,
    val layeredArt: Boolean = false,
    val parameters: List<PuppetParameter2D> = emptyList(),
    val parameterFolders: List<String> = emptyList(),
    val physics: List<PuppetPhysicsGroup2D> = emptyList(),
)
