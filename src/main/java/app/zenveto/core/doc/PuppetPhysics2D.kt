/*
 * Simulates chains of damped spring pendulums that are driven by the face pose or by manual
 * parameters, and turns the position of each chain's end into angle and translation offsets on
 * deformers. Simulator.step keeps positions and velocities for each group between calls and reads
 * the result of one chain as the input of the next. apply turns the map that step returns, from
 * group id to end position, into deformer offsets. bake replays the animation through a fresh
 * Simulator, one frame at a time. It captures deformer keys at the chosen interval and returns a
 * rig whose groups are all disabled.
 */
package app.zenveto.core.doc

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.exp
import kotlin.math.max

object PuppetPhysics2D {
    class Simulator {
        private val positions = mutableMapOf<String, FloatArray>()
        private val velocities = mutableMapOf<String, FloatArray>()
        /**
         * Compared by equality with r.physics on each step; any difference discards all stored
         * state.
         */
        private var groups: List<PuppetPhysicsGroup2D>? = null

        fun reset() {
            positions.clear(); velocities.clear(); groups = null
        }

        /**
         * Splits seconds into substeps of at most 1/240 s, so 0.1 s becomes ceil(24) = 24 steps. A
         * call with 0 seconds still runs one step, but with dt = 0, so it only reports the current
         * positions.
         */
        fun step(r: PuppetRig2D, seconds: Float, randomInput: Float? = null): Map<String, Float> {
            require(valid(r) && seconds.isFinite() && seconds in 0f..0.1f && randomInput?.isFinite() != false) { "Invalid physics input" }
            val values = PuppetParameters2D.values(r)
            // After a reset, every pendulum in a group starts at that group's current input with
            // zero velocity.
            if (groups != r.physics) { reset(); groups = r.physics; r.physics.forEach { g -> val input = randomInput ?: input(r, g, values); positions[g.id] = FloatArray(g.pendulums.size) { input }; velocities[g.id] = FloatArray(g.pendulums.size) } }
            val steps = max(1, ceil(seconds * 240f).toInt()); val dt = seconds / steps
            repeat(steps) {
                r.physics.forEach { g ->
                    if (g.enabled) {
                        // Each pendulum is pulled towards the position of the one before it in the chain.
                        val input = randomInput ?: input(r, g, values); val p = positions.getValue(g.id); val v = velocities.getValue(g.id); var attached = input
                        g.pendulums.indices.forEach { i ->
                            val force = g.pendulums[i].stiffness * (attached - p[i]) + g.gravity
                            // The spring and gravity force changes the velocity, and then the
                            // factor exp(-damping/mass*dt) shrinks it. The velocity is then
                            // clamped to ±100.
                            v[i] = (v[i] + force / g.pendulums[i].mass * dt) * exp(-g.pendulums[i].damping / g.pendulums[i].mass * dt); v[i] = v[i].coerceIn(-100f, 100f)
                            // The position is clamped to ±4 and becomes the anchor for the next
                            // pendulum in the chain.
                            p[i] = (p[i] + v[i] * dt).coerceIn(-4f, 4f); attached = p[i]
                        }
                    }
                }
            }
            // Disabled groups keep their stored state but are left out of the result.
            return r.physics.filter { it.enabled }.associate { it.id to positions.getValue(it.id).last() }
        }
    }

    /**
     * Manual inputs must name an existing parameter, and other sources must have no parameterId.
     * Each (deformer, channel) output pair is unique. The gain limit is 90 for Angle and 0.5 for
     * the other channels.
     */
    fun valid(r: PuppetRig2D): Boolean = r.physics.size <= 8 && r.physics.map { it.id }.let { it.distinct().size == it.size } && r.physics.all { g ->
        g.id.isNotBlank() && g.id.length <= 80 && g.name.isNotBlank() && g.name.length <= 80 && g.gravity.isFinite() && g.gravity in -10f..10f && g.inputs.size in 1..4 && g.outputs.size in 1..4 && g.pendulums.size in 1..8 && g.inputs.all { it.weight.isFinite() && it.weight in -1f..1f && if (it.source == PuppetParameterSource2D.Manual) r.parameters.any { p -> p.id == it.parameterId } else it.parameterId == null } && g.outputs.map { it.deformerId to it.channel }.distinct().size == g.outputs.size && g.outputs.all { o -> val n = r.deformers.find { it.id == o.deformerId }; n != null && o.gain.isFinite() && abs(o.gain) <= if (o.channel == PuppetPhysicsChannel2D.Angle) 90f else .5f } && g.pendulums.all { it.mass.isFinite() && it.stiffness.isFinite() && it.damping.isFinite() && it.mass in .1f..10f && it.stiffness in 1f..400f && it.damping in 0f..100f }
    }

    /**
     * Returns the weighted sum divided by the sum of absolute weights, clamped to [-1, 1]. For
     * example, 0.5·0.4 + (-0.5)·0.2 gives 0.1 / 1 = 0.1. If all weights are zero, it returns 0.
     * Eye values are shifted down by 1, and manual values are scaled by 2/(max-min) around their
     * defaults.
     */
    private fun input(r: PuppetRig2D, g: PuppetPhysicsGroup2D, values: Map<String, Float>): Float {
        val pose = PuppetMesh2D.sanitize(r.pose); var value = 0f; var total = 0f
        g.inputs.forEach { input -> val source = when (input.source) { PuppetParameterSource2D.HeadX -> pose.headX; PuppetParameterSource2D.HeadY -> pose.headY; PuppetParameterSource2D.HeadZ -> pose.headZ; PuppetParameterSource2D.LeftEye -> pose.leftEye - 1f; PuppetParameterSource2D.RightEye -> pose.rightEye - 1f; PuppetParameterSource2D.MouthOpen -> pose.mouthOpen; PuppetParameterSource2D.Smile -> pose.smile; PuppetParameterSource2D.Manual -> r.parameters.first { it.id == input.parameterId }.let { p -> (values.getValue(p.id) - p.defaultValue) / (p.max - p.min) * 2f } }; value += input.weight * source; total += abs(input.weight) }
        return if (total != 0f) (value / total).coerceIn(-1f, 1f) else 0f
    }

    /**
     * The gain times the output is added into a three-slot array for each deformer, indexed by
     * channel ordinal. The array is read back as angle, translationX and translationY.
     */
    fun apply(r: PuppetRig2D, outputs: Map<String, Float>): PuppetRig2D {
        require(outputs.values.all(Float::isFinite)) { "Nonfinite physics output" }
        // An empty map returns the same rig instance.
        if (outputs.isEmpty()) return r
        val values = mutableMapOf<String, FloatArray>()
        r.physics.filter(PuppetPhysicsGroup2D::enabled).forEach { g -> val v = outputs[g.id] ?: return@forEach; g.outputs.forEach { o -> val f = values.getOrPut(o.deformerId) { FloatArray(3) }; f[o.channel.ordinal] += o.gain * v } }
        return r.copy(deformers = r.deformers.map { n -> val v = values[n.id]; if (v == null) n else n.copy(angle = (n.angle + v[0]).coerceIn(-180f, 180f), translationX = (n.translationX + v[1]).coerceIn(-.5f, .5f), translationY = (n.translationY + v[2]).coerceIn(-.5f, .5f)) })
    }

    fun bake(r: PuppetRig2D, step: Int): PuppetRig2D {
        require(valid(r) && step in 1..120 && r.physics.any(PuppetPhysicsGroup2D::enabled))
        // If end is 100 and step is 30, the frames are 0, 30, 60 and 90, with 100 added at the
        // end.
        val end = r.animation.endFrame; val frames = ((0..end step step).toMutableList().also { if (it.last() != end) it.add(end) })
        require(frames.size * r.deformers.size <= 128) { "Use a larger bake interval (128 deformer keys maximum)" }
        require(end <= 3600 && end.toFloat() / r.animation.fps <= 120f) { "Bake up to 120 seconds / 3600 frames at a time" }
        val simulator = Simulator(); var animation = r.animation.copy(deformerTracks = emptyList()); val requested = frames.toSet()
        // Every frame is simulated, even frames that are not captured, so the motion carries on
        // from one frame to the next.
        for (frame in 0..end) {
            // The step with zero seconds loads this frame's sample, and at frame 0 its result is
            // the output. At 30 fps, the substeps below become 2 pieces of about 0.0167 s, which
            // sample frame-0.5 and then frame.
            val base = bakeSample(r, frame.toFloat()); var outputs = simulator.step(base, 0f)
            // Advance the simulation from the previous frame in substeps of at most 0.02 seconds.
            if (frame > 0) { val seconds = 1f / r.animation.fps; val pieces = max(1, ceil(seconds / .02f).toInt()); repeat(pieces) { i -> outputs = simulator.step(bakeSample(r, (frame - 1) + (i + 1f) / pieces), seconds / pieces) } }
            // The captured deformers are the sampled deformers with the physics offsets applied.
            if (frame in requested) PuppetDeformerAnimation2D.capture(animation, frame, apply(base, outputs).deformers).also { animation = it }
        }
        val baked = r.copy(animation = animation, physics = r.physics.map { it.copy(enabled = false) })
        PuppetRigCodec.encode(baked); return baked
    }

    /**
     * Pose, deformers and parameters are all sampled at the same frame, which can be fractional.
     */
    private fun bakeSample(r: PuppetRig2D, frame: Float): PuppetRig2D {
        val pose = PuppetAnimationPlayer2D.pose(r.animation, frame, r.pose)
        val deformers = PuppetDeformerAnimation2D.evaluate(r.animation, frame, r.deformers)
        val parameters = PuppetParameters2D.sampleTracks(r.animation, frame, r.parameters)
        return r.copy(pose = pose, deformers = deformers, parameters = parameters)
    }
}
