package app.zenveto.core.history

import app.zenveto.core.doc.Document

/**
 * Undo/redo over whole immutable [Document] snapshots.
 *
 * One-shot edits go through [apply] and are recorded as a single step; [reset]
 * replaces the document without recording anything.
 *
 * **Gesture transactions.** [begin]/[preview]/[commit]/[cancel] collapse a stream of
 * intermediate documents into ONE undo step (or nothing at all on cancel). Only one
 * transaction may be open at a time; opening a second one fails loud.
 */
class History(
    initial: Document,
    private val limit: Int = 200,
) {
    data class Entry(val before: Document, val after: Document, val label: String)

    private val undo = ArrayDeque<Entry>()
    private val redo = ArrayDeque<Entry>()

    var current: Document = initial
        private set

    /** Document before the in‑flight gesture, or null when none is open. */
    private var txStart: Document? = null
    private var txLabel: String = ""

    /**
     * While a gesture is open, current is an unrecorded preview, so undo and redo return it
     * unchanged.
     */
    val canUndo: Boolean get() = undo.isNotEmpty() && txStart == null
    val canRedo: Boolean get() = redo.isNotEmpty() && txStart == null
    val inTransaction: Boolean get() = txStart != null
    val undoLabel: String? get() = undo.lastOrNull()?.label
    val redoLabel: String? get() = redo.lastOrNull()?.label
    val size: Int get() = undo.size

    /** Apply a one‑shot mutation; recorded as a single undo step (no‑op if unchanged). */
    fun apply(label: String, edit: (Document) -> Document): Document {
        check(txStart == null) { "finish the current gesture first" }
        val before = current
        val after = edit(before)
        // An edit that returns an equal document records nothing and leaves the redo stack intact.
        if (after == before) return current
        push(Entry(before, after, label))
        current = after
        return current
    }

    /** Open a gesture transaction. The live document does not change yet. */
    fun begin(label: String) {
        check(txStart == null) { "a gesture is already in progress" }
        txStart = current
        txLabel = label
    }

    /** Replace the live document during a gesture (NOT recorded — uses the pre‑gesture document as base). */
    fun preview(edit: (Document) -> Document): Document {
        val start = checkNotNull(txStart) { "no gesture in progress" }
        // Each preview starts from the pre-gesture document, not the previous preview, so edit
        // must rebuild the whole gesture state every call.
        current = edit(start)
        return current
    }

    /** Commit the gesture as one undo step (discarded if it changed nothing). */
    fun commit(): Document {
        val start = checkNotNull(txStart) { "no gesture in progress" }
        txStart = null
        // A gesture that ends equal to its start adds no step and keeps redo entries.
        if (current != start) push(Entry(start, current, txLabel))
        return current
    }

    /** Abort the gesture, restoring the pre‑gesture document without a history entry. */
    fun cancel(): Document {
        val start = checkNotNull(txStart) { "no gesture in progress" }
        txStart = null
        current = start
        return current
    }

    fun undo(): Document {
        if (!canUndo) return current
        val e = undo.removeLast()
        // The entry moves to redo intact, so redo restores exactly its after document.
        redo.addLast(e)
        current = e.before
        return current
    }

    fun redo(): Document {
        if (!canRedo) return current
        val e = redo.removeLast()
        undo.addLast(e)
        current = e.after
        return current
    }

    /** Replace the document and clear both stacks and any open gesture (not undoable). */
    fun reset(doc: Document) {
        undo.clear()
        redo.clear()
        // Dropping an open gesture here makes a later commit or cancel fail its check.
        txStart = null
        current = doc
    }

    private fun push(e: Entry) {
        undo.addLast(e)
        redo.clear()
        // Trims the oldest steps first; with limit 0 nothing stays undoable.
        while (undo.size > limit) undo.removeFirst()
    }
}
