/*
 * Checks that a 2D puppet rig is well formed and edits it without mutation. remove and reorder
 * each return a new rig built with copy. reorder re-runs valid on its result, so any move that
 * breaks the rules is dropped.
 */
package app.zenveto.core.doc

/** Small validation/editor-operation helpers. */
object PuppetParts2D {
    /** The built-in rig (the bundled fox texture with its face pose) that the studio starts from. */
    fun defaultRig(): PuppetRig2D = PuppetRig2D()

    fun textureName(s: String): Boolean = s.isNotBlank() && s.length <= 100 && '/' !in s && '\\' !in s && ".." !in s && s.all { it.isLetterOrDigit() || it in "-_." }

    fun valid(r: PuppetRig2D): Boolean {
        val p = r.parts
        // A canvas side must be 1..4096 and the area at most 8,388,608 pixels, so 4096×2048 passes
        // and 4096×4096 fails. A rig may have at most 64 parts, with unique ids.
        if (r.canvasWidth !in 1..4096 || r.canvasHeight !in 1..4096 || r.canvasWidth.toLong() * r.canvasHeight > 8_388_608L || p.size > 64 || p.map { it.id }.distinct().size != p.size) return false
        // Part rectangles are canvas fractions and must fit within 1 plus a small tolerance.
        // clipToId may only name a part earlier in the list.
        return p.withIndex().all { (i, x) -> x.id.isNotBlank() && x.id.length <= 80 && x.name.isNotBlank() && x.name.length <= 120 && textureName(x.texture) && x.sourceKey.length <= 160 && listOf(x.left, x.top, x.width, x.height, x.opacity).all { it.isFinite() } && x.left >= 0f && x.top >= 0f && x.width > 0f && x.height > 0f && x.left + x.width <= 1.00001f && x.top + x.height <= 1.00001f && x.opacity in 0f..1f && (x.deformerId?.let { d -> r.deformers.any { it.id == d } } ?: true) && (x.clipToId?.let { c -> p.take(i).any { it.id == c } } ?: true) }
    }

    fun chain(r: PuppetRig2D, id: String?): List<PuppetDeformer2D> {
        if (id == null) return r.deformers
        val ids = LinkedHashSet<String>(); var at: String? = id
        // The set stops parent cycles, and an unknown id ends the walk.
        while (at != null && ids.add(at)) at = r.deformers.firstOrNull { it.id == at }?.parentId
        // Keeps the rig's deformer order rather than walk order.
        return r.deformers.filter { it.id in ids }
    }

    fun textures(r: PuppetRig2D): List<String> = if (!r.layeredArt && r.parts.isEmpty()) listOf(r.texture) else r.parts.map { it.texture }.distinct()

    fun remove(r: PuppetRig2D, id: String): PuppetRig2D {
        val parameters = r.parameters.map { p ->
            p.copy(keyforms = p.keyforms.map { k -> k.copy(parts = k.parts.filterNot { it.id == id }) })
        }
        // Clears dangling clip targets so the result still passes valid's clipToId check.
        val parts = r.parts.filterNot { it.id == id }.map { if (it.clipToId == id) it.copy(clipToId = null) else it }
        return r.copy(parts = parts, layeredArt = true, parameters = parameters)
    }

    fun reorder(r: PuppetRig2D, id: String, delta: Int): PuppetRig2D {
        val l = r.parts.toMutableList(); val i = l.indexOfFirst { it.id == id }
        if (i < 0 || i + delta !in l.indices) return r
        l.add(i + delta, l.removeAt(i))
        // If the move puts a part before its clip target, valid fails and the unchanged rig is
        // returned.
        return r.copy(parts = l).takeIf { valid(it) } ?: r
    }
}
