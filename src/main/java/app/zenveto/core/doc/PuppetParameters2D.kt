/*
 * Validates, resolves, edits and applies the numeric parameters of a 2D puppet rig and their
 * animation tracks. valid and animationValid enforce the limits that the other functions depend
 * on: positive ranges, acyclic links that name existing parameters, sorted keyforms and sorted
 * keys. values resolves each parameter from its manual value, a linked parent or a face-pose
 * channel. evaluate turns those values into keyform blend weights and adds the weighted deltas
 * onto the rig's deformers and parts. capture builds a keyform from the difference between two
 * rigs. sampleTracks and captureTracks read and write per-frame parameter keys.
 */
package app.zenveto.core.doc

import kotlin.math.absoluteValue

object PuppetParameters2D {
    /**
     * Returns true when called with no arguments.
     */
    private fun finite(vararg values: Float): Boolean =
        values.all { it.isFinite() }

    /**
     * Requires strictly increasing frames, so a track can hold at most one key per frame. Track
     * ids are not matched against the rig here; valid does that after this check.
     */
    fun animationValid(a: PuppetAnimation2D): Boolean =
        a.parameterTracks.size <= 16 &&
                a.parameterTracks.map { it.id }.distinct().size == a.parameterTracks.size &&
                a.parameterTracks.sumOf { it.keys.size } <= 512 &&
                a.parameterTracks.all { t ->
                    t.id.isNotBlank() &&
                            t.keys.zipWithNext().all { (p, q) -> p.frame < q.frame } &&
                            t.keys.all { it.frame in 0..a.endFrame && it.value.isFinite() }
                }

    /**
     * Checks run from the cheapest to the most expensive, and the first rule that fails returns
     * false.
     */
    fun valid(r: PuppetRig2D): Boolean {
        if (r.parameters.size > 16) return false
        if (r.parameters.map { it.id }.distinct().size != r.parameters.size) return false
        if (r.parameterFolders.size > 16) return false
        if (r.parameterFolders.distinct().size != r.parameterFolders.size) return false
        if (!r.parameterFolders.all { it.isNotBlank() && it.length <= 80 }) return false
        if (r.parameters.sumOf { it.keyforms.size } > 64) return false
        // Caps the total number of deformer and part deltas across every keyform of every
        // parameter, not the count per keyform.
        if (r.parameters.sumOf { p -> p.keyforms.sumOf { k -> k.deformers.size + k.parts.size } } > 128) return false
        if (
            r.parameters.any { p ->
                p.id.isBlank() || p.id.length > 80 ||
                        p.name.isBlank() || p.name.length > 80 ||
                        !finite(p.min, p.max, p.defaultValue, p.value) ||
                        p.min !in -10_000f..10_000f ||
                        p.max !in -10_000f..10_000f ||
                        p.max - p.min < .0001f ||
                        p.defaultValue !in p.min..p.max || p.value !in p.min..p.max ||
                        (p.folder.isNotEmpty() && p.folder !in r.parameterFolders) ||
                        run {
                            // Follow the link chain; a cycle or a missing target is invalid.
                            var next = p.linkedTo
                            // Seeding the set with the parameter's own id catches self-links. For
                            // A→B→A, B is added, B is found, and adding A then fails, so the rig
                            // is invalid.
                            val seen = mutableSetOf(p.id)
                            while (next != null) {
                                if (!seen.add(next)) return@run true
                                // A link naming a parameter that does not exist also makes the rig
                                // invalid.
                                val d = r.parameters.firstOrNull { it.id == next }
                                    ?: return@run true
                                next = d.linkedTo
                            }
                            // A chain that ends in null is acyclic. Keyforms must then number at
                            // most 9 and be strictly increasing by more than 1e-6, which weights
                            // relies on.
                            false
                        } ||
                        p.keyforms.size > 9 || !p.keyforms.zipWithNext()
                    .all { (a, b) -> b.value - a.value > .000001f } ||
                        p.keyforms.any { k ->
                            !k.value.isFinite() || k.value !in p.min..p.max ||
                                    k.deformers.map { it.id }.distinct().size != k.deformers.size ||
                                    k.parts.map { it.id }.distinct().size != k.parts.size ||
                                    k.deformers.any { d ->
                                        val n = r.deformers
                                            .firstOrNull { it.id == d.id } ?: return@any true
                                        // The delta must name an existing deformer n, and its grid
                                        // must match n's warp. A non-empty offsets list needs one
                                        // entry per grid vertex, so columns 2 and rows 3 need
                                        // (2+1)*(3+1) = 12 offsets.
                                        !finite(d.angle, d.x, d.y, d.scaleX, d.scaleY) ||
                                                d.angle.absoluteValue > 360f ||
                                                d.x.absoluteValue > 1f || d.y.absoluteValue > 1f ||
                                                d.scaleX.absoluteValue > 3.9f ||
                                                d.scaleY.absoluteValue > 3.9f ||
                                                d.columns != n.warp.columns ||
                                                d.rows != n.warp.rows ||
                                                (d.offsets.isNotEmpty() && d.offsets.size != (d.columns + 1) * (d.rows + 1)) ||
                                                d.offsets.any {
                                                    // Each vertex offset delta must be finite and within
                                                    // ±1 on both axes.
                                                    !finite(
                                                        it.x,
                                                        it.y
                                                    ) || it.x.absoluteValue > 1f || it.y.absoluteValue > 1f
                                                }
                                    } ||
                                    k.parts.any { d ->
                                        r.parts.none { it.id == d.id } ||
                                                !finite(
                                                    d.x,
                                                    d.y,
                                                    d.width,
                                                    d.height,
                                                    d.opacity
                                                ) || listOf(d.x, d.y, d.width, d.height, d.opacity)
                                            .any { it.absoluteValue > 1f }
                                    }
                        }
            }
        ) return false
        // Runs only after the rig itself has passed.
        if (!animationValid(r.animation)) return false
        // Every track must name an existing parameter, and every key value must lie inside that
        // parameter's range.
        return r.animation.parameterTracks.all { t ->
            val p =
                r.parameters.firstOrNull { it.id == t.id } ?: return@all false
            t.keys.all { it.value in p.min..p.max }
        }
    }

    /**
     * Resolves the effective value of every parameter and returns them in declaration order, keyed
     * by id.
     */
    fun values(r: PuppetRig2D): Map<String, Float> {
        val out = linkedMapOf<String, Float>()

        fun resolve(
            p: PuppetParameter2D,
            visiting: MutableSet<String> = linkedSetOf()
        ): Float {
            // Values are memoized in out, so a parent resolved while following a link is not
            // recomputed when its own turn comes.
            out[p.id]?.let { return it }
            // Throws IllegalArgumentException if a link chain revisits a parameter that is still
            // being resolved.
            require(visiting.add(p.id)) { "Cyclic parameter link" }
            val raw = p.linkedTo?.let { parent ->
                val q = r.parameters.first { it.id == parent }
                // Maps the parent's position into this range. A parent spanning 0..10 at 5 gives t
                // = 0.5, and a child spanning -1..1 then gets 0.
                val t = (resolve(q, visiting) - q.min) / (q.max - q.min)
                p.min + t * (p.max - p.min)
            } ?: when (p.source) {
                PuppetParameterSource2D.Manual -> p.value
                else -> {
                    // Non-manual, unlinked parameters are driven by the sanitized pose instead of
                    // their stored value.
                    val pose = PuppetMesh2D.sanitize(r.pose)
                    // Head channels are signed and map -1..1 onto 0..1, so headX 0 gives 0.5. The
                    // other channels are used directly as a unit value, and any unlisted source
                    // gives 0, which means min.
                    val unit = when (p.source) {
                        PuppetParameterSource2D.HeadX -> (pose.headX + 1f) / 2f
                        PuppetParameterSource2D.HeadY -> (pose.headY + 1f) / 2f
                        PuppetParameterSource2D.HeadZ -> (pose.headZ + 1f) / 2f
                        PuppetParameterSource2D.LeftEye -> pose.leftEye
                        PuppetParameterSource2D.RightEye -> pose.rightEye
                        PuppetParameterSource2D.MouthOpen -> pose.mouthOpen
                        PuppetParameterSource2D.Smile -> pose.smile
                        else -> 0f
                    }
                    p.min + unit * (p.max - p.min)
                }
            }
            val wrapped = if (
                p.repeat && (raw < p.min || raw > p.max)
            ) {
                // The double modulo is needed because Kotlin's % keeps the dividend's sign. With
                // range 0..360, raw 370 gives 10 and raw -30 gives 330. A raw value exactly at max
                // is not wrapped.
                p.min + ((raw - p.min) % (p.max - p.min) + (p.max - p.min)) % (p.max - p.min)
            } else {
                raw.coerceIn(p.min, p.max)
            }
            out[p.id] = wrapped
            // Removing the id after resolution lets shared parents be reached from several
            // children without a false cycle error.
            visiting.remove(p.id)
            return wrapped
        }
        r.parameters.forEach { resolve(it) }
        return out
    }

    /**
     * The absoluteValue check rejects NaN and both infinities. The whole rig is revalidated on
     * every call, including each recursive step along a link chain.
     */
    fun withValue(r: PuppetRig2D, id: String, value: Float): PuppetRig2D {
        require(value.absoluteValue <= Float.MAX_VALUE && valid(r))
        val p = r.parameters.first { it.id == id }
        val v = value.coerceIn(p.min, p.max)
        val next = r.copy(
            parameters = r.parameters.map { if (it.id == id) it.copy(value = v) else it }
        )
        // A linked parameter forwards its value to the parameter it follows.
        p.linkedTo?.let { parent ->
            val q = r.parameters.first { it.id == parent }
            // Re-expresses the clamped value in the parent's range. A child spanning 0..1 at 0.25
            // with a parent spanning -30..30 gives -15. The child's stored value is still set in
            // next, but only the end of the chain updates the pose.
            val mapped = q.min + ((v - p.min) / (p.max - p.min)) * (q.max - q.min)
            // The recursion ends because valid guarantees the chain has no cycles.
            return withValue(next, q.id, mapped)
        }
        // Mirrors the read side of values. Head channels receive signed values in -1..1, and the
        // other channels receive unit values in 0..1. A midpoint value gives unit 0.5 and signed
        // 0.
        val unit = (v - p.min) / (p.max - p.min)
        val signed = unit * 2f - 1f
        val pose = when (p.source) {
            PuppetParameterSource2D.HeadX -> next.pose.copy(headX = signed)
            PuppetParameterSource2D.HeadY -> next.pose.copy(headY = signed)
            PuppetParameterSource2D.HeadZ -> next.pose.copy(headZ = signed)
            PuppetParameterSource2D.LeftEye -> next.pose.copy(leftEye = unit)
            PuppetParameterSource2D.RightEye -> next.pose.copy(rightEye = unit)
            PuppetParameterSource2D.MouthOpen -> next.pose.copy(mouthOpen = unit)
            PuppetParameterSource2D.Smile -> next.pose.copy(smile = unit)
            PuppetParameterSource2D.Manual -> next.pose
        }
        return next.copy(pose = pose)
    }

    /**
     * Returns at most two keyforms whose weights sum to 1, or a single keyform with weight 1 when
     * the value lies at or beyond an end.
     */
    private fun weights(
        p: PuppetParameter2D,
        v: Float
    ): List<Pair<PuppetKeyform2D, Float>> {
        // A parameter with no keyforms contributes nothing.
        if (p.keyforms.isEmpty()) return emptyList()
        val span = p.max - p.min
        // Keyforms at max are dropped because max and min are the same point on the cycle.
        val cycle = if (p.repeat) p.keyforms.filter { it.value < p.max } else emptyList()
        // Repeating parameters wrap around: pad the cycle with shifted copies of its ends.
        val ks = if (
            p.repeat && cycle.isNotEmpty()
        ) {
            // With range 0..360 and keyforms at 0, 90, 180 and 360, the cycle is 0, 90, 180, and
            // ks becomes -180, 0, 90, 180, 360. A value of 270 then lands halfway between 180 and
            // the shifted 0 keyform.
            listOf(cycle.last().copy(value = cycle.last().value - span)) +
                    cycle + cycle.first().copy(value = cycle.first().value + span)
        } else p.keyforms
        val value = if (p.repeat) {
            // Wraps into [min, max). Unlike values, this maps max itself to min.
            p.min + ((v - p.min) % span + span) % span
        } else {
            v
        }
        if (value <= ks.first().value) return listOf(ks.first() to 1f)
        if (value >= ks.last().value) return listOf(ks.last() to 1f)
        // The index is at least 1, because the value is already known to exceed the first keyform.
        val right = ks.indexOfFirst { it.value > value }
        val a = ks[right - 1]
        val b = ks[right]
        val raw = (value - a.value) / (b.value - a.value)
        // Smoothstep eases the blend. raw 0.25 gives 0.0625 * 2.5 = 0.15625.
        val t = if (p.smooth) raw * raw * (3f - 2f * raw) else raw
        return listOf(a to 1f - t, b to t)
    }

    /**
     * When only is set, only that parameter contributes, and override replaces its resolved value.
     * An override passed without only is ignored.
     */
    fun evaluate(
        r: PuppetRig2D,
        only: String? = null,
        override: Float? = null
    ): PuppetRig2D {
        // A rig with no parameters is returned unchanged, without resolving any values.
        if (r.parameters.isEmpty()) return r
        val valueMap = values(r)
        val deformerDeltas =
            linkedMapOf<String, FloatArray>()
        val meshOffsets =
            linkedMapOf<String, FloatArray>()
        val partDeltas = linkedMapOf<String, FloatArray>()
        r.parameters.forEach { p ->
            if (only != null && p.id != only) return@forEach
            val input = if (p.id == only && override != null) override else valueMap.getValue(p.id)
            weights(p, input).forEach { (k, w) ->
                k.deformers.forEach { d ->
                    val slot =
                        deformerDeltas.getOrPut(d.id) { FloatArray(5) }
                    slot[0] += d.angle * w
                    slot[1] += d.x * w
                    slot[2] += d.y * w
                    slot[3] += d.scaleX * w
                    slot[4] += d.scaleY * w
                    if (d.offsets.isNotEmpty()) {
                        val a =
                            meshOffsets.getOrPut(d.id) { FloatArray(d.offsets.size * 2) }
                        d.offsets.forEachIndexed { i, o ->
                            a[i * 2] += o.x * w
                            a[i * 2 + 1] += o.y * w
                        }
                    }
                }
                k.parts.forEach { d ->
                    val slot = partDeltas.getOrPut(d.id) { FloatArray(5) }
                    slot[0] += d.x * w
                    slot[1] += d.y * w
                    slot[2] += d.width * w
                    slot[3] += d.height * w
                    slot[4] += d.opacity * w
                }
            }
        }
        val nodes = r.deformers.map { n ->
            val d = deformerDeltas[n.id] ?: return@map n
            val offsets = meshOffsets[n.id]
            // Deformers with no offset deltas keep their warp object as is.
            val mesh = if (offsets == null) {
                n.warp
            } else {
                n.warp.copy(
                    offsets = List(offsets.size / 2) {
                        val old =
                            PuppetMeshEditing2D.offset(n.warp, it)
                        PuppetMeshOffset2D(
                            (old.x + offsets[it * 2]).coerceIn(-.5f, .5f),
                            (old.y + offsets[it * 2 + 1]).coerceIn(-.5f, .5f)
                        )
                    }
                )
            }
            // The accumulated deltas are added to the stored transform and clamped: angle to ±180,
            // translation to ±0.5 and scale to 0.1..4.
            n.copy(
                angle = (n.angle + d[0]).coerceIn(-180f, 180f),
                translationX = (n.translationX + d[1]).coerceIn(-.5f, .5f),
                translationY = (n.translationY + d[2]).coerceIn(-.5f, .5f),
                warp = mesh,
                scaleX = (n.scaleX + d[3]).coerceIn(.1f, 4f),
                scaleY = (n.scaleY + d[4]).coerceIn(.1f, 4f)
            )
        }
        val layers = r.parts.map { p ->
            val d = partDeltas[p.id] ?: return@map p
            // Width and height are clamped first, so left and top can then keep the part inside
            // the unit square. A width of 0.3 limits left to 0..0.7.
            val width = (p.width + d[2]).coerceIn(0.0001f, 1f)
            val height = (p.height + d[3]).coerceIn(0.0001f, 1f)
            // A hidden part starts from opacity 0, so a positive delta can reveal it. visible is
            // then recomputed from the final opacity.
            val opacity = ((if (p.visible) p.opacity else 0f) + d[4]).coerceIn(0f, 1f)
            p.copy(
                left = (p.left + d[0]).coerceIn(0f, 1f - width),
                top = (p.top + d[1]).coerceIn(0f, 1f - height),
                width = width,
                height = height,
                opacity = opacity,
                visible = opacity > 0f
            )
        }
        // Parameters, pose and every other field are carried over unchanged.
        return r.copy(deformers = nodes, parts = layers)
    }

    /**
     * Builds a keyform at value from the per-field difference between authored and base. Both rigs
     * must list the same deformers and parts in the same order.
     */
    fun capture(base: PuppetRig2D, authored: PuppetRig2D, value: Float): PuppetKeyform2D {
        require(
            base.deformers.map { it.id } ==
                    authored.deformers.map { it.id } &&
                    base.parts.map { it.id } == authored.parts.map { it.id }
        ) { "Keyform structure changed" }
        require(base.pose == authored.pose && base.meshEdit == authored.meshEdit) {
            "Keyforms cannot change the base pose or mesh"
        }
        return PuppetKeyform2D(
            value,
            base.deformers.mapNotNull { n ->
                val q = authored.deformers.first { it.id == n.id }
                // Replacing the transform and warp fields with the authored ones must reproduce
                // the authored deformer, so only those fields may differ.
                require(
                    n.copy(
                        angle = q.angle,
                        translationX = q.translationX,
                        translationY = q.translationY,
                        warp = q.warp,
                        scaleX = q.scaleX,
                        scaleY = q.scaleY
                    ) == q
                ) { "Keyform metadata changed" }
                require(
                    n.warp.columns == q.warp.columns &&
                            n.warp.rows == q.warp.rows
                )
                // The grid has one offset per vertex, (columns+1)*(rows+1) in total.
                val offsets = List(
                    (n.warp.columns + 1) * (n.warp.rows + 1)
                ) {
                    val a =
                        PuppetMeshEditing2D.offset(n.warp, it)
                    val b =
                        PuppetMeshEditing2D.offset(q.warp, it)
                    // Unlike evaluate's mesh blending, offset deltas are not clamped here.
                    PuppetMeshOffset2D(b.x - a.x, b.y - a.y)
                }
                PuppetDeformerDelta2D(
                    n.id,
                    q.angle - n.angle,
                    q.translationX - n.translationX,
                    q.translationY - n.translationY,
                    q.scaleX - n.scaleX,
                    q.scaleY - n.scaleY,
                    n.warp.columns,
                    n.warp.rows,
                    offsets.takeUnless { list -> list.all { it.x == 0f && it.y == 0f } }
                        .orEmpty()
                ).takeIf {
                    // Deformers whose deltas are all zero are left out of the keyform, and
                    // all-zero offsets become an empty list.
                    it.angle != 0f || it.x != 0f || it.y != 0f ||
                            it.scaleX != 0f || it.scaleY != 0f || it.offsets.isNotEmpty()
                }
            },
            base.parts.mapNotNull { p ->
                val q = authored.parts.first { it.id == p.id }
                require(
                    p.copy(
                        left = q.left,
                        top = q.top,
                        width = q.width,
                        height = q.height,
                        opacity = q.opacity,
                        visible = q.visible
                    ) == q
                ) { "Part metadata changed" }
                // Opacity is compared as effective opacity. A base part hidden at 0.8 against an
                // authored part visible at 0.8 gives a delta of 0.8.
                PuppetPartDelta2D(
                    p.id,
                    q.left - p.left,
                    q.top - p.top,
                    q.width - p.width,
                    q.height - p.height,
                    (if (q.visible) q.opacity else 0f) -
                            (if (p.visible) p.opacity else 0f)
                ).takeIf {
                    // Parts with no change are omitted.
                    listOf(it.x, it.y, it.width, it.height, it.opacity)
                        .any { delta -> delta != 0f }
                }
            }
        )
    }

    /**
     * Returns the parameters with values sampled from their tracks at frame. Parameters with no
     * track or no keys are returned unchanged.
     */
    fun sampleTracks(
        a: PuppetAnimation2D,
        frame: Float,
        parameters: List<PuppetParameter2D>
    ): List<PuppetParameter2D> =
        parameters.map { p ->
            val ks = a.parameterTracks
                .firstOrNull { it.id == p.id }?.keys
                .orEmpty()
            if (ks.isEmpty()) {
                p
            } else {
                val value = when {
                    // Before the first key and after the last key, the end value is held.
                    frame <= ks.first().frame -> ks.first().value
                    frame >= ks.last().frame -> ks.last().value
                    else -> {
                        // The index is at least 1 because frame exceeds the first key's frame, and
                        // it relies on frames being sorted.
                        val i = ks.indexOfFirst { it.frame > frame }
                        val l = ks[i - 1]
                        val r = ks[i]
                        val raw = (frame - l.frame) /
                                (r.frame - l.frame)
                        // The left key's interpolation shapes the segment. With keys of 0 at frame
                        // 10 and 1 at frame 20, frame 15 gives 0.5 for both Linear and Ease, 0 for
                        // Step and 1 for InverseStep.
                        val t = when (l.interpolation) {
                            PuppetInterpolation2D.Linear -> raw
                            PuppetInterpolation2D.Ease -> {
                                raw * raw * (3f - 2f * raw)
                            }

                            PuppetInterpolation2D.Step -> 0f
                            PuppetInterpolation2D.InverseStep -> 1f
                        }
                        l.value + (r.value - l.value) * t
                    }
                }
                // Clamping keeps the sampled value inside the parameter's range.
                p.copy(value = value.coerceIn(p.min, p.max))
            }
        }

    fun captureTracks(
        a: PuppetAnimation2D,
        frame: Int,
        parameters: List<PuppetParameter2D>
    ): PuppetAnimation2D {
        // Only manual, unlinked parameters from the given list get tracks. Tracks for any other id
        // are absent from the result.
        val tracks = parameters
            .filter { it.source == PuppetParameterSource2D.Manual && it.linkedTo == null }
            .map { p ->
                val old = a.parameterTracks
                    .firstOrNull { it.id == p.id }?.keys.orEmpty()
                PuppetParameterTrack2D(
                    p.id,
                    (old
                        .filterNot {
                            // A key already at this frame is replaced, but its interpolation is
                            // kept; new keys default to Linear.
                            it.frame == frame
                        } + PuppetParameterKey2D(
                        frame,
                        p.value,
                        old.firstOrNull {
                            it.frame == frame
                        }?.interpolation ?: PuppetInterpolation2D.Linear
                    )).sortedBy { it.frame }
                )
            }
        val next = a.copy(parameterTracks = tracks)
        // Throws when any animationValid rule fails, such as more than 16 tracks, more than 512
        // keys in total, or a frame outside 0..endFrame.
        require(animationValid(next)) { "Parameter key limit reached" }
        return next
    }
}
