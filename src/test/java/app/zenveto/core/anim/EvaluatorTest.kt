/*
 * Tests how Evaluator turns a document and a time in microseconds into world transforms, geometry
 * and render items. Each test starts from a single 10×10 box at the origin, changes it through
 * Edits or Keys, then samples the box's world x at chosen times. The cases cover easing between
 * keys, additive blending, riding a motion guide, shape morphing, and boolean operands evaluated
 * in their animated pose.
 */
package app.zenveto.core.anim

import app.zenveto.core.bool.BooleanOp
import app.zenveto.core.doc.BooleanNode
import app.zenveto.core.doc.Document
import app.zenveto.core.doc.Edits
import app.zenveto.core.doc.GroupNode
import app.zenveto.core.doc.PathNode
import app.zenveto.core.doc.PathRole
import app.zenveto.core.geom.Transform
import app.zenveto.core.geom.Vec2
import app.zenveto.core.path.Anchor
import app.zenveto.core.path.Contour
import app.zenveto.core.path.IdGen
import app.zenveto.core.path.PathGeometry
import app.zenveto.core.path.Primitives
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class EvaluatorTest {
    private val box = PathNode("box", "Box", PathGeometry.of(Primitives.rectangle(0.0, 0.0, 10.0, 10.0, IdGen(1))))
    private val doc = Document(id = "d", name = "D", nodes = listOf(box))

    /**
     * Maps the box's local origin through its world transform, so the result is its net x
     * translation; getValue throws if "box" has no world entry.
     */
    private fun xAt(d: Document, t: Long) = Evaluator().evaluate(d, t).world.getValue("box").apply(Vec2.ZERO).x

    @Test fun keysHoldOutsideAndEaseBetween() {
        // Two PositionX keys: 0 at 1 s with ease in-out, then 100 at 2 s with the default easing.
        val d = Edits.setKey(Edits.setKey(doc, "box", AnimProperty.PositionX, 1_000_000, 0.0, Easing.EASE_IN_OUT),
            "box", AnimProperty.PositionX, 2_000_000, 100.0)
        // Before the first key the first value holds, and after the last key the last value holds.
        assertEquals(0.0, xAt(d, 0), 1e-9)
        assertEquals(100.0, xAt(d, 3_000_000), 1e-9)
        // Ease in-out is symmetric about the middle, slow at the start.
        assertEquals(50.0, xAt(d, 1_500_000), 1e-6)
        // A quarter of the way through the span a linear move would give 25, so ease in-out must
        // stay below it.
        assertTrue(xAt(d, 1_250_000) < 25.0)
        // Keying the same time again with LINEAR gives exactly 25, so the test expects the earlier
        // key's easing to shape the segment that follows it.
        val linear = Edits.setKey(d, "box", AnimProperty.PositionX, 1_000_000, 0.0, Easing.LINEAR)
        assertEquals(25.0, xAt(linear, 1_250_000), 1e-6)
    }

    @Test fun bezierEasingFollowsItsControlPoints() {
        val e = Easing(EasingKind.Bezier, 0.0, 1.0, 0.0, 1.0)
        // The curve rises steeply at first, so 0.1 maps above 0.4. Inputs outside 0..1 clamp to 0
        // and 1.
        assertTrue(e.apply(0.1) > 0.4)
        assertEquals(0.0, e.apply(-1.0), 0.0)
        assertEquals(1.0, e.apply(2.0), 1e-9)
        // With both control points on the diagonal, the test expects the identity: 0.3 maps to
        // 0.3.
        assertEquals(0.3, Easing(EasingKind.Bezier, 0.3, 0.3, 0.7, 0.7).apply(0.3), 1e-6)
    }

    @Test fun addTracksCombineWithReplaceTracks() {
        val d = Edits.setKey(Edits.setKey(doc, "box", AnimProperty.PositionX, 0, 40.0),
            "box", AnimProperty.PositionX, 0, 5.0, blend = Blend.Add)
        // A replacing key of 40 plus an Add key of 5, both at time 0, evaluate to 40 + 5 = 45.
        assertEquals(45.0, xAt(d, 0), 1e-9)
    }

    @Test fun attachedNodeRidesItsGuide() {
        val route = PathNode("route", "Route", PathGeometry.of(Contour("c", listOf(
            Anchor("a0", Vec2(0.0, 0.0)), Anchor("a1", Vec2(200.0, 0.0))))), role = PathRole.MotionGuide)
        // attach yields a result whose first element is the new document; the lambda sets the ride
        // to start at 0 and last 1 s, and getOrThrow fails the test if attaching is refused.
        val d = Edits.attach(doc.copy(nodes = listOf(box, route)), "box", "route") {
            it.copy(startUs = 0, durationUs = 1_000_000)
        }.getOrThrow().first
        // Halfway through the 1 s ride the box is halfway along the 200-long route, so x is about
        // 100.
        assertEquals(100.0, xAt(d, 500_000), 1.0)
        assertEquals(200.0, xAt(d, 1_000_000), 1.0)
        // The guide path is still emitted as an item, flagged isGuide.
        val guide = Evaluator().evaluate(d, 0).items.single { it.nodeId == "route" }
        assertTrue(guide.isGuide)
    }

    @Test fun shapeKeysMorphTheGeometry() {
        val start = box.geometry
        // Tripling every anchor's x makes the 10-wide box 30 wide at the same height.
        val wide = start.copy(contours = start.contours.map { c -> c.copy(anchors = c.anchors.map { a -> a.copy(p = Vec2(a.p.x * 3, a.p.y)) }) })
        var d = Keys.setShape(doc, "box", 1_000_000, wide)
        // The first shape key anchors the stored geometry at 0.
        assertEquals(start, Keys.geometryAt(d, box, 0))
        // The stored geometry sits at 0 and the wide shape at 1 s, so halfway the width is 10 +
        // (30 − 10) / 2 = 20.
        assertEquals(20.0, Keys.geometryAt(d, box, 500_000).bounds().width, 1e-6)
        // A key at an existing time replaces it, so the midpoint width goes back to 10.
        d = Keys.setShape(d, "box", 1_000_000, start)
        assertEquals(10.0, Keys.geometryAt(d, box, 500_000).bounds().width, 1e-6)
    }

    @Test fun booleanOperandsComposeInTheirAnimatedPose() {
        // Each square gets its own IdGen with an id prefix, so anchor ids differ between operands.
        fun square(id: String) = PathNode(id, id, PathGeometry.of(Primitives.rectangle(0.0, 0.0, 10.0, 10.0, IdGen(1, "$id."))))
        // Evaluates at time 0 and takes the bounds of the union's geometry; !! fails if the
        // boolean produced none.
        fun boundsAt(d: Document) = Evaluator().evaluate(d, 0).items.single { it.nodeId == "u" }.geometry!!.bounds()
        // A key moves a grouped operand 100 to the right; the union spans both squares.
        val union = BooleanNode("u", "U", BooleanOp.Union, listOf(square("left"), GroupNode("g", "G", listOf(square("inner")))))
        val keyed = Edits.setKey(doc.copy(nodes = listOf(union)), "inner", AnimProperty.PositionX, 0, 100.0)
        // left spans 0..10 and inner is keyed to 100..110, so the union is 110 wide.
        assertEquals(110.0, boundsAt(keyed).width, 1e-6)
        // An operand attached to a route stays where it stood when the boolean sits elsewhere.
        val route = PathNode("route", "Route", PathGeometry.of(Contour("c", listOf(
            Anchor("a0", Vec2(0.0, 0.0)), Anchor("a1", Vec2(200.0, 0.0))))), role = PathRole.MotionGuide)
        val moved = BooleanNode("u", "U", BooleanOp.Union, listOf(box), transform = Transform(50.0, 0.0))
        val riding = Edits.attach(doc.copy(nodes = listOf(moved, route)), "box", "route") {
            it.copy(startUs = 0, durationUs = 1_000_000)
        }.getOrThrow().first
        // The box's own minX of 0 plus the boolean's 50 shift gives 50.
        assertEquals(50.0, boundsAt(riding).minX, 1e-6)
    }
}
