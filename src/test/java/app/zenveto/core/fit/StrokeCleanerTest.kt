/*
 * Feeds synthetic hand-drawn strokes through StrokeCleaner.clean and checks the fitted contour
 * under different assistance levels. The cases cover shape recognition, gentle cleanup, the
 * default options, and a stroke with too few usable points.
 */
package app.zenveto.core.fit

import app.zenveto.core.geom.Vec2
import app.zenveto.core.path.IdGen
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class StrokeCleanerTest {
    /**
     * Sample timestamps rise by 8 per point, in drawing order.
     */
    private fun stroke(pts: List<Vec2>) = RawStroke(pts.mapIndexed { i, p -> StrokeSample(p.x, p.y, i * 8L) })

    /** A hand-drawn loop: a circle with a slight wobble that overshoots its start. */
    private fun wobblyCircle(): List<Vec2> = (0..66).map { i ->
        val a = 2 * PI * i / 60
        val r = 100 + 2.5 * sin(i * 1.7)
        Vec2(200 + r * cos(a), 200 + r * sin(a))
    }

    @Test fun roughLoopIsRecognisedAsACircle() {
        val r = StrokeCleaner.clean(stroke(wobblyCircle()), IdGen(1), CleanupOptions(Assistance.ShapeRecognition))!!
        assertEquals(RecognizedKind.Circle, r.recognized)
        assertTrue(r.contour.closed)
        val b = r.contour.bounds()
        // A diameter of 200, with 12 of slack for the wobble and the fit.
        assertEquals(200.0, b.width, 12.0)
        assertEquals(200.0, b.height, 12.0)
    }

    @Test fun gentleCleanupClosesTheLoopButRecognisesNothing() {
        val r = StrokeCleaner.clean(stroke(wobblyCircle()), IdGen(1), CleanupOptions(Assistance.GentleCleanup))!!
        assertEquals(RecognizedKind.None, r.recognized)
        assertTrue(r.contour.closed)
    }

    @Test fun jitteryLineStaysOpenWithFewAnchors() {
        // 101 points from x 0 to 300 whose y alternates 0.6 above and below 50.
        val pts = (0..100).map { i -> Vec2(i * 3.0, 50 + if (i % 2 == 0) 0.6 else -0.6) }
        // Default options apply when none are passed.
        val r = StrokeCleaner.clean(stroke(pts), IdGen(1))!!
        assertFalse(r.contour.closed)
        assertTrue("anchors: ${r.contour.anchors.size}", r.contour.anchors.size <= 4)
        // Each end must stay within 2 of the raw first and last points.
        assertEquals(0.0, r.contour.anchors.first().p.distanceTo(Vec2(0.0, 50.0)), 2.0)
        assertEquals(0.0, r.contour.anchors.last().p.distanceTo(Vec2(300.0, 50.0)), 2.0)
    }

    @Test fun aSingleFinitePointGivesNoStroke() {
        // NaN makes the second sample unusable, leaving one point, for which clean returns null.
        assertEquals(null, StrokeCleaner.clean(stroke(listOf(Vec2(1.0, 1.0), Vec2(Double.NaN, 2.0))), IdGen(1)))
    }
}
