package app.zenveto.studio.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import app.zenveto.core.anim.AnimProperty
import app.zenveto.core.anim.Evaluator
import app.zenveto.core.anim.Keys
import app.zenveto.core.anim.PathAttachment
import app.zenveto.core.doc.BooleanNode
import app.zenveto.core.doc.ConstructionNode
import app.zenveto.core.doc.Document
import app.zenveto.core.doc.Edits
import app.zenveto.core.doc.GroupNode
import app.zenveto.core.doc.Paint
import app.zenveto.core.doc.PathNode
import app.zenveto.core.doc.SceneNode
import app.zenveto.core.doc.Style
import app.zenveto.core.doc.Tree
import app.zenveto.core.doc.find
import app.zenveto.studio.R

class EditorViewModel(application: Application, private val evaluator: Evaluator) :
  AndroidViewModel(application) {

  // ---- Selection -----------------------------------------------------------

  fun applyCombine(
  ) {
    // Filled in by the edit lambda; it is only read when the commit reports success.
    var id = ""
    if (
      commitResult("Combine") { d ->
          map(Edits.combine(d, selection, combineOp)) { id = it.second; it.first }
        }
    ) {
      setSelection(listOf(id))
      announce(R.string.done_combined)
    }
  }

  fun convertSelected(
  ) {
    val id = selection.singleOrNull() ?: return
    if (commitResult("Convert to path") { Edits.convertToPath(it, evaluator, id) })
      announce(R.string.done_converted)
  }

  /** Releases the selected boolean and selects its former operands. */
  fun releaseSelected() {
    // The boolean is captured before the edit because its operand ids must come from the node as
    // it was; the edit itself is given only the id.
    val b = selection.singleOrNull()?.let { find(doc, it) } as? BooleanNode ?: return
    if (commitResult("Bring back originals") { Edits.releaseBoolean(it, b.id) })
      setSelection(b.children.map { it.id })
  }

  fun restoreSelected() {
    selection.singleOrNull()?.let { id ->
      commitResult("Bring back originals") { Edits.restoreSource(it, id) }
    }
  }

  fun deleteSelected() {
    // A snapshot of the selection is taken before the edit runs.
    val ids = selection.toSet()
    if (commitResult("Delete") { Edits.remove(it, ids) }) {
      setSelection(emptyList())
      announce(R.string.done_deleted)
    }
  }

  /**
   * Delete the route itself. [keepMotion] keeps the motion of the attached
   * object; otherwise the object is detached.
   */
  fun deleteRoute(id: String, keepMotion: Boolean) {
    commitResult("Delete route") {
      Edits.deleteGuide(
        it,
        id,
        if (keepMotion) Edits.GuideDeletion.KeepRoute else Edits.GuideDeletion.Detach,
        timeUs
      )
    }
    // The selection is cleared whatever the commit result.
    setSelection(emptyList())
  }

  fun duplicateSelected(
  ) {
    var created = listOf<String>()
    commit("Duplicate") { d ->
      Edits.duplicate(d, selection, app.zenveto.core.geom.Vec2(24.0, 24.0))
        .also { created = it.second }
        .first
    }
    // This is whatever the edit lambda stored; it stays empty if that lambda never ran.
    setSelection(created)
  }

  fun groupSelected(
  ) {
    var gid = ""
    if (commitResult("Group") { d ->
        map(Edits.group(d, selection)) { gid = it.second; it.first }
      }) setSelection(listOf(gid))
  }

  fun ungroupSelected(
  ) {
    val g = selection.singleOrNull()?.let { find(doc, it) } as? GroupNode ?: return
    // Child ids are read before ungrouping, so the new selection can be set from them once the
    // group is gone.
    val kids = g.children.map { it.id }
    if (commitResult("Ungroup") { Edits.ungroup(it, g.id) }) setSelection(kids)
  }

  /** Z-order for the whole selection at once — one history entry. */
  fun reorder(o: Edits.Order) = commit("Order") { Edits.reorderMany(it, selection.toSet(), o) }

  /**
   * Whether this node can move one step up or down among its siblings.
   * Locked nodes can't move.
   */
  fun canReorder(id: String, up: Boolean): Boolean {
    if (Tree.isLocked(doc.nodes, id)) return false
    // The last ancestor is the parent. A top-level node has no parent, so its siblings are the
    // document's own node list.
    val siblings = Tree.ancestors(doc.nodes, id)?.lastOrNull()?.children ?: doc.nodes
    // An id missing from its sibling list can't move.
    val i = siblings.indexOfFirst { it.id == id }.takeIf { it >= 0 } ?: return false
    // "Up" means a higher index. With three siblings, index 2 can't go up and index 0 can't go
    // down.
    return if (up) i < siblings.lastIndex else i > 0
  }

  /** Moves one layer a step; does nothing when it can't move. */
  fun reorderLayer(id: String, up: Boolean) {
    if (!canReorder(id, up)) return
    commit("Layer order") { Edits.reorder(it, id, if (up) Edits.Order.Forward else Edits.Order.Backward) }
  }

  fun flip(horizontal: Boolean) {
    // Selection bounds must be non-empty. Their centre is the flip axis, so the selection is
    // mirrored in place.
    val c = selectionBounds().takeUnless { it.isEmpty }?.center ?: return
    commit("Flip") {
      if (horizontal) Edits.flipHorizontal(it, selection, c) else Edits.flipVertical(it, selection, c)
    }
  }

  fun align(a: Edits.Align) = commit("Align") { Edits.align(it, evaluator, selection, a) }
  fun distribute(horizontal: Boolean) =
    commit("Distribute") { Edits.distribute(it, evaluator, selection, horizontal) }

  fun setLocked(id: String, locked: Boolean) {
    commit(if (locked) "Lock" else "Unlock") { Edits.setLocked(it, id, locked) }
    // Locked objects leave the selection.
    if (locked) setSelection(selection - id)
  }

  fun setVisible(id: String, visible: Boolean) {
    commit(if (visible) "Show" else "Hide") { Edits.setVisible(it, id, visible) }
    if (!visible) setSelection(selection - id)
  }

  fun lockOthers(
  ) {
    // Only the first selected object is kept unlocked.
    val s = selection.firstOrNull() ?: return
    commit("Lock the rest") { Edits.lockOthers(it, s) }
  }

  // ---- Style ---------------------------------------------------------------

  /**
   * While recording, the selected object's paint for the current target (an
   * open path uses its outline); otherwise the panel's colour.
   */
  fun targetColour(): Long {
    // This only applies with a single selected object that has the relevant paint; otherwise the
    // panel colour is returned.
    if (recording) selectedStyle()?.let {
      val g = selection.singleOrNull()?.let { id -> find(doc, id) as? PathNode }
      val open = g != null && !Keys.geometryAt(doc, g, timeUs).allClosed
      (if (paintTarget == PaintTarget.Outline || open) it.stroke else it.fill)?.let { p -> return p.argb }
    }
    return if (paintTarget == PaintTarget.Fill) color else outlineColor
  }

  fun setColour(c: Long, live: Boolean = false) {
    if (paintTarget == PaintTarget.Fill) color = c else outlineColor = c
    if (selection.isEmpty()) return
    change(
      live,
      "Colour"
    ) { d ->
      // Recording: key the colour at this moment for each selected object
      // (FillColor where it has a fill and is closed, StrokeColor otherwise);
      // styles stay untouched.
      if (recording) {
        // Each key is set on the running document, so later objects are evaluated with the earlier
        // keys already applied.
        selection.fold(d) { acc, id ->
          val node = find(acc, id)
          val item = evaluator.evaluate(acc, timeUs).items.firstOrNull { it.nodeId == id }
          val paint = item?.style?.let { if (paintTarget == PaintTarget.Outline) it.stroke else it.fill }
          // FillColor is keyed only when the target is not Outline, the object has a fill at this
          // moment, and it is either not a path or a path whose geometry is closed. Every other
          // case keys StrokeColor.
          val p = if (paintTarget != PaintTarget.Outline && paint != null &&
            (node !is PathNode || Keys.geometryAt(acc, node, timeUs).allClosed)
          ) AnimProperty.FillColor else AnimProperty.StrokeColor
          Keys.setValue(acc, evaluator, id, p, timeUs, c)
        }
      } else restyle(d) { node, s ->
        // An open path takes the colour as its outline.
        if (paintTarget == PaintTarget.Outline) s.copy(stroke = Paint(c))
        else if (node is PathNode && !node.geometry.allClosed) s.copy(stroke = Paint(c))
        else s.copy(fill = Paint(c))
      }
    }
  }

  /**
   * Remove whichever paint the target slot carries. Removing the last
   * remaining paint is refused, and a message says so.
   */
  fun clearPaint(
  ) {
    // Paints can't be removed while recording.
    if (recording) return
    var refusedWithMessage = false
    commit(if (paintTarget == PaintTarget.Fill) "No fill" else "No outline") { d ->
      restyle(d) { _, s ->
        val next =
          if (paintTarget == PaintTarget.Fill) s.copy(fill = null) else s.copy(stroke = null)
        // Clearing would leave neither fill nor outline, so the style is kept as it is and only
        // the flag is raised.
        if (next.fill == null && next.stroke == null) {
          refusedWithMessage = true
          s
        } else next
      }
    }
    // The message is shown after the commit, once the lambda has had its chance to set the flag.
    if (refusedWithMessage) showMessage(R.string.needs_fill_or_outline)
  }

  fun setOutlineWidth(w: Double, live: Boolean = false) {
    // Outline width isn't changed while recording.
    if (recording) return
    outlineWidth = w
    if (selection.isNotEmpty()) {
      change(live, "Outline width") { d -> restyle(d) { _, s -> s.copy(width = w) } }
    }
  }

  fun selectedStyle(
  ): Style? {
    // In Animate mode, the style as evaluated at the current moment rather
    // than the base object's.
    val id = selection.singleOrNull()
    if (mode == Mode.Animate && id != null) {
      // If no evaluated item exists for the selection, this falls back to the base style.
      scene().items.firstOrNull { it.nodeId == id }?.style?.let { return it }
    }
    return baseSelectedStyle()
  }

  private fun baseSelectedStyle(
  ): Style? = when (val node = selection.singleOrNull()?.let { find(doc, it) }) {
    is PathNode -> node.style
    is ConstructionNode -> node.style
    is BooleanNode -> node.style
    else -> null
  }

  private fun restyle(d: Document, f: (SceneNode, Style) -> Style): Document {
    var nodes = d.nodes
    // Nodes without a style, such as groups, pass through unchanged.
    for (id in selection) nodes = Tree.map(nodes, id) { node ->
      when (node) {
        is PathNode -> node.copy(style = f(node, node.style))
        is ConstructionNode -> node.copy(style = f(node, node.style))
        is BooleanNode -> node.copy(style = f(node, node.style))
        else -> node
      }
    }
    return d.copy(nodes = nodes)
  }

  // ---- Motion --------------------------------------------------------------

  /** The attachment that targets the first selected object or its top-level object. */
  fun attachmentForSelection(
  ): PathAttachment? {
    val id = selection.firstOrNull() ?: return null
    val top = topLevelOf(id)
    return doc.animation.attachments.firstOrNull {
      // An attachment on the enclosing top-level object also counts.
      it.targetId == id || it.targetId == top
    }
  }

  fun updateAttachment(
    live: Boolean = false,
    f: (PathAttachment) -> PathAttachment
  ) {
    val a = attachmentForSelection() ?: return
    change(
      live,
      "Motion"
    ) { Edits.updateAttachment(it, a.id, f) }
  }

  fun detachSelected() {
    val a = attachmentForSelection() ?: return
    commitResult("Stop following") { Edits.detach(it, a.id, timeUs) }
  }

}
