/*
 * Checks that PuppetRuntime's "Edit Level 1" action turns the starter rig's 80 by 120 mesh grid
 * into 20 by 30, and that Undo and Redo switch between those grids.
 */
package app.zenveto.studio.ui

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PuppetRuntimeTest {
    @Test
    fun editLevelChangesTheMeshGridAndUndoRestoresIt() {
        val runtime = PuppetRuntime()
        runtime.newStarter()
        // The test expects no undo history right after newStarter.
        assertFalse(runtime.can("Undo"))
        runtime.perform("Edit Level 1")
        assertEquals(20 to 30, runtime.rig.columns to runtime.rig.rows)
        runtime.perform("Undo")
        assertEquals(80 to 120, runtime.rig.columns to runtime.rig.rows)
        runtime.perform("Redo")
        assertEquals(20, runtime.rig.columns)
    }
}
