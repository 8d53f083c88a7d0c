/*
 * Describes a comic panel layout and turns it into path nodes in document coordinates. Each cell
 * becomes either a closed polyline from its outline or a rectangle inset by half the gutter on its
 * inner edges; both are computed by geometry. applyTo checks valid and geometry before swapping
 * the old panel nodes for new ones. split divides one rectangular cell in two and accepts the
 * result only if it stays valid and every panel still has geometry.
 */
package app.zenveto.core.doc

import app.zenveto.core.geom.Rect
import app.zenveto.core.geom.Vec2
import app.zenveto.core.path.IdGen
import app.zenveto.core.path.PathGeometry
import app.zenveto.core.path.Primitives
import kotlinx.serialization.Serializable

/**
 * Comic panel layout of a group. Cells hold normalised bounds (0..1 of the area inside
 * the outer spacing) and an optional normalised outline.
 */
@Serializable
data class ComicFrames73(
    val width: Double,
    val height: Double,
    val horizontalSpace: Double = 30.0,
    val verticalSpace: Double = 30.0,
    val horizontalInterval: Double = 16.0,
    val verticalInterval: Double = 20.0,
    val thickness: Double = 4.0,
    val colour: Long = 0xFF302344,
    val cells: List<ComicCell73>,
) {
    /**
     * True only when all numbers are finite, within their ranges, cell ids are unique, and each
     * cell lies inside the unit square with positive size and an outline that is empty or has
     * 3..4096 points in the unit square.
     */
    fun valid() = listOf(width, height, horizontalSpace, verticalSpace,
        horizontalInterval, verticalInterval, thickness).all { it.isFinite() } &&
        width in 1.0..16384.0 && height in 1.0..16384.0 &&
        horizontalSpace >= 0 && verticalSpace >= 0 &&
        horizontalSpace * 2 < width && verticalSpace * 2 < height &&
        horizontalInterval in 0.0..512.0 && verticalInterval in 0.0..512.0 &&
        thickness in 0.0..64.0 && cells.size in 1..128 &&
        cells.map { it.id }.toSet().size == cells.size &&
        cells.all {
            val b = it.bounds
            listOf(b.minX, b.minY, b.maxX, b.maxY).all(Double::isFinite) &&
            b.minX >= 0 && b.minY >= 0 && b.maxX <= 1 && b.maxY <= 1 &&
            b.width > 0 && b.height > 0 &&
            (it.outline.isEmpty() || (it.outline.size in 3..4096 && it.outline.all {
                p -> p.x.isFinite() && p.y.isFinite() && p.x in 0.0..1.0 && p.y in 0.0..1.0
            }))
        }

    fun geometry(cell: ComicCell73): PathGeometry {
        if (cell.outline.isNotEmpty()) {
            val contour = Primitives.polyline(
                cell.outline.map {
                    // Outline points are scaled into the area inside the outer spacing; gutters
                    // are not applied to outlines.
                    Vec2(horizontalSpace + it.x * (width - horizontalSpace * 2),
                        verticalSpace + it.y * (height - verticalSpace * 2))
                }, closed = true, ids = IdGen(1, cell.id + ".")
            )
            return PathGeometry.of(contour)
        }
        val bounds = cell.bounds
        val usableWidth = width - horizontalSpace * 2
        val usableHeight = height - verticalSpace * 2
        // Inner edges give up half of the gutter to each neighbouring panel.
        val left = horizontalSpace + bounds.minX * usableWidth +
            if (bounds.minX > 0) horizontalInterval / 2 else 0.0
        val right = horizontalSpace + bounds.maxX * usableWidth -
            if (bounds.maxX < 1) horizontalInterval / 2 else 0.0
        val top = verticalSpace + bounds.minY * usableHeight +
            if (bounds.minY > 0) verticalInterval / 2 else 0.0
        val bottom = verticalSpace + bounds.maxY * usableHeight -
            if (bounds.maxY < 1) verticalInterval / 2 else 0.0
        // A cell narrower than its gutters collapses, so no contour is produced.
        if (right <= left || bottom <= top) return PathGeometry.EMPTY
        return PathGeometry.of(
            Primitives.rectangle(left, top, right - left, bottom - top,
                IdGen(1, cell.id + ".")))
    }

    fun applyTo(group: GroupNode): GroupNode {
        // Both requires throw IllegalArgumentException, so the group is never half-updated.
        require(valid())
        require(cells.none { geometry(it).contours.isEmpty() }) {
            "Spacing would hide a panel"
        }
        // Removing the ids of both the previous and the new cells keeps repeated application from
        // duplicating panels.
        val old = (group.comicFrames73?.cells.orEmpty().map { it.id } +
            cells.map { it.id }).toSet()
        val nodes = cells.map { cell ->
            PathNode(cell.id, "Comic panel", geometry(cell),
                Style(stroke = Paint(colour), strokeWidth = thickness))
        }
        return group.copy(
            children = nodes + group.children.filterNot { it.id in old },
            comicFrames73 = this)
    }

    /** Splits the cell containing [at] in two; returns null when the split is not possible. */
    fun split(at: Vec2, vertical: Boolean, newId: String): ComicFrames73? {
        if (!valid() || cells.size >= 128 || cells.any { it.outline.isNotEmpty() }) return null
        // Inverts the mapping used in geometry, taking the point into normalised cell space.
        val p = Vec2((at.x - horizontalSpace) / (width - horizontalSpace * 2),
            (at.y - verticalSpace) / (height - verticalSpace * 2))
        val index = cells.indexOfFirst { it.bounds.contains(p) }
        if (index < 0) return null
        val cell = cells[index]
        val b = cell.bounds
        val local = if (vertical) p.x - b.minX else p.y - b.minY
        val extent = if (vertical) b.width else b.height
        val ratio = local / extent
        // Keeps the cut at least 8% from either edge; a cell 0.5 wide cut 0.03 from its left gives
        // 0.06 and is refused.
        if (ratio !in 0.08..0.92) return null
        val first = if (vertical) Rect(b.minX, b.minY, p.x, b.maxY)
            else Rect(b.minX, b.minY, b.maxX, p.y)
        val second = if (vertical) Rect(p.x, b.minY, b.maxX, b.maxY)
            else Rect(b.minX, p.y, b.maxX, b.maxY)
        // The original cell keeps its id and the first half, and the new cell follows it in list
        // order.
        val next = copy(cells = cells.take(index) + listOf(cell.copy(bounds = first),
            ComicCell73(id = newId, bounds = second)) + cells.drop(index + 1))
        // A newId that repeats an existing id fails valid, so null is returned.
        return next.takeIf { it.valid() && it.cells.all { cell -> next.geometry(cell).contours.isNotEmpty() } }
    }
}
