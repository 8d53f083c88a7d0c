/*
 * Tests Construction, which sweeps a width along a centreline into a closed outline, and
 * WidthStations, which scale the half-widths at a position along the spine. The spine is a
 * straight 100-long contour with the Ribbon preset at width 20.
 */
package app.zenveto.core.construct

import app.zenveto.core.bool.BooleanEngine
import app.zenveto.core.geom.Vec2
import app.zenveto.core.path.Anchor
import app.zenveto.core.path.Contour
import app.zenveto.core.path.IdGen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ConstructionTest {
    private val spine = Contour("c", listOf(Anchor("a", Vec2(0.0, 0.0)), Anchor("b", Vec2(100.0, 0.0))))
    private val ribbon = WidthPreset.Ribbon.apply(ConstructionSpec(spine, 20.0))

    @Test fun ribbonSweepsItsWidthAlongTheCentreline() {
        val g = Construction.build(ribbon, IdGen(1))
        assertTrue(g.allClosed)
        // Square caps reach half the width past each end: (100 + 20) × 20.
        assertEquals(2_400.0, BooleanEngine.area(g), 20.0)
        // At the middle of the spine each side is half of 20.
        assertEquals(Pair(10.0, 10.0), Construction.halfWidths(ribbon, 0.5))
    }

    @Test fun widthStationsShapeTheProfile() {
        // add returns the new spec and the index of the station at 0.5. Setting its factor to 2.0
        // doubles the half-width there to 20, and removing it brings it back to 10.
        val (spec, index) = WidthStations.add(ribbon, 0.5)
        val wide = WidthStations.setFactor(spec, index, 2.0)
        assertEquals(20.0, Construction.halfWidths(wide, 0.5).first, 1e-9)
        // The bulge makes the area exceed the plain ribbon's 2_400.
        assertTrue(BooleanEngine.area(Construction.build(wide, IdGen(1))) > 2_500.0)
        assertEquals(10.0, Construction.halfWidths(WidthStations.remove(wide, index), 0.5).first, 1e-9)
    }
}
