/*
 * Checks a list of 2D puppet deformers, follows their parent links, and builds objects that move
 * x,y points stored in a shared float array. prepare validates the whole list and orders nodes
 * deepest first. It drops each node that is disabled or has a disabled ancestor. Each
 * Prepared.apply applies an optional mesh warp, then scales and rotates around a pivot and
 * translates. It blends that movement by a smooth falloff near the region's inner edges.
 */
package app.zenveto.core.doc

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

object PuppetDeforming2D {
    /**
     * Allows at most 16 nodes with distinct ids. The 1.00001 bound lets a region end on the right
     * or bottom border despite float rounding.
     */
    private fun validValues(nodes: List<PuppetDeformer2D>) =
        nodes.size <= 16 && nodes.map { it.id }.distinct().size == nodes.size && nodes.all {
            it.id.isNotBlank() && it.id.length <= 80 && it.name.isNotBlank() && it.name.length <= 80 &&
                listOf(it.left, it.top, it.width, it.height, it.pivotX, it.pivotY, it.angle, it.translationX, it.translationY, it.scaleX, it.scaleY).all(Float::isFinite) &&
                it.left in 0f..1f && it.top in 0f..1f && it.width in 0.01f..1f && it.height in 0.01f..1f &&
                it.left + it.width <= 1.00001f && it.top + it.height <= 1.00001f &&
                it.pivotX in 0f..1f && it.pivotY in 0f..1f && it.angle in -180f..180f && it.translationX in -0.5f..0.5f && it.translationY in -0.5f..0.5f &&
                it.scaleX in 0.1f..4f && it.scaleY in 0.1f..4f && it.warp.columns <= 8 &&
                it.warp.rows <= 8 && PuppetMeshEditing2D.valid(it.warp)
        }

    fun valid(nodes: List<PuppetDeformer2D>): Boolean {
        if (!validValues(nodes)) return false
        val byId = nodes.associateBy { it.id }
        nodes.forEach { deformer ->
            val seen = mutableSetOf(deformer.id)
            var parent = deformer.parentId
            // A repeated id means a cycle, and a parent id missing from the list means a dangling
            // link. Either one rejects the whole list.
            while (parent != null) {
                if (!seen.add(parent)) return false
                parent = (byId[parent] ?: return false).parentId
            }
        }
        return true
    }

    fun descendants(nodes: List<PuppetDeformer2D>, id: String): Set<String> {
        val result = mutableSetOf(id)
        // Each pass adds the children of ids already collected, so nodes.size passes reach any
        // depth. The result always includes id itself.
        repeat(nodes.size) { nodes.filter { it.parentId in result }.forEach { result += it.id } }
        return result
    }

    fun depth(nodes: List<PuppetDeformer2D>, id: String): Int {
        var depth = 0
        // Unknown ids and roots give 0. With A as root, B under A and C under B, C has depth 2.
        var node = nodes.firstOrNull { it.id == id } ?: return depth
        val seen = linkedSetOf<String>()
        while (true) {
            val parent = node.parentId ?: return depth
            if (!seen.add(node.id)) return depth
            depth++
            node = nodes.firstOrNull { it.id == parent } ?: return depth
        }
    }

    fun influence(n: PuppetDeformer2D, u: Float, v: Float): Float {
        if (u < n.left || u > n.left + n.width || v < n.top || v > n.top + n.height) return 0f
        // Gives the distance to the nearest inner edge as a fraction of region size. Sides lying
        // on the canvas border count as 1, so they never fade.
        val edge = minOf(
            if (n.left == 0f) 1f else (u - n.left) / n.width,
            if (n.left + n.width >= 1f) 1f else (n.left + n.width - u) / n.width,
            if (n.top == 0f) 1f else (v - n.top) / n.height,
            if (n.top + n.height >= 1f) 1f else (n.top + n.height - v) / n.height
        )
        // Fades the effect out over the last 0.18 of the region towards inner edges
        val zone = (edge / 0.18f).coerceIn(0f, 1f)
        // With left 0.25, width 0.5 and u 0.295, edge is 0.09, zone is 0.5 and the result is 0.5.
        return zone * zone * (3f - 2f * zone)
    }

    class Prepared(private val n: PuppetDeformer2D, private val ancestors: List<PuppetDeformer2D>) {
        private val c = cos(n.angle * PI / 180.0).toFloat()
        private val s = sin(n.angle * PI / 180.0).toFloat()

        fun apply(out: FloatArray, index: Int, u: Float, v: Float, w: Float, h: Float) {
            val localIn = !(u < n.left || u > n.left + n.width || v < n.top || v > n.top + n.height)
            // Points outside this region or any ancestor's region stay untouched.
            if (!localIn || ancestors.any { u < it.left || u > it.left + it.width || v < it.top || v > it.top + it.height }) return
            // The snapshot lets alpha scale only this deformer's combined offset.
            val before = out[index] to out[index + 1]
            val alpha = influence(n, u, v)
            if (alpha == 0f) return
            if (n.kind == PuppetDeformerKind2D.Warp && n.warp.offsets.isNotEmpty()) PuppetMeshEditing2D.displace(n.warp, (u - n.left) / n.width, (v - n.top) / n.height, n.width * w, n.height * h, out, index)
            if (n.angle != 0f || n.translationX != 0f || n.translationY != 0f || n.scaleX != 1f || n.scaleY != 1f) {
                val x = (out[index] - n.pivotX * w) * n.scaleX
                val y = (out[index + 1] - n.pivotY * h) * n.scaleY
                out[index] = n.pivotX * w + c * x - s * y + n.translationX * w
                out[index + 1] = n.pivotY * h + s * x + c * y + n.translationY * h
            }
            // With alpha 0.5 the point ends halfway between its old and new positions.
            out[index] = before.first + (out[index] - before.first) * alpha
            out[index + 1] = before.second + (out[index + 1] - before.second) * alpha
        }
    }

    fun prepare(nodes: List<PuppetDeformer2D>): List<Prepared> {
        require(valid(nodes)) { "Invalid deformers" }
        val byId = nodes.associateBy { it.id }
        // Deeper nodes come earlier, and equal depths keep input order.
        return nodes.sortedByDescending { depth(nodes, it.id) }.mapNotNull { node ->
            val list = generateSequence(node.parentId) { byId.getValue(it).parentId }.map(byId::getValue).toList()
            if (!node.enabled || list.any { !it.enabled }) null else Prepared(node, list)
        }
    }
}
