package app.zenveto.studio.ui

import app.zenveto.core.doc.PuppetPhysics2D
import app.zenveto.core.doc.PuppetRig2D
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Bakes the physics off the main thread and applies the baked rig; failures end up in [error]. */
internal suspend fun PuppetRuntime.bakePhysics(base: PuppetRig2D, step: Int, error: (String) -> Unit) {
    try {
        val next = withContext(Dispatchers.Default) {
            PuppetPhysics2D.bake(base, step)
        }
        // The busy flag is cleared before the baked rig is applied; the finally block clears it
        // again after a failure.
        bakeBusy = false
        checkedChange(next)
        physicsReset += 1
        // The bake dialog closes only after a successful apply. On failure it stays open and error
        // holds the message.
        physicsBakeOpen = false
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        error(e.message ?: "Bake failed")
    } finally {
        bakeBusy = false
    }
}
