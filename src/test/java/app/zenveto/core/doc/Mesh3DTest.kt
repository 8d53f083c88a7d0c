/*
 * Tests MeshOps3D on the built-in cube and sphere, a single Draw stamp from MeshSculpt3D, and
 * MeshHistory3D undo with redo cleared by a new edit.
 */
package app.zenveto.core.doc

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class Mesh3DTest {
    private fun near(expected: V3, actual: V3) = assertTrue("$actual", (actual - expected).length() < 1e-9)

    @Test fun extrudeMovesTheFaceAlongItsNormalAndWallsItIn() {
        // Extruding cube face 1 by 0.5 adds 4 vertices (8 → 12) and 4 wall faces (6 → 10).
        val out = MeshOps3D.extrudeFace(MeshOps3D.cube(), 1, 0.5)
        assertEquals(12, out.vertices.size)
        assertEquals(10, out.faces.size)
        // Face 1 ends at z = 1.5, so before the 0.5 move it sat at z = 1.
        assertTrue(out.faces[1].all { out.vertices[it].z == 1.5 })
    }

    @Test fun subdivisionSurfacePullsCubeCornersInward() {
        val out = MeshOps3D.subdivisionSurface(MeshOps3D.cube())
        // One vertex for each original corner, edge and face, and each of the 6 quads splits into
        // 4.
        assertEquals(8 + 12 + 6, out.vertices.size)
        assertEquals(24, out.faces.size)
        near(V3(-5.0 / 9, -5.0 / 9, -5.0 / 9), out.vertices[0])
    }

    @Test fun drawBrushRaisesAlongTheNormalOnlyInsideTheRadius() {
        val sphere = MeshOps3D.sphere()
        val up = MeshSculpt3D.stamp(sphere, SculptBrush3D.Draw, V3(0.0, 1.0, 0.0), V3(0.0, 0.0, 0.0), 0.5, 1.0)
        // The top vertex moves up by 0.5 × 0.045, and the last vertex, outside the radius, is
        // unchanged. subtract pushes the top vertex down.
        near(V3(0.0, 1.0 + 0.5 * 0.045, 0.0), up.vertices[0])
        assertEquals(sphere.vertices.last(), up.vertices.last())
        val down = MeshSculpt3D.stamp(sphere, SculptBrush3D.Draw, V3(0.0, 1.0, 0.0), V3(0.0, 0.0, 0.0), 0.5, 1.0, subtract = true)
        assertTrue(down.vertices[0].y < 1.0)
    }

    @Test fun historyDropsRedoAfterANewEdit() {
        val start = MeshModel3D()
        val history = MeshHistory3D(start)
        val flipped = start.copy(mesh = MeshOps3D.flipNormals(start.mesh))
        history.apply(flipped)
        assertEquals(start, history.undo())
        // A new edit after undo leaves nothing to redo, and undo goes back to start.
        history.apply(start.copy(name = "Box"))
        assertFalse(history.canRedo)
        assertEquals(start, history.undo())
    }
}
