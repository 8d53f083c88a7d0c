/*
 * Tests the 2D puppet rig: keyform blending by parameter value, codec versioning, deformer
 * keyframe interpolation, and the physics simulator. base is the default rig with deformer "d",
 * one part, parameter "k" ranging 0..1, and physics group "g" that outputs to "d".
 */
package app.zenveto.core.doc

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class Puppet2DTest {
    private val part = PuppetPart2D("p", "Face", "face.png", left = 0.1f, top = 0.1f, width = 0.5f, height = 0.5f)
    private val parameter = PuppetParameter2D("k", "Slide", min = 0f, max = 1f)
    private val base = PuppetParts2D.defaultRig().copy(
        deformers = listOf(PuppetDeformer2D("d", "Head")),
        parts = listOf(part),
        layeredArt = true,
        parameters = listOf(parameter),
        physics = listOf(PuppetPhysicsGroup2D("g", "Sway", outputs = listOf(PuppetPhysicsOutput2D("d")))),
    )
    private val keyed = base.copy(
        parameters = listOf(
            parameter.copy(keyforms = listOf(PuppetKeyform2D(0f), PuppetParameters2D.capture(base, base.copy(parts = listOf(part.copy(left = 0.3f))), 1f))),
        ),
    )

    @Test fun keyformPartDeltasBlendByParameterValue() {
        val half = PuppetParameters2D.evaluate(PuppetParameters2D.withValue(keyed, "k", 0.5f))
        // At 0.5: 0.1 + 0.5 × (0.3 − 0.1) = 0.2.
        assertEquals(0.2f, half.parts.single().left, 1e-6f)
    }

    @Test fun codecRoundTripsAndRefusesNewerOrUnknownData() {
        // Captures every deformer at frame 10, so the round trip carries animation too.
        val rig = keyed.copy(animation = PuppetDeformerAnimation2D.capture(keyed.animation, 10, keyed.deformers))
        val text = PuppetRigCodec.encode(rig)
        assertEquals(PuppetRigCodec.DecodeResult.Ok(rig), PuppetRigCodec.decode(text))
        // Rewriting "version":6 to 7 yields Unsupported(7), and an unknown field inside rig yields
        // Invalid.
        assertEquals(PuppetRigCodec.DecodeResult.Unsupported(7), PuppetRigCodec.decode(text.replace("\"version\":6", "\"version\":7")))
        assertTrue(PuppetRigCodec.decode(text.replace("\"rig\":{", "\"rig\":{\"extra\":1,")) is PuppetRigCodec.DecodeResult.Invalid)
    }

    @Test fun inverseStepHoldsAKeyOnItsOwnFrameAndJumpsRightAfter() {
        // Each key's angle equals its frame, so the result shows which key wins.
        fun key(frame: Int) = PuppetDeformerKey2D(frame, PuppetDeformerValue2D(angle = frame.toFloat()), PuppetInterpolation2D.InverseStep)
        val animation = PuppetAnimation2D(deformerTracks = listOf(PuppetDeformerTrack2D("d", listOf(key(0), key(10), key(20)))))
        fun angle(frame: Float) = PuppetDeformerAnimation2D.evaluate(animation, frame, base.deformers).single().angle
        // Exactly on a key its own value holds. Anywhere between keys the later key's value
        // applies, so 10.5 gives 20 and 5 gives 10.
        assertEquals(10f, angle(10f))
        assertEquals(20f, angle(10.5f))
        assertEquals(10f, angle(5f))
    }

    @Test fun physicsLagsBehindItsInputThenSettlesAndDrivesTheDeformer() {
        val simulator = PuppetPhysics2D.Simulator()
        // A zero-length step with the head at rest seeds the simulator before the turn.
        simulator.step(base, 0f)
        val turned = base.copy(pose = base.pose.copy(headX = 1f))
        val first = simulator.step(turned, 0.1f).getValue("g")
        // After one 0.1 step toward headX 1, the output is only partway there.
        assertTrue("$first", first > 0f && first < 1f)
        var settled = first
        // After 40 more 0.1 steps it settles within 0.01 of 1.
        repeat(40) { settled = simulator.step(turned, 0.1f).getValue("g") }
        assertEquals(1f, settled, 0.01f)
        // Full output 1 on group g turns deformer d by 15.
        assertEquals(15f, PuppetPhysics2D.apply(turned, mapOf("g" to 1f)).deformers.single().angle, 0f)
    }
}
