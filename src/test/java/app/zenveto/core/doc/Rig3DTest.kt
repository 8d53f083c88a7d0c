/*
 * Checks the 3D rig end to end: posing bones with RigAnimation3D.bones, skinning mesh vertices
 * with deform, sampling keyframes with sample, rejecting bad rigs with checked, and round-tripping
 * a demo model through MeshModelCodec3D along with its OBJ text. Each test builds on the shared
 * model and on turned, which rotates only bone "a". Every expected value therefore follows from
 * one 90° turn about z plus any whole-model motion.
 */
package app.zenveto.core.doc

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class Rig3DTest {
    /**
     * Passes when the two points lie within 1e-9 of each other; the failure message shows the
     * actual point.
     */
    private fun near(expected: V3, actual: V3) = assertTrue("$actual", (actual - expected).length() < 1e-9)
    private val zero = V3(0.0, 0.0, 0.0)

    // "a" stands on the origin, "c" chains on its tail, "s" is a separate root.
    private val model = MeshModel3D(
        mesh = MeshOps3D.cube(),
        rig = Rig3D(
            listOf(
                Bone3D("a", "A", zero, V3(0.0, 1.0, 0.0)),
                Bone3D("c", "C", V3(0.0, 1.0, 0.0), V3(0.0, 2.0, 0.0), "a"),
                Bone3D("s", "S", V3(1.0, 0.0, 0.0), V3(1.0, 1.0, 0.0)),
            ),
        ),
    )
    /**
     * The expected values below treat a positive 90° turn about z as mapping (x, y) to (-y, x).
     * Bones with no pose entry keep their rest transform.
     */
    private val turned = listOf(BonePose3D("a", Transform3D(rotation = V3(0.0, 0.0, 90.0))))

    @Test fun childBonesFollowTheirParentAndTheMotion() {
        // Worked: the tail of "c" at (0, 2, 0) swings with "a" about the origin to (-2, 0, 0),
        // then the sample's translation adds z 5. "s" is unposed, so its tail (1, 1, 0) only
        // shifts to (1, 1, 5).
        val bones = RigAnimation3D.bones(model, Sample3D(Transform3D(translation = V3(0.0, 0.0, 5.0)), turned))
        near(V3(-2.0, 0.0, 5.0), bones.single { it.id == "c" }.tail)
        near(V3(1.0, 1.0, 5.0), bones.single { it.id == "s" }.tail)
    }

    @Test fun verticesBlendTheirBonesByWeight() {
        // Vertex 2 gets no binding below and must stay where it is.
        val mesh = Mesh3D(listOf(V3(0.0, 2.0, 0.0), V3(0.0, 1.0, 0.0), V3(0.0, 3.0, 1.0)), listOf(listOf(0, 1, 2)))
        val bound = model.copy(
            mesh = mesh,
            rig = model.rig.copy(
                bindings = listOf(
                    VertexBinding3D(0, listOf(BoneWeight3D("c", 1.0))),
                    VertexBinding3D(1, listOf(BoneWeight3D("a", 0.5), BoneWeight3D("s", 0.5))),
                ),
            ),
        )
        // Vertex 0 follows "c" alone, so (0, 2, 0) turns to (-2, 0, 0). Vertex 1 averages "a",
        // which turns (0, 1, 0) to (-1, 0, 0), with "s", which leaves it at (0, 1, 0); the blend
        // is (-0.5, 0.5, 0).
        val out = RigAnimation3D.deform(bound, Sample3D(Transform3D(), turned))
        near(V3(-2.0, 0.0, 0.0), out.vertices[0])
        near(V3(-0.5, 0.5, 0.0), out.vertices[1])
        near(V3(0.0, 3.0, 1.0), out.vertices[2])
    }

    @Test fun sampleBlendsAnglesTheShortWayAndHoldsWhenConstant() {
        fun key(frame: Int, degrees: Double) = Keyframe3D(frame, pose = listOf(BonePose3D("a", Transform3D(rotation = V3(0.0, 0.0, degrees)))))
        val keyed = model.copy(animation = Animation3D(keys = listOf(key(1, 350.0), key(11, 10.0))))
        // Frame 6 lies halfway between frames 1 and 11. Going the short way from 350° adds 20°,
        // and half of that gives 360 rather than the 180 a plain average would give.
        val mid = RigAnimation3D.sample(keyed, 6).pose
        assertEquals(360.0, mid.single { it.bone == "a" }.transform.rotation.z, 1e-9)
        // Bones without keys still get an entry, holding the identity transform.
        assertEquals(Transform3D(), mid.single { it.bone == "c" }.transform)
        val held = RigAnimation3D.sample(keyed.copy(animation = keyed.animation.copy(interpolation = Interpolation3D.Constant)), 10)
        // With Constant interpolation, frame 10 still shows the frame-1 value, and single()
        // requires exactly one pose entry in this sample.
        assertEquals(350.0, held.pose.single().transform.rotation.z, 0.0)
    }

    @Test fun aBoneWithoutLengthIsRejected() {
        // "z" has its head and tail at the same point, so it has zero length.
        val flat = model.rig.bones + Bone3D("z", "Z", V3(0.0, 2.0, 0.0), V3(0.0, 2.0, 0.0), "c")
        assertThrows(IllegalArgumentException::class.java) { RigAnimation3D.checked(model.copy(rig = model.rig.copy(bones = flat))) }
    }

    @Test fun foxDemoSurvivesTheCodecAndExportsObj() {
        val fox = FoxDemo3D.create()
        // Encoding then decoding must give back a model equal to the demo.
        assertEquals(fox, MeshModelCodec3D.decode(MeshModelCodec3D.encode(fox)))
        val obj = MeshModelCodec3D.obj(MeshModel3D(name = "My cube"))
        // The space in the model name becomes an underscore on the OBJ object line; face indices
        // are 1-based, as the OBJ format requires.
        assertTrue(obj.contains("o My_cube\n"))
        assertTrue(obj.contains("\nf 1 4 3 2\n"))
    }
}
