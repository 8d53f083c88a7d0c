package app.zenveto.core.doc

import app.zenveto.core.anim.AnimProperty
import app.zenveto.core.anim.Animation
import app.zenveto.core.anim.Blend
import app.zenveto.core.anim.Easing
import app.zenveto.core.anim.Evaluator
import app.zenveto.core.anim.Keyframe
import app.zenveto.core.anim.KeyframeTrack
import app.zenveto.core.anim.Motion
import app.zenveto.core.anim.PathAttachment
import app.zenveto.core.anim.Purpose
import app.zenveto.core.bool.BooleanEngine
import app.zenveto.core.bool.BooleanOp
import app.zenveto.core.bool.BooleanOutcome
import app.zenveto.core.geom.Affine
import app.zenveto.core.geom.Rect
import app.zenveto.core.geom.Transform
import app.zenveto.core.geom.Vec2
import app.zenveto.core.path.Contour
import app.zenveto.core.path.EditResult
import app.zenveto.core.path.IdGen
import app.zenveto.core.path.PathGeometry
import app.zenveto.core.path.PathOps
import app.zenveto.core.path.Primitives
import app.zenveto.core.path.Refusal

/**
 * Document edits. Every function is pure: it returns the new document
 * (or an [EditResult]) and changes nothing in place. Path geometry
 * edits go through [editPath].
 */
object Edits {

    private fun ok(d: Document) = EditResult.Ok(d)
    private fun no(r: Refusal, detail: String = "") = EditResult.Refused(r, detail)

    /**
     * Run `block` with an [IdGen] starting at this document's `nextId`
     * and keep the higher of the result's `nextId` and the generator's
     * counter, so later edits never mint the same id again.
     */
    private fun Document.ids(block: (IdGen) -> Document): Document {
        val gen = IdGen(nextId)
        val out = block(gen)
        // Worked example: if nextId is 10 and the block mints three ids, the generator's counter
        // has moved past them and becomes the new nextId.
        return out.copy(nextId = maxOf(out.nextId, gen.next))
    }

    // ---- tree basics -----------------------------------------------------

    /** Insert [node] under [parentId] (document root when null). */
    fun add(doc: Document, node: SceneNode, parentId: String? = null, index: Int = Int.MAX_VALUE): Document =
        doc.copy(nodes = Tree.insert(doc.nodes, parentId, index, node))

    /** Mint an id via [make] and add — the caller never picks ids. */
    fun addNew(doc: Document, parentId: String? = null, make: (IdGen) -> SceneNode): Pair<Document, String> {
        // ids runs the block before it returns, so newId is set by the time it is read.
        var newId = ""
        val out = doc.ids { gen ->
            val n = make(gen).also { newId = it.id }
            add(doc, n, parentId)
        }
        return out to newId
    }

    /** Remove nodes (and their subtrees). Refuses if a removed node is the motion route of a surviving follower. */
    fun remove(doc: Document, ids: Set<String>): EditResult<Document> {
        // Expand to the full removed subtree so descendants' attachments
        // and tracks are cleaned up too.
        val removedAll = ids.flatMap { id ->
            find(doc, id)?.let { Tree.walk(listOf(it)).map { n -> n.id }.toList() } ?: emptyList()
        }.toSet()
        // Only refuse for survivors: a motion guide deleted together
        // with its follower is removed deliberately.
        val stillUsed = doc.animation.attachments.any {
            // A guide removed together with all its followers does not block the removal.
            it.guideId in removedAll && it.targetId !in removedAll
        }
        if (stillUsed) return no(Refusal.UsedAsMotionRoute)
        var nodes = doc.nodes
        // Removing a listed id takes its whole subtree with it. Descendants only needed to be
        // listed in removedAll, for the animation cleanup below.
        for (id in ids) nodes = Tree.map(nodes, id) { null }
        // Drop attachments, tracks and shapes bound to removed nodes.
        val anim = doc.animation.copy(
            attachments = doc.animation.attachments
                .filterNot { it.targetId in removedAll || it.guideId in removedAll },
            tracks = doc.animation.tracks.filterNot { it.targetId in removedAll },
            shapes = doc.animation.shapes.filterNot { it.targetId in removedAll }
        )
        // `GuideProgress` tracks target an attachment id, not a node:
        // drop those whose attachment is gone.
        val validAtt = anim.attachments.map { it.id }.toSet()
        // Attachments were already filtered above, so validAtt also excludes attachments dropped
        // for a removed guide. The targetId filter above only matches node ids, so progress tracks
        // need this second pass.
        return ok(
            doc.copy(
                nodes = nodes,
                animation = anim.copy(
                    tracks = anim.tracks.filterNot { t ->
                        t.property == AnimProperty.GuideProgress && t.targetId !in validAtt
                    }
                )
            )
        )
    }

    /** How [deleteGuide] resolves the guide's followers. */
    enum class GuideDeletion { Detach, KeepRoute }

    /** Delete a guide, resolving its followers by [policy]. */
    fun deleteGuide(
        doc: Document,
        guideId: String,
        policy: GuideDeletion,
        atTimeUs: Long = 0L
    ): EditResult<Document> {
        val guide = find(doc, guideId) as? PathNode ?: return no(Refusal.NotFound)
        var d = doc
        // Followers are collected from the original document, before any detach changes the
        // attachment list.
        val followers = doc.animation.attachments.filter { it.guideId == guideId }
        when (policy) {
            GuideDeletion.Detach -> for (a in followers) {
                // Each detach runs on the running document, so later followers see the afterId
                // chain already repaired by earlier detaches.
                d = detach(d, a.id, atTimeUs).let { (it as EditResult.Ok).value }
            }
            GuideDeletion.KeepRoute -> {
                // The followers keep riding a frozen copy of the route:
                // bake the guide's world matrix into each follower's
                // attachment before the guide node disappears.
                val world = Tree.worldMatrix(d.nodes, guideId)
                // An out-of-range contourIndex bakes a null contour.
                d = d.copy(animation = d.animation.copy(attachments = d.animation.attachments.map { a ->
                    if (a.guideId == guideId) a.copy(
                        bakedRoute = guide.geometry.contours.getOrNull(a.contourIndex)?.transformed(world)
                    ) else a
                }))
            }
        }
        // The guide node is removed directly rather than through remove, so the UsedAsMotionRoute
        // refusal does not apply here.
        return ok(d.copy(nodes = Tree.map(d.nodes, guideId) { null }))
    }

    // ---- inspector state ---------------------------------------------------

    fun rename(doc: Document, id: String, name: String): Document =
        update(doc, id) { it.withBase(name = name) }

    fun setVisible(doc: Document, id: String, visible: Boolean): Document =
        update(doc, id) { it.withBase(visible = visible) }

    fun setLocked(doc: Document, id: String, locked: Boolean): Document =
        update(doc, id) { it.withBase(locked = locked) }

    /**
     * Worked example: 1.4 becomes 1.0 and -0.2 becomes 0.0.
     */
    fun setOpacity(doc: Document, id: String, opacity: Double): Document =
        update(doc, id) { it.withBase(opacity = opacity.coerceIn(0.0, 1.0)) }

    /**
     * Lock every top-level subtree OTHER THAN the one containing [keepId].
     * Nested locks remain individually settable via [setLocked].
     */
    fun lockOthers(doc: Document, keepId: String): Document {
        // ancestors runs from the root, so the first entry is the top-level ancestor. A top-level
        // or unknown keepId falls back to itself.
        val path = Tree.ancestors(doc.nodes, keepId)
        val top = path?.firstOrNull()?.id ?: keepId
        // Only top-level nodes get the flag. The kept subtree is not unlocked if it was already
        // locked.
        val nodes = doc.nodes.map { if (it.id != top) it.withBase(locked = true) else it }
        return doc.copy(nodes = nodes)
    }

    enum class Order { Forward, Backward, Front, Back }

    /**
     * Reorder sibling [id] among its peers. Forward = toward the front
     * of the paint order (end of the sibling list; siblings composite
     * back-to-front, so later = in front).
     */
    fun reorder(doc: Document, id: String, order: Order): Document {
        // An unknown id leaves the document unchanged.
        val path = Tree.ancestors(doc.nodes, id) ?: return doc
        val parent = path.lastOrNull()
        fun move(list: List<SceneNode>): List<SceneNode> {
            val i = list.indexOfFirst { it.id == id }
            if (i < 0) return list
            val m = list.toMutableList()
            val n = m.removeAt(i)
            val j = when (order) {
                // After removeAt, m.size is the old last index, so the last sibling stays last.
                Order.Forward -> minOf(i + 1, m.size)
                Order.Backward -> maxOf(i - 1, 0)
                Order.Front -> m.size
                Order.Back -> 0
            }
            m.add(j, n)
            return m
        }
        return if (parent == null) {
            doc.copy(nodes = move(doc.nodes))
        } else {
            // move is applied to every child list of the parent, and lists without the id are
            // returned as they are.
            update(doc, parent.id) { p -> p.mapChildLists { move(it) } }
        }
    }

    /**
     * Reorder a whole multi-selection among its peers. Selected siblings
     * swap past their non-selected neighbours, or all move to the front
     * or back, per [order]. Nested child lists are arranged too. Locked
     * ids stay.
     */
    fun reorderMany(doc: Document, ids: Set<String>, order: Order): Document {
        // Locked ids never move. Unselected neighbours still swap around them only if they are
        // movable.
        val movable = ids.filterNot { Tree.isLocked(doc.nodes, it) }.toSet()
        fun arrange(list: List<SceneNode>): List<SceneNode> {
            // Child lists are arranged first, recursively, so selected nodes at any depth move
            // within their own list.
            val m = list.map { n -> n.mapChildLists { kids -> arrange(kids) } }.toMutableList()
            when (order) {
                // Walking from the back lets a selected run step forward as a block: [A,B,c] with
                // A and B selected becomes [A,c,B] at i=1, then [c,A,B] at i=0.
                Order.Forward -> for (i in m.lastIndex - 1 downTo 0) {
                    if (movable.contains(m[i].id) && m[i + 1].id !in movable) {
                        val t = m[i]; m[i] = m[i + 1]; m[i + 1] = t
                    }
                }
                // Mirror of Forward. Walking from the front moves a selected run back by one as a
                // block. An empty or one-item list never enters the loop.
                Order.Backward -> for (i in 1..m.lastIndex) {
                    if (movable.contains(m[i].id) && m[i - 1].id !in movable) {
                        val t = m[i]; m[i] = m[i - 1]; m[i - 1] = t
                    }
                }
                // Both partitions keep their relative order.
                Order.Front -> return m.filterNot { it.id in movable } + m.filter { it.id in movable }
                Order.Back -> return m.filter { it.id in movable } + m.filterNot { it.id in movable }
            }
            return m
        }
        return doc.copy(nodes = arrange(doc.nodes))
    }

    // ---- structure ---------------------------------------------------------

    /** Duplicate nodes (fresh ids mapped through), offset so the copy is visible. */
    fun duplicate(doc: Document, ids: List<String>, offset: Vec2 = Vec2(16.0, 16.0)): Pair<Document, List<String>> {
        val created = ArrayList<String>()
        // Nodes inside a frame sequence are not duplicated.
        val out = doc.ids { gen ->
            var d = doc
            // Each copy goes into d, so later ids are looked up in the already-updated document.
            for (id in ids) {
                val n = find(d, id) ?: continue
                val parent = Tree.ancestors(d.nodes, id)?.lastOrNull()
                if (parent is FrameSequenceNode) continue
                val copy = Tree.duplicate(n, gen).let {
                    it.withBase(transform = it.transform.translated(offset.x, offset.y), name = n.name)
                }
                created += copy.id
                // index + 1 puts the copy directly in front of its source in paint order.
                d = add(d, copy, parent?.id, Tree.indexInParent(d.nodes, id) + 1)
            }
            d
        }
        return out to created
    }

    // ---- transform -----------------------------------------------------

    /**
     * Apply a world-space transform to nodes by rewriting their LOCAL
     * transforms to `parentWorld⁻¹ · M · parentWorld · local` (children
     * inherit ancestor matrices multiplicatively, so a world edit is a
     * local edit conjugated by the parent chain). Locked or hidden nodes
     * are skipped.
     */
    fun transformWorld(doc: Document, ids: Collection<String>, m: Affine): Document {
        var nodes = doc.nodes
        for (id in ids) {
            // The checks read the nodes as updated so far in this loop.
            if (Tree.isLocked(nodes, id) || Tree.isHidden(nodes, id)) continue
            val n = Tree.find(nodes, id) ?: continue
            val parent = Tree.parentMatrix(nodes, id)
            // Worked example: a parent that scales by 2 and a world move M of +10 in x give
            // parent⁻¹·M·parent = a local move of +5, which the parent's scale turns back into +10
            // on screen.
            val newLocal = parent.inverse().times(m).times(parent).times(n.transform.matrix())
            // The source pivot is kept when the new matrix is decomposed.
            val t = Transform.fromMatrix(newLocal, n.transform.pivot)
            nodes = Tree.map(nodes, id) { it.withBase(transform = t) }
        }
        return doc.copy(nodes = nodes)
    }

    /** Move all [ids] by a world-space [delta] (selection move). */
    fun move(doc: Document, ids: Collection<String>, delta: Vec2): Document =
        transformWorld(doc, ids, Affine.translate(delta))

    /** Rotate about a world-space [pivot]. */
    fun rotate(doc: Document, ids: Collection<String>, radians: Double, pivot: Vec2): Document =
        transformWorld(doc, ids, Affine.about(pivot, Affine.rotate(radians)))

    /** Scale about a world-space [pivot] (use negative components to flip). */
    fun scale(doc: Document, ids: Collection<String>, sx: Double, sy: Double, pivot: Vec2): Document =
        transformWorld(doc, ids, Affine.about(pivot, Affine.scale(sx, sy)))

    /** Convenience flips about a world-space [pivot]. */
    fun flipHorizontal(doc: Document, ids: Collection<String>, pivot: Vec2): Document =
        scale(doc, ids, -1.0, 1.0, pivot)
    fun flipVertical(doc: Document, ids: Collection<String>, pivot: Vec2): Document =
        scale(doc, ids, 1.0, -1.0, pivot)

    // ---- align / distribute ----------------------------------------------

    /** Edges and centerlines that [align] can line up. */
    enum class Align { Left, CenterX, Right, Top, CenterY, Bottom }

    fun baseBounds(doc: Document, evaluator: Evaluator, id: String): Rect {
        // Deliberately the BASE frame: animation is ignored so alignment
        // is idempotent (a keyed rotation would otherwise change bounds
        // on re-aligning and stack offsets).
        val base = doc.copy(animation = Animation())
        // Evaluated at time 0 with no animation.
        val scene = evaluator.evaluate(base, 0, Purpose.Editor)
        // An unknown id gives empty bounds, which align and distribute then drop.
        val n = find(doc, id) ?: return Rect.EMPTY
        val under = Tree.walk(listOf(n)).map { it.id }.toSet()
        return scene.items.filter { it.nodeId in under }
            .fold(Rect.EMPTY) { acc, it -> acc.union(it.geometry?.bounds() ?: Rect.EMPTY) }
    }

    /**
     * Align the base bounds of [ids] to the union of those bounds,
     * moving each node by its geometric bounds rather than its
     * translation origin. Needs at least two non-empty bounds.
     */
    fun align(doc: Document, evaluator: Evaluator, ids: List<String>, how: Align): Document {
        // Bounds all come from the original document and are not recomputed between moves.
        val bounds = ids.associateWith { baseBounds(doc, evaluator, it) }.filterValues { !it.isEmpty }
        if (bounds.size < 2) return doc
        val all = bounds.values.reduce { a, b -> a.union(b) }
        var d = doc
        for ((id, b) in bounds) {
            val delta = when (how) {
                // Worked example: with union minX 0 and this node's minX 40, the node moves by
                // (-40,0).
                Align.Left -> Vec2(all.minX - b.minX, 0.0)
                Align.CenterX -> Vec2(all.center.x - b.center.x, 0.0)
                Align.Right -> Vec2(all.maxX - b.maxX, 0.0)
                Align.Top -> Vec2(0.0, all.minY - b.minY)
                Align.CenterY -> Vec2(0.0, all.center.y - b.center.y)
                Align.Bottom -> Vec2(0.0, all.maxY - b.maxY)
            }
            // This goes through transformWorld, so locked or hidden ids are skipped without error.
            d = move(d, listOf(id), delta)
        }
        return d
    }

    /** Equal gaps on an axis (`horizontal=true` = x). Needs ≥3 objects. */
    fun distribute(doc: Document, evaluator: Evaluator, ids: List<String>, horizontal: Boolean): Document {
        val bounds = ids.map { it to baseBounds(doc, evaluator, it) }
            .filter { !it.second.isEmpty }
            .sortedBy { (_, b) -> if (horizontal) b.minX else b.minY }
        if (bounds.size < 3) return doc
        fun span(b: Rect) = if (horizontal) b.width else b.height
        fun lo(b: Rect) = if (horizontal) b.minX else b.minY
        fun hi(b: Rect) = if (horizontal) b.maxX else b.maxY
        val total = hi(bounds.last().second) - lo(bounds.first().second)
        val content = bounds.sumOf { span(it.second) }
        // Worked example: widths 10, 20 and 10 spanning 0..100 give total 100, content 40 and gap
        // 30. The boxes then sit at 0, 40 and 90. The gap is negative when the boxes overlap.
        val gap = (total - content) / (bounds.size - 1)
        // The first box never moves, and the last one ends back at its own max edge.
        var cursor = lo(bounds.first().second)
        var d = doc
        for ((id, b) in bounds) {
            val delta = if (horizontal) Vec2(cursor - lo(b), 0.0) else Vec2(0.0, cursor - lo(b))
            d = move(d, listOf(id), delta)
            cursor += span(b) + gap
        }
        return d
    }

    // ---- grouping & booleans -----------------------------------------------

    private fun sameParent(doc: Document, ids: List<String>): Pair<String?, Boolean> {
        // Top-level nodes and unknown ids both map to null, so they count as the same parent.
        val parents = ids.map { Tree.ancestors(doc.nodes, it)?.lastOrNull()?.id }
        // An empty list gives (null, false) because distinct() is empty.
        return parents.firstOrNull() to (parents.distinct().size == 1)
    }

    /**
     * Group selected nodes that share ONE parent (mixed parents →
     * SameParentRequired, sequence or boolean parent → NotEligible).
     * The group sits at the topmost member's position in paint order.
     */
    fun group(doc: Document, ids: List<String>, name: String = "Group"): EditResult<Pair<Document, String>> {
        if (ids.isEmpty()) return no(Refusal.NotFound)
        val (parentId, same) = sameParent(doc, ids)
        if (!same) return no(Refusal.SameParentRequired)
        val parentNode = parentId?.let { find(doc, it) }
        // Children of a frame sequence or a boolean can't be grouped.
        if (parentNode is FrameSequenceNode || parentNode is BooleanNode) return no(Refusal.NotEligible)
        val siblings = parentNode?.children ?: doc.nodes
        // Member order follows paint order of the parent.
        val ordered = siblings.filter { it.id in ids }
        // This catches ids that are not siblings here. Repeated ids in the list still pass.
        if (ordered.size != ids.toSet().size) return no(Refusal.NotFound)
        // This is the slot the topmost member lands in once all members are removed. For siblings
        // [a,B,c,D] with B and D selected: 3 - 1 = 2, so [a,c] becomes [a,c,G].
        val insertAt = siblings.indexOfLast { it.id in ids } - (ordered.size - 1)

        var gid = ""
        val out = doc.ids { gen ->
            gid = gen.node()
            var nodes = doc.nodes
            for (id in ids) nodes = Tree.map(nodes, id) { null }
            // Members keep their own ids and transforms inside the group.
            val g = GroupNode(id = gid, name = name, children = ordered)
            doc.copy(nodes = Tree.insert(nodes, parentId, insertAt, g))
        }
        return EditResult.Ok(out to gid)
    }

    /**
     * Release a group: children lift to the group's slot, each absorbing
     * the group's matrix so screen position is unchanged, and each child
     * folds the group's `visible`/`locked`/`opacity` into its own fields.
     * Refused while the group itself is animated.
     */
    fun ungroup(doc: Document, groupId: String): EditResult<Document> {
        val g = find(doc, groupId) as? GroupNode ?: return no(Refusal.NotFound)
        val parent = Tree.ancestors(doc.nodes, groupId)?.lastOrNull()?.id
        val i = Tree.indexInParent(doc.nodes, groupId)
        val gm = g.transform.matrix()

        fun relift(c: SceneNode): SceneNode {
            // Worked example: a group moved by (10,0) and a child moved by (5,0) leave the child
            // at (15,0) after lifting.
            val t = Transform.fromMatrix(gm.times(c.transform.matrix()), c.transform.pivot)
            // visible is ANDed, locked is ORed and opacity is multiplied, so 0.5 and 0.5 give
            // 0.25.
            return c.withBase(
                transform = t,
                visible = c.visible && g.visible,
                locked = c.locked || g.locked,
                opacity = c.opacity * g.opacity
            )
        }
        val children = g.children.map(::relift)
        var nodes = Tree.map(doc.nodes, groupId) { null }
        // The group is removed first, so i is free and the children fill i, i+1, … in their group
        // order.
        children.forEachIndexed { j, c -> nodes = Tree.insert(nodes, parent, i + j, c) }
        // Attachments or tracks on the group itself would be orphaned.
        val animated = doc.animation.attachments.any { it.targetId == groupId } ||
            doc.animation.tracks.any { it.targetId == groupId }
        // This is checked before returning, so a refusal leaves the caller's document untouched.
        // Tracks on the children keep working because their ids do not change.
        if (animated) return no(Refusal.NotEligible, "group is animated")
        return ok(doc.copy(nodes = nodes))
    }

    /** Combinable = vector shapes (closed geometry or boolean results). */
    private fun isShape(n: SceneNode): Boolean = when (n) {
        is PathNode -> n.geometry.allClosed && n.role == PathRole.Artwork
        is BooleanNode -> true
        is ConstructionNode -> true
        is GroupNode -> n.children.isNotEmpty() && n.children.all { isShape(it) }
        else -> false
    }

    /**
     * Why [combine] would refuse [ids], derived from the real shapes;
     * `null` when combining is available.
     */
    fun combineAvailability(doc: Document, ids: List<String>): Refusal? {
        if (ids.size < 2) return Refusal.TooFewPoints
        // The return inside map leaves combineAvailability with NotFound at the first missing id.
        val nodes = ids.map { find(doc, it) ?: return Refusal.NotFound }
        if (nodes.any { !isShape(it) }) {
            // An open path gets the more specific refusal even when other operands are ineligible
            // too.
            return if (nodes.any { it is PathNode && !it.geometry.allClosed }) {
                Refusal.OpenShapeCannotFill
            } else {
                Refusal.NotEligible
            }
        }
        if (ids.any { Tree.isLocked(doc.nodes, it) }) return Refusal.Locked
        if (!sameParent(doc, ids).second) return Refusal.SameParentRequired
        return null
    }

    /**
     * Combine [ids] (at least two shapes under one parent, none of them
     * animated) into one editable [BooleanNode] placed at the topmost
     * operand's position. The style is the first operand's, with a black
     * fill when it has none.
     */
    fun combine(
        doc: Document,
        ids: List<String>,
        op: BooleanOp,
        name: String = op.name
    ): EditResult<Pair<Document, String>> {
        combineAvailability(doc, ids)?.let { return no(it) }
        // Operands carrying attachments or tracks are refused.
        if (ids.any { id -> doc.animation.attachments.any { it.targetId == id } ||
                doc.animation.tracks.any { it.targetId == id } }) {
            return no(Refusal.NotEligible, "animated operand")
        }
        val parentId = Tree.ancestors(doc.nodes, ids.first())?.lastOrNull()?.id
        // combineAvailability has already found every id.
        val operands: List<SceneNode> = ids.map { find(doc, it)!! }
        val container: List<SceneNode> =
            parentId?.let { find(doc, it)!!.children } ?: doc.nodes
        val insertAt = container.indexOfLast { it.id in ids } - (ids.size - 1)
        // Only a path's missing fill is defaulted to black. Boolean and construction styles are
        // kept as they are.
        val style = when (val f = operands.first()) {
            is PathNode -> f.style.copy(fill = f.style.fill ?: Paint.BLACK)
            is ConstructionNode -> f.style
            is BooleanNode -> f.style
            else -> Style(Paint.BLACK, null)
        }
        var bid = ""
        val out = doc.ids { gen ->
            bid = gen.node()
            var nodes = doc.nodes
            for (id in ids) nodes = Tree.map(nodes, id) { null }
            val boolNode = BooleanNode(id = bid, name = name, op = op, children = operands, style = style)
            doc.copy(nodes = Tree.insert(nodes, parentId, insertAt, boolNode))
        }
        return EditResult.Ok(out to bid)
    }

    /** Switch a boolean's operation; its operands are untouched. */
    fun setBooleanOp(doc: Document, id: String, op: BooleanOp): Document =
        update(doc, id) { if (it is BooleanNode) it.copy(op = op) else it }

    /** Rotate a boolean's operands by one: the first operand moves to the end. */
    fun rotateOperands(doc: Document, id: String): Document =
        update(doc, id) { n ->
            if (n is BooleanNode && n.children.size >= 2) {
                // Worked example: [A,B,C] becomes [B,C,A]. Fewer than two operands are left as
                // they are.
                n.copy(children = n.children.drop(1) + n.children.first())
            } else n
        }

    /** Release a boolean into its operands: it becomes a plain group, which is then ungrouped. */
    fun releaseBoolean(doc: Document, id: String): EditResult<Document> {
        val b = find(doc, id) as? BooleanNode ?: return no(Refusal.NotFound)
        // The group keeps the boolean's id so that ungroup finds it. The boolean's style is not
        // carried over.
        val asGroup = GroupNode(
            id = b.id, name = b.name, children = b.children,
            transform = b.transform, visible = b.visible, locked = b.locked,
            opacity = b.opacity
        )
        return ungroup(update(doc, id) { asGroup }, id)
    }

    /**
     * Bake a boolean or construction node into a plain editable path,
     * keeping the source node in the path's origin.
     */
    fun convertToPath(doc: Document, evaluator: Evaluator, id: String): EditResult<Document> {
        val n = find(doc, id) ?: return no(Refusal.NotFound)
        val scene = evaluator.evaluate(doc.copy(animation = Animation()), 0, Purpose.Editor)
        val item = scene.items.firstOrNull { it.nodeId == id } ?: return no(Refusal.NotFound)
        // A boolean that resolves to nothing cannot become a path.
        if (item.emptyBoolean) return no(Refusal.EmptyResult)
        // The render geometry is world-space while the new node keeps the
        // authored transform, so bring the geometry back to local space.
        val world = scene.world[id] ?: return no(Refusal.NotFound)
        // Worked example: with a world move of (100,0), a rendered point at (110,0) becomes (10,0)
        // in local space.
        val localGeom = item.geometry!!.transformed(world.inverse())
        val style = when (n) {
            is BooleanNode -> n.style
            is ConstructionNode -> n.style
            else -> return no(Refusal.NotEligible)
        }
        return ok(doc.ids { gen ->
            // Fresh contour and anchor ids.
            val fresh = localGeom.copy(contours = localGeom.contours.map { c ->
                c.copy(id = gen.contour(), anchors = c.anchors.map { it.copy(id = gen.anchor()) })
            })
            // The node keeps its id, so tracks and attachments that name it still resolve.
            update(doc, id) { _ ->
                PathNode(
                    id = n.id, name = n.name, geometry = fresh, style = style,
                    origin = PathOrigin.Converted(n), transform = n.transform,
                    visible = n.visible, locked = n.locked, opacity = n.opacity
                )
            }
        })
    }

    /** Restore exactly the preserved boolean/converted source when present. */
    fun restoreSource(doc: Document, id: String): EditResult<Document> {
        val n = find(doc, id) as? PathNode ?: return no(Refusal.NotFound)
        val src = (n.origin as? PathOrigin.Converted)?.source
        // Name, transform and visibility come from the path, so later moves and renames carry
        // back. Geometry edits made since conversion do not.
        return if (src != null) ok(update(doc, id) {
            src.withBase(
                transform = n.transform, name = n.name, visible = n.visible,
                locked = n.locked, opacity = n.opacity
            )
        })
        else no(Refusal.NotEligible)
    }

    // ---- preview ---------------------------------------------------------

    /**
     * Resolve [op] over the un-animated geometry of each of [ids]
     * without changing the document.
     */
    fun previewCombine(
        doc: Document,
        evaluator: Evaluator,
        ids: List<String>,
        op: BooleanOp
    ): BooleanOutcome {
        val scene = evaluator.evaluate(doc.copy(animation = Animation()), 0, Purpose.Editor)
        val geoms = ids.map { id ->
            val sub = Tree.walk(listOfNotNull(find(doc, id))).map { it.id }.toSet()
            // All geometry in the operand's subtree, in world space, becomes one operand.
            PathGeometry(scene.items.filter { it.nodeId in sub }.flatMap { it.geometry?.contours ?: emptyList() })
        }
        // A separate generator starting at 1, so the document's nextId is untouched.
        return BooleanEngine.apply(op, geoms, IdGen(1, "preview."))
    }

    // ---- path node state ---------------------------------------------------

    fun setRole(doc: Document, id: String, role: PathRole): EditResult<Document> {
        val n = find(doc, id) as? PathNode ?: return no(Refusal.NotFound)
        // A path that guides an attachment stays a motion route.
        if (role == PathRole.Artwork && doc.animation.attachments.any { it.guideId == id }) {
            return no(Refusal.UsedAsMotionRoute)
        }
        // showInExport is kept in step with role.
        return ok(update(doc, id) { _ -> n.copy(role = role, showInExport = role == PathRole.Artwork) })
    }

    // ---- geometry edits ------------------------------------------------------

    /**
     * Apply a geometry edit to a path node. Edits that change the contour
     * count or a contour's open/closed state are refused while the path
     * is a motion route; an edit that leaves no contours removes the node.
     */
    fun editPath(
        doc: Document,
        nodeId: String,
        edit: (PathGeometry, IdGen) -> EditResult<PathGeometry>
    ): EditResult<Document> {
        val n = find(doc, nodeId) as? PathNode ?: return no(Refusal.NotFound)
        if (Tree.isLocked(doc.nodes, nodeId)) return no(Refusal.Locked)
        val gen = IdGen(doc.nextId)
        return when (val r = edit(n.geometry, gen)) {
            is EditResult.Ok -> {
                val g = r.value
                // Closing or opening a contour is a topology change too.
                val topologyChanged = g.contours.size != n.geometry.contours.size ||
                    g.contours.zip(n.geometry.contours).any { (a, b) -> a.closed != b.closed }
                if (topologyChanged && doc.animation.attachments.any { it.guideId == nodeId }) {
                    return no(Refusal.UsedAsMotionRoute)
                }
                // An empty result removes the node; [remove] refuses while
                // it still guides a surviving follower.
                if (g.contours.isEmpty()) {
                    return remove(doc, setOf(nodeId))
                }
                // nextId advances to the generator's counter only when the edited path is kept.
                ok(update(doc, nodeId) { _ -> n.copy(geometry = g) }.copy(nextId = gen.next))
            }
            is EditResult.Refused -> r
        }
    }

    /** Apply a single-contour edit (convenience over [editPath]). */
    fun editContour(
        doc: Document,
        nodeId: String,
        contourId: String,
        edit: (Contour, IdGen) -> EditResult<List<Contour>>
    ): EditResult<Document> = editPath(doc, nodeId) { g, gen ->
        val c = g.contour(contourId) ?: return@editPath EditResult.Refused(Refusal.NotFound)
        when (val r = edit(c, gen)) {
            is EditResult.Ok -> {
                val i = g.contours.indexOfFirst { it.id == contourId }
                // The edit may return zero, one or several contours, and they take the edited
                // contour's slot. For example, splitting b in [a,b,c] gives [a,b1,b2,c].
                EditResult.Ok(
                    g.copy(contours = g.contours.subList(0, i) + r.value + g.contours.subList(i + 1, g.contours.size))
                )
            }
            is EditResult.Refused -> r
        }
    }

    /** Join the open-contour endpoints [anchorA] and [anchorB]. */
    fun joinEnds(
        doc: Document,
        nodeId: String,
        anchorA: String,
        anchorB: String,
        mergeTolerance: Double
    ): EditResult<Document> = editPath(doc, nodeId) { g, _ ->
        val (ca, ia) = g.locate(anchorA) ?: return@editPath no(Refusal.NotFound)
        val (cb, ib) = g.locate(anchorB) ?: return@editPath no(Refusal.NotFound)
        // Closed contours and interior anchors are refused. An open contour with one anchor counts
        // as its Start.
        val ea = ca.endOf(ia) ?: return@editPath no(Refusal.NotAnEndpoint)
        val eb = cb.endOf(ib) ?: return@editPath no(Refusal.NotAnEndpoint)
        when (val r = PathOps.connect(ca, ea, cb, eb, mergeTolerance)) {
            is EditResult.Ok -> {
                val joined = r.value
                // When both ends are on the same contour, the ca branch matches first, so that
                // contour is replaced by the joined one rather than dropped.
                val contours = g.contours.mapNotNull {
                    when (it.id) {
                        ca.id -> joined
                        cb.id -> null
                        else -> it
                    }
                }
                EditResult.Ok(g.copy(contours = contours))
            }
            is EditResult.Refused -> r
        }
    }

    private fun PathGeometry.locate(id: String): Pair<Contour, Int>? {
        // The first contour holding the anchor wins. indexOf gives -1 when the anchor is absent.
        for (c in contours) c.indexOf(id).let { if (it >= 0) return c to it }
        return null
    }

    private fun Contour.endOf(i: Int): PathOps.End? = when {
        closed -> null
        i == 0 -> PathOps.End.Start
        i == anchors.lastIndex -> PathOps.End.End
        else -> null
    }

    /** Reverse one contour's ordering. */
    fun reverse(doc: Document, nodeId: String, contourId: String): EditResult<Document> =
        editContour(doc, nodeId, contourId) { c, _ -> EditResult.Ok(listOf(c.reversed())) }

    // ---- raw input -------------------------------------------------------------

    /**
     * Replace a drawn path's geometry with an open polyline through its
     * captured raw points.
     */
    fun restoreRaw(doc: Document, id: String): EditResult<Document> {
        val n = find(doc, id) as? PathNode ?: return no(Refusal.NotFound)
        val drawn = n.origin as? PathOrigin.Drawn ?: return no(Refusal.NotEligible)
        return editPath(doc, id) { _, gen ->
            val c = Primitives.polyline(drawn.raw.points, false, gen)
            EditResult.Ok(PathGeometry.of(c))
        }
    }

    // ---- attachments -----------------------------------------------------

    /**
     * Attach [targetId] to [guideId]'s route. The target's current offset
     * from the route's start pose is frozen into the attachment's
     * `offset`, so attaching does not snap the object — it follows the
     * route from where it already sits.
     */
    fun attach(
        doc: Document,
        targetId: String,
        guideId: String,
        configure: (PathAttachment) -> PathAttachment = { it }
    ): EditResult<Pair<Document, String>> {
        val target = find(doc, targetId) ?: return no(Refusal.NotFound)
        val guide = find(doc, guideId) as? PathNode ?: return no(Refusal.NotFound)
        if (guide.role != PathRole.MotionGuide) return no(Refusal.NotEligible, "not a motion route")
        // A guide that lives under the target would make its own route move it.
        val anc = Tree.ancestors(doc.nodes, guideId) ?: emptyList()
        if (guideId == targetId || anc.any { it.id == targetId }) return no(Refusal.WouldCreateCycle)

        var attId = ""
        val out = doc.ids { gen ->
            attId = gen.id("m")
            // configure runs before probing, so its settings shape the start pose.
            val base = configure(PathAttachment(id = attId, targetId = targetId, guideId = guideId))
            // Probe the route's pose at the attachment's effective start.
            val parentWorld = Tree.parentMatrix(doc.nodes, targetId)
            // The probe holds the new attachment with a zero offset. effectiveStart then sees it
            // in the chronology, and the probed pose is the bare route position.
            val probe = doc.copy(animation = doc.animation.copy(attachments = doc.animation.attachments + base.copy(attachOffset = Vec2.ZERO)))
            val start = Motion.effectiveStart(base, probe.animation.attachments) ?: 0L
            val firstPose = Evaluator.attachmentPose(probe, base, start, parentWorld)
            // Worked example: a target at (50,20) with a route start pose at (40,0) stores offset
            // (10,20), so it does not jump when attached.
            val offset = if (firstPose != null) target.transform.translation.minus(firstPose.first) else Vec2.ZERO
            val att = base.copy(attachOffset = offset)
            // The attachment is added to doc, not to the probe.
            doc.copy(animation = doc.animation.copy(attachments = doc.animation.attachments + att))
        }
        return EditResult.Ok(out to attId)
    }

    fun updateAttachment(doc: Document, id: String, f: (PathAttachment) -> PathAttachment): Document =
        doc.copy(animation = doc.animation.copy(
            attachments = doc.animation.attachments.map { if (it.id == id) f(it) else it }
        ))

    /**
     * Detach: bake the attachment's world pose at [atTimeUs] onto the
     * target's transform, and drop the attachment plus every animation
     * track bound to its progress.
     */
    fun detach(doc: Document, attachmentId: String, atTimeUs: Long): EditResult<Document> {
        val att = doc.animation.attachments.firstOrNull { it.id == attachmentId } ?: return no(Refusal.NotFound)
        val target = find(doc, att.targetId) ?: return no(Refusal.NotFound)
        val parentWorld = Tree.parentMatrix(doc.nodes, att.targetId)
        val pose = Evaluator.attachmentPose(doc, att, atTimeUs, parentWorld)
        // The pose above was read from the untouched document, before the attachment and its
        // progress tracks are dropped.
        var d = doc.copy(animation = doc.animation.copy(
            attachments = doc.animation.attachments
                // Repair chronology: the detached router's successor
                // inherits its predecessor.
                .filter { it.id != attachmentId }
                .map { if (it.afterId == attachmentId) it.copy(afterId = att.afterId) else it },
            tracks = doc.animation.tracks.filter { !(it.property == AnimProperty.GuideProgress && it.targetId == attachmentId) }
        ))
        // With no pose, the target keeps its current transform and only the attachment goes.
        if (pose != null) {
            d = update(d, att.targetId) {
                // x and y are replaced by the route position, while the route angle is added to
                // the target's own rotation. The base is the transform read before any change.
                it.withBase(transform = target.transform.copy(
                    tx = pose.first.x, ty = pose.first.y, rotation = target.transform.rotation + pose.second
                ))
            }
        }
        return ok(d)
    }

    // ---- keyframes -----------------------------------------------------

    /**
     * Set (or replace at the same time) a key on a target property in the
     * given [Blend] channel. Creates the track if absent. Keys stay sorted.
     */
    fun setKey(
        doc: Document,
        targetId: String,
        property: AnimProperty,
        timeUs: Long,
        value: Double,
        easing: Easing = Easing.LINEAR,
        blend: Blend = Blend.Replace
    ): Document {
        val existing = doc.animation.tracks.firstOrNull {
            // A track is identified by target, property and blend, so different blend channels on
            // one property are separate tracks.
            it.targetId == targetId && it.property == property && it.blend == blend
        }
        return if (existing == null) {
            doc.ids { gen ->
                val t = KeyframeTrack(
                    id = gen.id("k"), targetId = targetId, property = property,
                    keys = listOf(Keyframe(timeUs, value, easing)), blend = blend
                )
                doc.copy(animation = doc.animation.copy(tracks = doc.animation.tracks + t))
            }
        } else {
            // A key at the same time is replaced, not duplicated.
            val keys = (existing.keys.filterNot { it.timeUs == timeUs } + Keyframe(timeUs, value, easing))
                .sortedBy { it.timeUs }
            val track = existing.copy(keys = keys)
            doc.copy(animation = doc.animation.copy(
                tracks = doc.animation.tracks.map { if (it.id == existing.id) track else it }
            ))
        }
    }

    /** Remove the key at [timeUs]; drops the track if it goes empty. */
    fun removeKey(doc: Document, trackId: String, timeUs: Long): Document =
        doc.copy(animation = doc.animation.copy(
            tracks = doc.animation.tracks.mapNotNull { t ->
                if (t.id != trackId) return@mapNotNull t
                val keys = t.keys.filterNot { it.timeUs == timeUs }
                // A track that loses its last key is dropped.
                if (keys.isEmpty()) null else t.copy(keys = keys)
            }
        ))

    /** Move the key from [fromUs] to [toUs], re-sorting the track. */
    fun moveKey(doc: Document, trackId: String, fromUs: Long, toUs: Long): Document =
        doc.copy(animation = doc.animation.copy(
            tracks = doc.animation.tracks.map { t ->
                if (t.id != trackId) return@map t
                val k = t.keys.firstOrNull { it.timeUs == fromUs } ?: return@map t
                // Any key already at toUs is overwritten. For example, moving 0→500 over keys
                // {0,500,900} leaves {500,900}.
                val keys = (t.keys.filterNot { it.timeUs == fromUs || it.timeUs == toUs } +
                    k.copy(timeUs = toUs)).sortedBy { it.timeUs }
                t.copy(keys = keys)
            }
        ))

    // ---- frame sequences -------------------------------------------------

    fun updateFrames(doc: Document, seqId: String, f: (FrameSequenceNode) -> FrameSequenceNode): Document =
        update(doc, seqId) { if (it is FrameSequenceNode) f(it) else it }

    fun addFrame(doc: Document, seqId: String, afterIndex: Int, duplicate: Boolean): Document = doc.ids { gen ->
        updateFrames(doc, seqId) { s ->
            val src = s.frames.getOrNull(afterIndex)
            // With no key frame at afterIndex, or with duplicate off, the new frame is empty.
            val content = if (duplicate && src != null) src.content.map { Tree.duplicate(it, gen) } else emptyList()
            val f = Frame(gen.id("f"), hold = 1, content = content)
            val list = s.frames.toMutableList()
            // afterIndex -1 inserts at the front, and an index past the end appends.
            list.add((afterIndex + 1).coerceIn(0, list.size), f)
            s.copy(frames = list)
        }
    }

    /**
     * The last remaining frame is never deleted. An out-of-range index leaves the list unchanged.
     */
    fun deleteFrame(doc: Document, seqId: String, index: Int): Document =
        updateFrames(doc, seqId) { s ->
            if (s.frames.size <= 1) s else s.copy(frames = s.frames.filterIndexed { i, _ -> i != index })
        }

    fun moveFrame(doc: Document, seqId: String, from: Int, to: Int): Document =
        updateFrames(doc, seqId) { s ->
            val m = s.frames.toMutableList()
            if (from !in m.indices) return@updateFrames s
            val f = m.removeAt(from)
            // to is clamped after the removal, so a large value moves the frame to the end.
            m.add(to.coerceIn(0, m.size), f)
            s.copy(frames = m)
        }

    /**
     * hold is at least 1, so 0 or a negative value becomes 1.
     */
    fun setHold(doc: Document, seqId: String, index: Int, hold: Int): Document =
        updateFrames(doc, seqId) { s ->
            s.copy(frames = s.frames.mapIndexed { i, f ->
                if (i == index) f.copy(hold = hold.coerceAtLeast(1)) else f
            })
        }

    /** Add [node] (fresh ids expected from the caller) into a frame's content. */
    fun addToFrame(doc: Document, seqId: String, index: Int, node: SceneNode): Document =
        updateFrames(doc, seqId) { s ->
            s.copy(frames = s.frames.mapIndexed { i, f ->
                if (i == index) f.copy(content = f.content + node) else f
            })
        }
}
