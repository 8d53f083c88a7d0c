/*
 * Turns a PaintRegion into path geometry. Each run of consecutive selected cells in a row becomes
 * one rectangle polygon, scaled from cell units to the requested width and height. All the
 * rectangles are merged with Region.union, and Region.toGeometry then builds the result using the
 * id generator.
 */
package app.zenveto.core.select

import app.zenveto.core.bool.Region
import app.zenveto.core.path.IdGen
import app.zenveto.core.path.PathGeometry
import org.locationtech.jts.geom.Coordinate
import kotlin.math.max

object RegionContours73 {
    fun geometry(mask: PaintRegion, width: Double, height: Double, ids: IdGen): PathGeometry {
        require(width.isFinite() && height.isFinite() && width > 0.0 && height > 0.0)
        val sx = width / mask.width
        val sy = height / mask.height
        val rectangles = buildList {
            repeat(mask.height) { y ->
                var x = 0
                while (x < mask.width) {
                    if (!mask.contains(x, y)) { x++; continue }
                    val start = x
                    // After this loop, x is one past the run. Example: with a mask 100 cells wide
                    // and width 50.0, sx is 0.5, so cells 4 to 7 span 2.0 to 4.0.
                    while (x < mask.width && mask.contains(x, y)) x++
                    add(Region.gf.createPolygon(arrayOf(
                        Coordinate(start * sx, y * sy),
                        Coordinate(x * sx, y * sy),
                        Coordinate(x * sx, (y + 1) * sy),
                        Coordinate(start * sx, (y + 1) * sy),
                        Coordinate(start * sx, y * sy),
                    )))
                }
            }
        }
        return Region.toGeometry(Region.union(rectangles), ids, max(width, height))
    }
}
