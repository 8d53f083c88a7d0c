/*
 * Checks History's undo stack over Document values. apply records a named step; begin, preview and
 * commit fold a whole gesture into one step; cancel drops the gesture in progress.
 */
package app.zenveto.core.history

import app.zenveto.core.doc.Document
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class HistoryTest {
    private val start = Document(id = "d", name = "A")

    @Test fun undoAndRedoWalkThroughRecordedSteps() {
        val h = History(start)
        h.apply("rename") { it.copy(name = "B") }
        // Returning the document unchanged records no step, which is why three applies leave size
        // 2.
        h.apply("same") { it }
        h.apply("rename") { it.copy(name = "C") }
        assertEquals(2, h.size)
        assertEquals("B", h.undo().name)
        assertEquals("A", h.undo().name)
        // Undo at the first state keeps returning that state.
        assertEquals("A", h.undo().name)
        assertEquals("B", h.redo().name)
        h.apply("rename") { it.copy(name = "D") }
        // A new step after an undo discards what could have been redone.
        assertFalse(h.canRedo)
    }

    @Test fun aGestureIsOneStepAndCancelLeavesNoTrace() {
        val h = History(start)
        h.begin("drag")
        h.preview { it.copy(name = "x") }
        h.preview { it.copy(name = "xy") }
        h.commit()
        // Two previews and a commit count as one step.
        assertEquals(1, h.size)
        assertEquals("A", h.undo().name)
        h.begin("drag")
        h.preview { it.copy(name = "z") }
        // Cancel returns the document as it was before begin.
        assertEquals("A", h.cancel().name)
        // The "xy" step undone earlier is still there to redo after the cancelled gesture.
        assertEquals("xy", h.redo().name)
    }
}
