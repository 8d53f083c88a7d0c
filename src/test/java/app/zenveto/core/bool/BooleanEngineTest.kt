/*
 * Tests BooleanEngine.apply on two 100×100 squares offset by 50 in x, judging each operation by
 * the area of its result and also checking the Empty and Unsupported outcomes. One IdGen supplies
 * anchor ids to every geometry.
 */
package app.zenveto.core.bool

import app.zenveto.core.path.IdGen
import app.zenveto.core.path.PathGeometry
import app.zenveto.core.path.Primitives
import app.zenveto.core.path.Refusal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class BooleanEngineTest {
    private val ids = IdGen(1)
    // Two 100×100 squares overlapping in a 50×100 band.
    private val a = PathGeometry.of(Primitives.rectangle(0.0, 0.0, 100.0, 100.0, ids))
    private val b = PathGeometry.of(Primitives.rectangle(50.0, 0.0, 100.0, 100.0, ids))

    /**
     * The cast throws if an operation yields anything other than a Shape.
     */
    private fun area(op: BooleanOp): Double =
        BooleanEngine.area((BooleanEngine.apply(op, listOf(a, b), ids) as BooleanOutcome.Shape).geometry)

    @Test fun eachOperationGivesTheExpectedArea() {
        // Union: 10_000 × 2 − 5_000 overlap. Subtract: a minus the overlap. Intersect: the 50×100
        // band. Exclude: the union minus the overlap, 15_000 − 5_000.
        assertEquals(15_000.0, area(BooleanOp.Union), 1.0)
        assertEquals(5_000.0, area(BooleanOp.Subtract), 1.0)
        assertEquals(5_000.0, area(BooleanOp.Intersect), 1.0)
        assertEquals(10_000.0, area(BooleanOp.Exclude), 1.0)
    }

    @Test fun disjointIntersectionIsEmpty() {
        val far = PathGeometry.of(Primitives.rectangle(500.0, 500.0, 10.0, 10.0, ids))
        assertEquals(BooleanOutcome.Empty, BooleanEngine.apply(BooleanOp.Intersect, listOf(a, far), ids))
    }

    @Test fun openOperandIsRefusedWithItsIndex() {
        val open = PathGeometry.of(Primitives.rectangle(0.0, 0.0, 10.0, 10.0, ids).copy(closed = false))
        val r = BooleanEngine.apply(BooleanOp.Union, listOf(a, open), ids)
        // The open operand is reported with its index in the list, 1. A single operand is also
        // Unsupported.
        assertEquals(BooleanOutcome.Unsupported(Refusal.OpenShapeCannotFill, 1), r)
        assertTrue(BooleanEngine.apply(BooleanOp.Union, listOf(a), ids) is BooleanOutcome.Unsupported)
    }
}
