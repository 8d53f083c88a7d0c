/*
 * Checks hit testing and snapping on an evaluated scene of three 100×100 squares: "low" at x 0,
 * "high" at x 50 overlapping it, and a locked one at x 300. Selection picks shapes by tap, marquee
 * and lasso from the document and its evaluated scene. Snapping adjusts a move delta toward other
 * rectangles.
 */
package app.zenveto.core.select

import app.zenveto.core.anim.Evaluator
import app.zenveto.core.doc.Document
import app.zenveto.core.doc.Paint
import app.zenveto.core.doc.PathNode
import app.zenveto.core.doc.Style
import app.zenveto.core.geom.Rect
import app.zenveto.core.geom.Vec2
import app.zenveto.core.path.IdGen
import app.zenveto.core.path.PathGeometry
import app.zenveto.core.path.Primitives
import org.junit.Assert.assertEquals
import org.junit.Test

class SelectionTest {
    private val ids = IdGen(1)
    private fun square(id: String, x: Double, locked: Boolean = false) = PathNode(id, id,
        PathGeometry.of(Primitives.rectangle(x, 0.0, 100.0, 100.0, ids)), Style(Paint.BLACK, null), locked = locked)
    /**
     * "high" comes after "low", so it wins where they overlap.
     */
    private val doc = Document(id = "d", name = "D", nodes = listOf(square("low", 0.0), square("high", 50.0), square("lock", 300.0, locked = true)))
    private val scene = Evaluator().evaluate(doc, 0)

    @Test fun tapPicksTheTopmostUnlockedShape() {
        // x 75 is inside both squares and the later one wins; x 25 hits only "low". x 350 hits
        // only the locked square, which gives null.
        assertEquals("high", Selection.topAt(doc, scene, Vec2(75.0, 50.0), 2.0))
        assertEquals("low", Selection.topAt(doc, scene, Vec2(25.0, 50.0), 2.0))
        assertEquals(null, Selection.topAt(doc, scene, Vec2(350.0, 50.0), 2.0))
    }

    @Test fun marqueeTakesOverlappedShapesAndLassoOnlyEnclosedOnes() {
        assertEquals(listOf("low"), Selection.inRect(doc, scene, Rect(-10.0, -10.0, 40.0, 110.0)))
        // A marquee touching the overlap takes both squares, listed in document order.
        assertEquals(listOf("low", "high"), Selection.inRect(doc, scene, Rect(60.0, 40.0, 70.0, 60.0)))
        val lasso = listOf(Vec2(-10.0, -10.0), Vec2(120.0, -10.0), Vec2(120.0, 110.0), Vec2(-10.0, 110.0))
        // The lasso spans x -10 to 120, so it encloses all of "low" but only part of "high", which
        // reaches 150.
        assertEquals(listOf("low"), Selection.inLasso(doc, scene, lasso))
    }

    @Test fun moveSnapsToANearbyEdgeOnEachAxis() {
        val r = Snapping.snapMove(Rect(0.0, 0.0, 10.0, 10.0), Vec2(15.0, 40.0), listOf(Rect(27.0, 100.0, 50.0, 120.0)), 3.0)
        // Worked: the moved box's right edge at 10 + 15 = 25 is 2 from the target's left edge at
        // 27, within 3, so x gains 2. No y edge is within 3, so y stays 40.
        assertEquals(Vec2(17.0, 40.0), r.delta)
        // The x snap produces one guide, marked vertical.
        assertEquals(listOf(true), r.guides.map { it.vertical })
    }
}
