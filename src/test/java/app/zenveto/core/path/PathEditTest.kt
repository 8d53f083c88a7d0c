/*
 * Checks contour edits that return EditResult: PathOps inserting and removing anchors, and
 * TrimExtend cutting a path at crossings with cutter contours or stretching an open end to the
 * nearest boundary. Successful edits come back as Ok, read through getOrThrow or a cast. Refused
 * edits come back as Refused carrying a Refusal reason (NotFound, TooFewPoints or AlreadyClosed),
 * compared by equality. All tests share one IdGen starting at 100 for the ids new anchors need.
 */
package app.zenveto.core.path

import app.zenveto.core.geom.Vec2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PathEditTest {
    private val ids = IdGen(100)
    /**
     * An open contour "c" whose anchors are named a0, a1, ... in argument order.
     */
    private fun line(vararg pts: Vec2) = Contour("c", pts.mapIndexed { i, p -> Anchor("a$i", p) })

    @Test fun insertingOnACurveKeepsItsShape() {
        val circle = Primitives.circle(Vec2(0.0, 0.0), 50.0, ids)
        // The point 30% along segment 1 before any edit, used as the reference for the inserted
        // anchor.
        val before = circle.segment(1).point(0.3)
        val after = PathOps.insertPoint(circle, 1, 0.3, "new")
        assertEquals(circle.anchors.size + 1, after.anchors.size)
        // Segment 1 runs from anchor 1 to anchor 2, so the new anchor lands at index 2, and it is
        // smooth because it splits a curve.
        assertEquals(NodeKind.Smooth, after.anchors[2].kind)
        assertTrue(after.anchors[2].p.approxEquals(before, 1e-9))
        // The remaining curve from the new anchor must still sit near radius 50 at its midpoint,
        // within 0.5.
        assertTrue(after.segment(1).point(0.5).distanceTo(Vec2.ZERO) in 49.5..50.5)
    }

    @Test fun removingPointsRefitsCurvesAndDropsEnds() {
        val circle = Primitives.circle(Vec2(0.0, 0.0), 50.0, ids)
        // Removing one anchor leaves three, so the circle from Primitives has four.
        val three = (PathOps.removePoint(circle, circle.anchors[1].id) as EditResult.Ok).value
        assertEquals(3, three.anchors.size)
        val l = line(Vec2(0.0, 0.0), Vec2(10.0, 0.0), Vec2(20.0, 0.0))
        // Removing an end of an open path drops it, and the other anchors keep their ids.
        assertEquals(listOf("a1", "a2"), PathOps.removePoint(l, "a0").getOrThrow().anchors.map { it.id })
        assertEquals(EditResult.Refused(Refusal.NotFound), PathOps.removePoint(l, "zz"))
        val two = line(Vec2(0.0, 0.0), Vec2(10.0, 0.0))
        // A two-anchor line cannot lose an anchor.
        assertEquals(EditResult.Refused(Refusal.TooFewPoints), PathOps.removePoint(two, "a0"))
    }

    @Test fun trimDropsThePieceBetweenTheCrossingsUnderTheTap() {
        val path = line(Vec2(0.0, 0.0), Vec2(100.0, 0.0))
        val cutters = listOf(line(Vec2(30.0, -10.0), Vec2(30.0, 10.0)), line(Vec2(70.0, -10.0), Vec2(70.0, 10.0)))
        // The tap at x 50 lies between the cutters at 30 and 70, so that stretch is removed and
        // the two outer pieces are kept.
        val cut = TrimExtend.trim(path, cutters, Vec2(50.0, 1.0), ids).getOrThrow()
        assertEquals(30.0, cut.removed.anchors.first().p.x, 1e-6)
        assertEquals(70.0, cut.removed.anchors.last().p.x, 1e-6)
        // Kept piece ends are rounded to whole numbers before comparing.
        assertEquals(listOf(0.0 to 30.0, 70.0 to 100.0), cut.kept.map { it.anchors.first().p.x to it.anchors.last().p.x }.map { (a, b) -> Math.round(a).toDouble() to Math.round(b).toDouble() })
        // Tapping the end piece keeps everything after the first crossing.
        assertEquals(1, TrimExtend.trim(path, cutters, Vec2(5.0, 0.0), ids).getOrThrow().kept.size)
        // With no cutters there is no crossing to cut at.
        assertEquals(EditResult.Refused(Refusal.NotFound), TrimExtend.trim(path, emptyList(), Vec2(5.0, 0.0), ids))
    }

    @Test fun trimOnAClosedContourNeedsTwoCrossings() {
        val square = Primitives.rectangle(0.0, 0.0, 100.0, 100.0, ids)
        val wall = line(Vec2(50.0, -10.0), Vec2(50.0, 110.0))
        // The wall crosses the top and bottom edges at x 50. The tap on the right edge removes the
        // right half, leaving the left half as the single kept piece.
        val cut = TrimExtend.trim(square, listOf(wall), Vec2(100.0, 50.0), ids).getOrThrow()
        assertEquals(1, cut.kept.size)
        assertTrue(cut.kept.single().bounds().maxX <= 50.0 + 1e-6)
        assertTrue(cut.removed.bounds().minX >= 50.0 - 1e-6)
        // The stub meets only the top edge, giving just one crossing on a closed contour.
        val stub = line(Vec2(50.0, -10.0), Vec2(50.0, 10.0))
        assertEquals(EditResult.Refused(Refusal.TooFewPoints), TrimExtend.trim(square, listOf(stub), Vec2(100.0, 50.0), ids))
    }

    @Test fun extendReachesTheNearestBoundaryAlongTheEndTangent() {
        val path = line(Vec2(0.0, 0.0), Vec2(10.0, 0.0))
        val walls = listOf(line(Vec2(80.0, -5.0), Vec2(80.0, 5.0)), line(Vec2(40.0, -5.0), Vec2(40.0, 5.0)))
        // The far wall is listed first, yet the end stops at x 40, the nearest one along +x.
        val longer = TrimExtend.extend(path, "a1", walls, ids).getOrThrow()
        assertEquals(Vec2(40.0, 0.0), longer.anchors.last().p)
        // Extending a0 goes backwards along -x and reaches the wall at -40.
        assertEquals(-40.0, TrimExtend.extend(path, "a0", listOf(line(Vec2(-40.0, -5.0), Vec2(-40.0, 5.0))), ids).getOrThrow().anchors.first().p.x, 1e-9)
        // From a0 the walls at 40 and 80 lie behind the extension direction, so nothing is
        // reached.
        assertEquals(EditResult.Refused(Refusal.NotFound), TrimExtend.extend(path, "a0", walls, ids))
        // A closed contour has no free end to extend.
        assertEquals(EditResult.Refused(Refusal.AlreadyClosed), TrimExtend.extend(path.copy(closed = true), "a1", walls, ids))
    }
}
