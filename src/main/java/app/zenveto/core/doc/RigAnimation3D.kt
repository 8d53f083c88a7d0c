/*
 * Stores, samples and applies keyframed skeletal animation for a mesh model. Keyframes are kept
 * sorted by frame. Interpolating between them yields a Sample3D: an overall motion transform plus
 * per-bone transforms. That sample goes to boneFunctions, which composes each bone's transform
 * with its parent chain into a world-space point map. bones and deform push rest-pose points
 * through those maps and then through the motion, while bindNearest and assign build the
 * vertex-to-bone weights that deform reads.
 */
package app.zenveto.core.doc

import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.sqrt

object RigAnimation3D {
    /**
     * Validates the whole model and returns it unchanged, or throws IllegalArgumentException. A
     * pose may name each bone at most once, and only bones in the rig.
     */
    fun checked(model: MeshModel3D): MeshModel3D {
        model.rig.checked(model.mesh.vertices.size)
        model.motion.checked()
        val ids = model.rig.bones.map { it.id }.toSet()
        fun poses(pose: List<BonePose3D>) {
            require(pose.size <= ids.size)
            require(pose.map { it.bone }.distinct().size == pose.size)
            require(pose.all { it.bone in ids })
            pose.forEach { function -> function.transform.checked() }
        }
        poses(model.pose)
        val animation = model.animation
        require(animation.start in 1..10_000 && animation.start <= animation.end && animation.end in 1..10_000 && animation.fps in 1..120 && animation.keys.size <= 512)
        // Frames must rise strictly, so keys are sorted with no duplicate frame; sample relies on
        // this ordering.
        require(animation.keys.zipWithNext().all { (first, next) -> first.frame < next.frame })
        animation.keys.forEach { key -> require(key.frame in 1..10_000); key.motion.checked(); poses(key.pose) }
        return model
    }

    /**
     * Replaces any key already at this frame, re-sorts and revalidates. By default it records the
     * model's current motion and pose.
     */
    fun insert(model: MeshModel3D, frame: Int, sample: Sample3D = Sample3D(model.motion, model.pose)) =
        checked(model.copy(animation = model.animation.copy(keys = (model.animation.keys.filterNot { it.frame == frame } + Keyframe3D(frame, sample.motion, sample.pose)).sortedBy { it.frame })))

    /**
     * Returns the model with the key at this frame dropped; it is returned as is if no key has
     * that frame.
     */
    fun remove(model: MeshModel3D, frame: Int) = model.copy(animation = model.animation.copy(keys = model.animation.keys.filterNot { it.frame == frame }))

    private fun blendV(t: Double, a: V3, b: V3) = a * (1 - t) + (b * t)
    // Wraps the angle difference into [-180, 180) so the rotation takes the shorter way.
    private fun blendAngle(t: Double, a: Double, b: Double): Double {
        // Example: a=350, b=10 gives -160 after the first remainder (Kotlin keeps the sign), then
        // 200, then delta 20, so t=0.5 yields 360 rather than 180.
        val delta = (((b - a + 180.0) % 360.0) + 360.0) % 360.0 - 180.0
        return a + delta * t
    }

    private fun blend(a: Transform3D, b: Transform3D, t: Double) =
        Transform3D(
            blendV(t, a.translation, b.translation),
            V3(blendAngle(t, a.rotation.x, b.rotation.x), blendAngle(t, a.rotation.y, b.rotation.y), blendAngle(t, a.rotation.z, b.rotation.z)),
            blendV(t, a.scale, b.scale)
        )

    /**
     * Frames outside the key range clamp to the first or last key. Constant interpolation holds
     * the earlier key.
     */
    fun sample(model: MeshModel3D, frame: Int): Sample3D {
        val keys = model.animation.keys
        if (keys.isEmpty()) return Sample3D(model.motion, model.pose)
        val first = keys.first(); val last = keys.last()
        if (frame <= first.frame) return Sample3D(first.motion, first.pose)
        if (frame >= last.frame) return Sample3D(last.motion, last.pose)
        val next = keys.first { it.frame > frame }
        val previous = keys.last { it.frame <= frame }
        if (model.animation.interpolation == Interpolation3D.Constant) return Sample3D(previous.motion, previous.pose)
        // Example: keys at 10 and 20, frame 15 gives t=0.5; a frame equal to a key gives t=0.
        val t = (frame - previous.frame).toDouble() / (next.frame - previous.frame)
        val poseA = previous.pose.associate { it.bone to it.transform }
        val poseB = next.pose.associate { it.bone to it.transform }
        return Sample3D(
            blend(previous.motion, next.motion, t),
            model.rig.bones.map { bone -> BonePose3D(bone.id, blend(poseA[bone.id] ?: Transform3D(), poseB[bone.id] ?: Transform3D(), t)) }
        )
    }

    /**
     * Returns one world-space point map per bone, built parents first and cached in result so each
     * bone is built once.
     */
    private fun boneFunctions(rig: Rig3D, pose: List<BonePose3D>): Map<String, (V3) -> V3> {
        val result = linkedMapOf<String, (V3) -> V3>()
        val byId = rig.bones.associateBy { it.id }
        val poses = pose.associate { it.bone to it.transform }
        fun build(id: String): (V3) -> V3 = result.getOrPut(id) {
            val bone = byId.getValue(id)
            val parent = bone.parent?.let(::build)
            val transform = poses[id] ?: Transform3D()
            val axisY = (bone.tail - bone.head).normalized()
            // The helper axis switches to X when the bone lies nearly along Z, keeping the cross
            // product from collapsing.
            val reference = if (abs(axisY.z) < 0.99) V3(0.0, 0.0, 1.0) else V3(1.0, 0.0, 0.0)
            val axisX = axisY.cross(reference).normalized(); val axisZ = axisX.cross(axisY).normalized()
            fun mapped(point: V3): V3 {
                val local = point - bone.head
                // The point is expressed in the bone frame (head as origin, Y along the bone),
                // transformed, mapped back, then passed up through the parent's map.
                val posed = transform.point(V3(local.dot(axisX), local.dot(axisY), local.dot(axisZ)))
                val parentSpace = bone.head + axisX * posed.x + axisY * posed.y + axisZ * posed.z
                return parent?.invoke(parentSpace) ?: parentSpace
            }
            // Collapses the composed chain into the images of the origin and the three unit
            // points. The closure at 83 rebuilds any point from these, which matches mapped
            // exactly only when mapped is affine.
            val origin = mapped(V3(0.0, 0.0, 0.0)); val x = mapped(V3(1.0, 0.0, 0.0)) - origin; val y = mapped(V3(0.0, 1.0, 0.0)) - origin; val z = mapped(V3(0.0, 0.0, 1.0)) - origin
            require(listOf(origin, x, y, z).all { v -> listOf(v.x, v.y, v.z).all { it.isFinite() && abs(it) <= 1_000_000.0 } }) { "Pose outside supported range" }
            return@getOrPut { point -> origin + x * point.x + y * point.y + z * point.z }
        }
        rig.bones.forEach { build(it.id) }
        return result
    }

    fun bones(model: MeshModel3D, sample: Sample3D = Sample3D(model.motion, model.pose)): List<PosedBone3D> {
        val posed = boneFunctions(model.rig, sample.pose)
        return model.rig.bones.map { bone -> PosedBone3D(bone.id, bone.name, sample.motion.point(posed.getValue(bone.id).invoke(bone.head)), sample.motion.point(posed.getValue(bone.id).invoke(bone.tail))) }
    }

    /**
     * A vertex with no binding stays at its rest position. Otherwise it is the weighted sum of
     * each bone's map, with weights used as stored. The motion is applied last.
     */
    fun deform(model: MeshModel3D, sample: Sample3D = Sample3D(model.motion, model.pose)): Mesh3D {
        val posed = boneFunctions(model.rig, sample.pose)
        val bindings = model.rig.bindings.associateBy { it.vertex }
        val vertices = model.mesh.vertices.mapIndexed { index, rest ->
            sample.motion.point(bindings[index]?.weights?.fold(V3(0.0, 0.0, 0.0)) { acc, weight -> acc + posed.getValue(weight.bone).invoke(rest) * weight.weight } ?: rest)
                .also { deformed -> require(listOf(deformed.x, deformed.y, deformed.z).all { it.isFinite() && abs(it) <= 1_000_000.0 }) { "Pose outside supported range" } }
        }
        return model.mesh.copy(vertices = vertices)
    }

    fun bindNearest(model: MeshModel3D): MeshModel3D {
        require(model.rig.bones.isNotEmpty()) { "Add bones first" }
        fun distance(point: V3, bone: Bone3D): Double {
            val axis = bone.tail - bone.head
            // Projects onto the head-to-tail segment with t clamped to [0,1]. Example: head
            // (0,0,0), tail (0,2,0), point (1,3,0) gives t=1.5→1 and distance 1.
            val t = ((point - bone.head).dot(axis) / axis.dot(axis)).coerceIn(0.0, 1.0)
            return sqrt((point - bone.head - axis * t).dot(point - bone.head - axis * t))
        }
        val bindings = model.mesh.vertices.mapIndexed { index, point ->
            val nearest = model.rig.bones.sortedBy { distance(point, it) }.take(2)
            // Inverse-square weights, offset by 0.05, normalised to sum 1. Distances 0 and 0.45
            // give raw 400 and 4, about 0.99 and 0.01; a single bone gets weight 1.
            val raw = nearest.map { 1.0 / (distance(point, it) + .05).pow(2) }; val sum = raw.sum()
            VertexBinding3D(index, nearest.indices.map { BoneWeight3D(nearest[it].id, raw[it] / sum) })
        }
        return checked(model.copy(rig = model.rig.copy(bindings = bindings)))
    }

    fun assign(model: MeshModel3D, vertices: Set<Int>, bone: String): MeshModel3D {
        require(vertices.isNotEmpty() && vertices.all { it in model.mesh.vertices.indices } && model.rig.bones.any { it.id == bone })
        // The chosen vertices are rebound wholly to one bone, and other bindings are kept; sorting
        // by vertex keeps the list ordered.
        val bindings = model.rig.bindings.filterNot { it.vertex in vertices } + vertices.sorted().map { VertexBinding3D(it, listOf(BoneWeight3D(bone, 1.0))) }
        return checked(model.copy(rig = model.rig.copy(bindings = bindings.sortedBy { it.vertex })))
    }
}
