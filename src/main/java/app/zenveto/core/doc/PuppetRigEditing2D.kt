/*
 * Pure edits over a puppet rig and its animation that return new copies instead of changing their
 * inputs. copyBranch lifts a deformer subtree and its deformer tracks into a standalone branch,
 * and pasteBranch grafts that branch back under fresh ids. insertFrame and deleteFrame shift the
 * pose keys, deformer tracks and parameter tracks together so they stay aligned, and mirrorKeys
 * flips poses and deformer values. Each method checks its input with require and throws
 * IllegalArgumentException on a failed check.
 */
package app.zenveto.core.doc

/** Rig edits: copying and pasting deformer branches, inserting and deleting frames, and mirroring keys. */
object PuppetRigEditing2D {
    fun copyBranch(r: PuppetRig2D, id: String): PuppetBranch2D {
        require(r.deformers.any { it.id == id })
        val ids = PuppetDeforming2D.descendants(r.deformers, id)
        val nodes = r.deformers.filter { it.id in ids }
            .map { if (it.id == id) it.copy(parentId = null) else it }
        return PuppetBranch2D(id, nodes, r.animation.deformerTracks.filter { it.nodeId in ids })
    }

    fun pasteBranch(r: PuppetRig2D, b: PuppetBranch2D, parentId: String? = null, newId: () -> String): PuppetRig2D {
        // The pasted branch must be valid and contain its root, and the rig may hold at most 16
        // deformers afterwards.
        require(PuppetDeforming2D.valid(b.nodes) && b.nodes.any { it.id == b.rootId } && r.deformers.size + b.nodes.size <= 16)
        require(parentId == null || r.deformers.any { it.id == parentId })
        val ids = b.nodes.associate { it.id to newId() }
        require(ids.values.distinctBy { it }.size == ids.size && ids.values.none { x -> r.deformers.any { it.id == x } })
        // For example, a 78-character name is cut to 75 and gets " copy", giving 80. The root
        // takes the new parent and other parents map to new ids.
        val nodes = b.nodes.map { it.copy(id = ids.getValue(it.id), name = (it.name.take(75) + " copy").take(80), parentId = if (it.id == b.rootId) parentId else it.parentId?.let(ids::getValue)) }
        val tracks = b.tracks.map { it.copy(nodeId = ids.getValue(it.nodeId)) }
        val a = r.animation.copy(deformerTracks = r.animation.deformerTracks + tracks)
        val next = r.copy(deformers = r.deformers + nodes, animation = a)
        // The merged rig and its track bindings are checked as a whole.
        require(PuppetDeforming2D.valid(next.deformers) && PuppetDeformerAnimation2D.bindings(a, next.deformers))
        return next
    }

    fun insertFrame(a: PuppetAnimation2D, frame: Int): PuppetAnimation2D {
        require(PuppetAnimationPlayer2D.valid(a) && frame in 0..a.endFrame && a.endFrame < 100000)
        // Keys at or after the frame move up one, so inserting at 3 moves a key at 3 to 4, and a
        // key at 2 stays put.
        return a.copy(endFrame = a.endFrame + 1, keys = a.keys.map { if (it.frame >= frame) it.copy(frame = it.frame + 1) else it },
            deformerTracks = a.deformerTracks.map { t -> t.copy(keys = t.keys.map { if (it.frame >= frame) it.copy(frame = it.frame + 1) else it }) },
            parameterTracks = a.parameterTracks.map { t -> t.copy(keys = t.keys.map { if (it.frame >= frame) it.copy(frame = it.frame + 1) else it }) })
    }

    fun deleteFrame(a: PuppetAnimation2D, frame: Int): PuppetAnimation2D {
        require(PuppetAnimationPlayer2D.valid(a) && frame in 0..a.endFrame && a.endFrame > 1)
        // Deleting frame 3 drops keys at 3 and moves 5 to 4. Tracks left with no keys are removed.
        return a.copy(endFrame = a.endFrame - 1, keys = a.keys.filterNot { it.frame == frame }.map { if (it.frame > frame) it.copy(frame = it.frame - 1) else it },
            deformerTracks = a.deformerTracks.map { t -> t.copy(keys = t.keys.filterNot { it.frame == frame }.map { if (it.frame > frame) it.copy(frame = it.frame - 1) else it }) }.filter { it.keys.isNotEmpty() },
            parameterTracks = a.parameterTracks.map { t -> t.copy(keys = t.keys.filterNot { it.frame == frame }.map { if (it.frame > frame) it.copy(frame = it.frame - 1) else it }) }.filter { it.keys.isNotEmpty() })
    }

    /** Mirrors pose keys (negated head X/Z, swapped eyes) and deformer keys (negated angle and x, mirrored warp). */
    fun mirrorKeys(a: PuppetAnimation2D): PuppetAnimation2D {
        require(PuppetAnimationPlayer2D.valid(a))
        return a.copy(
            keys = a.keys.map { k -> val p = k.pose; k.copy(pose = p.copy(headX = -p.headX, headZ = -p.headZ, leftEye = p.rightEye, rightEye = p.leftEye)) },
            deformerTracks = a.deformerTracks.map { t -> t.copy(keys = t.keys.map { k -> val v = k.value; k.copy(value = v.copy(x = -v.x, angle = -v.angle, warp = PuppetMeshEditing2D.mirror(v.warp))) }) },
        )
    }
}
