package app.zenveto.core.path

import app.zenveto.core.geom.Vec2
import org.junit.Assert.assertEquals
import org.junit.Test

class TrimExtendTest {
    private fun line(id: String, a: Vec2, b: Vec2) = Contour(id, listOf(Anchor("$id-a", a), Anchor("$id-b", b)))
    private val cutter = line("cut", Vec2(50.0, -10.0), Vec2(50.0, 10.0))

    @Test fun trimRemovesTheTappedPieceUpToTheCrossing() {
        val r = TrimExtend.trim(line("l", Vec2(0.0, 0.0), Vec2(100.0, 0.0)), listOf(cutter), Vec2(75.0, 0.0), IdGen(1))
        val t = (r as EditResult.Ok).value
        assertEquals(1, t.kept.size)
        assertEquals(50.0, t.kept[0].anchors.last().p.x, 0.5)
        assertEquals(50.0, t.removed.anchors.first().p.x, 0.5)
        assertEquals(100.0, t.removed.anchors.last().p.x, 1e-9)
        // Nothing crosses a line that stops short of the cutter.
        val miss = TrimExtend.trim(line("m", Vec2(0.0, 0.0), Vec2(40.0, 0.0)), listOf(cutter), Vec2(20.0, 0.0), IdGen(1))
        assertEquals(Refusal.NotFound, (miss as EditResult.Refused).reason)
    }

    @Test fun extendReachesTheBoundaryFromEitherEnd() {
        val l = line("l", Vec2(0.0, 0.0), Vec2(10.0, 0.0))
        val end = (TrimExtend.extend(l, "l-b", listOf(cutter), IdGen(1)) as EditResult.Ok).value
        assertEquals(50.0, end.anchors.last().p.x, 1e-9)
        val back = line("r", Vec2(60.0, 0.0), Vec2(80.0, 0.0))
        val start = (TrimExtend.extend(back, "r-a", listOf(cutter), IdGen(1)) as EditResult.Ok).value
        assertEquals(50.0, start.anchors.first().p.x, 1e-9)
        assertEquals(Refusal.NotAnEndpoint, (TrimExtend.extend(l, "x", listOf(cutter), IdGen(1)) as EditResult.Refused).reason)
    }
}
